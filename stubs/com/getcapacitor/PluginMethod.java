/* Capacitor stand-in. */
package com.getcapacitor;

public @interface PluginMethod {}
