/*
 * Connects to the Google Play services auth service as a GmsClient: the base class calls these
 * overrides for the service descriptor, start action, minimum version and request extras, and
 * createServiceInterface turns the returned binder into an IAuthService. Sign-in is required only
 * when the settings carry an account name and scopes for proxyApi. The same empty extras bundle is
 * sent with every service request.
 */
package auth.proxy.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.auth.api.AuthProxyOptions;
import com.google.android.gms.auth.api.internal.IAuthService;

import auth.proxy.AuthProxy;

public final class AuthServiceClient extends com.google.android.gms.common.internal.GmsClient {
  private final Bundle extras;

  public AuthServiceClient(Context context, Looper looper, com.google.android.gms.common.internal.ClientSettings clientSettings, AuthProxyOptions authOptions, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks connectionCallback, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
    super(context, looper, 16, clientSettings, connectionCallback, connectionFailedListener);
    // Precondition: authOptions must be null; any other value throws NoSuchMethodError.
    if (authOptions != null) throw new NoSuchMethodError();
    this.extras = new Bundle();
  }

  @Override
  protected final String getServiceDescriptor()
  {
    // Must match the descriptor passed to queryLocalInterface below.
    return "com.google.android.gms.auth.api.internal.IAuthService";
  }

  @Override
  protected final String getStartServiceAction() {
    return "com.google.android.gms.auth.service.START";
  }

  @Override
  public final int getMinApkVersion() {
    return 12451000;
  }

  @Override
  public final boolean requiresSignIn() {
    com.google.android.gms.common.internal.ClientSettings clientSettings = getClientSettings();
    // Both must hold: clientSettings.getAccountName() is non-empty and the set for proxyApi is non-empty.
    // Either empty yields false.
    return !TextUtils.isEmpty(clientSettings.getAccountName()) && !clientSettings.getApplicableScopes(AuthProxy.proxyApi).isEmpty();
  }

  @Override
  protected final IInterface createServiceInterface(IBinder binder) {
    // A null binder yields no interface.
    if (binder == null) return null;

    // Same descriptor as getServiceDescriptor(); a same-process object registered under it is returned directly
    // instead of being wrapped.
    IInterface iBinder = binder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");

    if (iBinder instanceof IAuthService) {
      return (IAuthService) iBinder;
    }

    // A binder with no matching local object is wrapped in an AuthServiceProxy.
    return new AuthServiceProxy(binder);
  }

  @Override
  protected final Bundle getGetServiceRequestExtraArgs() { return this.extras; }
}
