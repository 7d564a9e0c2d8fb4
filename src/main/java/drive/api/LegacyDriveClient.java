package drive.api;

import android.content.Context;

import com.google.android.gms.common.api.c_2;

import com.google.android.gms.tasks.Task;

/**
 * Base for Drive clients bound to Drive.API with the given options.
 */
@Deprecated
public abstract class LegacyDriveClient
        extends c_2<Drive.DriveOptions> {
    public LegacyDriveClient(Context context, Drive.DriveOptions options) {
        super(context, Drive.API, options, c_2.a_2.c);
    }

    @Deprecated
    public abstract Task<Void> requestSync();
}
