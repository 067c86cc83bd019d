/* Capacitor stand-in. */
package com.getcapacitor.annotation;

public @interface Permission {
    /**
     * Required here; Capacitor defaults both to empty.
     */
    String alias();

    String[] strings();
}
