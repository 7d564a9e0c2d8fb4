// Stands in for the Mobile Ads LoadAdError: no ad was loaded.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
