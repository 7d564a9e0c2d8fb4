// Stands in for com.google.ads.consent.ConsentInformation: the user is outside the EEA, so no consent is needed.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;

    private ConsentInformation() {
    }

    /** getInstance */
    public static synchronized ConsentInformation e(Context context) {
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }

    /** requestConsentInfoUpdate: answers at once; no consent has been asked for, so the status is UNKNOWN. */
    public void m(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.b(ConsentStatus.UNKNOWN);
    }

    /** isRequestLocationInEeaOrUnknown */
    public boolean h() {
        return false;
    }
}
