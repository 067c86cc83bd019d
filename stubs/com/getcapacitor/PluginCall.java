/* Capacitor stand-in. */
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    public JSObject resolved;
    public String rejected;

    PluginCall(JSObject data) { this.data = data; }

    public JSObject getData() { return data; }

    public String getString(String key, String defaultValue) { return data.optString(key, defaultValue); }

    public Boolean getBoolean(String key, Boolean defaultValue) { return data.optBoolean(key, defaultValue); }

    public void resolve() { resolve(new JSObject()); }

    /**
     * Only stores the result for tests to read; Capacitor's resolve sends it back to the web
     * layer.
     */
    public void resolve(JSObject result) { resolved = result; }

    public void reject(String message) { rejected = message; }
}
