// Stands in for com.google.android.gms.drive.metadata.internal.AppVisibleCustomProperties and its builder (shrunk a_2, build = b).
package com.google.android.gms.drive.metadata.internal;

public final class AppVisibleCustomProperties {

    public static class a_2 {
        public AppVisibleCustomProperties b() {
            return new AppVisibleCustomProperties();
        }
    }
}
