// Stands in for the Mobile Ads InterstitialAd under its shrunk name (k2.a_2; static a = load, b = setFullScreenContentCallback, d = show).
package k2;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;

public abstract class a_2 {

    /** No ad server: the load ends without an ad. */
    public static void a(Activity activity, String adUnitId, AdRequest request, b_2 loadCallback) {
        loadCallback.a(new com.google.android.gms.ads.LoadAdError());
    }

    public abstract void b(com.google.android.gms.ads.FullScreenContentCallback callback);

    public abstract void d(Activity activity);
}
