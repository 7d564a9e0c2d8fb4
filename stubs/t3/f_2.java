// Stands in for the Play services Auth proxy client under its shrunk name (t3.f_2): a client of the proxy Api.
package t3;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.d_2;
import com.google.android.gms.common.internal.c_2;

import auth.proxy.AuthApi;

public class f_2 implements a_2.f_2 {
    private final AuthApi.ClientOptions options;

    public f_2(Context context, Looper looper, c_2 clientSettings, AuthApi.ClientOptions options,
               d_2.a_2 connectionCallbacks, d_2.b_2 connectionFailedListener) {
        this.options = options;
    }
}
