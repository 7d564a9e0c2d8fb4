// Stands in for the legacy Drive API entry class Drive: its clients, scopes and the Api.
package drive.api;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Api;

public final class Drive {
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final Api<DriveOptions> API = new Api<>("Drive.API", null, null);

    private Drive() {
    }

    /**
     * The context and account are ignored here, whereas the Drive API ties the client to that
     * signed-in account.
     */
    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return new DriveClient();
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient(context);
    }

    public static class DriveOptions {
    }
}
