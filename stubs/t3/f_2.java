// Stands in for the Play services Auth proxy client under its shrunk name (t3.f_2): a client of the proxy Api.
package t3;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import auth.proxy.AuthApi;

public class f_2 implements Api.Client {
    private final AuthApi.ClientOptions options;

    public f_2(Context context, Looper looper, ClientSettings clientSettings, AuthApi.ClientOptions options,
               GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        this.options = options;
    }
}
