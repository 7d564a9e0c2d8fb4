/*
 * Minimal IInterface that keeps a binder and returns it from asBinder; the descriptor string given
 * to the constructor is not stored.
 */
package auth.proxy.internal;

import android.os.IBinder;
import android.os.IInterface;

public class BinderInterface implements IInterface {
  private final IBinder binder;

  protected BinderInterface(IBinder paramIBinder, String paramString) {
    this.binder = paramIBinder;
  }

  @Override
  public IBinder asBinder() {
    return this.binder;
  }
}
