// Stands in for the Mobile Ads MobileAds class under its shrunk name (b2.l_2; a = initialize).
package b2;

import android.content.Context;

public final class l_2 {
    private l_2() {
    }

    /** Nothing to start: initialization is complete at once. */
    public static void a(Context context, g2.c_2 listener) {
        if (listener != null) listener.a(new g2.b_2());
    }
}
