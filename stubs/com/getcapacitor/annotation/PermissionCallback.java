/* Capacitor stand-in. */
package com.getcapacitor.annotation;

public @interface PermissionCallback {}
