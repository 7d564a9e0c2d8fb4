/*
 * Posts one silent, auto-cancelling notification that opens CsAppStartActivity when tapped, with
 * the message passed along as an intent extra. On Android O and later it first registers the
 * channel the notification must belong to, then builds the notification and posts it under the
 * caller's id.
 */
package app.backup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.reservations.pht.free.CsAppStartActivity;
import gmin.app.reservations.pht.free.R;

public class BackupNotifier {

  public static void showNotification(Context context, String title, String message, String notificationChannelId, int notificationId)
  {
    String NOTIFICATION_CH_ID = notificationChannelId;

    // Channels exist only from Android O; creating one whose id already exists does not fail, so
    // this can run on every call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
              NOTIFICATION_CH_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
      channel.setShowBadge(false);
      // A null sound URI makes the channel silent; the attributes only describe the usage.
      channel.setSound(null, new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
              .build());
      NotificationManagerCompat.from(context).createNotificationChannel(channel);
    }

    NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);

    Intent intent = new Intent(context, CsAppStartActivity.class);
    intent.putExtra("tt", "cxxxx");
    intent.putExtra("bd", new String(message));

    PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

    // Only the message is displayed, as the content title. PRIORITY_MIN applies below Android O;
    // from O the channel's importance governs.
    NotificationCompat.Builder notificationB =
            new NotificationCompat.Builder(context, NOTIFICATION_CH_ID)
                    .setSmallIcon(R.drawable.ic_cloud_bcp_stbar)
                    .setContentTitle(message)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setContentIntent(pIntent)
                    .setDeleteIntent(null)
                    .setSound(null, AudioManager.STREAM_NOTIFICATION)
                    .setAutoCancel(true);

    Notification n = notificationB.build();

    // Posting again with the same id replaces the earlier notification instead of adding a second
    // one.
    mNotificationManager.notify(notificationId, n);
  }
}
