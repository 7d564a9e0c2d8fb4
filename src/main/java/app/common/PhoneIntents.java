/*
 * Opens the dialer or a messaging app prefilled with a number, after checking that the number is
 * plausible and that the device can place calls or send texts. callNumber and sendSms apply the
 * same number checks. Each relies on its own capability test, isVoiceCapable or isSmsCapable. On
 * newer API levels these ask TelephonyManager, and on older ones they fall back to telephony
 * feature flags.
 */
package app.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

public class PhoneIntents extends BroadcastReceiver {


    private  static  String  dialedNumber = "";

    @Override
    public void onReceive( Context context, Intent intent ) {
    }

    public static  void callNumber(Activity  app, String phoneNumber){

        // A number is rejected if it is null, blank, or if its caller-ID min-match form has fewer
        // than three characters after trimming, so a two-digit input stops at the third check.
        if( (phoneNumber==null)||( phoneNumber.trim().length() == 0) ) return;
        if( PhoneNumberUtils.toCallerIDMinMatch( phoneNumber ) == null ) return;
        if( PhoneNumberUtils.toCallerIDMinMatch( phoneNumber ).toString().trim().length() < 3 )  return;

        if( isVoiceCapable( app.getApplicationContext() ) ) {
             // ACTION_DIAL only fills in the dialer and the user still places the call. The
             // resolveActivity check avoids an ActivityNotFoundException when no app handles tel:
             // URIs.
             Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" +  phoneNumber));
            if (intent.resolveActivity( app.getPackageManager()) != null) {
                app.startActivity(intent);               
            }

        }

    }

    public static String getDialedNumber() {
        return dialedNumber;
    }

    /**
     * Returns true if this is a voice-capable device.
     * @return  Returns true if this is a voice-capable device.
     */
    public static boolean isVoiceCapable( Context context ) {
      TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService( Context.TELEPHONY_SERVICE );
      if( tm == null ) {
        return false;
      }

      boolean    ret = false;

      // TelephonyManager.isVoiceCapable exists from API 22. Below that, any one of the three
      // telephony features counts as voice capable.
      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ) {
        ret = tm.isVoiceCapable();
      } else {
          PackageManager              pkgMngr          = context.getPackageManager();

          boolean                     telephonyFeature = pkgMngr.hasSystemFeature( PackageManager.FEATURE_TELEPHONY   );
          boolean                     telephonyCdma    = pkgMngr.hasSystemFeature( PackageManager.FEATURE_TELEPHONY_CDMA );
          boolean                     telephonyGsm     = pkgMngr.hasSystemFeature( PackageManager.FEATURE_TELEPHONY_GSM  );

          ret = false;
          if( telephonyFeature || telephonyCdma || telephonyGsm ) {
            ret = true;
          }
      }

      return ret;
    }

    public static boolean isSmsCapable(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService( Context.TELEPHONY_SERVICE );
        if( tm == null ) {
            return false;
        }

        boolean    ret = false;

        // isSmsCapable is available from API 21, one level lower than the voice check. Older
        // devices use the same feature-flag fallback.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            ret = tm.isSmsCapable();
        } else {
            PackageManager              pkgMngr          = context.getPackageManager();

            boolean                     telephonyFeature = pkgMngr.hasSystemFeature( PackageManager.FEATURE_TELEPHONY   );
            boolean                     telephonyCdma    = pkgMngr.hasSystemFeature( PackageManager.FEATURE_TELEPHONY_CDMA );
            boolean                     telephonyGsm     = pkgMngr.hasSystemFeature( PackageManager.FEATURE_TELEPHONY_GSM  );

            ret = false;
            if( telephonyFeature || telephonyCdma || telephonyGsm ) {
                ret = true;
            }
        }

        return ret;
    }

    public static void sendSms( Activity  app,
                              String    phoneNumber,
                              String    messageBody ) {

        if( (phoneNumber==null) || (phoneNumber.trim().length() == 0 ) )
            return;

        if( PhoneNumberUtils.toCallerIDMinMatch( phoneNumber ) == null )
            return;

        if( PhoneNumberUtils.toCallerIDMinMatch( phoneNumber ).toString().trim().length() < 3 )
            return;

        if( isSmsCapable( app.getApplicationContext() ) ) {

             Uri smsToUri = Uri.parse( "smsto:" + phoneNumber );
             Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri );
             // The "sms_body" extra prefills the message in the chosen app, and the user then
             // sends it from there.
             intent.putExtra("sms_body", messageBody );

             if (intent.resolveActivity( app.getPackageManager() ) != null ) {
                 app.startActivity(intent);
             }
        }
    }

}
