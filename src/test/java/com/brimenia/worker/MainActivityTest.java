/*
 * Checks, under Robolectric, that MainActivity exposes the BrimeNiaBackground plugin and that its
 * battery and start methods answer calls made the way the page makes them through Page. Each test
 * launches a fresh activity. Replies are the JavaScript the bridge last evaluated, so assertions
 * match substrings of the fromNative payload.
 */
package com.brimenia.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchesTheBridgeWithThePluginAndAnswersThePage() {
        Page page = new Page();
        assertNotNull(page.activity.getBridge().getPlugin("BrimeNiaBackground"));

        // Page numbers callbacks from 1 per instance, so this first call is expected back with
        // callbackId 1.
        String reply = page.call("battery", "{}");

        assertTrue(reply, reply.startsWith("window.Capacitor.fromNative("));
        assertTrue(reply, reply.contains("\"callbackId\":\"1\",\"pluginId\":\"BrimeNiaBackground\",\"methodName\":\"battery\",\"success\":true"));
    }

    @Test
    public void batteryRepliesTheChargeLevelOrMinusOne() {
        Page page = new Page();
        // No capacity has been set on the shadow BatteryManager yet, and the test expects -1 for
        // that case. After 57 is set, the same call must report 57.
        assertTrue(page.call("battery", "{}").contains("\"data\":{\"battery\":-1}"));

        BatteryManager battery = (BatteryManager) page.activity.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);

        assertTrue(page.call("battery", "{}").contains("\"data\":{\"battery\":57}"));
    }

    @Test
    public void startStartsTheForegroundServiceOrRejectsAnEmptyField() {
        Page page = new Page();
        // An empty apiBaseUrl must reject the call with this exact message and start no service,
        // which sentIntent confirms by returning null.
        String rejected = page.call("start", "{\"workerId\":\"w1\",\"apiBaseUrl\":\"\"}");
        assertTrue(rejected, rejected.contains("\"success\":false,\"error\":{\"message\":\"workerId and apiBaseUrl are required\"}"));
        assertNull(page.sentIntent());

        // The URL only has to be non-empty here. The service is not run, only its recorded start
        // Intent is checked, so nothing connects to port 9.
        String resolved = page.call("start", "{\"workerId\":\"w1\",\"apiBaseUrl\":\"http://127.0.0.1:9\"}");

        assertTrue(resolved, resolved.contains("\"methodName\":\"start\",\"success\":true"));
        Intent intent = page.sentIntent();
        assertEquals(BrimeNiaAlarmService.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.brimenia.worker.START_BACKGROUND", intent.getAction());
        assertEquals("w1", intent.getStringExtra("workerId"));
        assertEquals("http://127.0.0.1:9", intent.getStringExtra("apiBaseUrl"));
    }
}
