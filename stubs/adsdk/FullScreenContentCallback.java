// Stands in for the Mobile Ads FullScreenContentCallback under a renamed package (type only).
package adsdk;

public abstract class FullScreenContentCallback {
}
