// Stands in for the legacy Drive API entry class Drive under its shrunk name (k3.b_2): same clients and scopes as drive.api.Drive.
package k3;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import drive.api.Drive;
import drive.api.c_2;
import drive.api.h_2;

public final class b_2 {
    public static final Scope e = Drive.e;
    public static final Scope f = Drive.f;

    private b_2() {
    }

    public static c_2 a(Context context, GoogleSignInAccount account) {
        return Drive.a(context, account);
    }

    public static h_2 b(Context context, GoogleSignInAccount account) {
        return Drive.b(context, account);
    }
}
