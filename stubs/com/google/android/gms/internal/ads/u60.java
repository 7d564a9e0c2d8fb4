// Stands in for the Mobile Ads internal full-screen ad loader (shrunk name u60; e = load): no ad server, so it loads nothing.
package com.google.android.gms.internal.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class u60<T> {
    public u60(Context context, String adUnitId) {
    }

    public void e(AdRequest request, InterstitialAdLoadCallback callback) {
    }
}
