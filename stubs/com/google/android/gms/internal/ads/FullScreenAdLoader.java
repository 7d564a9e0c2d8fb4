// Stands in for the Mobile Ads internal full-screen ad loader (its name in the library is shrunk, with no public one): no ad server, so it loads nothing.
package com.google.android.gms.internal.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class FullScreenAdLoader<T> {
    public FullScreenAdLoader(Context context, String adUnitId) {
    }

    public void load(AdRequest request, InterstitialAdLoadCallback callback) {
    }
}
