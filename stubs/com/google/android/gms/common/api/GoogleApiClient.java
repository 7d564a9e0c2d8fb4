// Stands in for the Play services GoogleApiClient callbacks (ConnectionCallbacks, OnConnectionFailedListener).
package com.google.android.gms.common.api;

public final class GoogleApiClient {
    public interface ConnectionCallbacks {
    }

    public interface OnConnectionFailedListener {
    }
}
