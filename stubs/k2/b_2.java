// Stands in for the Mobile Ads InterstitialAdLoadCallback under its shrunk name (k2.b_2): a failed, b loaded.
package k2;

public abstract class b_2 {
    public void a(com.google.android.gms.ads.LoadAdError loadAdError) {
    }

    public void b(a_2 interstitialAd) {
    }
}
