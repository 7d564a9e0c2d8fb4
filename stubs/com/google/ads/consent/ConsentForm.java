// Stands in for com.google.ads.consent.ConsentForm: no form to show (o = load, n = show, m = isShowing).
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {
    private ConsentForm() {
    }

    public void o() {
    }

    public void n() {
    }

    public boolean m() {
        return false;
    }

    public static class Builder {
        public Builder(Context context, URL privacyPolicyUrl) {
        }

        /** withListener */
        public Builder h(ConsentFormListener listener) {
            return this;
        }

        /** withPersonalizedAdsOption */
        public Builder j() {
            return this;
        }

        /** withNonPersonalizedAdsOption */
        public Builder i() {
            return this;
        }

        /** build */
        public ConsentForm g() {
            return new ConsentForm();
        }
    }
}
