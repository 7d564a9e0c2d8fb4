/*
 * Runs the Bluetooth sync screen: a connect button builds a BtSession over the app's database
 * helpers and connects, and a second button sends a sync request once connected. Before
 * connecting, the connect handler first checks that location is on (API 29+) and then that
 * permissions are granted. Turning location on goes through the settings screen and ends in this
 * activity restarting itself with an "rsc" extra, which onStart turns into an automatic connect
 * click. A partial wake lock is taken in onCreate and onStart and released in onStop, which also
 * stops the session and closes the database helper.
 */
package gmin.app.reservations.pht.free.sync;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.core.location.LocationManagerCompat;

import gmin.app.reservations.pht.free.R;

import java.util.Calendar;

import app.common.DatabaseHelper;
import app.common.OrientationHelper;
import app.common.DbInitializer;
import app.common.ThemeUtils;
import app.common.PermissionHelper;

import protocol.MessageEncoder;

public class BTmainActivity extends Activity {

	final Activity activity = this;
	BtSession session;
	DbInitializer repository = null;
	DatabaseHelper dbHelper = null;
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Reports a failure and clears session when there is no session or it has no adapter, so the
	 * next click builds a fresh BtSession.
	 */
	private void startSession() {
		if(session == null || session.getAdapter() == null) {
			ThemeUtils.showMessage(
                    activity, getString(R.string.text_BluetoothInitFailedEx));
			session = null;
			return;
		}
		session.connect(activity);
	}

	/**
	 * Gives true only when PermissionHelper.requestPermissions returns false. Otherwise the click
	 * ends here, and onRequestPermissionsResult clicks connect again when the helper reports 0.
	 */
	private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
            return true;
        boolean permission = PermissionHelper.requestPermissions(activity, new Handler(), 4);
        return (true != permission);
	}

	/*
	 *  On API 29+ Bluetooth discovery needs location to be enabled; if it is off,
	 *  the user is asked to open the location settings.
	 */
	private boolean promptLocationIfDisabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return false;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(LocationManagerCompat.isLocationEnabled(lm))
        	return false;
		// A result with arg1 == 1 opens location settings under request code 18932, which
		// onActivityResult checks for. The method returns true right after showing the dialog, so
		// the click handler stops.
		ThemeUtils.showDialog(
        		          activity, null,
				getString(R.string.text_BtSyncLocationHint),
	                   new Handler.Callback() {
	                	   public boolean handleMessage(Message msg) {
	                		   if (msg.arg1 == 1)
	                			   startActivityForResult(
	                					   new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 18932);
	                		   return false;
	                	   }
	               });
		return true;
	}

	/*
	 * Restarts this activity once location has been enabled in the settings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != 18932)
			return;
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);		
		// Location still off after the settings screen means the user declined, so the activity
		// closes with RESULT_CANCELED.
		if(!LocationManagerCompat.isLocationEnabled(lm)) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// After 400 ms the activity finishes and starts a new copy of itself with "rsc" = 1. In
		// onStart that extra is above -1, so the new copy presses connect without user input.
		new Handler().postDelayed(new Runnable() {
                public void run() {
                	Intent intent = new Intent(activity, activity.getClass());
            		intent.putExtra("rsc", 1);	
            		activity.setResult(RESULT_OK);
            		activity.finish();
            		activity.startActivity(intent);
            		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                	
                }
            }, 400);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sync_activity);

		 OrientationHelper.lockOrientationToRotation(activity);
		 repository = new DbInitializer(activity.getApplicationContext());
		 dbHelper = new DatabaseHelper(activity.getApplicationContext());
		 // Without WAKE_LOCK permission onCreate returns here, before any click listener is
		 // attached, so neither button responds.
		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(PackageManager.PERMISSION_GRANTED
					!= checkSelfPermission(Manifest.permission.WAKE_LOCK))
				return;
		 }

		 wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "pht:lt:WL7A43k93aBT");

		 if(wakeLock!=null)
				try {				
					wakeLock.acquire();					
				} catch (Exception ex) {
				}
	
		 // In a newly created activity session is still null, so this branch always runs and the
		 // button first reads as an enable-Bluetooth prompt.
		 if(session == null || session.adapter == null) 
     		 ((Button)findViewById(R.id.connect_btn)).setText(getString(R.string.text_enableBluetooth));		 
		 
    	findViewById(R.id.connect_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			 
				if(true == promptLocationIfDisabled())
					return;
				if(true != checkPermissions())
					return;
			    // A session is built on the first click, or rebuilt when the previous one had no
			    // adapter. An existing session with an adapter is reused.
			    if(session == null || session.adapter == null)
			    	session = new BtSession(activity, dbHelper, repository);
            	// Connects only when the adapter is already enabled; a missing adapter is reported by startSession.
            	if(session.adapter == null || session.adapter.isEnabled())
                			startSession();
			}});

         findViewById(R.id.req_mirror_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				 // With no session yet this button does nothing. When not connected it asks the
				 // session to connect and sends nothing.
				 if(session!=null) {
				     if(!session.isConnected()) {
							session.requestConnection();
							return;
					 }

					 // Sending stops when PermissionHelper.requestPermissions returns true for
					 // request code 1.
					 if(true == PermissionHelper.requestPermissions(activity, new Handler(), 1))
						return;

				     Calendar.getInstance();
					 final int DATE_TIME_OF_SYNC_REQ = 2;
					 byte[] bytemsg = new byte[9];
					 MessageEncoder.putCommand((byte)DATE_TIME_OF_SYNC_REQ, bytemsg);
					 MessageEncoder.putLong(81139050L, bytemsg);
					 session.send(bytemsg);
				 }
		}});
    }

    @Override
    protected void onPostResume() {
    	super.onPostResume();
    	if(session==null || session.getAdapter() == null) return;
        // The label changes to connect only when the adapter is enabled and in
        // connectable-discoverable scan mode. Otherwise it keeps its earlier text.
        if(session.adapter.isEnabled() && session.adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
        	((Button)findViewById(R.id.connect_btn)).setText(getString(R.string.text_connect));
        }            	
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        
    	// A nonzero result from the helper shows a permission message. Zero repeats the connect
    	// click, so a granted request continues the connect flow.
    	if(PermissionHelper.handlePermissionResult(this, new Handler(), requestCode, permissions, grantResults)!= 0)
    		ThemeUtils.showMessage(activity, getString(R.string.text_PermissionRequired));
    	else
	    		findViewById(R.id.connect_btn).callOnClick();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	 
    }

	@Override
	protected void onStart() {
		super.onStart();
		if(wakeLock!=null && !wakeLock.isHeld())
			try {
				wakeLock.acquire();
			} catch (Exception ex) {
			}
		Intent intent = getIntent();
		// Only the restart from onActivityResult sets "rsc". A normal launch gets the default -1
		// and skips the automatic click.
		if(intent.getIntExtra("rsc",-1)>-1){
			findViewById(R.id.connect_btn).callOnClick();
		}
	}
    
    @Override
    protected void onStop() {
    	super.onStop();
        // The session is stopped with false as its second argument, then the wake lock is
        // released. Exceptions from the release are swallowed, so onStop never fails on the lock.
        if(session!=null)
        	session.stop(this, false);
		if(wakeLock!=null)
            try {
                wakeLock.release();
            } catch (Exception ex) {
            }
                
        if(dbHelper!=null)
        	dbHelper.close();
        OrientationHelper.resetOrientation(activity);
        
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
}
