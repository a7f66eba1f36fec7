/*
 * Reads the worker id and API base URL saved in the alarm service's preferences and, only when
 * both are present, sends that service a start intent carrying them.
 */
package com.brimenia.worker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Restarts the alarm service using the last worker id and API base URL we saved.
 */
public class BrimeNiaRestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences =
                context.getSharedPreferences(BrimeNiaAlarmService.PREFS, Context.MODE_PRIVATE);
        String workerId = preferences.getString(BrimeNiaAlarmService.KEY_WORKER_ID, "");
        String apiBaseUrl = preferences.getString(BrimeNiaAlarmService.KEY_API_BASE_URL, "");
        // A value that was never saved comes back as the empty default, so the restart is skipped
        // unless both were stored.
        if (workerId.isEmpty() || apiBaseUrl.isEmpty()) {
            return;
        }
        Intent serviceIntent = new Intent(context, BrimeNiaAlarmService.class);
        serviceIntent.setAction(BrimeNiaAlarmService.ACTION_START);
        serviceIntent.putExtra(BrimeNiaAlarmService.EXTRA_WORKER_ID, workerId);
        serviceIntent.putExtra(BrimeNiaAlarmService.EXTRA_API_BASE_URL, apiBaseUrl);
        // From API 26, starting a service from a receiver must go through startForegroundService,
        // and the service must then call startForeground promptly or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
