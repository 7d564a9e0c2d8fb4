/*
 * Runs one Google Drive backup operation, chosen by the "tt" intent extra: 1 looks up the cloud
 * backup, 2 downloads it, 3 uploads a local zip and 4 only signs in. onCreate reads the mode and
 * the "lbp" local path and registers a local progress receiver, then onStart calls signIn, which
 * either reuses a cached account or launches the sign-in screen whose answer arrives in
 * onActivityResult. Both paths build the Drive clients in initDriveClients, which calls
 * searchBackups to query by the fixed backup title and then branches to startDownload or to one of
 * the two upload methods. Downloads report progress through transferCallback, sendProgress and
 * progressReceiver, and the search result is shared through driveFile, selectedMetadata and
 * backupsBuffer.
 */
package gmin.app.reservations.pht.free.ntbcp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.DriveId;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import gmin.app.reservations.pht.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import drive.api.Drive;
import drive.api.DriveClient;
import drive.api.DriveContents;
import drive.api.DriveFile;
import drive.api.DriveFolder;
import drive.api.DriveResourceClient;
import drive.api.Metadata;
import drive.api.MetadataBuffer;
import drive.api.MetadataChangeSet;

import com.google.android.gms.drive.events.OpenFileCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.DbInitializer;
import app.common.ThemeUtils;

import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;


/**
 * The caller gets only the activity result back: RESULT_OK with "nbp" after a download, RESULT_OK
 * with "tt" in mode 4, or RESULT_CANCELED on cancel or a failed download write.
 */
public class ActNetDriveBcp extends Activity {

    /**
     * Built from the signed-in account in initDriveClients and null until then, so the upload and
     * download methods return early while it is unset.
     */
    private DriveClient driveClient;

    /**
     * Used for every query, open, create, commit and delete call; sendProgress also takes its
     * context from it and sends nothing while it is null.
     */
    private DriveResourceClient driveResourceClient;

    /**
     * Completed in onActivityResult for REQUEST_CODE_OPEN_ITEM, with the returned DriveId on
     * RESULT_OK or with an exception otherwise.
     */
    private TaskCompletionSource<DriveId> pendingDriveId;
    /**
     * First match of the backup-title query; null means no match, which makes mode 3 create a new
     * file instead of overwriting one.
     */
    private DriveFile driveFile;
    /**
     * Metadata of that same first match; its title names the downloaded local file and appears in
     * the status texts.
     */
    private Metadata selectedMetadata;
    /**
     * Keeps the latest query result alive while driveFile and selectedMetadata, taken from it, are
     * in use; it is released on the next query or in onDestroy.
     */
    private MetadataBuffer backupsBuffer;

    /**
     * Created with the activity on the main thread, so posted progress updates and delayed finish
     * calls run where the views may be touched.
     */
    Handler handler = new Handler();

    /**
     * Static, so it keeps its value across instances until the next onCreate overwrites it; -1 (no
     * "tt" extra) makes onCreate finish at once.
     */
    private static int requestMode = -1;

    /**
     * Listens for the local broadcasts sent by sendProgress and turns them into progress bar and
     * status updates.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Accepts the package name plus ".ntd.du" or ".ntd.uu", although onCreate registers it
            // only for ".ntd.du".
            if (!intent.getAction().equals(getApplicationContext().getPackageName() + ".ntd.du") &&
                !intent.getAction().equals(getApplicationContext().getPackageName() + ".ntd.uu")) return;

            if (intent.hasExtra("pv")) {
                final int progress = intent.getIntExtra("pv", -1);
                final String message = intent.getStringExtra("msg");

                // -1 is the getIntExtra default, so a "pv" that is -1 or cannot be read as an int
                // shows the error text instead of a percent.
                if (progress != -1) {
                    if (handler == null) return;

                    // Any exception inside the posted update, such as selectedMetadata being null
                    // by then, is caught and ignored.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ((SeekBar) findViewById(R.id.progress_sb)).setProgress(progress);
                                ((TextView) findViewById(R.id.progress_value_tv)).setText(progress + "%");


                                // 100 switches the status to the downloaded text and hides the
                                // spinner; every other value keeps the downloading text.
                                if (progress == 100) {
                                    ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_DownloadedC) +
                                               "\n" + selectedMetadata.getTitle());

                                    findViewById(R.id.progress_spinner).setVisibility(View.GONE);
                                } else {
                                    ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_DownloadingC) +
                                            "\n" + selectedMetadata.getTitle());
                                }
                            } catch (Exception e) {

                            }
                        }
                    });
                } else {
                    ((TextView) findViewById(R.id.progress_value_tv)).setText("Error !");
                }
            }
        }
    };

    /**
     * Only download code calls this; the message goes into the intent, but progressReceiver reads
     * only "pv" for display.
     */
    private void sendProgress( final int progress, final String message)
    {

        // Before sign-in the resource client is null, so nothing is broadcast.
        if (getDriveResourceClient() == null) return;

        Context ctx = getDriveResourceClient().getApplicationContext();
        if (ctx == null) return;

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ctx);

        Intent intent = new Intent(ctx.getPackageName() + ".ntd.du" );
        intent.putExtra("pv", new Integer( progress ));
        intent.putExtra("msg", new String( message ));

        localBroadcastManager.sendBroadcast(intent);
    }

    // region Download

    OpenFileCallback transferCallback = new OpenFileCallback() {
        // Set once a positive percent arrives; onContents uses it to tell a real transfer from
        // contents delivered without any progress.
        private boolean progressStarted = false;
        // Remembers the last positive percent so each multiple of 5 is broadcast only once even if
        // onProgress repeats it.
        private int lastPercent = -1;

        @Override
        public void onProgress(long progress, long total) {
            // Integer percent of bytes transferred, e.g. 512 of 2048 bytes gives 100*512/2048 =
            // 25.
            final int    percent = (int)( ( 100 * progress ) / total );

            // Each progress callback makes the progress row and spinner visible.
            findViewById(R.id.progressbar_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.progress_spinner).setVisibility(View.VISIBLE);

            if (percent > 0) {
                progressStarted = true;

                // Throttles broadcasts to steps of 5: 23 sends nothing, 25 sends once, and a
                // second call at 25 is skipped because lastPercent already equals it.
                if (percent % 5 == 0 && lastPercent != percent) sendProgress( percent, "" );

                lastPercent = percent;
            }
        }

        @Override
        public void onContents(DriveContents driveContents) {

            // Stops without writing when nothing is selected or the title is empty, since the
            // title becomes the local file name.
            if (driveFile == null || driveFile.getDriveId() == null || selectedMetadata == null ||
                    selectedMetadata == null || selectedMetadata.getTitle().isEmpty()) return;

            // No progress callback means the contents arrived without a reported transfer, so 100
            // is broadcast directly and the receiver hides the spinner.
            if (!progressStarted) {
                sendProgress( 100, "File already local!");

                ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_DownloadedC) +
                        "\n" + selectedMetadata.getTitle());
            }

            // Destination folder comes from the app's config store; if it is missing or empty
            // nothing is written and no result is set.
            String backupPath = DbInitializer.getConfigValue(getApplicationContext(),
                    getResources().getString(R.string.app_cfg_param_bcp_path));
            if (backupPath == null || backupPath.isEmpty()) return;

            try {
                InputStream in = driveContents.getInputStream();
                long fileSize = driveContents.getParcelFileDescriptor().getStatSize();

                // The local file takes the Drive file's title; an existing file with that name is
                // overwritten by FileOutputStream.
                File file = new File(backupPath + File.separator + selectedMetadata.getTitle());

                OutputStream output = new FileOutputStream(file);
                try {
                long total = 0;
                int count;
                byte data[] = new byte[1024];

                // Copies in 1 KB chunks until read returns -1 at end of stream.
                while ((count = in.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);

                    long perc = 100 * total / fileSize;

                }

                output.flush();
                } finally {
                    // Both streams close in finally, so a failed write still releases them.
                    output.close();
                    in.close();
                }
            } catch (Exception e) {
                ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_DownloadFailedFor) +
                         "\n" + selectedMetadata.getTitle());

                // Any I/O failure ends the activity at once with RESULT_CANCELED after showing the
                // failure status.
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_DownloadedC) +
                    "\n" + selectedMetadata.getTitle());

            // set result
            {
                Intent data = new Intent();
                // "nbp" gives the caller the full local path of the downloaded backup.
                data.putExtra("nbp", backupPath + File.separator + selectedMetadata.getTitle());

                setResult(RESULT_OK, data);
            }

            // close activity after a while
            handler.postDelayed(new Runnable() {
                // Finishing 2.7 s later leaves the final status readable; the RESULT_OK set above
                // is delivered when the activity finishes.
                @Override
                public void run() {
                    finish();
                }
            }, 2700);
        }

        @Override
        public void onError(Exception e) {
            // On an open or read error the status shows the failure and 0 is broadcast, but the
            // activity stays open.
            Log.e("XXX_ntbcp", "Unable to read contents", e);

            ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_DownloadFailedFor) +
                     "\n" + selectedMetadata.getTitle());

            sendProgress( 0, "Error!");
        }
    };

    /**
     * Called only from searchBackups in mode 2, after driveFile and selectedMetadata were taken
     * from the first query match; the file copy itself happens in transferCallback.onContents.
     */
    private void startDownload(){
        if (driveClient == null || driveResourceClient==null) return;

        ((SeekBar) findViewById(R.id.progress_sb)).setProgress(0);
        ((TextView) findViewById(R.id.progress_value_tv)).setText("0%");

        // Without a selected Drive file nothing is opened and only the error text is shown.
        if (driveFile == null || driveFile.getDriveId() == null) {
            ((TextView) findViewById(R.id.progress_value_tv)).setText("Error !");
            return;
        }

        ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_CheckingC) +
                 "\n" + selectedMetadata.getTitle());

        // open for reading
        getDriveResourceClient().openFile(driveFile, DriveFile.MODE_READ_ONLY, transferCallback);
    }

    /**
     * Path of the local backup zip from the "lbp" extra; static, so it keeps its value across
     * instances until a later intent supplies a new one.
     */
    private static String localBackupPath = "";

    //region common

    private void initDriveClients(GoogleSignInAccount account){
        // Both clients come from the same account before searchBackups runs, since every Drive
        // call it makes goes through driveResourceClient.
        driveClient = Drive.getDriveClient(getApplicationContext(), account);
        driveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), account);

        // every time we need to search the existing backup
        searchBackups( requestMode );
    }

    /**
     * Title that the search matches and that uploads are saved under; onCreate builds it from a
     * prefix, the default folder name with spaces removed and the zip suffix.
     */
    private static String backupFileName;

    // region upload

    private void uploadWithDriveClient() {
        // Creates a new backup file in the app folder; mode 3 uses it when the search found no
        // file with the backup title.
        if (driveClient == null || driveResourceClient==null) return;

        final String path = localBackupPath;
        final File file = new File(path);

        // A missing file or one of at most 300 bytes is refused with a status message, and nothing
        // is uploaded.
        if (!file.exists() || file.length() <= 300) {
            ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_CanNotReadC) + "\n" +
                     file.getName());

            findViewById(R.id.progress_spinner).setVisibility(View.GONE);
            return;
        }

        ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_UploadingIntoCdC) + "\n" +
               file.getName());

        findViewById(R.id.progress_spinner).setVisibility(View.VISIBLE);
        findViewById(R.id.progressbar_ll).setVisibility(View.VISIBLE);

        ((SeekBar) findViewById(R.id.progress_sb)).setProgress(0);
        ((TextView) findViewById(R.id.progress_value_tv)).setText("0%");

        // Create a new file and upload it to Google Drive
        final Task<DriveFolder>     folderTask = getDriveResourceClient().getAppFolder();
        // The app-folder lookup and the empty-contents creation run side by side; whenAll waits
        // for both before any bytes are written.
        final Task<DriveContents> createContentsTask = getDriveResourceClient().createContents();

        // getResult inside the continuation throws if either task failed, which fails the chain
        // and reaches the failure listener; with no executor given, the continuation runs on the
        // main thread, where the view updates below happen.
        Tasks.whenAll(folderTask, createContentsTask) .continueWithTask(new Continuation<Void, Task<DriveFile>>() {
            @Override
            public Task<DriveFile> then(Task<Void> task) {
                DriveFolder parent = folderTask.getResult();

                DriveContents contentsApi = createContentsTask.getResult();
                // The bytes go into the new contents first; createFile afterwards stores them
                // together with the metadata.
                OutputStream outputStream = contentsApi.getOutputStream();
                try {
                    final File fFile = new File( path );
                    final String fileName = fFile.getName();
                    final long totalSize = fFile.length();

                    FileInputStream fInputStream = new FileInputStream( fFile );
                    try {

                    long total = 0;
                    int count;
                    byte data[] = new byte[1024];

                    ((SeekBar) findViewById(R.id.progress_sb)).setProgress(0);
                    ((TextView) findViewById(R.id.progress_value_tv)).setText( 0 + "%");

                    // Copies in 1 KB chunks until read returns 0 or -1.
                    while ((count = fInputStream.read(data)) > 0) {
                        total += count;
                        outputStream.write(data, 0, count);

                        long perc = 100 * total / totalSize;

                    }
                    outputStream.flush();
                    outputStream.close();
                    } finally {
                        fInputStream.close();
                    }
                } catch (Exception e) {
                    // Wrapping I/O errors in an unchecked exception fails the continuation, so the
                    // failure listener shows the upload-failed status.
                    throw new RuntimeException(e);
                }
                ((SeekBar) findViewById(R.id.progress_sb)).setProgress(30);
                ((TextView) findViewById(R.id.progress_value_tv)).setText( "30%");

                // Saving under backupFileName lets later searches find this file by exact title;
                // it is marked as a starred zip.
                MetadataChangeSet changeSet = new MetadataChangeSet.MetadataChangeSetBuilder()
                        .setTitle( backupFileName )
                        .setMimeType("application/zip")
                        .setStarred(true)
                        .build();

                // The createFile task is returned so the outer listeners fire on its outcome; its
                // own success listener sets the bar to 100%.
                Task<DriveFile> t = getDriveResourceClient().createFile(parent, changeSet, contentsApi);
                t.addOnSuccessListener(new OnSuccessListener< DriveFile >() {
                    @Override
                    public void onSuccess(DriveFile o) {
                        ((SeekBar) findViewById(R.id.progress_sb)).setProgress(100);
                        ((TextView) findViewById(R.id.progress_value_tv)).setText("100%");

                    }
                });
                // onComplete fires on failure as well as success, so the bar reads 100% either
                // way.
                t.addOnCompleteListener(new OnCompleteListener<DriveFile>() {
                    @Override
                    public void onComplete(Task<DriveFile> task) {
                        ((SeekBar) findViewById(R.id.progress_sb)).setProgress(100);
                        ((TextView) findViewById(R.id.progress_value_tv)).setText("100%");
                    }
                });
                return t;
            }
        }).addOnSuccessListener(this, new OnSuccessListener<DriveFile>() {
               @Override
               public void onSuccess( DriveFile driveFile) {
                   findViewById(R.id.progress_spinner).setVisibility(View.GONE);

                   ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_UploadedC) +
                           "\n" + file.getName());

                   // The local zip is deleted after a successful upload.
                   file.delete();

                   // Finishes 2.7 s after success so the uploaded status stays visible.
                   ActNetDriveBcp.this.handler.postDelayed(new Runnable() {
                       @Override
                       public void run() {
                           finish();
                       }
                   }, 2700);
               }
           }
        ).addOnFailureListener(this, new OnFailureListener() {
               @Override
               public void onFailure(Exception e) {
                   findViewById(R.id.progress_spinner).setVisibility(View.GONE);

                   ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_UploadFailedForC) +
                            "\n" + file.getName());

                   // The local zip is also deleted on failure, so each upload attempt consumes the
                   // local file.
                   file.delete();
               }
           }
        );
    }

    /**
     * Overwrites the backup found by searchBackups in place; it needs both driveFile and
     * selectedMetadata, so it is used only when the search had a match.
     */
    private void uploadWithResourceClient() {
        if (driveClient == null || driveResourceClient==null) return;

        if (driveFile == null || selectedMetadata == null) return;

        final String path = localBackupPath;
        final File file = new File(path);
        // Same rule as a new upload: a missing file or one of at most 300 bytes is refused.
        if (!file.exists() || file.length() <= 300){

            ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_CanNotReadC) + "\n" +
                    file.getName());

            findViewById(R.id.progress_spinner).setVisibility(View.GONE);
            return;
        }

        ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_UploadingIntoCdC) + "\n" +
                file.getName());

        findViewById(R.id.progress_spinner).setVisibility(View.VISIBLE);
        findViewById(R.id.progressbar_ll).setVisibility(View.VISIBLE);

        ((SeekBar) findViewById(R.id.progress_sb)).setProgress(0);
        ((TextView) findViewById(R.id.progress_value_tv)).setText("0%");

        // open for reading and writing
        final Task<DriveContents> openFileTask = getDriveResourceClient().openFile(driveFile, DriveFile.MODE_READ_WRITE);

        // Opens the existing Drive file read-write; getResult throws if the open failed, which
        // sends the chain to the failure listener.
        openFileTask.continueWithTask(new Continuation<DriveContents, Task<Void>>() {
            @Override
            public Task<Void> then(Task<DriveContents> task) {
                DriveContents contents = task.getResult();

                ParcelFileDescriptor pfd = contents.getParcelFileDescriptor();
                // Writes straight to the contents' file descriptor instead of a stream supplied by
                // the contents object.
                OutputStream outputStream = new FileOutputStream(pfd.getFileDescriptor());
                // The channel is truncated to 0 first so a smaller upload leaves no old bytes
                // behind, e.g. 5 KB written over an 8 KB file would otherwise keep its last 3 KB.
                try {
                    ((FileOutputStream) outputStream).getChannel().truncate(0);
                    final File fFile = new File( path );
                    final String fileName = fFile.getName();
                    final long totalSize = fFile.length();

                    FileInputStream fInputStream = new FileInputStream( fFile );
                    try {

                    long total = 0;
                    int count;
                    byte data[] = new byte[1024];

                    while ((count = fInputStream.read(data)) > 0) {
                        total += count;
                        outputStream.write(data, 0, count);

                        long perc = 100 * total / totalSize;
                    }
                    outputStream.flush();
                    outputStream.close();
                    } finally {
                        fInputStream.close();
                    }
                } catch (Exception e) {
                    // I/O errors become unchecked so the failure listener handles them.
                    throw new RuntimeException(e);
                }
                ((SeekBar) findViewById(R.id.progress_sb)).setProgress(30);
                ((TextView) findViewById(R.id.progress_value_tv)).setText("30%");

                // Same title, type and star as a new upload, plus the current time as the
                // last-viewed date.
                MetadataChangeSet changeSet = new MetadataChangeSet.MetadataChangeSetBuilder()
                        .setTitle( backupFileName )
                        .setMimeType("application/zip")
                        .setStarred(true)
                        .setLastViewedDate(new Date())
                        .build();

                // commitContents saves the rewritten bytes and the metadata in one step, and its
                // task drives the listeners below.
                return getDriveResourceClient().commitContents( contents, changeSet);
            }
        }).addOnSuccessListener(this, new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void avoid) {
                findViewById(R.id.progress_spinner).setVisibility(View.GONE);

                ((SeekBar) findViewById(R.id.progress_sb)).setProgress(100);
                ((TextView) findViewById(R.id.progress_value_tv)).setText("100%");

                ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_UploadedC) +
                        "\n" + file.getName());

                // Deleted after a successful overwrite, as after a new upload.
                file.delete();

                ActNetDriveBcp.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2700);
            }
        }
        ).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                findViewById(R.id.progress_spinner).setVisibility(View.GONE);

                ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_UploadFailedForC) +
                        "\n" + file.getName());

                // Deleted on failure too, as after a failed new upload.
                file.delete();

            }
        }
        );
    }

    protected DriveResourceClient getDriveResourceClient() {
        return driveResourceClient;
    }

    /**
     * Queries Drive for files titled backupFileName and acts on the result by mode: 1 shows what
     * was found, 2 downloads the first match, 3 removes duplicates and then uploads.
     */
    protected void searchBackups(final int mode){

        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Without a connected active network only a status message appears and nothing is queried.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_NoNetworkConn));
            return;
        }

        // Cleared so a selection from an earlier search cannot steer this one; driveFile stays
        // null when nothing matches.
        driveFile = null;
        selectedMetadata = null;

        getDriveResourceClient().getAppFolder()
                .addOnSuccessListener(new OnSuccessListener< DriveFolder >() {
            @Override
            public void onSuccess( DriveFolder appFolder) {

            }
        });

        // Exact title match, so any file named differently is never picked up.
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, backupFileName ))
                .build();

        getDriveResourceClient().query(query) .addOnSuccessListener(this, new OnSuccessListener<MetadataBuffer>() {
            @Override
            public void onSuccess( MetadataBuffer drMetadata) {
                // The previous buffer is released before the new one replaces it.
                if (backupsBuffer != null) backupsBuffer.release();
                backupsBuffer = drMetadata;

                // With no match, mode 2 reports that nothing was found and modes 1 and 2 stop,
                // while mode 3 goes on and creates a new file.
                if ( drMetadata.getCount() == 0 ){

                    if (mode == 2){
                        ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_NoBcpFileFoundOnCd));
                    }

                    if (mode == 2 || mode == 1 ) return;
                }

                if ( mode == 2 || mode == 1 || mode == 3) {
                    if (drMetadata.getCount() > 0) {

                        // The first match in query order becomes the selected file for viewing,
                        // downloading or overwriting.
                        driveFile = drMetadata.get(0).getDriveId().asDriveFile();
                        selectedMetadata = drMetadata.get( 0);
                        getDriveResourceClient().getMetadata( driveFile);

                        Calendar cal = Calendar.getInstance();
                        // The status shows the title followed by day, short month name and year
                        // from this calendar, then the modified time in the device's time format.
                        cal.setTimeInMillis(selectedMetadata.getModifiedDate().getTime());

                        java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(getApplicationContext());

                        ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_CDBcpFileFoundC) +
                                "\n" + selectedMetadata.getTitle() +
                                 String.format(Locale.getDefault(), "%te %tb %tY",cal,cal,cal) +
                                 "  " +
                                 df.format(selectedMetadata.getModifiedDate()));
                    }
                }

                // Mode 3 keeps one cloud copy: later matches are deleted before the upload writes
                // to the first.
                if (mode == 3){

                    if (drMetadata.getCount() > 0) {
                        // Starts at 1 so the first match, kept as driveFile, is left alone; every
                        // later match with the same name is deleted.
                        for( int i=1; i<drMetadata.getCount(); i++){
                            Metadata md = drMetadata.get(i);
                            getDriveResourceClient().delete( md.getDriveId().asDriveResource());
                        }
                    }

                     // Overwrites the kept match if one exists, otherwise creates a new file.
                     if (driveFile == null){
                         uploadWithDriveClient();
                     } else {
                        uploadWithResourceClient();
                     }
                }

                // Runs after the selection above, so startDownload finds driveFile and
                // selectedMetadata set when there was a match.
                if (mode == 2){
                    startDownload();
                }

            }
        } )
            .addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                }
            });
    }

    // region Drive login

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Answer from the sign-in screen launched in signIn.
            case REQUEST_CODE_SIGNIN:
                // Cancel or failure leaves only the failed-login status; the activity stays open.
                if (resultCode != RESULT_OK) {
                    Log.e("XXX_ntbcp", "Sign-in failed 1");
                    ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_LoggingIntoCdFailed));
                    return;
                }

                Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (getAccountTask.isSuccessful() ) {

                    ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_LoggedIntoCdasC) +
                             "\n" + getAccountTask.getResult().getDisplayName());

                     // Mode 4 only needs a login: it returns RESULT_OK with "tt" after 100 ms
                     // without building Drive clients.
                     if (requestMode == 4){
                        handler.postDelayed(new Runnable() {
                          @Override
                          public void run() {
                              Intent intent = new Intent();
                              intent.putExtra("tt", ActNetDriveBcp.requestMode);
                              setResult(RESULT_OK, intent);

                              finish();
                          }
                        }, 100);
                        return;
                     }

                     // A successful login continues exactly like a cached one, through
                     // initDriveClients into searchBackups.
                     initDriveClients( getAccountTask.getResult());
                } else {
                    ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_LoggingIntoCdFailed));
                }
                break;
            // Completes pendingDriveId, with the returned DriveId or with an exception.
            case REQUEST_CODE_OPEN_ITEM:
                if (resultCode == RESULT_OK) {
                    DriveId driveId = (DriveId) data.getParcelableExtra("response_drive_id");

                    pendingDriveId.setResult(driveId);
                } else {
                    pendingDriveId.setException(new RuntimeException("Unable to open file"));
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes that tell the two kinds of activity results apart in onActivityResult.
     */
    private static final int REQUEST_CODE_SIGNIN = 0;
    private static final int REQUEST_CODE_OPEN_ITEM = 1;

    /**
     * Runs sign-in each time the activity starts, so a cached account goes straight on to the
     * search and the chosen operation.
     */
    @Override
    protected void onStart() {
        super.onStart();
        signIn();
    }

    protected void signIn() {
        ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_LoggingIntoCd));

        Set< Scope > requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        // The cached account is reused only if it was granted both the file and app-folder scopes;
        // otherwise a sign-in screen requests both.
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {

            ((TextView) findViewById(R.id.status_tv)).setText(getApplicationContext().getString(R.string.text_LoggedIntoCdasC) +
                    ":\n" + signInAccount.getEmail());

            // Mode 4 with a cached account returns at once, with no delay and no Drive clients.
            if (requestMode == 4) {
                Intent intent = new Intent();
                intent.putExtra("tt", ActNetDriveBcp.requestMode);
                setResult(RESULT_OK, intent);
                finish();
                return;
            }

            initDriveClients( signInAccount);
        } else {

            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(Drive.SCOPE_FILE)
                    .requestScopes(Drive.SCOPE_APPFOLDER)
                    .build();

            // The result comes back to onActivityResult under REQUEST_CODE_SIGNIN.
            startActivityForResult(GoogleSignIn.getClient(this, signInOptions).getSignInIntent(), REQUEST_CODE_SIGNIN);
        }
    }

    //region activity navigation

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme( this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.act_netdrive_bcp);

        // Built before anything else so that sign-in, search and upload all use the same title.
        backupFileName = getApplicationContext().getString(R.string.text_CloudBackup_prefixA) +
                getApplicationContext().getString(R.string.app_defaultFilesDirName).replace(" ","") +
                getApplicationContext().getString(R.string.text_bcp_zipFileSuffix);

        // The mode is read fresh on each creation; without "tt" the activity closes immediately.
        requestMode = getIntent().getIntExtra("tt", -1);
        if (requestMode == -1){
            finish();
            return;
        }
        // Mode 3 needs "lbp" to name an existing regular file of at least 100 bytes, or the
        // activity closes; the upload later also requires more than 300 bytes.
        if (requestMode == 3) {
            if (!getIntent().hasExtra("lbp")) {
                finish();
                return;
            }
            localBackupPath = getIntent().getStringExtra("lbp");

            final File file = new File(localBackupPath);
            if (!file.exists() || !file.isFile() || file.length() < 100) {
                finish();
                return;
            }
        }

        // Other modes may pass "lbp" too; without it localBackupPath keeps its earlier static
        // value.
        if (getIntent().hasExtra("lbp")) {
            localBackupPath = getIntent().getStringExtra("lbp");
        }

        // Cancel ends the activity with RESULT_CANCELED whatever is in progress.
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED );
                finish();
            }
        });

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Registered only for the ".ntd.du" action, the one that sendProgress uses.
        localBroadcastManager.registerReceiver(progressReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".ntd.du"));

        ((SeekBar) findViewById(R.id.progress_sb)).setProgress(0);
        ((TextView) findViewById(R.id.progress_value_tv)).setText( "");

        // The spinner starts hidden; progress callbacks and uploads show it.
        findViewById(R.id.progress_spinner).setVisibility(View.GONE);
    }

    /**
     * Unregisters the progress receiver and releases the last query buffer so neither outlives the
     * activity.
     */
    @Override
    protected void onDestroy() {

        if (progressReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);

        if (backupsBuffer != null) backupsBuffer.release();

        super.onDestroy();
    }


}
