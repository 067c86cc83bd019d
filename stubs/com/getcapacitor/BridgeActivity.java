/*
 * Capacitor stand-in for the host of the web layer: it keeps the registered plugins and hands a
 * web-layer call (plugin, method, JSON data) to the matching @PluginMethod.
 */
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final Map<String, Plugin> plugins = new HashMap<>();
    Runnable pending;

    public void registerPlugin(Class<? extends Plugin> type) {
        try {
            Plugin plugin = type.getDeclaredConstructor().newInstance();
            plugin.activity = this;
            plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The returned call holds what the plugin resolved or rejected, once it has answered. */
    public PluginCall call(String plugin, String method, String json) throws Exception {
        PluginCall call = new PluginCall(new JSObject(json));
        invoke(plugins.get(plugin), method, call, PluginMethod.class);
        return call;
    }

    static void invoke(Plugin plugin, String name, PluginCall call, Class<? extends Annotation> marker) {
        try {
            Method m = plugin.getClass().getDeclaredMethod(name, PluginCall.class);
            if (!m.isAnnotationPresent(marker)) throw new NoSuchMethodException(name);
            m.setAccessible(true);
            m.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (pending != null) pending.run();
        pending = null;
    }
}
