// Stands in for the Mobile Ads OnInitializationCompleteListener under its shrunk name (g2.c_2).
package g2;

public interface c_2 {
    void a(b_2 initializationStatus);
}
