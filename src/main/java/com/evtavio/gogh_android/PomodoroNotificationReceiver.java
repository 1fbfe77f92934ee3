/*
 * Handles each phase alarm: it reads the id, phase and text extras, recreates the phase channel,
 * plays a start or finish sound, and posts a high-priority notification with the matching title
 * and text. A missing phase extra counts as work, and a missing id becomes -1.
 */
package com.evtavio.gogh_android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class PomodoroNotificationReceiver extends BroadcastReceiver {
    public static final String WORK_CHANNEL_ID = "Pomodoro_Work_Channel";
    public static final String REST_CHANNEL_ID = "Pomodoro_Rest_Channel";
    private static final String PHASE_NOTIFICATION_TAG = "pomodoro_phase";

    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationId = intent.getIntExtra("notification_id", -1);
        boolean nextWork = intent.getBooleanExtra("isNextWork", true);

        String workTitle = intent.getStringExtra("workTitleText");
        String workMain = intent.getStringExtra("workMainText");
        String breakTitle = intent.getStringExtra("breakTitleText");
        String breakMain = intent.getStringExtra("breakMainText");

        sendNotification(context, notificationId, nextWork, workTitle, workMain, breakTitle, breakMain);
    }

    private void sendNotification(Context context, int notificationId, boolean nextWork, String workTitle, String workMain, String breakTitle, String breakMain) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        String channelId = nextWork ? WORK_CHANNEL_ID : REST_CHANNEL_ID;
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + (nextWork ? "/raw/kakko_start" : "/raw/kakko_finish"));

        String title = nextWork ? workTitle : breakTitle;
        String text = nextWork ? workMain : breakMain;
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // This name overwrites the one the service gave the channel, since recreating an existing
        // channel id updates its name while its importance stays as first created.
        String name = nextWork ? "Work Start" : "Break start";

        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);

        // The sound is played directly because the channels are silent, and the player is released
        // when it ends. MediaPlayer.create returns null if the resource cannot be loaded.
        MediaPlayer mediaPlayer = MediaPlayer.create(context, soundUri);
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        } else {
            Log.e("PomodoroNotificationReceiver", "MediaPlayer creation failed for soundUri: " + soundUri);
        }

        // getIdentifier looks the drawables up by name at run time and returns 0 when no resource
        // with that name exists.
        int smallIconResId = context.getResources().getIdentifier("t_gogh_small_icon", "drawable", context.getPackageName());
        int largeIconResId = context.getResources().getIdentifier("t_gogh_large_icon", "drawable", context.getPackageName());

        // Posts on the same channel created above, so the notification shows without sound of its
        // own while the MediaPlayer plays the cue.
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(smallIconResId)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconResId))
                .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                .setColor(Color.parseColor("#D4014E"))
                .setAutoCancel(true)
                .setNumber(0)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

        // Using the scheduled id means a repeat delivery for the same id replaces the shown
        // notification rather than adding one. The tag keeps id 1 apart from the foreground
        // service's notification, which has the same id and no tag.
        notificationManager.notify(PHASE_NOTIFICATION_TAG, notificationId, notification);
        Log.d("PomodoroNotificationReceiver", "Notification sent with id: " + notificationId);
    }
}
