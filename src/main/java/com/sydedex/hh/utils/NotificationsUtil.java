/*
 * Posts Android notifications on one high-importance channel and plays short vibration patterns.
 * Ids come from a static counter that every new notification increments. Each non-permanent post
 * saves its builder and id in static fields. A later permanent post, such as one from
 * updateNotification, reuses that builder and id, so it replaces the shown notification instead of
 * adding one. A permanent post gets a fresh builder and a new id only while no builder has been
 * saved. dismissNotification cancels by the id that showNotification returned.
 */
package com.sydedex.hh.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class NotificationsUtil {
    /**
     * Id of the notification whose builder is saved, copied from notificationCount after each
     * non-permanent post and reused by later permanent posts.
     */
    private static int permanentNotificationId = 0;
    /**
     * Builder of the latest non-permanent notification. It stays null until one is shown, so
     * earlier permanent posts build from scratch.
     */
    private static NotificationCompat.Builder permanentNotificationBuilder = null;
    public static final int NOTIFICATION_VIBRATE_ON_DURATION = 120;
    public static final int NOTIFICATION_VIBRATE_OFF_DURATION = 100;
    /**
     * Id counter starting at 0, so the first id issued is 1. Dismissing a notification never
     * lowers it.
     */
    private static int notificationCount = 0;


    /**
     * Builds a repeating pause/buzz pattern and plays it once (repeat index -1). buzzCount is
     * the number of buzzes: 3 gives 6 entries {0,120,100,120,100,120},
     * about 360 ms of buzzing. Zero or negative values cause an exception when pattern[0] is set
     * or the array is created.
     */
    public static void vibrate(Context context, int buzzCount) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // Stops any vibration still running so the new pattern does not overlap it.
            vibrator.cancel();
            // pattern alternates pause and vibration lengths, starting with a pause
            long[] pattern = new long[2*buzzCount];
            for (int i = 0; i < buzzCount; i++) {
                pattern[i*2] = NOTIFICATION_VIBRATE_OFF_DURATION;
                pattern[i*2 + 1] = NOTIFICATION_VIBRATE_ON_DURATION;
            }
            // Clears the leading pause so the first buzz starts at once.
            pattern[0] = 0;
            vibrator.vibrate(pattern, -1);
        }
    }

    /**
     * Picks one of three builder paths (saved builder, API 26+ with custom view, older API without
     * it), posts the notification and updates the shared id state. It returns the counter, which
     * after a permanent update is the latest id issued rather than necessarily the id just posted.
     */
    public static int showNotification(Context context, int iconResId, String title, String message, Intent notificationIntent, boolean isPermanent, RemoteViews remoteView) {
        NotificationCompat.Builder builder = null;
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns -1 when the notification service is unavailable, before any state changes.
        if (mNotifyMgr == null)
            return -1;

        String CHANNEL_ID = "scscanner_nc_01"; // Channel ID

        // Runs on every call on API 26+. Registering an existing channel id again does not create
        // a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name =  context.getApplicationInfo().name;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(true);
            mNotifyMgr.createNotificationChannel(mChannel);
        }

        // The saved builder keeps the content intent and channel it already had, so
        // notificationIntent is not applied on this path.
        if (isPermanent && permanentNotificationBuilder != null) {
            builder = permanentNotificationBuilder
                    .setSmallIcon(iconResId)
                    .setContentTitle(title)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentText(message)
                    .setCustomContentView(remoteView)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder =  new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(iconResId)
                    .setContentTitle(title)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setOngoing(!isPermanent) // this makes the notification unable to be swiped away
                    .setCustomContentView(remoteView)
                    .setChannelId(CHANNEL_ID)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            if (notificationIntent != null) {
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntent(notificationIntent);
                // With request code 0 and FLAG_UPDATE_CURRENT, posts whose intents are equal share
                // one PendingIntent, and the latest extras replace the earlier ones.
                PendingIntent notifyPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(notifyPendingIntent);
            }
        } else {
            // On older APIs the builder is made without remoteView, so the custom layout is not
            // shown there.
            builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(iconResId)
                    .setContentTitle(title)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setOngoing(!isPermanent) // this makes the notification unable to be swiped away
                    .setChannelId(CHANNEL_ID)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            if (notificationIntent != null) {
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntent(notificationIntent);
                PendingIntent notifyPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(notifyPendingIntent);
            }
        }

        Notification notification = builder
                .build();
        int notId;
        // Example: after two normal posts the count is 2 and permanentNotificationId is 2. An
        // update then reposts id 2 in place and leaves the count at 2.
        if (isPermanent && notificationCount > 0) {
            notId = permanentNotificationId;
        } else {
            notificationCount++;
            notId = notificationCount;
        }
        mNotifyMgr.notify(notId, notification);
        Log.d(NotificationsUtil.class.getName(), String.format("Notification #%d created/updated: %s", notId, message));

        // Only non-permanent posts refresh the saved builder and id.
        if (!isPermanent) {
            permanentNotificationBuilder = builder;
            permanentNotificationId = notificationCount;
        }

        return notificationCount;
    }

    /**
     * Goes down the permanent path with no intent, updating the last non-permanent notification
     * once one has been shown.
     */
    public static void updateNotification(Context context, int iconResId, String title, String message, RemoteViews remoteView) {
        showNotification(context, iconResId, title, message, null, true, remoteView);
    }

    /**
     * Expects an id returned by showNotification. Cancelling an id that is not shown has no
     * visible effect.
     */
    public static void dismissNotification(Context context, int notificationId) {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(notificationId);
    }
}
