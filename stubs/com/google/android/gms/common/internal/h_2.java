// Stands in for the Play services Preconditions class (shrunk name h_2).
package com.google.android.gms.common.internal;

import android.text.TextUtils;

public final class h_2 {
    private h_2() {
    }

    /** checkArgument */
    public static void a(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }

    /** checkNotEmpty */
    public static String j(String string) {
        if (TextUtils.isEmpty(string)) throw new IllegalArgumentException("Given String is empty or null");
        return string;
    }

    /** checkNotNull */
    public static <T> T k(T reference, Object errorMessage) {
        if (reference == null) throw new NullPointerException(String.valueOf(errorMessage));
        return reference;
    }

    /** checkState */
    public static void m(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }
}
