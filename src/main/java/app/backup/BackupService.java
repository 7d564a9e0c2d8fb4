/*
 * Runs as a foreground service that watches a cloud drive for a backup file with a fixed title and
 * posts a notification whenever that file's modified time is newer than the last one seen.
 * onCreate enters the foreground, starts a polling BackupThread and registers a screen-on
 * receiver; the thread, the receiver, onStartCommand and onBind each lead to checkBackup.
 * checkBackup goes on only with a network, the ntbcp preference set and a signed-in account
 * holding both drive scopes; then initCloudClients requests a sync and queryCloudBackup compares
 * the file time with the stored ntb_ts value. The running, lastCheckTime, worker and
 * screenReceiver fields are shared by these threads.
 */
package app.backup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import gmin.app.reservations.pht.free.R;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import drive.api.Drive;
import drive.api.DriveClient;
import drive.api.DriveResourceClient;
import drive.api.Metadata;
import drive.api.MetadataBuffer;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import app.common.DateTimeFormats;

public class BackupService extends Service {

    /**
     * Counts BackupThread polls that reached checkBackup; being static, it is shared by all
     * instances in the process and is never reset here.
     */
    static int startCount;

    private DriveClient signInClient;
    private DriveResourceClient cloudClient;

    /**
     * Loop condition for BackupThread; onDestroy and stopForegroundNotification clear it and also
     * interrupt the thread so it leaves its sleep and sees the change.
     */
    boolean running = true;
    Thread worker = null;

    ScreenOnReceiver screenReceiver = null;
    String notificationChannelId = "?";

    /**
     * Time of the last check that got past the network and preference tests; zero makes the first
     * poll run at once. BackupThread and ScreenOnReceiver skip checking within 60000 ms of it.
     */
    private long lastCheckTime = 0;

    private void queryCloudBackup() {
        // The title is the prefix, the default files directory name with every space removed, and
        // the suffix, all from string resources; the query matches it exactly.
        final String fileTitle = getApplicationContext().getString(R.string.text_CloudBackup_prefixA)
                + getApplicationContext().getString(R.string.app_defaultFilesDirName).replace(" ", "")
                + getApplicationContext().getString(R.string.text_bcp_zipFileSuffix);

        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, fileTitle)).build();

        cloudClient.query(query).addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
            @Override
            public void onSuccess(MetadataBuffer driveMetadatas) {
                // No match: release the buffer and stop, leaving the stored time unchanged.
                if (driveMetadatas.getCount() == 0) {
                    driveMetadatas.release();
                    return;
                }

                driveMetadatas.get(0).getDriveId().asDriveFile();

                // Only the first result is used, and its title is checked again before its date is
                // trusted.
                Metadata md = driveMetadatas.get(0);
                if (md.getTitle().equals(fileTitle)) {
                    cloudClient.getMetadata(driveMetadatas.get(0).getDriveId().asDriveFile());

                    {
                        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        // The stored time defaults to 0, so the first matching file always
                        // notifies; after that only a strictly later modified time does. Example:
                        // with 1000 stored, a file time of 1000 does nothing, while 2000 stores
                        // 2000 and notifies once.
                        if (md.getModifiedDate().getTime() > prefs.getLong("ntb_ts", 0)) {
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putLong("ntb_ts", md.getModifiedDate().getTime());
                            // commit writes synchronously, so the new time is saved before the
                            // notification goes out and any later check compares against it.
                            ed.commit();
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(md.getModifiedDate().getTime());

                            // Re-enters the foreground before posting; the update uses id 126, so
                            // a newer backup replaces the previous update notification.
                            showForegroundNotification(notificationChannelId);
                            BackupNotifier.showNotification(BackupService.this.getApplicationContext(), BackupService.this.getString(R.string.app_name),
                                    BackupService.this.getString(R.string.text_CloudBcpUpdateC) + " " + DateTimeFormats.formatDateTime(BackupService.this.getApplicationContext(), calendar),
                                    notificationChannelId, 126);
                        }
                    }

                }
                // The buffer is released on this path too, whether or not the title matched.
                driveMetadatas.release();
            }
        });

    }

    /**
     * Both clients are built from the account again on every check.
     */
    private void initCloudClients(GoogleSignInAccount acct) {
        this.signInClient = Drive.getDriveClient(getApplicationContext(), acct);
        this.cloudClient = Drive.getDriveResourceClient(getApplicationContext(), acct);

        if (this.signInClient == null) return;

        {
            this.signInClient.requestSync().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                }
            }).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    // onComplete fires after success and after failure alike, so the backup query
                    // runs even when the sync request fails; the other two listeners do nothing.
                    queryCloudBackup();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                }
            });
        }
    }

    /**
     * Only from Android O does this create the channel, named by its own id, and call
     * startForeground with id 105; on older versions it does nothing. BackupNotifier posts to this
     * same channel id.
     */
    private void showForegroundNotification(String CHANNEL_ID)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);

            channel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            startForeground(105, new androidx.core.app.NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_cloud_bcp_stbar_empty)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setAutoCancel(true)
                    .setContentTitle(getString(R.string.text_CloudDrive))
                    .setSound(null, AudioManager.STREAM_NOTIFICATION)
                    .build()
                        );
        }
    }

    private void stopForegroundNotification(String CHANNEL_ID)
    {
        // Stops polling first: clearing running ends the loop, and the interrupt wakes the thread
        // from its sleep.
        running = false;
        if (worker != null) worker.interrupt();
        worker = null;

        if (screenReceiver != null)
        {
            // Exceptions from unregistering, such as for a receiver already unregistered, are
            // ignored; nulling the field keeps a second call from trying again.
            try { unregisterReceiver(screenReceiver); } catch (Exception e) {}
            screenReceiver = null;
        }
        try {
            Thread.sleep(10);
        } catch (Exception e) {}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // stopForeground(true) removes the id 105 notification; the channel is then deleted
            // and is created again by the next showForegroundNotification.
            stopForeground(true);
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.deleteNotificationChannel(CHANNEL_ID);

        }
    }

    public void checkBackupAsync()
    {
        // Each call starts a new thread, so onStartCommand and onBind return without waiting for
        // the check.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkBackup();
            }
        }).start();
    }

    protected void checkBackup()
    {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Without a connected network it returns before lastCheckTime is set, so the 60000 ms
        // throttle does not hold back a retry on screen-on.
        boolean bNetConnected = networkInfo != null && networkInfo.isConnected();
        if (!bNetConnected)
        {
            return;
        }

        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // The ntbcp preference defaults to false, so checks do nothing until it is set to true.
        if (!prefs.getBoolean("ntbcp", false))
        {
            return;
        }

        // Set before the sign-in test, so a check with no usable account still counts for the
        // throttle.
        lastCheckTime = System.currentTimeMillis();

        Set requiredScopes = new HashSet<>(2);

        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);

        {
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(BackupService.this);
            // containsAll requires both scopes; no signed-in account, or one missing either scope,
            // skips the cloud step without any notice.
            if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
                initCloudClients(signInAccount);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding offers no interface (null) but still triggers a background check.
        checkBackupAsync();
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationChannelId = getString(R.string.app_name) + ": " + getString(R.string.text_CloudDrive);
        // Enters the foreground straight away on creation; a new worker is started only when none
        // is alive.
        showForegroundNotification(notificationChannelId);
        if (worker == null || !worker.isAlive())
        {
            running = true;
            worker = new BackupThread();
            worker.start();
        }

        // Screen-on broadcasts trigger an extra check, throttled in ScreenOnReceiver.
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenReceiver = new ScreenOnReceiver();
        registerReceiver(screenReceiver, screenStateFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The same teardown as stopForegroundNotification minus the foreground and channel work;
        // the interrupted thread then calls stopForegroundNotification itself when its loop ends.
        running = false;
        if (worker != null) worker.interrupt();
        worker = null;
        if (screenReceiver != null)
        {
            try {unregisterReceiver(screenReceiver); } catch (Exception e) {}
            screenReceiver = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // An intent whose KEY1 extra equals REMOVE tears the service down instead of checking.
        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // start intents are pending.
        if (intent != null && intent.getStringExtra("KEY1") != null && intent.getStringExtra("KEY1").equals("REMOVE")) {
            stopForegroundNotification(notificationChannelId);
            return START_NOT_STICKY;
        }
        showForegroundNotification(notificationChannelId);
        checkBackupAsync();


        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // Unbinding stops everything only when the ntbcp preference is off; otherwise polling
        // continues.
        if (!prefs.getBoolean("ntbcp", false))
        {
            stopForegroundNotification(notificationChannelId);
        }
        return super.onUnbind(intent);
    }

    @Override
    public boolean stopService(Intent name) {
        // This overrides Context.stopService, so it runs only when this service object is used to
        // stop a service, not as a lifecycle callback.
        stopForegroundNotification(notificationChannelId);
        return super.stopService(name);
    }

    class ScreenOnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calls checkBackup on the receiver's own thread rather than through checkBackupAsync.
            // Example: last check at 0 s; a screen-on at 45 s is skipped, one at 70 s checks.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (System.currentTimeMillis() - lastCheckTime < 60000) return;
                checkBackup();
            }
        }
    }

    class BackupThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (running)
            {
                // Within 60000 ms of the last check, wait 10000 ms and test again. Otherwise
                // check, then sleep 252000 ms; because that sleep exceeds 60000 ms, an idle
                // service checks about every 252 seconds, while a recent screen-on or start check
                // pushes the next poll back.
                if ((System.currentTimeMillis() - lastCheckTime) < 60000)
                {
                    try {
                        Thread.sleep(10000);
                    } catch (Exception e) {}
                    continue;
                }

                startCount += 1;
                checkBackup();

                try {
                    Thread.sleep(252000);
                } catch (Exception e) {}
            }
            // Reached once running is cleared; the thread itself runs the full teardown, including
            // removal of the foreground notification.
            stopForegroundNotification(notificationChannelId);

        }
    }
}
