/*
 * Polls a server every five seconds for one worker's state, sends back a heartbeat with battery
 * level and status, and turns the newest inbox notice into an alarm notification. onStartCommand
 * saves the worker id and base URL in shared preferences, posts the ongoing foreground
 * notification and starts a single-thread scheduler running pollOnce, which reads the pair back
 * from preferences on each run. Because of that, an intent without extras, such as the null intent
 * of a sticky restart, keeps using the last saved pair. Urgent notices also start a looping
 * ringtone and vibration, which stop only when the inbox is empty, a stop action arrives or the
 * service is destroyed. lastNoticeId, ringtone and vibrator are shared between the poll thread and
 * main-thread callbacks.
 */
package com.brimenia.worker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrimeNiaAlarmService extends Service {
    /**
     * Action of the broadcast that scheduleRestart sets up for BrimeNiaRestartReceiver.
     */
    public static final String ACTION_RESTART = "com.brimenia.worker.RESTART_BACKGROUND";

    /**
     * Any action other than ACTION_STOP, including a missing one, takes the start path in
     * onStartCommand.
     */
    public static final String ACTION_START = "com.brimenia.worker.START_BACKGROUND";

    public static final String ACTION_STOP = "com.brimenia.worker.STOP_BACKGROUND";

    private static final String ALARM_CHANNEL_ID = "brimenia_native_alarm";

    public static final String EXTRA_API_BASE_URL = "apiBaseUrl";

    public static final String EXTRA_WORKER_ID = "workerId";

    /**
     * Preference keys are the same strings as the intent extra names.
     */
    public static final String KEY_API_BASE_URL = "apiBaseUrl";

    public static final String KEY_WORKER_ID = "workerId";

    /**
     * Delay counted from the end of one poll to the start of the next, so slow requests (each may
     * take up to 6 s to connect plus 6 s to read) stretch the cycle.
     */
    private static final long POLL_SECONDS = 5L;

    public static final String PREFS = "brimenia_background";

    private static final String SERVICE_CHANNEL_ID = "brimenia_background_service";

    private static final int SERVICE_NOTIFICATION_ID = 7001;

    /**
     * Volatile because onDestroy sets it on the main thread while startNativeAlarm reads it on the
     * poll thread.
     */
    private volatile boolean destroyed;

    private ScheduledExecutorService executor;

    /**
     * Lets each notice be notified only once; it is reset on an empty inbox so the same id
     * appearing later is shown again. A notice with no id yields "", which matches the starting
     * value.
     */
    private String lastNoticeId = "";

    /**
     * Created lazily by startNativeAlarm and set back to null by stopNativeAlarm, so each new
     * alarm fetches a fresh ringtone.
     */
    private Ringtone ringtone;

    private Vibrator vibrator;

    /**
     * Notification channels exist only from Android O on. The alarm channel is high importance,
     * with an alarm-usage sound when a default sound exists, and shows on the lock screen.
     */
    private void createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { return; }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel serviceChannel = new NotificationChannel(SERVICE_CHANNEL_ID, "BrimeNia background", NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(serviceChannel);
        NotificationChannel alarmChannel = new NotificationChannel(ALARM_CHANNEL_ID, "BrimeNia native alarm", NotificationManager.IMPORTANCE_HIGH);
        Uri sound = alarmUri();
        if (sound != null) {
            AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            alarmChannel.setSound(sound, attrs);
        }

        alarmChannel.enableVibration(true);
        alarmChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(alarmChannel);
    }

    /**
     * Sends the body as UTF-8 JSON; any status of 400 or more becomes an IllegalStateException,
     * and the response body is never read.
     */
    private void httpPost(String urlString, JSONObject body) throws Exception {
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Content-Length is the UTF-8 byte count, which can exceed the character count for
        // non-ASCII text.
        connection.setRequestProperty("Content-Length", String.valueOf(payload.length));
        OutputStream output = connection.getOutputStream();
        output.write(payload);
        output.close();
        // The connection is closed whether or not the heartbeat failed. The caller's catch absorbs
        // the failure.
        try {
            if (connection.getResponseCode() >= 400) {
                throw new IllegalStateException("Heartbeat failed");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The battery field is sent only when batteryPercent is not -1, and status only when non-null
     * and non-empty. Example: battery 57 and status "busy" post {"battery":57,"status":"busy"} to
     * base + "/api/workers/" + id + "/heartbeat".
     */
    private void postHeartbeat(String apiBaseUrl, String workerId, String status) throws Exception {
        JSONObject body = new JSONObject();
        int batteryPercent = batteryPercent();
        if (batteryPercent >= 0) { body.put("battery", batteryPercent); }
        if (status != null) {
            if (!status.isEmpty()) { body.put("status", status); }
        }

        httpPost(apiBaseUrl + "/api/workers/" + workerId + "/heartbeat", body);
    }

    /**
     * Returns the body with all line breaks removed, because readLine strips terminators and lines
     * are joined with nothing between. Error responses still return their body, so the caller's
     * JSON parse decides. A null error stream makes the reader constructor throw, and pollOnce
     * absorbs that.
     */
    private String httpGet(String urlString) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestMethod("GET");
        // The connection, and with it the stream read, is closed on every way out.
        try {
            connection.connect();
            InputStream input;
            if (connection.getResponseCode() >= 400) { input = connection.getErrorStream(); } else { input = connection.getInputStream(); }

            BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) { break; }
                builder.append(line);
            }

            reader.close();
            return builder.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Linear search returning the first element whose "id" equals workerId. Elements that are not
     * objects compare against "", which never matches the non-empty id pollOnce passes.
     */
    private JSONObject findWorker(JSONArray workers, String workerId) {
        if (workers == null) { return null; }
        for (int index = 0; index < workers.length(); index++) {
            JSONObject worker = workers.optJSONObject(index);
            if (workerId.equals(worker != null ? worker.optString("id") : "")) { return worker; }
        }

        return null;
    }

    /**
     * Every exception is swallowed, because a task that throws out of scheduleWithFixedDelay gets
     * no further runs.
     */
    private void pollOnce() {
        try {
            String workerId = preferences().getString(KEY_WORKER_ID, "");
            String apiBaseUrl = preferences().getString(KEY_API_BASE_URL, "");
            // Nothing happens until onStartCommand has saved both values.
            if (!workerId.isEmpty()) {
                if (!apiBaseUrl.isEmpty()) {
                    JSONObject root = new JSONObject(httpGet(apiBaseUrl + "/api/state"));
                    JSONObject worker = findWorker(root.optJSONArray("workers"), workerId);
                    // For an unknown worker the poll returns without touching alarm state, so an
                    // alarm already ringing keeps ringing.
                    if (worker == null) { return; }
                    // A failed heartbeat must not keep the inbox from being handled.
                    try {
                        // The status sent is the one the server just reported for this worker.
                        postHeartbeat(apiBaseUrl, workerId, worker.optString("status", ""));
                    } catch (Exception ignored) {
                    }
                    JSONArray inbox = worker.optJSONArray("inbox");
                    if (inbox == null || inbox.length() == 0) {
                        lastNoticeId = "";
                        stopNativeAlarm();
                        return;
                    }

                    // Only the most recent notice in the inbox is considered
                    JSONObject latest = inbox.getJSONObject(inbox.length() - 1);
                    // If the last inbox element is not a JSON object, getJSONObject has already
                    // thrown and the outer catch ends this poll.
                    String noticeId = latest.optString("id", "");
                    boolean urgent = latest.optBoolean("urgent", false);
                    // Only a new id is notified; an unchanged one is not posted again.
                    if (!noticeId.equals(lastNoticeId)) {
                        lastNoticeId = noticeId;
                        showSignalNotification(latest, urgent);
                    }

                    // Runs on every poll while the latest notice is urgent, so a ringtone that
                    // stopped is replayed and the vibration is re-issued within about five
                    // seconds.
                    if (urgent) { startNativeAlarm(); }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Wakes the device about three seconds later, even in idle mode, to deliver the restart
     * broadcast; it is skipped when no worker is configured. The fixed request code with
     * FLAG_UPDATE_CURRENT makes repeated calls reuse one pending intent, replacing the earlier
     * alarm.
     */
    private void scheduleRestart() {
        String workerId = preferences().getString(KEY_WORKER_ID, "");
        String apiBaseUrl = preferences().getString(KEY_API_BASE_URL, "");
        if (workerId.isEmpty()) { return; }
        if (apiBaseUrl.isEmpty()) { return; }
        Intent intent = new Intent(this, BrimeNiaRestartReceiver.class);
        intent.setAction(ACTION_RESTART);
        PendingIntent pending = PendingIntent.getBroadcast(this, 7301, intent, pendingIntentFlags());
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        long triggerAt = SystemClock.elapsedRealtime() + 3000L;
        alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending);
    }

    private SharedPreferences preferences() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Clamped to -1..100, so a negative reading from an unsupported property becomes -1 and is
     * left out of the heartbeat.
     */
    private int batteryPercent() {
        BatteryManager batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
        if (batteryManager == null) { return -1; }
        int value = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        return Math.max(-1, Math.min(100, value));
    }

    /**
     * Repeated start commands reuse the live executor; a new one is made only when none exists or
     * it was shut down. The first poll runs at once (zero initial delay).
     */
    private void startPolling() {
        if (executor != null) {
            if (!executor.isShutdown()) { return; }
        }

        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleWithFixedDelay(this::pollOnce, 0L, POLL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Ongoing low-priority notification for startForeground; tapping it opens MainActivity.
     */
    private Notification buildServiceNotification() {
        PendingIntent intent = PendingIntent.getActivity(this, 7002, launchIntent(), pendingIntentFlags());
        return new NotificationCompat.Builder(this, SERVICE_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("BrimeNia is active")
                .setContentText("Worker alarm service is running")
                .setContentIntent(intent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /**
     * Notification id and both request codes are derived from the notice id. Different notices
     * therefore get separate notifications and pending intents, rather than FLAG_UPDATE_CURRENT
     * overwriting one shared intent. Urgent notices are ongoing, are not auto-cancelled, and ask
     * for full-screen display.
     */
    private void showSignalNotification(JSONObject notice, boolean urgent) {
        int notificationId = intId("notice:" + notice.optString("id"));
        int fullscreenId = intId("fullscreen:" + notice.optString("id"));
        PendingIntent contentIntent = PendingIntent.getActivity(this, intId("content:" + notice.optString("id")), launchIntent(), pendingIntentFlags());
        PendingIntent fullscreenIntent = PendingIntent.getActivity(this, fullscreenId, launchIntent(), pendingIntentFlags());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ALARM_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(notice.optString("type", "BrimeNia alarm"))
                .setContentText(notice.optString("message", "New signal"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notice.optString("message", "")))
                .setContentIntent(contentIntent)
                .setAutoCancel(!urgent)
                .setOngoing(urgent)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setFullScreenIntent(fullscreenIntent, urgent);
        // Sets the sound on the notification itself as well, which is what counts below Android O,
        // where channels do not exist.
        Uri soundUri = alarmUri();
        if (soundUri != null) {
            builder.setSound(soundUri);
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, builder.build());
    }

    // Stable positive id derived from the given string
    private int intId(String value) {
        int hash = 19;
        for (int index = 0; index < value.length(); index++) {
            // The & binds looser than +, so the whole of hash * 31 + char is masked each step,
            // keeping hash in 0..Integer.MAX_VALUE. Example: "a" gives 19 * 31 + 97 = 686.
            // Math.max then turns 0 into 1, so an id is never 0.
            hash = hash * 31 + value.charAt(index) & Integer.MAX_VALUE;
        }

        return Math.max(1, hash);
    }

    private Intent launchIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a service; CLEAR_TOP with SINGLE_TOP
        // brings an existing MainActivity forward instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private int pendingIntentFlags() {
        // Android 12 and later require an explicit mutability flag; UPDATE_CURRENT refreshes an
        // existing pending intent with the same request code.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * Synchronized with stopNativeAlarm so a poll-thread start and a main-thread stop cannot
     * interleave. Looping is set only from Android P; on older versions the ringtone plays once
     * and the next poll replays it.
     */
    private synchronized void startNativeAlarm() {
        // A poll still running when the service is destroyed must not start the alarm again.
        if (destroyed) { return; }
        try {
            if (ringtone == null) {
                ringtone = RingtoneManager.getRingtone(this, alarmUri());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (ringtone != null) { ringtone.setLooping(true); }
                }

            }

            if (ringtone != null) {
                if (!ringtone.isPlaying()) { ringtone.play(); }
            }

            if (vibrator != null) {
                // Waits 0 ms, vibrates 700, pauses 250, vibrates 700, pauses 250, vibrates 1000;
                // repeat index 0 loops the whole pattern until cancel.
                long[] pattern = new long[]{0, 700, 250, 700, 250, 1000};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0)); } else { vibrator.vibrate(pattern, 0); }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops the ringtone so the next alarm builds a new one; exceptions are swallowed so onDestroy
     * still shuts the executor down.
     */
    private synchronized void stopNativeAlarm() {
        try {
            if (ringtone != null) {
                if (ringtone.isPlaying()) { ringtone.stop(); }
            }

            ringtone = null;
            if (vibrator != null) { vibrator.cancel(); }
        } catch (Exception ignored) {
        }
    }

    // Default alarm sound, falling back to the notification sound
    private Uri alarmUri() {
        // Can still return null when neither default is set; both callers that pass the result to
        // a notification or channel check for that.
        Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alarm == null) { alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); }
        return alarm;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannels();
        // May be null on a device without the service; startNativeAlarm checks for that.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered when the system recreates a sticky service, is handled as a
        // start, with empty extras.
        String action = intent != null ? intent.getAction() : ACTION_START;
        if (ACTION_STOP.equals(action)) {
            stopNativeAlarm();
            stopSelf();
            return START_NOT_STICKY;
        }

        String workerId = intent != null ? intent.getStringExtra(EXTRA_WORKER_ID) : "";
        String apiBaseUrl = intent != null ? intent.getStringExtra(EXTRA_API_BASE_URL) : "";
        if (workerId != null) {
            if (!workerId.isEmpty()) {
                if (apiBaseUrl != null) {
                    if (!apiBaseUrl.isEmpty()) {
                        // Saved only when both are non-empty; otherwise the previously saved pair
                        // stays in use.
                        preferences().edit().putString(KEY_WORKER_ID, workerId).putString(KEY_API_BASE_URL, apiBaseUrl).apply();
                    }
                }
            }
        }

        // Called on every start command, which meets the requirement that a service started with
        // startForegroundService calls startForeground promptly.
        startForeground(SERVICE_NOTIFICATION_ID, buildServiceNotification());
        startPolling();
        // Asks the system to recreate the service after it is killed; it then arrives with a null
        // intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Set first, so a poll still in flight cannot restart the alarm after it is stopped.
        // shutdownNow interrupts that running poll.
        destroyed = true;
        stopNativeAlarm();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed from recents, a restart broadcast is scheduled.
        scheduleRestart();
        super.onTaskRemoved(rootIntent);
    }
}
