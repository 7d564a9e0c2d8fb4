// Stands in for the Mobile Ads InitializationStatus under its shrunk name (g2.b_2).
package g2;

public class b_2 {
}
