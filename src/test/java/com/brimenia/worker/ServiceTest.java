/*
 * Runs BrimeNiaAlarmService and BrimeNiaRestartReceiver end to end. Each test starts a
 * StateApiStub HTTP server, makes the page's start call, then builds the service from the recorded
 * Intent, so it polls the stub over real HTTP off the test thread. Because that polling is
 * asynchronous, tests wait with await on the stub's counters or on the notification, media player
 * and vibrator shadows. The api, page and controller fields hold the current run so tearDown can
 * destroy the service and close the server, including in tests that call tearDown midway.
 */
package com.brimenia.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.os.Vibrator;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The worker service and the restart receiver, run as the plugin starts them, against the state API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * One urgent notice in the inbox, which the tests expect to start both ringtone and vibration.
     */
    private static final String URGENT = "[{\"id\":\"n1\",\"type\":\"Fire\",\"message\":\"Hall B\",\"urgent\":true}]";

    private final Context context = RuntimeEnvironment.getApplication();

    private final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

    private StateApiStub api;

    private Page page;

    private ServiceController<BrimeNiaAlarmService> controller;

    /** Waits at most ten seconds for the condition; the service polls every five. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked every 50 ms on wall-clock time. The assertion fails the test
        // once the deadline has passed with the condition still false.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    private static JSONObject state(String inbox) throws Exception {
        // The inbox text is spliced in raw, so it must be a valid JSON array; the state always
        // holds the single worker w1, on duty.
        return new JSONObject("{\"workers\":[{\"id\":\"w1\",\"status\":\"on duty\",\"inbox\":" + inbox + "}]}");
    }

    /** Starts the service with the Intent that the page's start call sent. */
    private BrimeNiaAlarmService start(String workerId, String inbox) throws Exception {
        // Overwrites api and page, so a test that starts twice must call tearDown first to close
        // the earlier server and destroy the earlier service.
        api = new StateApiStub(state(inbox));
        page = new Page();
        page.call("start", "{\"workerId\":\"" + workerId + "\",\"apiBaseUrl\":\"" + api.baseUrl() + "\"}");
        // Delivers the page's start Intent with startId 1, as the system would after startService.
        controller = Robolectric.buildService(BrimeNiaAlarmService.class, page.sentIntent()).create().startCommand(0, 1);
        return controller.get();
    }

    private List<Notification> notices() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the alarm channel counts, so the foreground notification on its own channel never
        // shows up here.
        return shadowOf(manager).getAllNotifications().stream()
                .filter(notification -> notification.getChannelId().equals("brimenia_native_alarm"))
                .collect(Collectors.toList());
    }

    /** The media players that ringtones create from now on; the default sound plays at a non-zero ring volume. */
    private List<ShadowMediaPlayer> ringtones() {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Gives every data source empty media info so shadow players can prepare and play instead
        // of failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Records each shadow player as it is created; copy-on-write lets the service's threads
        // add while the test thread reads.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        return players;
    }

    private static boolean playing(List<ShadowMediaPlayer> players) {
        return players.stream().anyMatch(ShadowMediaPlayer::isReallyPlaying);
    }

    @After
    public void tearDown() {
        // Null checks cover tests that never started a service or a server.
        if (controller != null) { controller.destroy(); }
        if (api != null) { api.close(); }
    }

    @Test
    public void startGoesForegroundSavesTheConfigurationAndRestartsFromIt() throws Exception {
        BrimeNiaAlarmService service = start("w1", "[]");

        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("brimenia_background_service", foreground.getChannelId());
        assertEquals("BrimeNia is active", foreground.extras.getString(Notification.EXTRA_TITLE));
        SharedPreferences saved = context.getSharedPreferences("brimenia_background", Context.MODE_PRIVATE);
        assertEquals("w1", saved.getString("workerId", null));
        assertEquals(api.baseUrl(), saved.getString("apiBaseUrl", null));
        // One heartbeat proves the first poll ran before this service is destroyed.
        await(() -> api.heartbeats() == 1);
        controller.destroy();

        // A service created without an Intent and then given a null Intent, as a sticky restart
        // is, must reload the saved preferences and poll again, shown by a second heartbeat.
        controller = Robolectric.buildService(BrimeNiaAlarmService.class).create();
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1));
        await(() -> api.heartbeats() == 2);
    }

    @Test
    public void pollPostsTheHeartbeatOfTheListedWorkerOnly() throws Exception {
        // Set before start so the first heartbeat carries 64 into the stub's worker record.
        shadowOf((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64);
        start("w1", "[]");
        await(() -> api.heartbeats() == 1);
        JSONObject worker = api.state().getJSONArray("workers").getJSONObject(0);
        assertEquals(64, worker.getInt("battery"));
        assertEquals("on duty", worker.getString("status"));
        // Closes the first server and destroys the first service, so the second run starts from
        // zero counts.
        tearDown();

        // Ghost is not in the state, so after two state reads no heartbeat may have been posted.
        start("ghost", "[]");
        await(() -> api.stateReads() == 2);
        assertEquals(0, api.heartbeats());
    }

    @Test
    public void newestNoticeIsShownOnceOnTheAlarmChannelEvenWhenTheHeartbeatFails() throws Exception {
        start("w1", "[{\"id\":\"n1\",\"type\":\"Info\",\"message\":\"old\",\"urgent\":false},"
                + "{\"id\":\"n2\",\"type\":\"Shift\",\"message\":\"Gate 4 at 6\",\"urgent\":false}]");
        // Two notices, but only the newest, n2, is expected as a notification, with title Shift
        // and text Gate 4 at 6.
        await(() -> notices().size() == 1);
        Notification notice = notices().get(0);
        assertEquals("Shift", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gate 4 at 6", notice.extras.getString(Notification.EXTRA_TEXT));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // By the third heartbeat a later poll has run with n2 still in the inbox. The cancelled
        // notice must not come back.
        await(() -> api.heartbeats() == 3);
        assertTrue(notices().isEmpty());

        // With heartbeats failing at 503, the new notice n3 must still be shown, so showing
        // notices cannot depend on the heartbeat reply.
        api.failHeartbeats(503);
        api.setState(state("[{\"id\":\"n3\",\"type\":\"Shift\",\"message\":\"Gate 5 at 7\",\"urgent\":false}]"));
        await(() -> notices().size() == 1);
    }

    @Test
    public void urgentNoticeSoundsTheAlarmUntilTheInboxEmptiesOrTheServiceIsDestroyed() throws Exception {
        List<ShadowMediaPlayer> ringtones = ringtones();
        start("w1", URGENT);
        await(() -> playing(ringtones) && shadowOf(vibrator).isVibrating());

        // Emptying the inbox must silence both the ringtone and the vibration on a later poll.
        api.setState(state("[]"));

        await(() -> !playing(ringtones) && !shadowOf(vibrator).isVibrating());

        api.setState(state(URGENT));
        await(() -> playing(ringtones) && shadowOf(vibrator).isVibrating());
        CountDownLatch answer = new CountDownLatch(1);
        // The stub counts a heartbeat before waiting on the latch. Waiting for the count to rise
        // therefore ensures a poll is really held before the destroy.
        api.holdHeartbeats(answer);
        int heartbeats = api.heartbeats();
        await(() -> api.heartbeats() > heartbeats);
        controller.destroy();
        // Releases the held poll only after the destroy. It then finishes against a destroyed
        // service and must not restart the alarm, although the inbox is still urgent.
        answer.countDown();
        // The poll held at its heartbeat goes on after the destroy; a second is ample for it to end.
        Thread.sleep(1000);
        assertFalse(playing(ringtones));
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void stopFromThePageSilencesTheAlarmAndStopsTheService() throws Exception {
        List<ShadowMediaPlayer> ringtones = ringtones();
        BrimeNiaAlarmService service = start("w1", URGENT);
        await(() -> playing(ringtones) && shadowOf(vibrator).isVibrating());

        // The stop call must succeed and send a STOP_BACKGROUND Intent, which the test then
        // delivers by hand as startId 2.
        assertTrue(page.call("stop", "{}").contains("\"methodName\":\"stop\",\"success\":true"));
        Intent stop = page.sentIntent();
        assertEquals("com.brimenia.worker.STOP_BACKGROUND", stop.getAction());

        // START_NOT_STICKY keeps the system from recreating the service. Silencing and stopSelf
        // must already have happened when this call returns.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(stop, 0, 2));
        assertFalse(playing(ringtones));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void taskRemovalSchedulesTheRestartOnlyWithASavedConfiguration() throws Exception {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A service with no saved configuration must schedule nothing when its task is removed.
        Robolectric.buildService(BrimeNiaAlarmService.class).create().get().onTaskRemoved(null);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        start("w1", "[]").onTaskRemoved(null);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Expected about 3000 ms from now on the elapsed clock; the 500 ms delta absorbs the time
        // between scheduling and this check.
        assertEquals(SystemClock.elapsedRealtime() + 3000, alarm.getTriggerAtMs(), 500);
        // Reads the Intent held by the alarm's PendingIntent, which must target the restart
        // receiver.
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.brimenia.worker.RESTART_BACKGROUND", restart.getAction());
        assertEquals(BrimeNiaRestartReceiver.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void restartReceiverStartsTheServiceWithTheSavedConfiguration() throws Exception {
        Intent restart = new Intent(context, BrimeNiaRestartReceiver.class).setAction("com.brimenia.worker.RESTART_BACKGROUND");
        // Without a saved configuration the receiver must start no service.
        new BrimeNiaRestartReceiver().onReceive(context, restart);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        start("w1", "[]");
        await(() -> api.heartbeats() == 1);
        // The first run saved w1's configuration, so after this destroy only those preferences
        // remain for the receiver.
        controller.destroy();
        new BrimeNiaRestartReceiver().onReceive(context, restart);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.brimenia.worker.START_BACKGROUND", intent.getAction());
        // Running the receiver's Intent through a new service and seeing a second heartbeat proves
        // the saved values reach a working poll.
        controller = Robolectric.buildService(BrimeNiaAlarmService.class, intent).create().startCommand(0, 1);
        await(() -> api.heartbeats() == 2);
    }
}
