package auth.proxy;

import android.content.Context;
import android.os.Looper;

import auth.proxy.internal.AuthServiceClient;

final class AuthClientFactory extends com.google.android.gms.common.api.a_2.a_3<AuthServiceClient, AuthOptions> {
  @Override
  public final com.google.android.gms.common.api.a_2.f_2 a(Context context, Looper looper, com.google.android.gms.common.internal.c_2 clientSettings, Object options, com.google.android.gms.common.api.d_2.a_2 connectionCallbacks, com.google.android.gms.common.api.d_2.b_2 connectionFailedListener) {
    // A null options object survives this cast and reaches the constructor, which accepts only
    // null and throws on anything else.
    AuthOptions authOptions = (AuthOptions) options;
    return new AuthServiceClient(context, looper, clientSettings, authOptions, connectionCallbacks, connectionFailedListener);
  }
}
