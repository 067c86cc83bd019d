/* Capacitor stand-in. */
package com.getcapacitor;

import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
    BridgeActivity activity;

    public BridgeActivity getContext() { return activity; }

    public BridgeActivity getActivity() { return activity; }

    private String[] strings(String alias) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (p.alias().equals(alias)) return p.strings();
        }
        return new String[0];
    }

    /**
     * Gives only GRANTED or DENIED; Capacitor also reports prompt states, which this stub never
     * returns.
     */
    public PermissionState getPermissionState(String alias) {
        for (String p : strings(alias)) {
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return PermissionState.DENIED;
        }
        return PermissionState.GRANTED;
    }

    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        activity.pending = () -> BridgeActivity.invoke(this, callbackName, call);
        activity.requestPermissions(strings(alias), 1);
    }
}
