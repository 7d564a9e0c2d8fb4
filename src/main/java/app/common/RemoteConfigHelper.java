/*
 * Fetches campaign parameters from Firebase Remote Config, stores them in the app's
 * SharedPreferences and decides from them whether a campaign is currently active.
 * fetchRemoteConfig starts an asynchronous fetch and, on success, passes the values to
 * saveRemoteConfig, which persists them and then tells the optional callback whether the campaign
 * is active. isCampaignActive reads only the stored preferences, so it reflects the last
 * successful fetch and can be called on its own at any time.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import gmin.app.reservations.pht.free.R;

import java.util.Locale;

/**
 * Class to handle remote configuration parameters retrieval from Firebase
 */
public class RemoteConfigHelper {
	
	/**
	 * Stores all five values under resource-defined keys before evaluating the campaign, so the
	 * callback sees the state just saved.
	 */
	private void saveRemoteConfig(Context ctx, Handler.Callback cb, 
			String CMTX_101, long CMTX_102, long CMTX_103,
			long CMTX_7017, long CMTX_7117) {
		// Uses the preferences file named after the package in private mode; isCampaignActive
		// reads the same file.
		SharedPreferences prefs = ctx.getSharedPreferences(
		    ctx.getPackageName(), ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(ctx.getString(R.string.FCMRC_CMTX_101), CMTX_101);
		editor.putLong(ctx.getString(R.string.FCMRC_CMTX_102), CMTX_102);
		editor.putLong(ctx.getString(R.string.FCMRC_CMTX_103), CMTX_103);
		editor.putLong(ctx.getString(R.string.FCMRC_CMTX_7017), CMTX_7017);
		editor.putLong(ctx.getString(R.string.FCMRC_CMTX_7117), CMTX_7117);
		// commit writes synchronously, so the isCampaignActive check below reads the new values.
		editor.commit();
		if (cb != null) {
			Handler threadHandler = new Handler(cb);
			Message msg = new Message();
			// arg1 carries the result: 1 for active, 0 for not active.
			if ( !isCampaignActive(ctx) ) {
				msg.arg1 = 0;// not active
			}
			else	{
				msg.arg1 = 1;// active
			}
			threadHandler.sendMessage(msg);
		}
	}
	
	// this call is for other class to be able to check if campaign is active
	public boolean isCampaignActive(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(
			    ctx.getPackageName(), ctx.MODE_PRIVATE);
		// Missing values fall back to null for the language list and -1 for both timestamps, which
		// makes the campaign inactive.
		String CMTX_101 = prefs.getString(ctx.getString(R.string.FCMRC_CMTX_101), null);
		long CMTX_102 = prefs.getLong(ctx.getString(R.string.FCMRC_CMTX_102), -1);
		long CMTX_103 = prefs.getLong(ctx.getString(R.string.FCMRC_CMTX_103), -1);
		prefs.getLong(ctx.getString(R.string.FCMRC_CMTX_7017), 1);
		if (CMTX_101 == null) {
			return false;// DEFAULT
		}
		else {
			boolean langMatches = false;
			// The stored value is a comma-separated list of language codes, matched
			// case-insensitively against the default locale's language, so "EN,de" matches an "en"
			// locale.
			String[] langs = CMTX_101.split(",");  
			for(int k=0; k<langs.length; k++) {
				if ((langs[k]).toLowerCase().equals((Locale.getDefault().getLanguage()).toLowerCase())) 
				{
					langMatches = true;
					break;
				}
			}
			if ( !langMatches ) {
				return false;
			}
			else {
				// Both bounds are exclusive and are compared with the current time in epoch
				// milliseconds; a time exactly at either bound counts as inactive.
				if ( (System.currentTimeMillis())>CMTX_102
				&&	(System.currentTimeMillis())<CMTX_103 ) {
					return true;
				}
				else {
					return false;
				}
			}
		}
	}

	/**
	 * Applies the fetch settings and in-app defaults, then fetches and activates the remote
	 * values; the result arrives later on the listener.
	 */
	public void fetchRemoteConfig(Activity myDataRef, Handler.Callback cb) {
		// Get Remote Config instance.

        final com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();

        // Apply the config settings.
        com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings remoteConfigSettings =
                new com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(60L)
                        .build();
        // A 60-second minimum fetch interval lets repeated calls reach the server at most about
        // once a minute.
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings);

        // Set the in-app default parameter values.
        remoteConfig.setDefaultsAsync(R.xml.fb_rcfg_ad_defaults);

		// The listener is bound to the activity, so Play Services removes it when the activity
		// stops and no result is delivered after that.
		remoteConfig.fetchAndActivate()
				.addOnCompleteListener(myDataRef, new OnCompleteListener<Boolean>() {
			        @Override
			        public void onComplete(Task<Boolean> task) {
			            // Values are stored and cb is messaged only when task.isSuccessful() is true.
			            // Otherwise cb gets no message.
			            if (task.isSuccessful()) {
							// Reads the now-active remote values, or the XML defaults where the
							// server supplies none, using the same resource keys as the
							// preferences.
							String CMTX_101 = remoteConfig.getString(myDataRef.getString(R.string.FCMRC_CMTX_101));
							long CMTX_102 = remoteConfig.getLong(myDataRef.getString(R.string.FCMRC_CMTX_102));
							long CMTX_103 = remoteConfig.getLong(myDataRef.getString(R.string.FCMRC_CMTX_103));
							long CMTX_7017 = remoteConfig.getLong(myDataRef.getString(R.string.FCMRC_CMTX_7017));
							long CMTX_7117 = remoteConfig.getLong(myDataRef.getString(R.string.FCMRC_CMTX_7117));
							saveRemoteConfig(myDataRef, cb, CMTX_101, CMTX_102, CMTX_103, CMTX_7017, CMTX_7117);
			            }
			        }
			    });


    }

}
