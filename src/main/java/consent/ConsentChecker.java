package consent;

import android.content.Context;

import app.common.AdConsentManager;

/**
 * Tells whether the user gave consent, which gates analytics logging. The answer is the consent
 * state stored by AdConsentManager when the start screen's consent check reports PERSONALIZED.
 */
public class ConsentChecker {

	public static boolean isConsentGranted(Context context) {
		return new AdConsentManager().isPersonalizedAds(context);
	}
}
