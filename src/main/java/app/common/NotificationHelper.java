/*
 * Posts local status-bar notifications through three static methods. Each one first registers a
 * silent, badge-free notification channel on Android 8.0 and later, then builds a
 * NotificationCompat notification with the app icon as its large icon and hands it to
 * NotificationManagerCompat. showNotification posts under a fixed id, and when asked it also opens
 * the purchase screen at once. showReminder posts under the caller's id, opens the start activity
 * on tap and sends a broadcast to ReminderReceiver on dismissal. showFcmNotification reads its
 * channel from string resources and shows the full message body when expanded. The class keeps no
 * state of its own; channels and posted notifications live in the system notification manager.
 */
package app.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import gmin.app.reservations.pht.free.CsAppStartActivity;
import gmin.app.reservations.pht.free.PurchaseProdAct;
import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.rmd.ReminderReceiver;

import java.util.Calendar;

public class NotificationHelper
{
    static public void showNotification ( Context ctx, String notifIdStr, String notifName, String notifText, int notifIco, boolean can_call, boolean need_call_ok )
    {
        // Notification channels exist only from API 26. Once a channel with this id exists, the
        // system does not raise its importance on later calls, so the need_call_ok passed on the
        // first call for a given notifIdStr decides how the channel behaves.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // With need_call_ok the channel gets high importance, which lets the system show it as
            // a heads-up notification; otherwise it gets default importance.
            int importance = need_call_ok ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notifCha = new NotificationChannel ( notifIdStr, notifName, importance );

            notifCha.setShowBadge(false);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage ( AudioAttributes.USAGE_NOTIFICATION )
                    .setContentType ( AudioAttributes.CONTENT_TYPE_MUSIC )
                    .build();
            // A null sound URI makes the channel silent; the audio attributes only describe how a
            // sound would be played.
            notifCha.setSound ( null, audioAttributes );
            NotificationManagerCompat.from ( ctx ).createNotificationChannel ( notifCha );
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from ( ctx );
        Intent intent = new Intent ( ctx, PurchaseProdAct.class );
        intent.putExtra ( "tt", "cxxxx" );
        // Extras are ignored when the system matches intents. With request code 0 and the update
        // flag, each call therefore rewrites the extras of one shared PendingIntent, and tapping
        // an older notification delivers the newest text.
        intent.putExtra ( "bd", notifText );
        // 201326592 = FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT
        PendingIntent pendingIntent = PendingIntent.getActivity ( ctx, 0, intent, 201326592 );

        // On devices older than API 26, setSound(null, ...) and the priority set below do the job
        // that the channel settings do on newer devices.
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder ( ctx, notifIdStr )
                .setSmallIcon ( notifIco )
                .setLargeIcon ( BitmapFactory.decodeResource ( ctx.getResources(), R.drawable.app_ico ) )
                .setContentTitle ( notifText )
                .setOngoing ( false )
                .setSound ( null, android.media.AudioManager.STREAM_NOTIFICATION )
                .setAutoCancel ( true )
        ;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            builder.setChannelId ( notifIdStr );
        }

        // Without can_call the notification has no content intent, so a tap does not open any
        // screen.
        if ( can_call )
            builder.setContentIntent ( pendingIntent );   // Set the intent that fires when the user taps the notification

        // This second intent carries no extras. FLAG_ACTIVITY_NEW_TASK is required because ctx may
        // not be an Activity, and starting an activity from a non-activity context without it
        // throws.
        if ( need_call_ok ) {
            intent = new Intent ( ctx, PurchaseProdAct.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            ctx.startActivity ( intent );

            // Priority 1 and 0 are NotificationCompat's PRIORITY_HIGH and PRIORITY_DEFAULT; they
            // take effect on devices older than API 26.
            builder.setPriority ( 1 );
            builder.setFullScreenIntent ( null, true );
        } else
            builder.setPriority ( 0 );

        // The id is constant, so each call replaces the notification posted by the previous call
        // instead of adding another.
        notificationManager.notify ( 0+127, builder.build() );
    }

    /**
     * Always uses high importance and priority. The caller picks the notification id, so reminders
     * with different ids stay side by side and reusing an id replaces the earlier one.
     */
    static public void showReminder ( Context ctx, String notifIdStr, String notifName, int pFCM_notif_id_, String notifText, int notifIco )
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notifCha = new NotificationChannel ( notifIdStr, notifName, importance );

            notifCha.setShowBadge(false);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage ( AudioAttributes.USAGE_NOTIFICATION )
                    .setContentType ( AudioAttributes.CONTENT_TYPE_MUSIC )
                    .build();
            notifCha.setSound ( null, audioAttributes );
            NotificationManagerCompat.from ( ctx ).createNotificationChannel ( notifCha );
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from ( ctx );

        Intent intent = new Intent ( ctx, CsAppStartActivity.class );
        intent.putExtra ( "tt", "cxxxx" );
        intent.putExtra ( "bd", notifText );
        Calendar cal = Calendar.getInstance();
        // request code from the current minute and second
        int iNotDescr = cal.get ( Calendar.MINUTE ) * 100 + cal.get ( Calendar.SECOND );
        // The request code runs from 0 to 5959; for example, 12:34:56 gives 34*100+56 = 3456.
        // Different codes keep separate PendingIntents, so each reminder keeps its own text, but
        // the codes repeat every hour and two reminders built in the same minute and second share
        // one.
        PendingIntent pendingIntent = PendingIntent.getActivity ( ctx, iNotDescr, intent, 201326592 );

        // Swiping the reminder away fires this broadcast to ReminderReceiver with the action
        // string set below.
        Intent snoozeIntent = new Intent ( ctx, ReminderReceiver.class );
        snoozeIntent.setAction ( "BE" );
        // Request code 0 with the update flag makes every reminder share this one delete
        // PendingIntent.
        PendingIntent snoozePendingIntent = PendingIntent.getBroadcast ( ctx.getApplicationContext(), 0, snoozeIntent, 201326592 );

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder ( ctx, notifIdStr )
                .setSmallIcon ( notifIco )
                .setLargeIcon ( BitmapFactory.decodeResource ( ctx.getResources(), R.drawable.app_ico ) )
                .setContentTitle ( notifText )
                .setPriority ( 1 )
                .setFullScreenIntent ( null, true )
                .setSound ( null, android.media.AudioManager.STREAM_NOTIFICATION )
                .setContentIntent ( pendingIntent )   // Set the intent that fires when the user taps the notification
                .setDeleteIntent ( snoozePendingIntent )
                .setLocalOnly ( true )
                .setAutoCancel ( true )
        ;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            builder.setChannelId ( notifIdStr );
        }

        // Posting again with the same pFCM_notif_id_ replaces the notification shown under that
        // id.
        notificationManager.notify ( pFCM_notif_id_, builder.build() );
    }

    /**
     * The body appears in full through BigTextStyle when the notification is expanded, and the
     * subject is the title. The tap intent passes the body in the "bd" extra.
     */
    static public void showFcmNotification ( Context ctx, String msgSubj, String msgBody, int notifIco, int pFCM_notif_id_ )
    {
        // Channel id and name come from resources, so every FCM notification shares a single
        // channel.
        String notifIdStr = ctx.getString ( R.string.text_NC_ID_FCM_GIMIN_stbar );
        String notifName = ctx.getString ( R.string.text_NCname_FCM_GIMIN_stbar );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notifCha = new NotificationChannel ( notifIdStr, notifName, importance );

            notifCha.setShowBadge(false);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage ( AudioAttributes.USAGE_NOTIFICATION )
                    .setContentType ( AudioAttributes.CONTENT_TYPE_MUSIC )
                    .build();
            notifCha.setSound ( null, audioAttributes );
            NotificationManagerCompat.from ( ctx ).createNotificationChannel ( notifCha );
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from ( ctx );

        Intent intent = new Intent ( ctx, CsAppStartActivity.class );
        intent.putExtra ( "tt", "cxxxx" );
        intent.putExtra ( "bd", msgBody );
        PendingIntent pendingIntent = PendingIntent.getActivity ( ctx, 0, intent, 201326592 );

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder ( ctx, notifIdStr )
                .setStyle ( new androidx.core.app.NotificationCompat.BigTextStyle().bigText ( msgBody ) )
                .setSmallIcon ( notifIco )
                .setLargeIcon ( BitmapFactory.decodeResource ( ctx.getResources(), R.drawable.app_ico ) )
                .setContentTitle ( msgSubj )
                .setPriority ( 0 )
                .setFullScreenIntent ( null, true )
                .setSound ( null, android.media.AudioManager.STREAM_NOTIFICATION )
                .setContentIntent ( pendingIntent )   // Set the intent that fires when the user taps the notification
                .setLocalOnly ( true )
                .setAutoCancel ( true )
        ;



        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            builder.setChannelId ( notifIdStr );
        }

        notificationManager.notify ( pFCM_notif_id_, builder.build() );
    }


}
