// Stands in for the Mobile Ads LoadAdError under its shrunk name (b2.j_2): no ad was loaded.
package b2;

public class j_2 extends a_2 {
}
