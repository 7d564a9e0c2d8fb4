/*
 * Binds a deprecated client to Drive.API with the caller's options and default settings;
 * subclasses implement requestSync, which returns a Task.
 */
package drive.api;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApi;

import com.google.android.gms.tasks.Task;

@Deprecated
public abstract class LegacyDriveClient
        extends GoogleApi<Drive.DriveOptions> {
    public LegacyDriveClient(Context context, Drive.DriveOptions options) {
        super(context, Drive.API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Deprecated
    public abstract Task<Void> requestSync();
}
