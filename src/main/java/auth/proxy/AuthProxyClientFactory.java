package auth.proxy;

import android.content.Context;
import android.os.Looper;

final class AuthProxyClientFactory extends com.google.android.gms.common.api.a_2.a_3 {
  @Override
  public final com.google.android.gms.common.api.a_2.f_2 a(Context context, Looper looper, com.google.android.gms.common.internal.c_2 clientSettings, Object options, com.google.android.gms.common.api.d_2.a_2 connectionCallbacks, com.google.android.gms.common.api.d_2.b_2 connectionFailedListener) {
    // Options must be an AuthApi.ClientOptions, and any other type throws ClassCastException; a
    // null passes the cast unchanged.
    AuthApi.ClientOptions apiOptions = (AuthApi.ClientOptions) options;
    return new t3.f_2(context, looper, clientSettings, apiOptions, connectionCallbacks, connectionFailedListener);
  }
}
