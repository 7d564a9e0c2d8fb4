/*
 * Shows a filterable list of people, either customers or vets depending on personType, read
 * through UserTable and drawn as one clickable row per matching record. Typing in the filter field
 * rebuilds the whole list on each change, and the lifecycle callbacks and the options dialog
 * callback rebuild it too. A row click either returns the row's id to the calling activity (pick
 * mode) or records the row's label in selectedLabel and opens an action dialog. The dialog's
 * buttons all route through onItemActionClick, which reads the person again by
 * selectedLabel.customerId, so selectedLabel must be set before the dialog is shown.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import app.common.ActivityHelper;
import app.common.CustomerOptionsDialog;
import app.common.DatabaseHelper;
import app.common.DbInitializer;
import app.common.PhoneIntents;
import app.common.PermissionHelper;
import app.common.ReservationPetRow;
import app.common.ServantDao;
import app.common.ThemeUtils;
import app.common.UserTable;
import app.common.WhatsAppHelper;
import app.display.ScreenUtils;
import app.dialog.StyledDialog;
import views.CustomerLabelView;

/**
 * Lists customers or vets, opens per-row actions or, in pick mode, returns a chosen person id.
 */
public class CustomersActivity extends Activity {
	/**
	 * Static, so it is shared by every instance; loaded once in onCreate and later read by the
	 * action dialog to decide whether SMS and call buttons get listeners.
	 */
	static ContentValues configValues;
	
	private ActivityHelper activityHelper;
	
	/**
	 * Passed to UserTable.listUsersByKind to pick which people are listed, and also selects the
	 * header text, the add and edit target activities and whether the search row is shown.
	 */
	private int personType = -1; // -1 - customers; 1 - vets
	private DatabaseHelper dbHelper = null;
	private DbInitializer dbInitializer = null;
	/**
	 * Created in onCreate and used only to post the options dialog from the menu button.
	 */
	private Handler handler = null;
	LinearLayout rowsLayout = null;
	AutoCompleteTextView filterInput = null;
	Activity activity = this;
	/**
	 * Set from the "ppm" intent extra in onCreate; when true a row click ends the activity with
	 * the row id instead of opening the action dialog.
	 */
	private boolean pickMode = false;
	
	/**
	 * Receives the choice from CustomerOptionsDialog; msg.arg1 carries the id of the chosen
	 * button.
	 */
	final Handler.Callback menuCallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// Any other arg1 value leaves personType unchanged, but the header and list below are
			// still rebuilt.
			switch ( msg.arg1 ) {
			case R.id.cu_btn:
				personType = -1;
				break;
			case R.id.vet_btn:
				personType = 1;
				break;
			}
			
			// The header text is set the same way in onCreate and must be kept in step with it.
			if ( personType == -1 ) {
				((TextView)findViewById(R.id.hdr_label)).setText( getResources().getString(R.string.app_option_customers_text) );
			} else {
				((TextView)findViewById(R.id.hdr_label)).setText( getResources().getString(R.string.app_option_vets_text) );
			}
			
			// The list is rebuilt with the current filter text so switching person type keeps the
			// user's search.
			AutoCompleteTextView filterInput = (AutoCompleteTextView) findViewById(R.id.cu_filter_input);
			refreshList( filterInput.getText().toString().trim() );
			return true;
		}
	};

	
	/**
	 * Clears rowsLayout and adds one row per person whose surname, first name or phone number
	 * contains filter, ignoring case; each row holds an optional group colour box and a label with
	 * the name and phone.
	 */
	private void refreshList( String filter ) {
		LinearLayout.LayoutParams llnlLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT );	
		llnlLayout.setMargins(0, 0, 0, 0);
	
		LinearLayout.LayoutParams colorBoxLayout = new LinearLayout.LayoutParams (
				getResources().getDimensionPixelSize(R.dimen.grpColorBox_w),
				getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
		colorBoxLayout.setMargins( 
				getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 
				0, 
				getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 1, 
				0);
		colorBoxLayout.gravity = Gravity.CENTER_VERTICAL;
		
		// Maps a group database id to a drawable resource; looked up per row for the colour box.
		HashMap<Long, Integer> drawableList = ServantDao.getServantDrawables(activity, dbHelper);
		
		int textColor = ThemeUtils.resolveColor(activity, R.attr.textWhiteColor);
		// A null result leaves the list empty after the removeAllViews below.
		ArrayList<ReservationPetRow> customerRows = UserTable.listUsersByKind( personType, activity, dbHelper );
		int rowDx = 0;
		rowsLayout.removeAllViews();
		// Usable width is the screen width minus the dialog margin on both sides; it is recomputed
		// on each call, which is why a configuration change triggers a refresh.
		int screenW = ScreenUtils.getScreenWidth(activity) - 2 * getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);
		if ( customerRows != null ) {
			// The filter is lowercased and quoted, so regex characters in it match literally; for
			// filter "Ann" the pattern is ".*\Qann\E.*", which matches a surname such as
			// "Johanna". An empty filter gives a pattern that matches every value.
			String filtPattern = ".*";
			if ( filter != "" ) filtPattern += Pattern.quote(filter.toLowerCase())+".*";
			
			// Surname and first name are matched directly; the phone number is matched only when
			// it is not null.
			for ( final ReservationPetRow row : customerRows ) {
				if ( row.getValues().getAsString(
						getResources().getString(R.string.tc_user_surname)
									).toLowerCase().matches( filtPattern )
					||
					 row.getValues().getAsString(
								getResources().getString(R.string.tc_user_name)
							).toLowerCase().matches( filtPattern )
					||
					 ( row.getValues().getAsString(
								getResources().getString(R.string.tc_user_tel_no)
							) != null && row.getValues().getAsString(
								getResources().getString(R.string.tc_user_tel_no)
							).toLowerCase().matches( filtPattern ) )
					) {
					// Captured as final so the click listener below can return it in pick mode.
					final long id = row.getId();
					
					// item row
					final LinearLayout rowLL = new LinearLayout(activity);
					rowLL.setOrientation( LinearLayout.HORIZONTAL );
					// clickable
					rowLL.setBackgroundResource( ThemeUtils.resolveResourceId(activity, R.attr.todoRowBackground) );
					// The listener reads pickMode at click time, not at list build time.
					rowLL.setOnClickListener( new OnClickListener() {
						public void onClick(View o) {
							// Searches the row's children for the CustomerLabelView because the
							// colour box may or may not precede it.
							if ( ! pickMode ) {
								// item actions
								for ( int i = 0; i < rowLL.getChildCount(); i ++ ) {
									if ( rowLL.getChildAt(i) instanceof CustomerLabelView ) {
										// Stored in a field because the dialog, onItemActionClick
										// and onRequestPermissionsResult all work from this label.
										selectedLabel = (CustomerLabelView) rowLL.getChildAt(i);
										showCustomerItemMenuPopup( selectedLabel );
										break;
									}
								}
							} else {
								// return selected person id
								Intent retIntent = new Intent( );
								// The caller receives the database id under "pid" with RESULT_OK.
								retIntent.putExtra( "pid", id );	
								setResult( Activity.RESULT_OK, retIntent );
								finish();
							}
						}
					
					} );
					rowLL.setPadding(
							activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ), 
							activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ), 
							activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ), 
							activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ) );

					// group color
					View colorBox = new View( activity );
					colorBox.setClickable( false );
					// If the group id is missing from drawableList, get returns null and intValue
					// throws; the exception is caught and the row is shown without a colour box.
					try {
						colorBox.setBackgroundResource( drawableList.get( row.getValues().getAsLong(
								getResources().getString(R.string.tc_user_group_dbId)) 
								).intValue() );
						rowLL.addView(colorBox, colorBoxLayout);
					} catch ( Exception  e ) {
						e.printStackTrace();
					}
					// Label text is "surname name", with "  /  phone" appended only when a phone
					// number is present and not blank, for example "Smith Ann  /  555123".
					String nameStr = row.getValues().getAsString( getResources().getString(R.string.tc_user_surname) )
							+ " " + row.getValues().getAsString( getResources().getString(R.string.tc_user_name) );
					if ( row.getValues().getAsString(
								getResources().getString(R.string.tc_user_tel_no)
							) != null
							&& 
							!row.getValues().getAsString(
									getResources().getString(R.string.tc_user_tel_no)
								).trim().isEmpty() 
								) {
						nameStr += "  /  " + row.getValues().getAsString(
																getResources().getString(R.string.tc_user_tel_no)
																);
					}
					
					// The label carries the person id, which later actions read as customerId.
					CustomerLabelView custNameTV = new CustomerLabelView( getApplicationContext(), row.getId() );
					ThemeUtils.applyStyle(activity, custNameTV, R.style.dataForm_labelStyle);
					custNameTV.setTextColor(textColor);
					custNameTV.setSingleLine(true);
					custNameTV.setGravity(Gravity.CENTER_VERTICAL);
					custNameTV.setText(nameStr);
					// Must run after setText because highlightMatches styles the text already in
					// the view.
					highlightMatches( custNameTV );
					
					// Rows are tagged "cu_0", "cu_1" and so on in display order, counting only
					// rows that passed the filter.
					custNameTV.setContentDescription("cu_"+(rowDx++));
					custNameTV.setPadding(
							activity.getResources().getDimensionPixelSize( R.dimen.dialog_layout_padding ), 
							activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ), 
							activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ), 
							activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ) );
					
					// The minimum width is applied only when the computed width exceeds 100
					// pixels, so a tiny or negative value is ignored.
					if (  screenW > 100 )
						rowLL.setMinimumWidth( screenW );
					rowLL.addView( custNameTV );
					rowsLayout.addView( rowLL, llnlLayout );
				}
			}
		}
		rowsLayout.invalidate();
	}
	
	/**
	 * Colours every case-insensitive occurrence of the current filter text inside the view's text;
	 * it reads the filter field directly rather than taking it as a parameter.
	 */
	private void highlightMatches( TextView tv ) {
		Spannable wordToSpan = new SpannableString( tv.getText() );
		// The raw, untrimmed field text is used, so leading or trailing spaces are part of the
		// searched string.
		String filtPattern = ((AutoCompleteTextView) findViewById(R.id.cu_filter_input)).getText().toString();
		if ( filtPattern == null || filtPattern.isEmpty() )
			return;
		int colorWhite = ThemeUtils.resolveColor(activity, R.attr.textGreenColor);
		// Filters with fewer than two non-space characters are not highlighted, to avoid colouring
		// single letters everywhere.
		if ( filtPattern.trim().length() < 2 ) 
			return ;
		int pos = 0;
		ArrayList<Integer> result = new ArrayList<Integer>();
		result.clear();
		int foundidx = 0;
		// The search restarts one character after each hit, so overlapping hits are all coloured:
		// in "aaa" the filter "aa" is found at positions 0 and 1.
		while ( pos < tv.getText().length() ) {
			// Both sides are lowercased, so span positions found in the lowered text are applied
			// to the original text.
			int inpos = tv.getText().toString().toLowerCase().indexOf( filtPattern.toLowerCase(), pos );
			if ( inpos >= 0 ) {
				result.add(foundidx, new Integer( inpos ) );
				wordToSpan.setSpan(new ForegroundColorSpan(colorWhite), inpos, inpos + filtPattern.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// When no further hit exists, pos jumps to the text length to end the loop.
				pos = inpos + 1;
				foundidx ++;
			} else pos = tv.getText().length();
		}
		// Replaces the text with the spanned copy so the colours become visible.
		tv.setText( wordToSpan );
	}
	
	@Override
    public boolean onCreateOptionsMenu( Menu menu ) {
		// The hardware menu key opens the same options dialog as the menu button instead of a
		// standard options menu.
		CustomerOptionsDialog.showCustomerOptions( activity, getBaseContext().getResources().getString(R.string.app_options_label_text), menuCallback );
		
		// Returning false stops Android from showing its own options menu.
		return false;
	}
	
	/**
	 * Set on each non-pick row click; null until the first click.
	 */
	CustomerLabelView selectedLabel = null;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		// The theme is applied before the content view is inflated so the layout uses it.
		ThemeUtils.applyTheme( activity );

		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		setContentView( R.layout.customers_list );

		// In pick mode the import and menu buttons are hidden; the import listener is also never
		// attached further down.
		if ( getIntent() != null && getIntent().hasExtra("ppm") ) {
			this.pickMode = getIntent().getBooleanExtra( "ppm", false );
			findViewById(R.id.import_btn).setVisibility( View.GONE );
			findViewById( R.id.menu_btn ).setVisibility( View.GONE );
		}
		// Lets the caller choose the person type; without the extra the list shows customers.
		if ( getIntent() != null && getIntent().hasExtra("m") ) {
			this.personType = getIntent().getIntExtra( "m", -1 );
		}
		
		// The database helper is closed in onDestroy.
		dbHelper = new DatabaseHelper( getApplicationContext() );
		dbInitializer = new DbInitializer( getApplicationContext() );
		// Loaded before any dialog is shown, since the action dialog reads configValues without a
		// null check.
		configValues = DbInitializer.loadConfigValues(getApplicationContext());
		
		if ( personType == -1 ) {
			((TextView)findViewById(R.id.hdr_label)).setText( getResources().getString(R.string.app_option_customers_text) );
		} else {
			((TextView)findViewById(R.id.hdr_label)).setText( getResources().getString(R.string.app_option_vets_text) );
		}
						
		handler = new Handler();
		
		rowsLayout = (LinearLayout) findViewById( R.id.customerRows_layout );
		
		filterInput = (AutoCompleteTextView) findViewById( R.id.cu_filter_input );
		filterInput.setHint( getApplicationContext().getResources().getString(R.string.text_name_tel_prompt) );
		filterInput.addTextChangedListener( new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence sequence, int arg1, int arg2, int arg3) {
				refreshList( sequence+"" );
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		} );
	
		ImageButton addBtn = (ImageButton) findViewById( R.id.add_new_btn );
		// Opens the create screen with id -1 and waits for a result so the list refreshes when it
		// returns.
		addBtn.setOnClickListener( new OnClickListener() {
			public void onClick(View o) {
				Intent intent = null;
				
				// Customers are created with CreateUserActivity; vets with
				// AddEditVEpersonActivity.
				if ( personType == -1 ) { // cel imenik
					intent = new Intent( getApplicationContext(), CreateUserActivity.class );
					intent.putExtra( "user_db_id", -1 );
					
				} else { // vet
					intent = new Intent( getApplicationContext(), AddEditVEpersonActivity.class );
					intent.putExtra( "pi", -1 );
					intent.putExtra( "pt", 1 );
					// The trimmed filter text is passed along under "sn" for a new vet.
					intent.putExtra( "sn", ((AutoCompleteTextView) findViewById( R.id.cu_filter_input )).getText().toString().trim() );
				}
				
				// Uses the same request code as editing; onActivityResult refreshes the list
				// regardless of the code.
				startActivityForResult( intent, getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID) );
				
			}
		} );
		
		// The dialog is posted to the handler rather than shown directly from the click callback.
		findViewById( R.id.menu_btn ).setOnClickListener( new OnClickListener() {
			public void onClick(View o) {
				// Posting runs the dialog after the current click handling finishes.
				handler.post( new Runnable() {
					public void run() {
						CustomerOptionsDialog.showCustomerOptions( activity, getBaseContext().getResources().getString(R.string.app_options_label_text), menuCallback );
					}
				} );
			}
		} );
		
		// Import is wired only outside pick mode, matching the hidden button.
		if ( ! this.pickMode ) {
			findViewById( R.id.import_btn ).setOnClickListener( new OnClickListener() {
				public void onClick( View v ) {
					Intent importIntent =  new Intent( getApplicationContext(), PhoneContactsListAct.class );
					importIntent.putExtra("pt", new Integer(personType) );
					startActivity( importIntent );
				};
			} );
		}
		
		// Get an instance of the ActivityHelper
		activityHelper = new ActivityHelper();
		activityHelper.init(activity);

	}

	/**
	 * Rebuilds rows so their minimum width follows the new screen width.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Keeps the current filter, trimmed, or uses an empty filter when the field is missing.
		refreshList( filterInput != null && filterInput.getEditableText().toString() != null 
				? filterInput.getEditableText().toString().trim() : "" );
	
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Called before each list rebuild in onResume, onStart and onActivityResult.
		UserTable.doNothing( activity, dbHelper );
		refreshList( filterInput != null && filterInput.getEditableText().toString() != null 
				? filterInput.getEditableText().toString().trim() : "" );
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent ) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// refresh
		UserTable.doNothing( activity, dbHelper );
		// This ignores requestCode and resultCode; onResume, which Android runs after this
		// callback, then reapplies the current filter.
		refreshList( "" );
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		UserTable.doNothing( activity, dbHelper );
		// Shows the unfiltered list first; onResume follows and applies the field's filter.
		refreshList( "" );
	}
			
	@Override
	protected void onStop() {
		super.onStop();
		
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Closes the helper opened in onCreate.
		dbHelper.close();
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A result of 0 from the helper re-triggers the click of the stored label's row, so the
		// action that needed the permission can run again.
		if ( PermissionHelper.handlePermissionResult(this, new Handler(), requestCode, permissions, grantResults)
				== 0
				) {
			if ( selectedLabel != null && selectedLabel.getParent() instanceof View )
				((View) selectedLabel.getParent()).performClick();
		} 
	}
	
	/**
	 * Shows the action dialog for a list item.
	 */
	public void showCustomerItemMenuPopup( View tv ) {
		// The caller passes the selected CustomerLabelView; its text becomes the dialog title.
		final TextView prefView = (TextView) tv;
			
		// Each call builds a new dialog whose buttons all forward to onItemActionClick.
		final StyledDialog montevideoDialog = new StyledDialog(this, R.style.custom_dialog_style);
		
		montevideoDialog.setContentView(R.layout.cu_list_item_dialog);
		montevideoDialog.setTitle( prefView.getText().toString() );
		ThemeUtils.styleDialog(montevideoDialog);
		montevideoDialog.setCancelable(true);
		
		montevideoDialog.findViewById(R.id.edit_btn).setOnClickListener( 
			new OnClickListener() {
				public void onClick(View btn) {
					onItemActionClick( montevideoDialog, btn );
				}});
		montevideoDialog.findViewById(R.id.search_btn).setOnClickListener( 
				new OnClickListener() {
					public void onClick(View btn) {
						onItemActionClick( montevideoDialog, btn );
					}});
		((View)montevideoDialog.findViewById(R.id.search_btn_ll))
			.setVisibility(View.VISIBLE);
		
		// The search row is shown for customers and hidden for vets.
		if ( personType == 1 ) 
			((View)montevideoDialog.findViewById(R.id.search_btn_ll))
				.setVisibility(View.GONE);
		
		// Call and SMS rows are shown only when the useGsm setting is "Y" and the device can place
		// calls or send SMS respectively.
		String useGsm = DbInitializer.getConfigValue( this.activity, this.activity.getString( R.string.app_cfg_param_useGsm ) ).trim();
		if ( ! ( useGsm.equals("Y") && PhoneIntents.isVoiceCapable( this.activity ) ) )
			montevideoDialog.findViewById( R.id.call_btn_ll ).setVisibility( View.GONE );
		if ( ! ( useGsm.equals("Y") && PhoneIntents.isSmsCapable( this.activity ) ) )
			montevideoDialog.findViewById( R.id.sms_btn_ll ).setVisibility( View.GONE );
		
		// Bit value 2 of these flags allows email; bit value 1 is required for SMS, call and
		// WhatsApp.
		int conFlags = UserTable.getContactFlags( selectedLabel.customerId, activity, dbHelper );
		if ( ! ( (conFlags & 2) != 0) )
			montevideoDialog.findViewById( R.id.email_btn_ll ).setVisibility( View.GONE );
		else montevideoDialog.findViewById( R.id.email_btn ).setOnClickListener( 
			new OnClickListener() {
				public void onClick(View btn) {
					onItemActionClick( montevideoDialog, btn );
				}});
		
		
		// sms i klic
		if ( configValues
				.getAsString( getResources()
								.getString( R.string.app_cfg_param_useGsm) )
								.trim().equals("Y") && (conFlags & 1) != 0 ) {
			// Listeners are attached only when the cached configValues also has useGsm "Y" and bit
			// 1 is set; otherwise both rows are hidden, even if the device checks above passed.
			montevideoDialog.findViewById(R.id.sms_btn).setOnClickListener( 
					new OnClickListener() {
						public void onClick(View btn) {
							onItemActionClick( montevideoDialog, btn );
						}});
			montevideoDialog.findViewById(R.id.call_btn).setOnClickListener( 
				new OnClickListener() {
					public void onClick(View btn) {
						onItemActionClick( montevideoDialog, btn );
					}});
		} else {
			 (montevideoDialog.findViewById(R.id.sms_btn_ll))
			 		.setVisibility(View.GONE);
			 (montevideoDialog.findViewById(R.id.call_btn_ll))
			 		.setVisibility(View.GONE);
		}
		
		// whatsapp
		if ( WhatsAppHelper.isInstalled( activity ) && (conFlags & 1) != 0  ) {
			// WhatsApp is offered only when the app is installed and the person has bit 1 set.
			montevideoDialog.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			montevideoDialog.findViewById(R.id.whatsapp_btn).setOnClickListener( 
					new OnClickListener() {
						public void onClick(View btn) {
							onItemActionClick( montevideoDialog, btn );
						}});
			
		} else montevideoDialog.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
				
		// Cancel matches no case in onItemActionClick, so it only dismisses the dialog.
		montevideoDialog.findViewById(R.id.cancel_btn).setOnClickListener( 
			new OnClickListener() {
				public void onClick(View v) {
					onItemActionClick( montevideoDialog, v );
			}});		
		// Shown after all visibility and listener setup so no button appears unwired.
		montevideoDialog.show();
	}

	
	/**
	 * Runs the action for the pressed button against selectedLabel.customerId and dismisses the
	 * dialog; every path keeps finishIt true, so the dialog is always dismissed and true is
	 * returned, even when an action is skipped.
	 */
	public boolean onItemActionClick(Dialog d, View btn ) {
		// Early breaks below leave this true, so skipped actions still close the dialog.
		boolean finishIt = true;
		Intent intent = null;
		
		// Cases compare the pressed view's id, so a button must share one of these ids to trigger
		// its action.
		switch ( btn.getId() ) {
			
			case R.id.sms_btn: 
				// The person is re-read from the database rather than taken from the label text.
				ContentValues servant2read = UserTable.readUser( selectedLabel.customerId, activity, dbHelper );
				
				if ( servant2read == null ) 
					break; // no match
				
				// The trimmed phone number; its length is checked after the message is built.
				String servantPhoneNo = servant2read.getAsString( getApplicationContext().getResources()
																			.getString(R.string.tc_user_tel_no ) ).trim();
				
				// One message template serves both SMS and email.
				String simpleSmsMsg = dbInitializer.getConfigValue( this.activity.getString(R.string.appCfg_msgSimpleTemplate) );
				// Each placeholder is replaced in turn: the fname placeholder with formatName mode
				// 0, the name placeholder with mode 1 and the signature placeholder with the
				// configured SMS signature.
				simpleSmsMsg =
						simpleSmsMsg.replace( this.activity.getString(R.string.smsPattern_fname), 
															UserTable.formatName(this.activity, dbHelper, selectedLabel.customerId, 0) ) // fname 
									.replace( this.activity.getString(R.string.smsPattern_name), 
													UserTable.formatName(this.activity, dbHelper, selectedLabel.customerId, 1) ) 
									.replace( this.activity.getString(R.string.smsPattern_signature), 
															dbInitializer.getConfigValue( this.activity.getString(R.string.app_cfg_param_sms_sign) ) 
										);
				
				// Numbers shorter than four characters are skipped, so "123" sends nothing but the
				// dialog still closes.
				if ( servantPhoneNo.length() < 4 ) 
					break;
				// Sending is delegated to PhoneIntents with the finished text.
				PhoneIntents.sendSms( this, servantPhoneNo, simpleSmsMsg );
				
				finishIt = true;
				break;
				
			case R.id.call_btn:
				// user dial
				ContentValues servant = UserTable.readUser( selectedLabel.customerId, activity, dbHelper );
				
				if ( servant == null ) 
					break; // no match
				// Same four-character minimum as SMS before dialling.
				String telNo = servant.getAsString( getApplicationContext().getResources().getString(R.string.tc_user_tel_no ) ).trim();
				
				if ( telNo.length() < 4 ) 
					break;
				PhoneIntents.callNumber( this, telNo );
				
				finishIt = true;
				break;		
				
			case R.id.email_btn:
				ContentValues servEml2read = UserTable.readUser( selectedLabel.customerId, activity, dbHelper );
				
				if ( servEml2read == null ) 
					break; // no match
				// The email address is trimmed and then needs at least four characters.
				String servEmailStr = servEml2read.getAsString( this.activity.getString(R.string.tc_user_email ) ).trim();
				
				// Addresses shorter than four characters skip the email intent; the dialog still
				// closes.
				if ( servEmailStr.length() < 4 ) 
					break;
				// template
				String simpleEmailMsg = dbInitializer.getConfigValue( this.activity.getString(R.string.appCfg_msgSimpleTemplate) );
				simpleEmailMsg =
							simpleEmailMsg.replace( this.activity.getString(R.string.smsPattern_fname), UserTable.formatName(this.activity, dbHelper, selectedLabel.customerId, 0) ) 
										.replace( this.activity.getString(R.string.smsPattern_name), UserTable.formatName(this.activity, dbHelper, selectedLabel.customerId, 1) ) 
									.replace( this.activity.getString(R.string.smsPattern_signature), 
																		dbInitializer.getConfigValue( this.activity.getString(R.string.app_cfg_param_sms_sign) ) );

				// ACTION_SEND with the address, a fixed subject and the filled template as body.
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{servEmailStr});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
						" ... ?"
						);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, simpleEmailMsg);
				
				// The message/rfc822 type limits the chooser to apps that handle email.
				emailIntent.setType("message/rfc822");
				Intent chooser = Intent.createChooser( emailIntent,
						this.activity.getResources().getString( R.string.text_email )
						);
				startActivity(chooser);
					
				finishIt = true;
				break;
				
			// Both the button and its row id open the chat.
			case R.id.whatsapp_btn:
			case R.id.whatsapp_ll:
				ContentValues operator2read = UserTable.readUser( selectedLabel.customerId, activity, dbHelper );
				if ( operator2read == null ) 
					break; // no match
				// The trimmed phone number is handed to WhatsAppHelper together with the display
				// name built below.
				String operatorTel = operator2read.getAsString( getApplicationContext().getResources().getString(R.string.tc_user_tel_no ) ).trim();
				// The contact name is the surname and the first name, with a space between them
				// only when a surname is present.
				String contactName = "" + operator2read.getAsString( getString( R.string.tc_user_surname) );
				if ( ! contactName.isEmpty() )
					contactName += " ";
				contactName += operator2read.getAsString( getString( R.string.tc_user_name) );
				
				WhatsAppHelper.openChat( activity, operatorTel, contactName );
				finishIt = true;
				break;	
				
			case R.id.edit_btn:
				// Same target activities as the add button, but given the selected id instead of
				// -1.
				if ( personType == -1 ) { // cel imenik
					intent = new Intent( getApplicationContext(), CreateUserActivity.class );
					intent.putExtra( "user_db_id", selectedLabel.customerId );
					
				} else {
					intent = new Intent( getApplicationContext(), AddEditVEpersonActivity.class );
					intent.putExtra( "pi", selectedLabel.customerId );
					intent.putExtra( "pt", 1 );
				}
									
				// The shared request code makes onActivityResult refresh the list after editing.
				startActivityForResult( intent, getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID) );
				
				finishIt = true;	
				break;
			
			
			
			// Opens reservation search for the selected customer id under "cid"; not awaited for a
			// result.
			case R.id.search_btn:
				intent = new Intent( getApplicationContext(), SearchReservationActivity.class );
				intent.putExtra( "cid", selectedLabel.customerId );
				
				startActivity( intent );
				
				finishIt = true;	
				break;
			
			
		}
		
		// Dismissal happens after the intent is started, so the dialog closes as the next screen
		// opens.
		if ( finishIt ) d.dismiss();
		
		// The return value is not read by the dialog listeners above.
		return finishIt;
	}
	
		
}
