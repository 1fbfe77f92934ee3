/*
 * Runs a foreground service that turns one Pomodoro session into a fixed batch of exact alarms,
 * one per upcoming phase change, each firing a broadcast to PomodoroNotificationReceiver that
 * carries the phase and display texts. startService packs the durations, elapsed offset, next
 * phase and texts into a START_SERVICE intent; onStartCommand copies them into fields, clears the
 * previous batch, schedules a new one and enters the foreground. STOP_SERVICE, task removal and
 * destruction all cancel the batch by rebuilding matching PendingIntents. Each alarm uses its
 * notification id as the request code, so the same id can be found again to replace or cancel it.
 */
package com.evtavio.gogh_android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class PomodoroNotificationForegroundService extends Service {
    private static final String FOREGROUND_CHANNEL_ID = "Pomodoro_Notification_Channel";
    private static final String WORK_CHANNEL_ID = "Pomodoro_Work_Channel";
    private static final String REST_CHANNEL_ID = "Pomodoro_Rest_Channel";
    private static final int NOTIFICATION_ID = 1;
    private Context context;

    /**
     * Bounds both scheduling and cancelling, so alarms use ids 0 to 19; changing this between a
     * schedule and a cancel would leave alarms with higher ids behind.
     */
    private int notificationCount = 20;
    private int workTimeMinutes = 25;
    private int restTimeMinutes = 5;
    /**
     * Counted in seconds and used directly as the first delay, unlike the two minute-based
     * durations above.
     */
    private int elapsedTime = 0;
    private boolean isNextWork = true;

    private String workTitleText;
    private String workMainText;
    private String breakTitleText;
    private String breakMainText;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before cancelBackgroundNotifications, which returns early when context is
        // null.
        context = this;
        Log.d("PomodoroNotificationForegroundService", "Service created");
        cancelBackgroundNotifications();
        // The foreground channel has to exist before startForeground posts on it, and onCreate
        // runs before the first onStartCommand.
        createNotificationChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("PomodoroNotificationForegroundService", "onStartCommand called");
        if (intent != null) {
            String action = intent.getAction();
            Log.d("PomodoroNotificationForegroundService", "Action: " + action);
            if ("START_SERVICE".equals(action)) {
                // Clears the previous session's alarms before new ones are set.
                cancelBackgroundNotifications();
                Log.d("PomodoroNotificationForegroundService", "Starting service with parameters");
                // Missing int and boolean extras keep the field's current value, while missing
                // string extras below become null.
                workTimeMinutes = intent.getIntExtra("workTimeMinutes", workTimeMinutes);
                restTimeMinutes = intent.getIntExtra("restTimeMinutes", restTimeMinutes);
                elapsedTime = intent.getIntExtra("elapsedTime", elapsedTime);
                isNextWork = intent.getBooleanExtra("isNextWork", isNextWork);

                workTitleText = intent.getStringExtra("workTitleText");
                workMainText = intent.getStringExtra("workMainText");
                breakTitleText = intent.getStringExtra("breakTitleText");
                breakMainText = intent.getStringExtra("breakMainText");

                setBackgroundNotifications();
                // Required after startForegroundService in startService; only the START_SERVICE
                // branch reaches it.
                startForeground(NOTIFICATION_ID, createForegroundNotification());
            } else if ("STOP_SERVICE".equals(action)) {
                Log.d("PomodoroNotificationForegroundService", "Stopping service");
                cancelBackgroundNotifications();
                stopForeground(true);
                stopSelf();
            }
        }
        // The system does not recreate this service after killing it, so a new session needs a new
        // startService call.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("PomodoroNotificationForegroundService", "Service destroyed");
        cancelBackgroundNotifications();
        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("PomodoroNotificationForegroundService", "onTaskRemoved called");
        // Swiping the app's task away cancels the pending phase alarms and ends the service.
        cancelBackgroundNotifications();
        stopForeground(true);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Notification 0 fires after elapsedTime seconds. Each later one adds the length of the phase
     * that the previous notification began, then flips the phase. Example: elapsedTime 300, work
     * 25, rest 5, isNextWork true gives 0 (work) at 300 s, 1 (rest) at 1800 s, 2 (work) at 2100 s.
     */
    private void setBackgroundNotifications() {
        scheduleNotification(0, elapsedTime, isNextWork);
        int cumulativeTime = elapsedTime;
        // Alternate between work and rest phases for the remaining notifications
        for (int i = 1; i < notificationCount; i++) {
            int delay = isNextWork ? workTimeMinutes : restTimeMinutes;
            // This flips the field itself, so afterwards isNextWork holds the phase of the last
            // scheduled notification; with 20 notifications that is 19 flips, the opposite of the
            // starting value.
            isNextWork = !isNextWork;
            // Durations are in minutes and trigger offsets in seconds, so a 25-minute work phase
            // adds 1500.
            cumulativeTime += delay * 60;
            scheduleNotification(i, cumulativeTime, isNextWork);
        }
    }

    private void cancelBackgroundNotifications() {
        if (context == null) {
            Log.e("PomodoroNotificationForegroundService", "Context is null");
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e("PomodoroNotificationForegroundService", "AlarmManager is null");
            return;
        }

        for (int i = 0; i < notificationCount; i++) {
            // Action, component and request code i match what scheduleNotification builds;
            // PendingIntent matching ignores extras, so this finds that alarm without copying the
            // texts.
            Intent intent = new Intent(context, PomodoroNotificationReceiver.class);
            intent.setAction("com.evtavio.gogh_android.NOTIFY");
            intent.putExtra("notification_id", i);
            // FLAG_UPDATE_CURRENT returns the existing PendingIntent, or creates one when none
            // exists, so the null branch below is rarely reached.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                // Cancelling the token as well as the alarm invalidates the PendingIntent itself.
                pendingIntent.cancel();
            } else {
                Log.e("PomodoroNotificationForegroundService", "PendingIntent is null for notification id: " + i);
            }
        }
    }

    private void scheduleNotification(int id, int delaySeconds, boolean isNextWork) {
        Intent intent = new Intent(context, PomodoroNotificationReceiver.class);
        intent.setAction("com.evtavio.gogh_android.NOTIFY");
        intent.putExtra("notification_id", id);
        intent.putExtra("isNextWork", isNextWork);

        intent.putExtra("workTitleText", workTitleText);
        intent.putExtra("workMainText", workMainText);
        intent.putExtra("breakTitleText", breakTitleText);
        intent.putExtra("breakMainText", breakMainText);

        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with this request code, so the
        // new phase and texts replace the old extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                id,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Offsets are taken from elapsedRealtime, which keeps counting while the device sleeps; a
        // delay of 1800 s gives now plus 1,800,000 ms.
        long triggerTime = SystemClock.elapsedRealtime() + (delaySeconds * 1000);
        setExactAlarm(context, triggerTime, pendingIntent);
        Log.d("PomodoroNotificationForegroundService", "Scheduled notification " + id + " in " + delaySeconds + " seconds");
    }

    private void setExactAlarm(Context context, long triggerTime, PendingIntent pendingIntent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        String packageName = context.getPackageName();

        // Schedules unless power-save mode is on and the app is not exempt from battery
        // optimization; then the alarm is dropped and only logged.
        if (!pm.isPowerSaveMode() || pm.isIgnoringBatteryOptimizations(packageName)) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // From Android 12 on, exact alarms need the exact-alarm permission; without it the
            // alarm is skipped and only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmManager != null && alarmManager.canScheduleExactAlarms()) {
                    // The WAKEUP clock type wakes the device when the alarm is due.
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
                } else {
                    Log.d("PomodoroNotificationForegroundService", "no SCHEDULE_EXACT_ALARM permission");
                }
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
            }
        } else {
            Log.d("PomodoroNotificationForegroundService", "Power save mode is enabled");
        }
    }

    /**
     * Creating a channel whose id already exists updates its name but keeps its importance; the
     * receiver later recreates the work and rest channels under other names.
     */
    private void createNotificationChannels() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    FOREGROUND_CHANNEL_ID,
                    "Background Pomodoro Notification",
                    NotificationManager.IMPORTANCE_LOW
            );
            // All three channels are silent; the receiver plays the phase sound itself.
            serviceChannel.setSound(null, null);
            serviceChannel.setShowBadge(false);
            // Hides the service's own notification on the lock screen.
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(serviceChannel);

            NotificationChannel workChannel = new NotificationChannel(WORK_CHANNEL_ID, "Pomodoro Work", NotificationManager.IMPORTANCE_HIGH);
            workChannel.setSound(null, null);
            workChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(workChannel);

            NotificationChannel breakChannel = new NotificationChannel(REST_CHANNEL_ID, "Pomodoro Rest", NotificationManager.IMPORTANCE_HIGH);
            breakChannel.setSound(null, null);
            breakChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(breakChannel);
        }
    }

    /**
     * Builds the low-priority, silent notification that keeps the service in the foreground under
     * NOTIFICATION_ID.
     */
    private Notification createForegroundNotification() {
        return new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID)
                .setContentTitle("Pomodoro Service")
                .setContentText("Pomodoro service is running...")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSound(null)
                .setVibrate(new long[]{0})
                .build();
    }

    /**
     * Entry point for callers; elapsedTime is the number of seconds until the first phase change,
     * and isNextWork picks which phase that change starts.
     */
    public static void startService(Context context, int workTimeMinutes, int restTimeMinutes, int elapsedTime, boolean isNextWork,
                                    String workTitleText, String workMainText, String breakTitleText, String breakMainText) {
        Intent intent = new Intent(context, PomodoroNotificationForegroundService.class);
        intent.setAction("START_SERVICE");
        intent.putExtra("workTimeMinutes", workTimeMinutes);
        intent.putExtra("restTimeMinutes", restTimeMinutes);
        intent.putExtra("elapsedTime", elapsedTime);
        intent.putExtra("isNextWork", isNextWork);
        intent.putExtra("workTitleText", workTitleText);
        intent.putExtra("workMainText", workMainText);
        intent.putExtra("breakTitleText", breakTitleText);
        intent.putExtra("breakMainText", breakMainText);
        // A service started this way must call startForeground shortly after, which the
        // START_SERVICE branch of onStartCommand does.
        context.startForegroundService(intent);
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context, PomodoroNotificationForegroundService.class);
        intent.setAction("STOP_SERVICE");
        Log.d("PomodoroNotificationForegroundService", "stopService called");
        // Sends STOP_SERVICE with a plain start; if the service is not running, it is created just
        // to cancel the alarms and stop again.
        context.startService(intent);
    }
}
