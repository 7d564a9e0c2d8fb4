// Stands in for com.google.android.gms.drive.metadata.internal.AppVisibleCustomProperties and its builder.
package com.google.android.gms.drive.metadata.internal;

public final class AppVisibleCustomProperties {

    public static class Builder {
        public AppVisibleCustomProperties build() {
            return new AppVisibleCustomProperties();
        }
    }
}
