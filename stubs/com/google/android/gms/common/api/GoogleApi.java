// Stands in for the Play services GoogleApi class with its Settings (DEFAULT_SETTINGS).
package com.google.android.gms.common.api;

import android.content.Context;

public abstract class GoogleApi<O> {
    protected GoogleApi(Context context, Api<O> api, O options, Settings settings) {
    }

    /** Settings */
    public static final class Settings {
        public static final Settings DEFAULT_SETTINGS = new Settings();
    }
}
