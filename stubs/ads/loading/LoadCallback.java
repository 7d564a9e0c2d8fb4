// Stands in for the Mobile Ads load callback that ads.loading.AdLoader takes (type only).
package ads.loading;

public abstract class LoadCallback {
}
