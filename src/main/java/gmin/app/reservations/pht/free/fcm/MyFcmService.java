/*
 * Receives Firebase Cloud Messaging messages and turns a notification payload into a local
 * notification only when the payload's bracketed segments allow it. handleIntent rebuilds a
 * RemoteMessage from the raw intent extras and passes it to onMessageReceived. On Android 8.0 and
 * later, onMessageReceived first clears the app's notifications, then hands the payload's two text
 * values to showNotification as title and message. There, "TH:" segments carry rules that can
 * suppress posting or make it depend on the call-log service, SMS support or an active webcal
 * purchase. "DF" or language-code segments carry the text that reaches NotificationHelper.
 */
package gmin.app.reservations.pht.free.fcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.rmd.ReminderService;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.common.NotificationHelper;
import app.common.PurchaseKeys;

public class MyFcmService extends com.google.firebase.messaging.FirebaseMessagingService {

    @Override
    public void handleIntent(Intent intent) {
        // Each extra is copied into the data map as a string, and when extras exist the default
        // FirebaseMessagingService handling is not used. Any exception while building or handling
        // the message, such as a null extra value whose toString() fails, falls back to
        // super.handleIntent.
        try {
            // rebuild the message from the intent extras and handle it directly
            if( intent.getExtras( ) != null ) {
                RemoteMessage.Builder aBuilder = new RemoteMessage.Builder("MyFirebaseMessagingService");
                for ( String key : intent.getExtras().keySet() ) {
                    aBuilder.addData(key, intent.getExtras().get(key).toString() );
                }
                RemoteMessage remoteMessage = aBuilder.build();
                onMessageReceived( remoteMessage );
            }
            else {
                super.handleIntent( intent );
            }
        } catch( Exception e ) {
            super.handleIntent( intent );
        }
    }

    /**
     * Resolves an explicit service whose package and class names come from string resources; true
     * when the package manager finds at least one match.
     */
    private boolean hasCallLogService( final Context context ) {
        Intent intentService = new Intent();
        intentService.setClassName( context.getString(R.string.libcalllog_pkg), context.getString(R.string.libcalllog_clist_srvc) );
        return context.getPackageManager().queryIntentServices( intentService, 0 ).size() > 0;
    }

    private boolean shouldNotify() {
        return true;
    }

    @Override
    public void onMessageReceived( RemoteMessage remoteMessage ) {

        // clear notifications
        String channelId = remoteMessage.getNotification() != null ? remoteMessage.getNotification().b() : null;
        // The notification value is passed as a channel ID to deleteNotificationChannel, and
        // cancelAll removes every notification this app has shown, so each message replaces
        // earlier ones; before API 26 nothing is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channelId != null) {
                ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).deleteNotificationChannel(channelId);
            }
            ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        }

        if( !shouldNotify() ) {
            return;
        }

        if (remoteMessage.getData().size() > 0) {
            Locale.getDefault().getLanguage();
        }

        //Check if the message contains a notification payload.
        if (remoteMessage.getNotification() != null) {

            // d() is used as the tagged title and a() as the tagged message; a data-only message
            // ends here with nothing shown.
            showNotification( remoteMessage.getNotification().d(), remoteMessage.getNotification().a() );

        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }


    /**
     * Both strings are scanned with the lazy pattern <(.*?)>, so "<TH:CL><DF:Hi><DE:Hallo>" yields
     * "TH:CL", "DF:Hi" and "DE:Hallo". The text after a segment's first colon becomes the shown
     * string. Nothing is posted when a rule forbids it or when no title or message segment
     * matches.
     */
    public void showNotification(final String title, final String message ) {

        String lang = Locale.getDefault().getLanguage();
        // Languages other than the eight listed become "EN": "nl" turns into "EN", while "de"
        // stays "de" and matches segments starting "DE" because comparisons below upper-case it.
        if( !lang.toUpperCase().equals("ES") && !lang.toUpperCase().equals("DE") && !lang.toUpperCase().equals("FR") && !lang.toUpperCase().equals("IT") && !lang.toUpperCase().equals("PT") && !lang.toUpperCase().equals("PL") && !lang.toUpperCase().equals("RU") && !lang.toUpperCase().equals("JA") ) {
            lang = "EN";
        }
        Pattern.compile("<TH:(.*?)></>", Pattern.DOTALL);
        final Pattern regexp = Pattern.compile(Pattern.quote("<") + "(.*?)" + Pattern.quote(">"), Pattern.DOTALL);
        String tmpMessage = null;
        String tmpTitle = null;
        int showNotification = 1;
        int requireCallLog = 0;
        int requireSms = 0;
        int requireWebcal = 0;
        Matcher matcher = regexp.matcher(title);
        while (matcher.find()) {
            if (matcher.group(1) == null) {
                continue;
            }
            // Codes follow "TH:" separated by colons: "TH:NTO" suppresses the notification,
            // "TH:CL:WC" requires both the call-log service and active webcal; unknown codes are
            // ignored and a bare "TH:" is skipped.
            if (matcher.group(1).toUpperCase().startsWith("TH:")) {
                if( matcher.group(1).length() > matcher.group(1).indexOf(":")+1 ) {
                    String[] rules = matcher.group(1).substring( matcher.group(1).indexOf(":")+1 ).split(":");
                    for( String rule : rules ) {
                        if( rule.toUpperCase().equals("NTO") ) {
                            showNotification = 0;
                        }
                        if( rule.toUpperCase().equals("CL") ) {
                            requireCallLog = 1;
                        }
                        if( rule.toUpperCase().equals("SL") ) {
                            requireSms = 1;
                        }
                        if( rule.toUpperCase().equals("WC") ) {
                            requireWebcal = 1;
                        }
                    }
                }
            } else {
                // The first DF or language segment wins and stops the scan, so order matters: with
                // "<DF:Hi><DE:Hallo>" on a German device the title is "Hi", and a TH segment
                // placed after that segment is never read.
                if (matcher.group(1).toUpperCase().startsWith("DF") || matcher.group(1).toUpperCase().startsWith(lang.toUpperCase())) {
                    if (matcher.group(1).length() > matcher.group(1).indexOf(":") + 1) {
                        tmpTitle = matcher.group(1).substring(matcher.group(1).indexOf(":") + 1);
                        break;
                    }
                }
            }
        }
        if( showNotification == 0 ) {
            return;
        }
        // A missing capability blocks posting only when the title's rules asked for it.
        if( !hasCallLogService( getApplicationContext() ) ) {
            if( requireCallLog != 0 ) {
                return;
            }
        }
        if( !ReminderService.isSmsServiceAvailable( getApplicationContext() ) ) {
            if( requireSms != 0 ) {
                return;
            }
        }
        if( !PurchaseKeys.isWebcalActive( getApplicationContext() ) ) {
            if( requireWebcal != 0 ) {
                return;
            }
        }
        if( tmpTitle == null ) {
            return;
        }
        Matcher matcher2 = regexp.matcher(message);
        while(matcher2.find()) {
            if( matcher2.group(1) == null ) {
                continue;
            }
            if( matcher2.group(1).toUpperCase().startsWith("DF") || matcher2.group(1).toUpperCase().startsWith(lang.toUpperCase()) ) {
                if( matcher2.group(1).length() > matcher2.group(1).indexOf(":")+1 ) {
                    tmpMessage = matcher2.group(1).substring( matcher2.group(1).indexOf(":")+1 );
                    break;
                }
            }
        }
        if( tmpMessage == null ) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        // Hours, minutes and seconds are summed in seconds, so at 14:30:15 milliSecOfDay is
        // 14*3600 + 30*60 + 15 = 52215.
        int milliSecOfDay = (calendar.get( Calendar.HOUR_OF_DAY ) * 60 * 60);
        milliSecOfDay += ( calendar.get( Calendar.MINUTE ) * 60 );
        milliSecOfDay += calendar.get( Calendar.SECOND );
        NotificationHelper.showFcmNotification( getApplicationContext(), tmpTitle, tmpMessage, R.drawable.ic_stbar_fcm, milliSecOfDay );
    }

}
