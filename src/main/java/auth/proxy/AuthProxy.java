/*
 * Holds the static parts of the proxy API: a client key, the factory that builds
 * AuthServiceClient, the Api named Auth.PROXY_API that combines them, and a ProxyApi instance.
 */
package auth.proxy;

import com.google.android.gms.auth.api.AuthProxyOptions;

import auth.proxy.internal.AuthProxyImpl;
import auth.proxy.internal.AuthServiceClient;

public final class AuthProxy {
  private static final com.google.android.gms.common.api.Api.ClientKey<AuthServiceClient> clientKey =
          new com.google.android.gms.common.api.Api.ClientKey<>();

  private static final com.google.android.gms.common.api.Api.AbstractClientBuilder<AuthServiceClient, AuthProxyOptions> clientBuilder =
          new AuthClientFactory();

  /**
   * Static fields initialize in textual order, so clientBuilder and clientKey must stay declared
   * above this line or they would still be null here.
   */
  public static final com.google.android.gms.common.api.Api<AuthProxyOptions> proxyApi =
          new com.google.android.gms.common.api.Api<>("Auth.PROXY_API", clientBuilder, clientKey);

  public static final com.google.android.gms.auth.api.proxy.ProxyApi proxy = new AuthProxyImpl();
}
