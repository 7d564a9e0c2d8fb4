package app.common;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import gmin.app.reservations.pht.free.R;

/**
 * Runs at the end of a screen's onCreate and sets up its ad banner (adView): hidden while the
 * ad-free purchase is active, otherwise loaded with the request AdConsentManager builds from the
 * stored consent. Screens without a banner are left as they are.
 */
public class ActivityHelper {

	public void init(Activity activity) {
		View banner = activity.findViewById(R.id.adView);
		if (!(banner instanceof AdView)) return;

		if (PurchaseKeys.isAdbActive(activity)) {
			banner.setVisibility(View.GONE);
			return;
		}
		// A null request skips the load, as in InterstitialAdTask.
		AdRequest adRequest = new AdConsentManager().createAdRequest(activity);
		if (adRequest != null) {
			((AdView) banner).loadAd(adRequest);
		}
		banner.setVisibility(View.VISIBLE);
	}
}
