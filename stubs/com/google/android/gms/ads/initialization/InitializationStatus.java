// Stands in for the Mobile Ads InitializationStatus.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
