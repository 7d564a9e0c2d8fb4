/*
 * Builds the AuthServiceClient for the proxy API when the Google API client framework connects,
 * passing the context, looper, settings and callbacks through unchanged.
 */
package auth.proxy;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.AuthProxyOptions;

import auth.proxy.internal.AuthServiceClient;

final class AuthClientFactory extends com.google.android.gms.common.api.Api.AbstractClientBuilder<AuthServiceClient, AuthProxyOptions> {
  @Override
  public final com.google.android.gms.common.api.Api.Client buildClient(Context context, Looper looper, com.google.android.gms.common.internal.ClientSettings clientSettings, Object options, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks connectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
    // options must be AuthProxyOptions or null; AuthServiceClient then accepts only null and
    // throws for any non-null value.
    AuthProxyOptions authOptions = (AuthProxyOptions) options;
    return new AuthServiceClient(context, looper, clientSettings, authOptions, connectionCallbacks, connectionFailedListener);
  }
}
