// Stands in for the legacy Drive API entry class Drive: clients (a, b), scopes (e = drive.file, f = appdata) and the Api.
package drive.api;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Api;

public final class Drive {
    public static final Scope e = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope f = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final Api<DriveOptions> API = new Api<>("Drive.API", null, null);

    private Drive() {
    }

    /** getDriveClient */
    public static DriveClient a(Context context, GoogleSignInAccount account) {
        return new DriveClient();
    }

    /** getDriveResourceClient */
    public static DriveResourceClient b(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient(context);
    }

    public static class DriveOptions {
    }
}
