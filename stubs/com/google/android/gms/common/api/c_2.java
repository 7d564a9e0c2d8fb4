// Stands in for the Play services GoogleApi class (shrunk name c_2) with its Settings (a_2, DEFAULT_SETTINGS = c).
package com.google.android.gms.common.api;

import android.content.Context;

public abstract class c_2<O> {
    protected c_2(Context context, com.google.android.gms.common.api.a_2<O> api, O options, a_2 settings) {
    }

    /** Settings */
    public static final class a_2 {
        public static final a_2 c = new a_2();
    }
}
