/*
 * Hosts the web app and registers the radar notifications plugin before super.onCreate builds the
 * bridge.
 */
package com.norrodor.fund;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(RadarNotificationsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
