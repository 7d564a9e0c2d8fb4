// Stands in for the Play services GmsClient class: the members its subclasses override and call.
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public abstract class GmsClient implements Api.Client {
    private final ClientSettings clientSettings;

    /**
     * Only the client settings are kept here; the library also holds the other arguments to reach
     * its service.
     */
    protected GmsClient(Context context, Looper looper, int serviceId, ClientSettings clientSettings,
                        GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                        GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        this.clientSettings = clientSettings;
    }

    protected abstract String getServiceDescriptor();

    protected abstract String getStartServiceAction();

    public abstract int getMinApkVersion();

    public abstract boolean requiresSignIn();

    protected abstract IInterface createServiceInterface(IBinder binder);

    protected abstract Bundle getGetServiceRequestExtraArgs();

    protected final ClientSettings getClientSettings() {
        return clientSettings;
    }
}
