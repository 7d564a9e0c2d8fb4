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

import androidx.core.app.k_2;
import androidx.core.app.n_2;

import gmin.app.reservations.pht.free.CsAppStartActivity;
import gmin.app.reservations.pht.free.R;

public class BackupNotifier {

  public static void showNotification(Context context, String title, String message, String notificationChannelId, int notificationId)
  {
    String NOTIFICATION_CH_ID = notificationChannelId;

    // Channels exist only from API 26; older versions skip this block and rely on the builder's
    // priority.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
              NOTIFICATION_CH_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
      channel.setShowBadge(false);
      // A null sound makes the channel silent; the attributes argument is still required.
      channel.setSound(null, new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
              .build());
      n_2.d(context).b(channel);
    }

    n_2 mNotificationManager = n_2.d(context);

    Intent intent = new Intent(context, CsAppStartActivity.class);
    intent.putExtra("tt", "cxxxx");
    // A null message throws NullPointerException here, before anything is posted.
    intent.putExtra("bd", new String(message));

    // Request code 0 and no flags: a matching existing PendingIntent is reused as is, so its
    // extras stay as first created.
    PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

    k_2.e_2 notificationB =
            new k_2.e_2(context, NOTIFICATION_CH_ID)
                    .x(R.drawable.ic_cloud_bcp_stbar)
                    .l(message)
                    .v(Notification.PRIORITY_MIN)
                    .j(pIntent)
                    .n(null)
                    .z(null, AudioManager.STREAM_NOTIFICATION)
                    .g(true);

    Notification n = notificationB.c();

    mNotificationManager.f(notificationId, n);
  }
}
