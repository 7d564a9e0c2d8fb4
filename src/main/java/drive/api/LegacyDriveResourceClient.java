/*
 * Declares a deprecated, Task-based client for Drive resources, bound to Drive.API like
 * LegacyDriveClient. Contents come from createContents or openContents and go back through
 * commitContents or createFile with a MetadataChangeSet. The WithOptions variants add
 * ExecutionOptions. The other methods delete resources, read metadata, fetch the root folder,
 * query into a DriveMetadataBuffer and track opens through a ListenerToken.
 */
package drive.api;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApi;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.drive.events.ListenerToken;
import com.google.android.gms.drive.events.OpenFileCallback;

@Deprecated
public abstract class LegacyDriveResourceClient extends GoogleApi<Drive.DriveOptions> {
    public LegacyDriveResourceClient(Context context, Drive.DriveOptions options) {
        super(context, Drive.API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Deprecated
    public abstract Task<Void> commitContents(DriveContentsApi driveContents, MetadataChangeSet metadataChangeSet);

    /**
     * Same as commitContents, but takes ExecutionOptions as well.
     */
    @Deprecated
    public abstract Task<Void> commitContentsWithOptions(DriveContentsApi driveContents, MetadataChangeSet metadataChangeSet, ExecutionOptions options);

    @Deprecated
    public abstract Task<DriveContentsApi> createContents();

    @Deprecated
    public abstract Task<DriveFile> createFile(DriveFolder driveFolder, MetadataChangeSet metadataChangeSet, DriveContentsApi driveContents);

    /**
     * Same as createFile, but takes ExecutionOptions as well.
     */
    @Deprecated
    public abstract Task<DriveFile> createFileWithOptions(DriveFolder driveFolder, MetadataChangeSet metadataChangeSet, DriveContentsApi driveContents, ExecutionOptions options);

    @Deprecated
    public abstract Task<Void> deleteResource(DriveResource driveResource);

    @Deprecated
    public abstract Task<DriveMetadata> getMetadata(DriveResource driveResource);

    @Deprecated
    public abstract Task<DriveFolder> getRootFolder();

    @Deprecated
    public abstract Task<DriveContentsApi> openContents(DriveFile driveFile, int i);

    /**
     * Unlike openContents, this returns a ListenerToken and reports through the given
     * OpenFileCallback.
     */
    @Deprecated
    public abstract Task<ListenerToken>
    openContentsWithProgress(DriveFile driveFile, int i, OpenFileCallback transferCallback);

    /**
     * Results arrive as a DriveMetadataBuffer, whose rows read from a shared DataHolder until the
     * buffer is released.
     */
    @Deprecated
    public abstract Task<DriveMetadataBuffer>
    queryResources(Query query);
    @Deprecated
    public abstract Task<Boolean>
    isSyncable(ListenerToken transferResult);
}
