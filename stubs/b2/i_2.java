// Stands in for the Mobile Ads FullScreenContentCallback under its shrunk name (b2.i_2): b dismissed, c failed to show, e shown.
package b2;

public abstract class i_2 {
    public void b() {
    }

    public void c(com.google.android.gms.ads.AdError adError) {
    }

    public void e() {
    }
}
