package auth.proxy;

import auth.proxy.internal.AuthProxyImpl;
import auth.proxy.internal.AuthServiceClient;

public final class AuthProxy {
  private static final com.google.android.gms.common.api.a_2.g_2<AuthServiceClient> clientKey =
          new com.google.android.gms.common.api.a_2.g_2<>();

  private static final com.google.android.gms.common.api.a_2.a_3<AuthServiceClient, AuthOptions> clientBuilder =
          new AuthClientFactory();

  /**
   * Static fields initialize in textual order, so the builder and key must stay declared above
   * this line or be null here.
   */
  public static final com.google.android.gms.common.api.a_2<AuthOptions> proxyApi =
          new com.google.android.gms.common.api.a_2<>("Auth.PROXY_API", clientBuilder, clientKey);

  public static final t2.a_2 proxy = new AuthProxyImpl();
}
