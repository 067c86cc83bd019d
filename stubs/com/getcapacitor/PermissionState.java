/* Capacitor stand-in. */
package com.getcapacitor;

public enum PermissionState { GRANTED, DENIED }
