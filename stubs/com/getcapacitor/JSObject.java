/* Capacitor stand-in. */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException { super(json); }

    @Override
    public JSObject put(String key, boolean value) { return put(key, (Object) value); }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
            return this;
        } catch (JSONException e) {
            // Rethrows here; Capacitor's JSObject swallows the error and returns itself.
            throw new IllegalArgumentException(e);
        }
    }
}
