/* Capacitor stand-in: an alias for Android permissions. */
package com.getcapacitor.annotation;

public @interface Permission {
    String alias();

    String[] strings();
}
