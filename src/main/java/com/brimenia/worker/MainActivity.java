/*
 * Registers BrimeNiaBackgroundPlugin before super.onCreate, so the Capacitor bridge it builds
 * includes the plugin.
 */
package com.brimenia.worker;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BrimeNiaBackgroundPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
