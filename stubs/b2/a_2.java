// Stands in for the Mobile Ads AdError under its shrunk name (b2.a_2).
package b2;

public class a_2 {
}
