/*
 * Capacitor plugin that lets the web layer read the battery level and start or stop the alarm
 * service. start rejects the call unless both worker id and base URL are non-empty, then passes
 * them as extras. stop sends ACTION_STOP, which silences any alarm and ends the service.
 */
package com.brimenia.worker;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BrimeNiaBackground")
public class BrimeNiaBackgroundPlugin extends Plugin {
    private int batteryPercent() {
        BatteryManager batteryManager = (BatteryManager) getContext().getSystemService(Context.BATTERY_SERVICE);
        if (batteryManager == null) { return -1; }
        int value = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // Clamped to -1..100, the same way the service reports battery in its heartbeat.
        return Math.max(-1, Math.min(100, value));
    }

    @PluginMethod
    public void battery(PluginCall call) {
        JSObject result = new JSObject();
        result.put("battery", batteryPercent());
        call.resolve(result);
    }

    @PluginMethod
    public void start(PluginCall call) {
        String workerId = call.getString("workerId", "");
        String apiBaseUrl = call.getString("apiBaseUrl", "");
        if (workerId.isEmpty()) { call.reject("workerId and apiBaseUrl are required"); return; }
        if (apiBaseUrl.isEmpty()) { call.reject("workerId and apiBaseUrl are required"); return; }
        Context context = getContext();
        Intent intent = new Intent(context, BrimeNiaAlarmService.class);
        intent.setAction(BrimeNiaAlarmService.ACTION_START);
        intent.putExtra(BrimeNiaAlarmService.EXTRA_WORKER_ID, workerId);
        intent.putExtra(BrimeNiaAlarmService.EXTRA_API_BASE_URL, apiBaseUrl);
        // From Android O a background start must use startForegroundService; the service then
        // calls startForeground in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { ContextCompat.startForegroundService(context, intent); } else { context.startService(intent); }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context context = getContext();
        Intent intent = new Intent(context, BrimeNiaAlarmService.class);
        intent.setAction(BrimeNiaAlarmService.ACTION_STOP);
        // A plain start is used for stopping, since the service stops itself on ACTION_STOP
        // without going foreground.
        context.startService(intent);
        call.resolve();
    }
}
