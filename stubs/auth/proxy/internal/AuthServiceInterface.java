// Stands in for the Play services IAuthService binder interface the auth.proxy island names.
package auth.proxy.internal;

import android.os.IInterface;

public interface AuthServiceInterface extends IInterface {
}
