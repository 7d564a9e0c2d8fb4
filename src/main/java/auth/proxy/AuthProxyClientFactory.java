/*
 * Raw-typed client builder that casts the options to AuthApi.ClientOptions and passes them, with
 * the context, looper, settings and callbacks, to a new AuthProxyClient.
 */
package auth.proxy;

import android.content.Context;
import android.os.Looper;

final class AuthProxyClientFactory extends com.google.android.gms.common.api.Api.AbstractClientBuilder {
  @Override
  public final com.google.android.gms.common.api.Api.Client buildClient(Context context, Looper looper, com.google.android.gms.common.internal.ClientSettings clientSettings, Object options, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks connectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
    // Options of any other type throw ClassCastException here; null passes the cast.
    AuthApi.ClientOptions apiOptions = (AuthApi.ClientOptions) options;
    return new AuthProxyClient(context, looper, clientSettings, apiOptions, connectionCallbacks, connectionFailedListener);
  }
}
