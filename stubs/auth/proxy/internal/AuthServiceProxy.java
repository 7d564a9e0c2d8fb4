// Stands in for the Play services IAuthService proxy: wraps a remote binder under the service's descriptor.
package auth.proxy.internal;

import android.os.IBinder;

import com.google.android.gms.auth.api.internal.IAuthService;

public class AuthServiceProxy extends BinderInterface implements IAuthService {
    public AuthServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.internal.IAuthService");
    }
}
