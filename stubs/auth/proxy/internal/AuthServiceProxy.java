// Stands in for the Play services IAuthService proxy: wraps a remote binder under the service's descriptor.
package auth.proxy.internal;

import android.os.IBinder;

public class AuthServiceProxy extends BinderInterface implements AuthServiceInterface {
    public AuthServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.internal.IAuthService");
    }
}
