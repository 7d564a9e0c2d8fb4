/*
 * Shows one stored photo record, using the record id ("id"), the folder ("pfd") and the contact
 * name ("cn") from the intent. onCreate reads the file name from PetPhotoTable, builds the full
 * path, labels the storage and wires the buttons, and onStart loads the image 100 ms later. The
 * info button toggles the description panel, and the edit icon opens EditDescrTextAct; onResume
 * reads the title and description again, so edits show on return. Deleting through DeleteDialog or
 * through the file menu goes to messageCallback, which removes the record and closes with
 * RESULT_OK. Sharing is offered only when WhatsApp is installed, through a FileProvider URI.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import app.common.ActivityHelper;
import app.common.DatabaseHelper;
import app.common.DeleteDialog;
import app.common.FileMenuDialog;
import app.common.PetPhotoTable;
import app.common.PhotoHelper;
import app.common.ThemeUtils;
import app.common.WhatsAppHelper;

public class PhotoViewAct extends Activity {

   Activity activity = this;
   /**
    * -1 means no record was given, and onCreate then stops after the button wiring.
    */
   long recordId = -1;
   private DatabaseHelper dbHelper;
   private String folderPath;
   private String fullFilePath;
   private String contactName;
   
   /**
    * Mirrors whether info_views_ll is shown; it starts false to match the panel being hidden in
    * onCreate.
    */
   boolean infoVisible;
   private ActivityHelper adHelper;
   
   @Override
   protected  void onCreate(Bundle savedInstanceState){
     super.onCreate(savedInstanceState);
     ThemeUtils.applyTheme(activity);
     requestWindowFeature(Window.FEATURE_NO_TITLE);
     setContentView(R.layout.photo_view_dialog );
     dbHelper = new DatabaseHelper(getApplicationContext());
     recordId = getIntent().getLongExtra("id", -1);
     folderPath = getIntent().getStringExtra("pfd");
     contactName =  getIntent().getStringExtra("cn");
     
     activity.findViewById(R.id.info_views_ll).setVisibility(View.GONE);
     
     findViewById(R.id.info_btn).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean infoSt = infoVisible; 
				
				View findViewById = activity.findViewById(R.id.info_views_ll);
				if ( !infoSt ) {
					findViewById .setVisibility(View.VISIBLE);
					infoVisible = true;
				}else {
					findViewById .setVisibility(View.GONE);
					infoVisible = false;
				}
			}		});
     ((ImageView)findViewById(R.id.ico_edit_desc)).setOnClickListener(
    		 		new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, EditDescrTextAct.class);
			// The editor gets the record id, a title of the form "contact / take-photo text", and
			// the table and column names of this record's title and description.
			intent.putExtra("rid",      new Long(recordId) );
			intent.putExtra("tl",  contactName+" / "+activity.getString(R.string.take_photo) );
			intent.putExtra("tn",  activity.getString(R.string.db_tbl_petphoto) );
			intent.putExtra("dcn1",  activity.getString(R.string.tc_petphoto_title) );
			intent.putExtra("dcn2",  activity.getString(R.string.tc_petphoto_descr) );
			startActivity( intent );
		}   });
     
     findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
	    @Override public void onClick(View v) {
    		 finish();}});

     findViewById(R.id.delete_btn).setOnClickListener(new OnClickListener() {
   	    @Override public void onClick(View v) {
    		 DeleteDialog.showDeleteDialog(v, 
    				 "?", 
    				 messageCallback,
    				 false); }});

     infoVisible = false;
     // Returning here leaves fullFilePath null and skips the path labels, share button, ads and
     // theme buttons; onStart still runs with that null path.
     if ( recordId == -1 || folderPath==null || folderPath.trim().length() == 0 ) return;
     ContentValues rValues = PetPhotoTable.readValues(recordId, activity, dbHelper);
     if ( rValues == null) return;
     // For example, folder "/storage/emulated/0/Pics" and file name "a.jpg" give
     // "/storage/emulated/0/Pics/a.jpg".
     fullFilePath = folderPath+"/"
				 +rValues.getAsString(
				     activity.getString(R.string.tc_petphoto_fname)  
				 );
     File extStPath[] = ContextCompat.getExternalFilesDirs(// app-specific external files directories
 	 		  getApplicationContext(), null);
     String extSt1 = extStPath[0].toString( );
     // Cuts the first app-specific directory just before "Android" and drops the separator, e.g.
     // "/storage/emulated/0/Android/data/…/files" becomes "/storage/emulated/0".
     extSt1 = extSt1.substring(0, extSt1.indexOf("Android")-1)  ;//main - device storage path
     // A folder under that root is labelled as device storage; any other folder gets the plain
     // file label.
     if ( folderPath.startsWith(extSt1) ) { //device storage
    	 ((TextView)findViewById(R.id.file_lbl_tv)).setText(
    			 activity.getString(R.string.text_File).replace(":", " ")
			  + "( "+getString(R.string.text_DeviceStorageC).replace(":","")+" )"
			  +": " );
     } else { //other storage
    	 ((TextView)findViewById(R.id.file_lbl_tv)).setText(
    			 activity.getString(R.string.text_File) +": " );
     }
     ((TextView)findViewById(R.id.file_path_tv)).setText(
		     folderPath.replace(extSt1, "")
   			 +"/"+rValues.getAsString(
 					 activity.getString(R.string.tc_petphoto_fname)  )  );
     // The file path opens the file's own menu; a delete there drops the record as below.
     findViewById(R.id.file_path_tv).setOnClickListener(new OnClickListener() {
   	    @Override public void onClick(View v) {
   	     FileMenuDialog.showFileMenu(activity, new File(fullFilePath), messageCallback); }});
     
     File imgFile = new File(fullFilePath);
     if ( ! WhatsAppHelper.isInstalled(activity) ) {
    	 findViewById(R.id.share_btn).setVisibility( View.GONE);
     }else {
         findViewById(R.id.share_btn).setVisibility( View.VISIBLE);
         findViewById(R.id.share_btn).setOnClickListener(new OnClickListener() {
       	    @Override public void onClick(View v) {
        	    android.content.Intent i = new android.content.Intent(
       	            android.content.Intent.ACTION_SEND ) ;
       	    //-------------------------------------------
       	    File photoFile = new File(fullFilePath);
       	    // The authority is the package name plus ".provider". getUriForFile throws if no
       	    // provider with that authority covers the file's location.
       	    Uri photoUri = FileProvider.getUriForFile(PhotoViewAct.this.getApplicationContext(),
                    PhotoViewAct.this.getApplicationContext().getPackageName()
                            + ".provider", photoFile);
			i.setDataAndType(photoUri, "image/*");
       	//------------------------------------------
      i.putExtra(android.content.Intent.EXTRA_STREAM, 
                    photoUri);
      // Without this grant the receiving app could not open the content URI.
      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );
      // Restricts the send intent to the WhatsApp package, so the chooser offers only that app.
      i.setPackage(getString(R.string.whatsApp_pkg_name));
      startActivity(Intent.createChooser(i, 
              activity.getResources().getText(R.string.text_Send ))   );
      }});
     }
     
     //-------------------------
     adHelper = new ActivityHelper();
 	adHelper.init( activity );
 	
 	// Theme indexes above 4 get the light-blue background on all four footer buttons.
 	if (ThemeUtils.getThemeIndex(activity) > 4) {
 		findViewById(R.id.share_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);
 		findViewById(R.id.info_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);
 		findViewById(R.id.delete_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);
 		findViewById(R.id.ok_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);
 	}
   }
   
   @Override
   protected void onDestroy() {
     if(dbHelper!=null) dbHelper.close();
     super.onDestroy();
   }

   @Override
   protected void onResume() {
     super.onResume();
     // The record is read again on each resume, so text changed in EditDescrTextAct appears on
     // return; with no matching record, the labels keep their old text.
     if (dbHelper != null) {
    	 ContentValues rValues = PetPhotoTable.readValues(recordId, activity, dbHelper);
         if ( rValues == null) return;
    	 ((TextView)findViewById(R.id.title_tv)).setText(
         		rValues.getAsString(
    				 activity.getString(R.string.tc_petphoto_title)  )  );
    	 ((TextView)findViewById(R.id.info_tv)).setText(
         		rValues.getAsString(
    				 activity.getString(R.string.tc_petphoto_descr)  )  );
     }
   }

  @Override
   protected void onStart() {
     super.onStart();
      
      findViewById(R.id.running_circle_progress_rl).setVisibility( View.VISIBLE );
      new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
		PhotoHelper.loadPhotoInto( activity, fullFilePath,
		   (ImageView)findViewById(R.id.imageView1),
		   findViewById(R.id.running_circle_progress_rl) );
		  
	    ((ZoomImageView)(PhotoViewAct.this.activity).findViewById(
	    		R.id.imageView1)).setMaxZoom(10f);
          }  }, 100);
     
   }
   /**
    * arg1 equal to ok_btn, or 1 from the file menu, means the delete was confirmed. The record is removed and RESULT_OK
    * returned; any other value does nothing.
    */
   Handler.Callback messageCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
	       switch (msg.arg1) {
	       case 1: // deleted from the file menu
	       // Both confirmations fall through to the same delete, finish and return.
	       case R.id.ok_btn: {
	    	   PetPhotoTable.deleteById( recordId, activity, dbHelper );
	    	   activity.setResult( RESULT_OK );
	    	   activity.finish();
	    	   return false;
	       }

	       default: break; 
	       }
			return false;
		}};
	@Override
	protected void onStop() {
		super.onStop();
	}
}
