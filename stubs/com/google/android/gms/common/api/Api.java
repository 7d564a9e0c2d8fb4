// Stands in for the Play services Api class with its nested AbstractClientBuilder, Client and ClientKey.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.ClientSettings;

public final class Api<O> {
    private final String name;

    public Api(String name, AbstractClientBuilder<?, O> clientBuilder, ClientKey<?> clientKey) {
        this.name = name;
    }

    /** AbstractClientBuilder: builds the client of an Api. */
    public abstract static class AbstractClientBuilder<T extends Client, O> {
        public abstract Client buildClient(Context context, Looper looper, ClientSettings clientSettings,
                                           Object options, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                           GoogleApiClient.OnConnectionFailedListener connectionFailedListener);
    }

    /** Client */
    public interface Client {
    }

    /** ClientKey */
    public static final class ClientKey<C extends Client> {
        public ClientKey() {
        }
    }
}
