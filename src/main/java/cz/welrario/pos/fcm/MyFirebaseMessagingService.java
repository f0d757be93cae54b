/*
 * Takes each incoming FCM push through two separate paths. Its data map goes either to the
 * remote-management command handler, when the map has a command_id key, or to PushObject, which
 * turns it into a local broadcast. A notification payload, when present, is then shown as a
 * grouped summary notification on the orders channel. A single message can take both paths, one
 * after the other.
 */
package cz.welrario.pos.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.R;
import cz.welrario.pos.rdm.RDMCommandHandler;

/**
 * Handles incoming FCM messages. A message may carry a data payload, a notification payload or
 * both, and each part is handled on its own. New tokens are registered as in MyFirebaseTokenService,
 * since one service receives all of the app's FCM events.
 */
public class MyFirebaseMessagingService extends MyFirebaseTokenService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * The group key and channel ID are shared by the channel created below and the builder. From
     * Android 8 the builder's channel ID must match a created channel, or the notification is not
     * shown.
     */
    static final String GROUP_KEY_ORDERS = "group_key_orders";
    static final String CHANNEL_ID_ORDERS = "channel_orders";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // A remote management command, or else a data payload.
        if (remoteMessage.getData().containsKey("command_id")) {
            // The three command fields are passed on as they are. Any key that is missing from the
            // data map arrives as null.
            RDMCommandHandler.handlePushCommand(this, remoteMessage.getData().get("command_id"),
                    remoteMessage.getData().get("command_type"), remoteMessage.getData().get("command_data"));
        } else if (remoteMessage.getData().size() > 0) {
            // If id is missing or is not a number, Long.parseLong throws NumberFormatException,
            // and the fallback sends the same object type with id 0. For example, {object:
            // ORDERUPDATE, id: abc} becomes a PULL_ORDER broadcast with order 0.
            try {
                new PushObject(
                        remoteMessage.getData().get("object"),
                        Long.parseLong(
                                remoteMessage.getData().get("id")
                        ), this);
            } catch (NumberFormatException e) {
                new PushObject(
                        remoteMessage.getData().get("object"), 0L, this);
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from API 26. This call repeats on every message, and the
            // platform keeps an existing channel with the same ID rather than adding a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(
                        CHANNEL_ID_ORDERS, "Orders", NotificationManager.IMPORTANCE_DEFAULT));
            }

            Bitmap largeIcon=
                    BitmapFactory.decodeResource(getResources(),
                            R.mipmap.ic_launcher);

            // The title and body fill both the collapsed view and the inbox style.
            // setGroupSummary(true) makes this notification the summary of the orders group.
            Notification newMessageNotification =
                    new NotificationCompat.Builder(this, CHANNEL_ID_ORDERS)
                            .setContentTitle(remoteMessage.getNotification().getTitle())
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setLargeIcon(largeIcon)
                            .setStyle(new NotificationCompat.InboxStyle()
                                    .addLine(remoteMessage.getNotification().getBody())
                                    .setBigContentTitle(remoteMessage.getNotification().getTitle())
                                    .setSummaryText(remoteMessage.getNotification().getBody()))
                            .setGroup(GROUP_KEY_ORDERS)
                            .setGroupSummary(true)
                            .build();

            // A fixed ID of 0 makes each new message replace the notification shown before it
            // instead of stacking.
            notificationManager.notify(0, newMessageNotification);
        }
    }

    /**
     * Posts a notification that, when tapped, opens MainBackofficeActivity and uses the default
     * notification sound. It is dismissed on tap.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainBackofficeActivity.class);
        // CLEAR_TOP reuses an existing MainBackofficeActivity in the task by closing the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_cloud_black_36dp)
                .setContentTitle("FCM Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // This also uses ID 0, so it and onMessageReceived replace each other's notification.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
