// Stands in for the Play services GoogleApiClient callbacks (shrunk names d_2.a_2 ConnectionCallbacks, d_2.b_2 OnConnectionFailedListener).
package com.google.android.gms.common.api;

public final class d_2 {
    public interface a_2 {
    }

    public interface b_2 {
    }
}
