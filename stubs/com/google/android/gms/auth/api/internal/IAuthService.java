// Stands in for the Play services IAuthService binder interface the auth.proxy island names.
package com.google.android.gms.auth.api.internal;

import android.os.IInterface;

public interface IAuthService extends IInterface {
}
