/*
 * Declares a full-screen ad type whose static load method checks its four arguments and hands the
 * request to a new FullScreenAdLoader, while subclasses supply callback wiring, immersive mode and
 * showing.
 */
package ads.loading;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.ads.FullScreenAdLoader;

public abstract class AdLoader {
    public static void load(@RecentlyNonNull final Context context,
                            @RecentlyNonNull final String adUnitId, @RecentlyNonNull final AdRequest adRequest,
                            @RecentlyNonNull final InterstitialAdLoadCallback loadCallback) {
        // Each check throws NullPointerException with the given message, so a null argument fails
        // here before any loader is built.
        Preconditions.checkNotNull(context, "Context cannot be null.");
        Preconditions.checkNotNull(adUnitId, "AdUnitId cannot be null.");
        Preconditions.checkNotNull(adRequest, "AdRequest cannot be null.");
        Preconditions.checkNotNull(loadCallback, "LoadCallback cannot be null.");
        // A fresh loader is made on every call; the request is converted to its internal form, and
        // results reach the caller only through loadCallback.
        new FullScreenAdLoader<>(context, adUnitId).load(adRequest.toInternalRequest(), loadCallback);
    }

    public abstract void setFullScreenContentCallback(final FullScreenContentCallback fullScreenContentCallback);

    public abstract void setImmersiveMode(final boolean immersiveModeEnabled);

    public abstract void show(@RecentlyNonNull final Activity activity);
}
