/*
 * Builds AdMob ad requests whose personalization follows a boolean consent flag kept in shared
 * preferences. setPersonalizedAds writes the flag, and createAdRequest reads it through
 * isPersonalizedAds on every call.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import gmin.app.reservations.pht.free.R;

public class AdConsentManager {


    public AdConsentManager() {}

    public AdRequest createAdRequest(Context context){
	AdRequest adRequest=null;
		try {
			AdRequest.Builder builder = null;
			// The flag is read fresh on each call, so a changed flag applies to the next request
			// built.
			boolean personalized = isPersonalizedAds(context);
			if(personalized){
				builder = new AdRequest.Builder();
			}
			else{
				 // Without consent the request carries an extras bundle for the AdMob adapter,
				 // with npa set to 1.
				 Bundle extras = new Bundle();
				 extras.putString("npa", "1");
				 builder =
				           new AdRequest.Builder()
				            .addNetworkExtrasBundle(AdMobAdapter.class, extras) ;
			}
			adRequest = builder.build() ;
		} catch (Exception e){}
		return adRequest;
    }

/**
 * Stored in the shared preferences named after the package. commit writes synchronously, so a
 * following isPersonalizedAds call already sees the new value.
 */
public void setPersonalizedAds(Context context, boolean isPersonalized) {
	SharedPreferences shPr = context.getSharedPreferences(context.getPackageName(), 0);
	SharedPreferences.Editor editor = shPr.edit();
	editor.putBoolean(context.getString(R.string.appShPref_admobcns_eu), isPersonalized) ;
	editor.commit();
}

/**
 * Returns false until setPersonalizedAds has been called.
 */
public boolean isPersonalizedAds(Context context) {
	SharedPreferences shPr = context.getSharedPreferences(context.getPackageName(), 0);
	return shPr.getBoolean(context.getString(R.string.appShPref_admobcns_eu), false);
}


}
