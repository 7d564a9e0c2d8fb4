// Stands in for the Play services Auth proxy client: a client of the proxy Api.
package auth.proxy;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

public class AuthProxyClient implements Api.Client {
    private final AuthApi.ClientOptions options;

    public AuthProxyClient(Context context, Looper looper, ClientSettings clientSettings, AuthApi.ClientOptions options,
                           GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        this.options = options;
    }
}
