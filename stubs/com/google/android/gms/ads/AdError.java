// Stands in for the Mobile Ads AdError.
package com.google.android.gms.ads;

public class AdError {
}
