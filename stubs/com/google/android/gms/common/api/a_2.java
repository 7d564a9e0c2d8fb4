// Stands in for the Play services Api class (shrunk name a_2) with its nested AbstractClientBuilder, Client and ClientKey.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

public final class a_2<O> {
    private final String name;

    public a_2(String name, a_3<?, O> clientBuilder, g_2<?> clientKey) {
        this.name = name;
    }

    /** AbstractClientBuilder: builds the client of an Api. */
    public abstract static class a_3<T extends f_2, O> {
        public abstract f_2 a(Context context, Looper looper, com.google.android.gms.common.internal.c_2 clientSettings,
                              Object options, d_2.a_2 connectionCallbacks, d_2.b_2 connectionFailedListener);
    }

    /** Client */
    public interface f_2 {
    }

    /** ClientKey */
    public static final class g_2<C extends f_2> {
        public g_2() {
        }
    }
}
