/*
 * Lists phonebook contacts that are not yet linked to the app's users as checkable rows and adds
 * the checked ones as user records. onCreate wires the buttons and asks for permissions, and each
 * onStart runs LoadContactsTask, which fetches the contact lines off the UI thread and then
 * rebuilds the rows with a select-all row on top. The OK button runs SaveContactsTask, which walks
 * the same row views, reads the phonebook id of each checked ContactCheckBox, looks up that
 * contact's details and inserts a user, then closes the screen. The selection lives only in the
 * checkbox views, so saving reads it back from the view tree.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.common.ActivityHelper;
import app.common.ContactsHelper;
import app.common.DatabaseHelper;
import app.common.PermissionHelper;
import app.common.ServantDao;
import app.common.ThemeUtils;
import app.common.UserTable;

public class PhoneContactsListAct extends Activity {
	   /**
	    * Written by LoadContactsTask in the background and read in its onPostExecute; while it is
	    * null, no rows are built at all.
	    */
	   private String[] contactLines;
	   private ActivityHelper bannerAds;
	   
	   @Override
	   public void onCreate(Bundle savedInstanceState){
		   super.onCreate(savedInstanceState);
		   ThemeUtils.applyTheme(activity);
		   // Window features must be requested before setContentView, which is why these calls
		   // come first.
		   requestWindowFeature(Window.FEATURE_NO_TITLE);
		   requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		   setContentView(R.layout.fm_layout);
		   
		  // Shared by both tasks and closed in onDestroy.
		  dbHelper = new DatabaseHelper(getApplicationContext());
		  ((TextView)findViewById(R.id.fm_path)).setText(activity.getString(R.string.text_cp2phone_contacts ));
		  // If the layout has no add_btn, findViewById returns null and the resulting exception is
		  // swallowed.
		  try {
			  findViewById(R.id.add_btn).setVisibility(View.GONE);
		  }catch (Exception e) { }
		  
		  findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
			@Override  public void onClick(View v) { finish();  }
		  });
		  findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
			@Override  	public void onClick(View v) {
				// Each tap starts a new SaveContactsTask, so a second tap before the screen closes
				// runs the import again.
				new SaveContactsTask().execute();
			}	});
		  
		  //-------------------------
		   bannerAds = new ActivityHelper();
			bannerAds.init(activity);
	
				//-----------------------
				PermissionHelper.requestPermissions(PhoneContactsListAct.this, handler , 1);
	   }

	   @Override
	   protected void onDestroy() {
	     super.onDestroy();
	     if(dbHelper!=null) dbHelper.close();
	     findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
	   }

	   /**
	    * Lets the anonymous listeners and inner tasks reach this activity without qualifying this.
	    */
	   Activity activity = this;
	   DatabaseHelper dbHelper = null;
	   
	   Handler handler = new Handler();
	   @Override
	   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
											  @NonNull int[] grantResults) {

		   int permResult =
				   PermissionHelper.handlePermissionResult(PhoneContactsListAct.this
						   , handler, requestCode, permissions, grantResults);
		   // Only result 0 is acted on; any other value leaves the screen as it is.
		   switch (permResult) {
			   case 0: // restart the activity
				   final Handler handler2 = new Handler();
				   // After 400 ms this instance finishes with RESULT_OK and starts a new one of
				   // the same class with a fade, so the whole list is loaded again from scratch.
				   handler2.postDelayed(new Runnable() {
					   @Override
					   public void run() {
						   activity.setResult(RESULT_OK);activity.finish();
						   activity.startActivity ( new Intent(activity, activity.getClass() ).setFlags(
								   Intent.FLAG_ACTIVITY_NEW_TASK) );
						   activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					   } }, 400 ); 
		   }
	   }
	   
	   @Override
	   public void onStart(){
	     super.onStart();
	     
	     // Runs on every return to the foreground; the rebuild clears all rows first, so any
	     // checks made earlier are lost.
	     loadContacts();
	   }
	   
	   /**
	    * Carries the phonebook id of its row, and saving reads the id from here; the select-all
	    * box uses -1, which saving skips.
	    */
	   class ContactCheckBox extends CheckBox {
			private int phonebookId;

			public ContactCheckBox(Context context, int phonebookId) {
				super( context );
				this.phonebookId = phonebookId;
			}
			int getPhonebookId() { return this.phonebookId; }
		}

	   private void loadContacts() {
	     new LoadContactsTask().execute();
	   }
	   
		/**
		 * Puts a checkbox row at index 0 so it sits above the contact rows; the button beside it
		 * has no text or listener and only fills out the row.
		 */
		private void addSelectAllRow(LayoutParams rowLP2) {
			LinearLayout dta_rows = (LinearLayout) findViewById(R.id.data_rows);

			LinearLayout row = new LinearLayout(activity);
			row.setOrientation( LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL| Gravity.LEFT );
			row.setPadding(
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
							+ activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					0, 0, 0);

			ContactCheckBox check = new ContactCheckBox( getApplicationContext(), -1 );
			check.setPadding(0, 0, 0, 0); 
			check.setButtonDrawable( Resources.getSystem().getIdentifier(
					"btn_check", "drawable", "android") );
			row.addView(check, rowLP2);

			Button button = new Button(getApplicationContext());
			button.setBackgroundColor(0x00cccccc);//background none use
			
			row.addView(button, rowLP2);
			dta_rows.addView(row, 0); 
			// Checking or unchecking this box sets every ContactCheckBox in every row of data_rows
			// to the same state.
			check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					for (int i=0; i< ((LinearLayout)findViewById(R.id.data_rows)).getChildCount(); i++  ) {
						if( ((LinearLayout)findViewById(R.id.data_rows)).getChildAt(i)  instanceof LinearLayout) {
							LinearLayout cRow = (LinearLayout) (((LinearLayout)findViewById(R.id.data_rows)).getChildAt(i));
							for (int c=0; c<cRow.getChildCount(); c++) {
								if (cRow.getChildAt(c) instanceof ContactCheckBox) {
									try {
										((ContactCheckBox)cRow.getChildAt(c)).setChecked(isChecked);
									}catch (Exception e) {}}}}}}});
		}
	   private class LoadContactsTask extends
			AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				synchronized (this) {
					// Waits five times 150 ms, about 750 ms in all, before querying the contacts.
					for (int i=0; i<=4; i++) { this.wait(150);  }
			         // Each returned line is expected to hold a display name followed by "cxn:"
			         // and the phonebook id.
			         contactLines = ContactsHelper.listUnlinkedContacts(
			           	 activity, dbHelper                             );
					}	}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
			int  btn_check = Resources.getSystem().getIdentifier(
					"btn_check", "drawable", "android");
			int color = ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor );
		    LinearLayout dta_rows = (LinearLayout) findViewById(R.id.data_rows);
		    // Cleared first so that a repeated onStart does not add a second copy of every row.
		    dta_rows.removeAllViews();
	        // Whole rows are 1.07 times the edit-text height, e.g. 48 px gives (int) 51.36 = 51
	        // px; the checkbox (rowLP2) and label (rowLP3) use the plain height.
	        LayoutParams rowLP = new LayoutParams( 
					LayoutParams.WRAP_CONTENT, 
					(int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height)*1.07f)    );
	        rowLP.setMargins( 
					getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0   );
	        rowLP.gravity = Gravity.CENTER_VERTICAL;
	        LayoutParams rowLP2 = new LayoutParams( 
					LayoutParams.WRAP_CONTENT, 
					(int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height)*1f)    );
	        rowLP2.setMargins( 0, 0, 
						getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
			               0   );
	        rowLP2.gravity = Gravity.CENTER_VERTICAL;
	        LayoutParams rowLP3 = new LayoutParams( 
					LayoutParams.WRAP_CONTENT, 
					(int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height)*1f)    );
	        rowLP3.setMargins( 
					getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0,
					getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
			               0   );
	        rowLP3.gravity = Gravity.CENTER_VERTICAL;
	        // With no data, only the spinner is hidden and not even the select-all row is added.
	        if ( contactLines == null  ) {
		        	findViewById(R.id.running_circle_progress_rl).setVisibility( View.GONE );
		        	return;
	        }
	        //add "select all" row
	        addSelectAllRow(rowLP2);
	        //======================= data rows
			for (int i = 0; i < contactLines.length; i++) {
				// The marker must come after at least one character; lines without it, or starting
				// with it, get no row. For "Ann Lee cxn:42", the id is 42 and the label is "Ann
				// Lee".
				if (contactLines[i].indexOf("cxn:") > 0) {
					Integer phonebookId = Integer.parseInt(contactLines[i].substring(contactLines[i].indexOf("cxn:") + 4, contactLines[i].length()));
					String cn = contactLines[i].substring(0, contactLines[i].indexOf("cxn:")).trim();

					LinearLayout row = new LinearLayout(activity);
					row.setOrientation(LinearLayout.HORIZONTAL);
					row.setPadding(
							1 * activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
							0, 0, 0);

					ContactCheckBox check = new ContactCheckBox(getApplicationContext(), phonebookId);
					check.setPadding(0, 0, 0, 0);
					check.setButtonDrawable(btn_check);

					row.addView(check, rowLP2);
					TextView tv = new TextView(getApplicationContext());
					// The description is based on i, the index into contactLines, so skipped lines
					// leave gaps in the numbering.
					tv.setContentDescription("cn_" + i);
					tv.setText(cn);
					ThemeUtils.applyTextStyle( activity, tv, R.style.dataForm_labelStyle);
					tv.setTextColor(color);
					tv.setBackgroundColor(0x00cccccc);//background none use
					tv.setPadding(2 * activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
					tv.setGravity(Gravity.CENTER_VERTICAL);

					row.addView(tv, rowLP3);
					dta_rows.addView(row, rowLP); }	}

					dta_rows.invalidate();
		    //-----------------------------
	        findViewById(R.id.running_circle_progress_rl).setVisibility( View.GONE );
		}
		@Override
		protected void onPreExecute() {
		   findViewById(R.id.running_circle_progress_rl).setVisibility( View.VISIBLE );
		}
	   } //LoadContactsTask
	   //===================================
	   private class SaveContactsTask extends
		AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The import starts only after a fixed 1.1 s pause, while the spinner from
			// onPreExecute is showing.
			try {Thread.sleep( 1100 ); }catch(Exception ez) {}
			try {
				synchronized (this) {
					// An exception while saving ends the whole loop, so contacts after the failing
					// one are not inserted; it is only printed.
					saveSelectedContacts(); }	}
			catch (Exception e) {
				e.printStackTrace(); }
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
	        findViewById(R.id.running_circle_progress_rl).setVisibility( View.GONE );
			// The screen closes whether or not the save succeeded.
			activity.finish(); 
		}
		
		@Override
		protected void onProgressUpdate(Integer ... progrs) {}
		
		@Override
		protected void onPreExecute() {
	        findViewById(R.id.running_circle_progress_rl).setVisibility( View.VISIBLE );
		}
		
	   } //SaveContactsTask
	    //-------------------------------------
	   private void saveSelectedContacts() {
		  // One ContentValues is reused for every contact and cleared at the start of each, so no
		  // field carries over from the previous contact.
		  ContentValues rValues = new ContentValues();
		  for (int i=0; i< ((LinearLayout)findViewById(R.id.data_rows)).getChildCount(); i++  ) {
			  if( ((LinearLayout)findViewById(R.id.data_rows)).getChildAt(i)  instanceof LinearLayout) {
					LinearLayout cRow = (LinearLayout) (((LinearLayout)findViewById(R.id.data_rows)).getChildAt(i));
					for (int c=0; c<cRow.getChildCount(); c++) {
						if (cRow.getChildAt(c) instanceof ContactCheckBox) {
							// Takes only checked boxes with a real phonebook id, which leaves out
							// the select-all box (-1).
							if (  ((ContactCheckBox)cRow.getChildAt(c)).isChecked() && ((ContactCheckBox)cRow.getChildAt(c)).getPhonebookId() != -1 ) {
								// The returned details are keyed fn, nm, tn, em and ad, and each
								// value is trimmed before it is stored in its user column.
								ContentValues cc = ContactsHelper.getContactDetails( activity,
									((ContactCheckBox)cRow.getChildAt(c)).getPhonebookId()             );
								rValues.clear(); rValues.put(getResources().getString(R.string. tc_user_phonebook_id    ),
										((ContactCheckBox)cRow.getChildAt(c)).getPhonebookId()            );
								rValues.put(getResources().getString(R.string. tc_user_surname ),
										 cc.getAsString("fn").trim()     );
								rValues.put(getResources().getString(R.string. tc_user_name    ),
										 cc.getAsString("nm").trim()     );  
								rValues.put(getResources().getString(R.string. tc_user_tel_no  ),
										 cc.getAsString("tn").trim()      );
								rValues.put(getResources().getString(R.string. tc_user_email   ),
										 cc.getAsString("em").trim()     );  
								rValues.put(getResources().getString(R.string. tc_user_address ),
										 cc.getAsString("ad").trim() );
								// Looked up again for every contact; when it returns a non-empty
								// result, its id becomes the user's group id, and otherwise the
								// group column is left out.
								ContentValues cresa =  
										ServantDao.getDefaultServant(activity, dbHelper);
								if( cresa != null && cresa.size()>0) {
									rValues.put(getResources().getString(R.string. tc_user_group_dbId    ),
										cresa.getAsLong(getString(R.string. tc_id)) );    
								}
								UserTable.insertUser(rValues , activity , dbHelper);
							}}}}}
   }
	   //-------------------------------------------
}
