// Stands in for the Play services GmsClient class (shrunk name e_2): the members its subclasses override and call.
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.d_2;

public abstract class e_2 implements a_2.f_2 {
    private final c_2 clientSettings;

    protected e_2(Context context, Looper looper, int serviceId, c_2 clientSettings,
                  d_2.a_2 connectionCallbacks, d_2.b_2 connectionFailedListener) {
        this.clientSettings = clientSettings;
    }

    /** getServiceDescriptor */
    protected abstract String C();

    /** getStartServiceAction */
    protected abstract String D();

    /** getMinApkVersion */
    public abstract int h();

    /** requiresSignIn */
    public abstract boolean o();

    /** createServiceInterface */
    protected abstract IInterface s(IBinder binder);

    /** getGetServiceRequestExtraArgs */
    protected abstract Bundle y();

    /** getClientSettings */
    protected final c_2 g0() {
        return clientSettings;
    }
}
