/* Capacitor stand-in: the plugins' host. */
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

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

    /**
     * Invokes the plugin method directly and synchronously by reflection; in Capacitor, plugin
     * calls arrive from the web layer through the bridge.
     */
    public PluginCall call(String plugin, String method, String json) throws Exception {
        PluginCall call = new PluginCall(new JSObject(json));
        invoke(plugins.get(plugin), method, call);
        return call;
    }

    static void invoke(Plugin plugin, String name, PluginCall call) {
        try {
            Method m = plugin.getClass().getDeclaredMethod(name, PluginCall.class);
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
