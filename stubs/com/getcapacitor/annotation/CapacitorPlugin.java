/* Capacitor stand-in. */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name();

    /**
     * Required here; Capacitor defaults it to empty.
     */
    Permission[] permissions();
}
