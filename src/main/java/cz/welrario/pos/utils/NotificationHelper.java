/*
 * Posts and cancels system notifications on one of three fixed channels. sendNotification first
 * registers the channel matching the given id with that channel's fixed name, description and
 * importance (nothing happens below API 26), then builds a NotificationCompat notification with
 * the launcher icon as large icon and posts it under the caller's id. Posting again with the same
 * id replaces the earlier notification, and cancelNotification removes it by that id.
 */
package cz.welrario.pos.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import cz.welrario.pos.R;

public class NotificationHelper {

    // Channel IDs for different types of notifications
    public static final String HARDWARE_MONITOR_CHANNEL_ID = "hardware_monitor_channel";
    /**
     * These ids are the only values sendNotification recognises; any other id creates no channel,
     * so on API 26 and above such a notification is shown only if that channel was created
     * elsewhere.
     */
    public static final String INTERNET_STATUS_CHANNEL_ID = "internet_status_channel";
    public static final String GENERAL_STATUS_CHANNEL_ID = "general_status_channel";

    // Channel names (user-visible)
    public static final CharSequence HARDWARE_MONITOR_CHANNEL_NAME = "Hardware Monitor Notifications";
    /**
     * Description text shown to the user in the system settings for this channel.
     */
    public static final String HARDWARE_MONITOR_CHANNEL_DESCRIPTION = "Notifications for hardware status alerts";

    public static final CharSequence INTERNET_STATUS_CHANNEL_NAME = "Internet Status Notifications";
    public static final String INTERNET_STATUS_CHANNEL_DESCRIPTION = "Notifications for internet connectivity status";

    public static final CharSequence GENERAL_STATUS_CHANNEL_NAME = "General Status Notifications";
    public static final String GENERAL_STATUS_CHANNEL_DESCRIPTION = "General notifications for application status";

    /**
     * Creates a notification channel if it does not exist.
     * This is required for Android Oreo (API 26) and above.
     * @param context The application context.
     * @param channelId The unique ID for the channel.
     * @param channelName The user-visible name of the channel.
     * @param channelDescription The user-visible description of the channel.
     * @param importance The importance level of the channel.
     */
    public static void createNotificationChannel(Context context, String channelId, CharSequence channelName, String channelDescription, int importance) {
        // NotificationChannel exists only from API 26; older versions use the builder's priority
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // Creating a channel whose id already exists keeps the existing channel, so a
                // changed importance has no effect on devices where the channel was already
                // created.
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Generic method to send a notification.
     * @param context The application context.
     * @param channelId The ID of the notification channel to use.
     * @param notificationId A unique ID for the notification.
     * @param title The title of the notification.
     * @param message The main text content of the notification.
     * @param smallIcon The resource ID of the small icon for the notification.
     * @param isOngoing True if the notification is for an ongoing process and should not be dismissed, false otherwise.
     */
    public static void sendNotification(Context context, String channelId, int notificationId, String title, String message, int smallIcon, boolean isOngoing) {
        // The manager is checked for null before use below, so a missing service skips posting.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Create channel based on channelId
        if (channelId.equals(HARDWARE_MONITOR_CHANNEL_ID)) {
            createNotificationChannel(context, HARDWARE_MONITOR_CHANNEL_ID, HARDWARE_MONITOR_CHANNEL_NAME, HARDWARE_MONITOR_CHANNEL_DESCRIPTION, NotificationManager.IMPORTANCE_HIGH);
        } else if (channelId.equals(INTERNET_STATUS_CHANNEL_ID)) {
            createNotificationChannel(context, INTERNET_STATUS_CHANNEL_ID, INTERNET_STATUS_CHANNEL_NAME, INTERNET_STATUS_CHANNEL_DESCRIPTION, NotificationManager.IMPORTANCE_HIGH);
        } else if (channelId.equals(GENERAL_STATUS_CHANNEL_ID)) {
            // On API 26 and above this channel's LOW importance decides how the notification is
            // shown; the HIGH priority set on the builder matters only on older versions.
            createNotificationChannel(context, GENERAL_STATUS_CHANNEL_ID, GENERAL_STATUS_CHANNEL_NAME, GENERAL_STATUS_CHANNEL_DESCRIPTION, NotificationManager.IMPORTANCE_LOW);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH) // For older Android versions
                .setAutoCancel(!isOngoing); // Cancel after tap if not ongoing

        // Only set large icon if we have a valid bitmap
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        // decodeResource returns null when the resource cannot be decoded as a bitmap, such as a
        // vector or adaptive icon.
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        // Show the notification
        if (notificationManager != null) {
            // notify with an id already on screen updates that notification instead of adding a
            // second one.
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Cancels a previously shown notification.
     * @param context The application context.
     * @param notificationId The ID of the notification to cancel.
     */
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Cancelling an id that is not shown does nothing.
            notificationManager.cancel(notificationId);
        }
    }
}
