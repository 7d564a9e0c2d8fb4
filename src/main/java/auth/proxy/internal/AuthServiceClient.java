package auth.proxy.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import auth.proxy.AuthOptions;
import auth.proxy.AuthProxy;

public final class AuthServiceClient extends com.google.android.gms.common.internal.e_2 {
  private final Bundle extras;

  public AuthServiceClient(Context context, Looper looper, com.google.android.gms.common.internal.c_2 clientSettings, AuthOptions authOptions, com.google.android.gms.common.api.d_2.a_2 connectionCallback, com.google.android.gms.common.api.d_2.b_2 connectionFailedListener) {
    super(context, looper, 16, clientSettings, connectionCallback, connectionFailedListener);
    // Only null options are accepted; any non-null object throws NoSuchMethodError during
    // construction.
    if (authOptions != null) throw new NoSuchMethodError();
    this.extras = new Bundle();
  }

  @Override
  protected final String C()
  {
    return "com.google.android.gms.auth.api.internal.IAuthService";
  }

  @Override
  protected final String D() {
    return "com.google.android.gms.auth.service.START";
  }

  @Override
  public final int h() {
    return 12451000;
  }

  @Override
  public final boolean o() {
    com.google.android.gms.common.internal.c_2 clientSettings = g0();
    // Both must hold: clientSettings.b() is non-empty and the set for proxyApi is non-empty.
    // Either empty yields false.
    return !TextUtils.isEmpty(clientSettings.b()) && !clientSettings.e(AuthProxy.proxyApi).isEmpty();
  }

  @Override
  protected final IInterface s(IBinder binder) {
    // A null binder yields null rather than a proxy.
    if (binder == null) return null;

    // Same descriptor as C(); a same-process object registered under it is returned directly
    // instead of being wrapped.
    IInterface iBinder = binder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");

    if (iBinder instanceof AuthServiceInterface) {
      return (AuthServiceInterface) iBinder;
    }

    return new AuthServiceProxy(binder);
  }

  @Override
  protected final Bundle y() { return this.extras; }
}
