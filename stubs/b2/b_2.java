// Stands in for the Mobile Ads AdListener under its shrunk name (b2.b_2): M clicked, n failed to load, s loaded, t opened.
package b2;

public abstract class b_2 {
    public void M() {
    }

    public void n(j_2 loadAdError) {
    }

    public void s() {
    }

    public void t() {
    }
}
