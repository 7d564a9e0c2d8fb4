/*
 * Lets the user choose services for a booking, set a quantity and a price for each, and see the
 * running total; the choice is returned as text. onCreate reads the booking length ("dr") and any
 * earlier selection ("svi") from the intent into the shared selectedServices list. onStart then
 * builds one row per stored service, split across two parallel containers: qty_rows_ll holds the
 * checkbox and quantity, text_rows_ll holds name, price and charge type. Checkbox, quantity and
 * price edits update selectedServices and call updateTotals. The OK button serializes the checked
 * rows and finishes with RESULT_OK.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.common.ActivityHelper;
import app.common.DatabaseHelper;
import app.common.DbInitializer;
import app.common.ReservationPetRow;
import app.common.ServiceDao;
import app.common.ThemeUtils;
import model.ServiceItem;

public class ServiceSelectAct_ds extends Activity
{
	/**
	 * Alias for this activity, used as the Context inside the anonymous listeners and inner view
	 * classes.
	 */
	Activity activity = ServiceSelectAct_ds.this;
	/**
	 * Created in onCreate and closed in onDestroy; every ServiceDao call in this class goes
	 * through it.
	 */
	private DatabaseHelper dbHelper;
	/**
	 * Source of configuration values; only the payment-unit setting is read, in onCreate.
	 */
	private DbInitializer  settings;
	private ActivityHelper pageHelper;

	/**
	 * Static, so one list is shared by the whole class; onCreate replaces it from the intent or
	 * with an empty list. An item whose price is -1 has no known price yet.
	 */
	private static ArrayList<ServiceItem> selectedServices = null;
	/**
	 * Set in onCreate to a space plus the first payment unit; appended after each price and after
	 * the total.
	 */
	String unitSuffix = " ";
    
	/**
	 * Booking length read from the "dr" extra in onCreate, which defaults it to 0 there;
	 * time-based charge types use it as their quantity.
	 */
	private int dr = -1;					// duration in days
	
	/**
	 * Checkbox that carries its service id, so the checked listener and the row scans can map the
	 * view back to a service.
	 */
	class ServiceCheckBox extends CheckBox
	{
		private long serviceId;
		public ServiceCheckBox(Context context, long serviceId)
		{
			super(context);
			this.serviceId = serviceId;
		}
		public long getServiceId(){
			return serviceId;
		}
	}
	/**
	 * Editable quantity field, used only for the -9996 charge type; its service id lets its
	 * TextWatcher find the matching selectedServices item.
	 */
	class ServiceQuantityInput extends EditText
	{
		private long serviceId;
		public ServiceQuantityInput(Context context, long serviceId)
		{
			super(context);
			this.serviceId = serviceId;
			// The one-argument setTextAppearance exists only from API level M; older devices need
			// the overload that takes a Context.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)
				setTextAppearance(activity, R.style.textInput_style);
			else
				setTextAppearance(R.style.textInput_style);

			setTextColor(ThemeUtils.getThemeColor(context, R.attr.textWhiteColor));
			setBackgroundResource(ThemeUtils.getThemeResource(context, R.attr.textInputBackground));
		}
		public long getServiceId(){
			return serviceId;
		}
	}
	
	/**
	 * Keeps no id; it serves only as a type that onServiceToggled can find with instanceof when it
	 * rewrites the shown quantity.
	 */
	class ServiceQuantityLabel extends TextView
	{
		public ServiceQuantityLabel(Context context, long serviceId)
		{
			super(context);
		}
	}
	/**
	 * Row container tagged with a service id; rebuildRows makes one for each column, so both
	 * columns carry the same id for a service.
	 */
	private class ServiceRowLayout extends LinearLayout {
		private long serviceId;
		public ServiceRowLayout(Context context, long serviceId) {
			super(context);
			this.serviceId = serviceId;
		}
		public long getServiceId(){
			return serviceId;
		}
	}
	
	/**
	 * Builds a comma-separated list with one "id:quantity:price" entry per checked row, in row
	 * order. For example, service 5 charged per day at price 10 with dr = 3 gives "5:3:10.0".
	 */
	private String serializeSelection()
	{
		String buffer = "";
		double price = 0d;
			// Only ServiceRowLayout children count as rows, and inside each row only a checked
			// ServiceCheckBox adds an entry.
			for(int i=0; i< ((LinearLayout)findViewById(R.id.qty_rows_ll)).getChildCount();i++)
				if(((LinearLayout)findViewById(R.id.qty_rows_ll)).getChildAt(i) instanceof ServiceRowLayout)
				{
					ServiceRowLayout rowLayout = (ServiceRowLayout)((LinearLayout)findViewById(R.id.qty_rows_ll)).getChildAt(i);

					for(int j=0; j< rowLayout.getChildCount(); j++)

						if( rowLayout.getChildAt(j) instanceof ServiceCheckBox && ((ServiceCheckBox)rowLayout.getChildAt(j)).isChecked() )
						{
							// The comma goes in before the next entry, never after the last one,
							// so an empty selection yields "".
							if(!buffer.isEmpty())
								buffer += ",";

							int chargeType;
							int quantity = 0;

							// Price and quantity come from the in-memory selection, so edits that
							// have not been saved to the database are included.
							for(ServiceItem item : selectedServices)
								if(item.getServiceId()==rowLayout.getServiceId())
								{
									price = item.getPrice();
									quantity = item.getQuantity();
									break;
								}

							// A service that is no longer in the database (charge type -1) is left
							// out of the list.
							if( (chargeType = getChargeType(rowLayout.getServiceId())) != -1){

							    // With a known booking length, quantity is forced to 1 for
							    // once-only charges and to dr for any other type except -9996. A
							    // -9996 entry keeps the quantity the user typed, and so does every
							    // type when dr is 0 or less.
							    if( dr > 0 	  &&
									chargeType != -9996 )

									quantity = (chargeType == -9999) ? 1 : dr;

								buffer += rowLayout.getServiceId()+":"+quantity+":"+price;
							}
						}

				}
		return buffer;
	}
	
	/**
	 * Turns a charge-type code into its label text: -9999 once, -9996 N times, -9997 per day,
	 * -9998 per hour.
	 */
	private String getChargeLabel(int srvcChargeType)
	{
		int resId;
		switch(srvcChargeType)
		{
		case -9999: resId = R.string.text_chargeOnce;break;
        case -9996: resId = R.string.text_chargeNtimes;break;
        case -9997: resId = R.string.text_chargePerDay;break;
        case -9998: resId = R.string.text_chargePerHour;break;
		// Any other code, including the -1 that getChargeType returns for a missing service, shows
		// as "?".
		default: return "?";
		}
		return activity.getString(resId);
	}
	
  /**
   * Reads the full service list from the database on each call and returns the charge-type column
   * of the service with the matching id, or -1 when none matches.
   */
  private int getChargeType(long serviceId)
  {
      for( ReservationPetRow s: ServiceDao.listServices(activity, dbHelper) )
      	if( s.getId() == serviceId )
      		return s.getValues().getAsInteger( activity.getString(R.string.tc_srvc_charge_type) );
      return -1;
  }
  
	/**
	 * Keeps selectedServices in step with a checkbox change, writes the new quantity text into
	 * that service's quantity view, then refreshes the total.
	 */
	private void onServiceToggled(long serviceId, boolean toggleToState)
	{
		String servicesCount = "";
		LinearLayout layout;
		
        // Unchecking removes the item from selectedServices and clears the shown count to "",
        // so a later rebuild leaves it unchecked.
        if(!toggleToState)
			for(int i=0; i< selectedServices.size() ; i++)
				if(selectedServices.get(i).getServiceId()==serviceId)
				{
					selectedServices.remove(i);
					break;
				}
        // Checking a service adds it to the selection if it is not already there and picks the
        // quantity text to show.
        if(toggleToState)
		{
			// Despite its name, this flag is true when the service is already in the selection.
			boolean isNew=false;
			
			for(ServiceItem selectedItem : selectedServices)
				if( selectedItem.getServiceId() == serviceId )
				{
					isNew = true;
					break;
				}
			
			if(!isNew)
			{
				// A new item starts with quantity 0 and price -1; the price is then filled from
				// the database, and a failed load leaves it at -1.
				ServiceItem si = new ServiceItem(serviceId, 0, -1d);
				
				try{si.setPrice(ServiceDao.loadServiceValues(serviceId, activity, dbHelper).getAsDouble(getString(R.string.tc_srvc_price)));}catch(Exception ex){}
				
				selectedServices.add( si );
			}
			
			// Once-only shows 1, per-day and per-hour show the booking length, and N-times shows
			// the stored quantity, which is 0 for a newly added item. Any other type leaves the
			// text empty.
			switch(getChargeType(serviceId))
			{
				case -9999:
                    servicesCount = 1 + ""; break;
				case -9997:
				case -9998:
                    servicesCount = dr + ""; break;
				case -9996: {
                    // For a -9996 row the text goes into a ServiceQuantityInput, so its
                    // TextWatcher writes the same number back into the item.
                    for (ServiceItem selectedItem : selectedServices)
                        if (selectedItem.getServiceId() == serviceId) {
                            servicesCount = selectedItem.getQuantity() + "";
                            break;
                        }
                    break;
                }
			}
		}
		
		// Finds the quantity-column row for this service and writes the text into whichever
		// quantity view it holds.
		for(int i=0; i< ((LinearLayout)findViewById(R.id.qty_rows_ll)).getChildCount(); i++)
			if( ((LinearLayout)findViewById(R.id.qty_rows_ll)).getChildAt(i) instanceof ServiceRowLayout)
			{
				layout = (ServiceRowLayout)((LinearLayout)findViewById(R.id.qty_rows_ll)).getChildAt(i);
				if( ((ServiceRowLayout)layout).getServiceId()==serviceId )
					for(int j=0; j<layout.getChildCount(); j++)
						if( layout.getChildAt(j) instanceof ServiceQuantityLabel )
							((ServiceQuantityLabel)layout.getChildAt(j)).setText(servicesCount);
						else
							if( layout.getChildAt(j) instanceof ServiceQuantityInput )
								((ServiceQuantityInput)layout.getChildAt(j)).setText(servicesCount);
			}
		
		updateTotals();
	}

	/**
	 * Returns the serialized selection under the extra "svi", the same key onCreate reads, so a
	 * caller can pass it back in to reopen this screen with the same choices.
	 */
	private void submitResult()
	{
		ContentValues result = new ContentValues();
		result.put( activity.getString(R.string.tc_rsv_srvcs), serializeSelection() );
		
		Intent intent = new Intent();
		intent.putExtra("svi", serializeSelection());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Clears both column containers and rebuilds one pair of rows per stored service in database
	 * order, taking checked state, quantity and price from selectedServices. It runs on every
	 * onStart and after an editor returns RESULT_OK, then recalculates the total.
	 */
	private void rebuildRows()
	{
		ServiceCheckBox serviceCheckBox;
		CheckBox serviceQuantityCheckBox;
		LinearLayout.LayoutParams rowLParams, cellLParams, separatorParams;
		// Looks up the platform's own checkbox drawable by name, so the checkboxes use the system
		// look rather than the theme's.
		int btnCheckId = Resources.getSystem().getIdentifier("btn_check", "drawable", "android");
		
        rowLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	rowLParams.setMargins(0,0,0,0);   	
    	rowLParams.gravity = Gravity.CENTER_VERTICAL;

    	cellLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	cellLParams.setMargins(0, 0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
    	cellLParams.gravity = Gravity.CENTER_VERTICAL;

    	separatorParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT);
    	separatorParams.setMargins(0,0,0,0);   	
    	separatorParams.gravity = Gravity.CENTER_VERTICAL;
				        			
        ((LinearLayout)findViewById(R.id.qty_rows_ll)).removeAllViews();
        ((LinearLayout)findViewById(R.id.text_rows_ll)).removeAllViews();
        
        ServiceQuantityLabel serviceQuantityText;
        TextView serviceNameText;
        TextView textChargeLabel;        
		TextView emptySpaceText;
		TextView priceLabel;        
		LinearLayout rowLayout;
        LinearLayout nameLayout;
        
        ArrayList<ReservationPetRow> srvcList;
        // Both columns are filled in this one loop, so the row at index i in qty_rows_ll and in
        // text_rows_ll always belong to the same service.
        srvcList = ServiceDao.listServices(activity, dbHelper);
        
        int quantity, chargeType;
        for( ReservationPetRow s: srvcList)
        {           	
        	final ReservationPetRow row = s;
        	chargeType = s.getValues().getAsInteger( activity.getString(R.string.tc_srvc_charge_type));
			serviceCheckBox = new ServiceCheckBox(activity, s.getId());

			serviceCheckBox.setButtonDrawable(btnCheckId);
			serviceCheckBox.setPadding(0, 0, 0, 0);
			// The checked state is set before the listener is attached, so restoring the selection
			// here does not call onServiceToggled.
			for(ServiceItem selectedItem : selectedServices)
				if( selectedItem.getServiceId() == s.getId() )
				{
					serviceCheckBox.setChecked(true);
					break;
				}


				// A disabled service is shown unchecked and cannot be toggled, even when it is in
				// selectedServices.
				if ( s.getValues().getAsInteger( activity.getString(R.string.tc_srvc_enabled) )==0 )
				{
				    serviceCheckBox.setChecked(false);
					serviceCheckBox.setEnabled(false);					
				}
			serviceCheckBox.setOnCheckedChangeListener(new ServiceCheckedListener((ServiceCheckBox)serviceCheckBox));
			
			serviceQuantityCheckBox = new CheckBox(activity );
			serviceQuantityCheckBox.setButtonDrawable(btnCheckId);		
			serviceQuantityCheckBox.setMaxWidth(1);
			serviceQuantityCheckBox.setPadding(0, 0, 0, 0);
			
			// Picks the quantity to show. Once-only is 1, per-day and per-hour are dr, and N-times
			// is the stored quantity, or 0 when the service is not selected. Any other type, and
			// any row when dr is 0 or less, gets 0.
			if( this.dr > 0 /* booking range is defined */)
				switch(chargeType)
				{
					case -9999:
					case -9996: {
                        quantity = 1;
                        boolean done = false;
                        for (ServiceItem selectedItem : selectedServices)
                            if (selectedItem.getServiceId() == s.getId()) {
                                quantity = selectedItem.getQuantity();
                                done = true;
                                break;
                            }
                        if (!done && chargeType== -9996) {
                            quantity = 0;
                        }
                        if (chargeType== -9999)
                        {
                            quantity = 1;
                        }
                        break;
                    }
					case -9998:
					case -9997:
                        quantity = this.dr;
                        break;
					default:
                        quantity = 0;
				}
				else
					quantity = 0;

			serviceQuantityText = new ServiceQuantityLabel(activity, s.getId());
			ThemeUtils.applyTextStyle(activity, serviceQuantityText, R.style.textInput_style);
			serviceQuantityText.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
			serviceQuantityText.setBackgroundResource(R.drawable.daily_periods_row_selector);
			serviceQuantityText.setSingleLine();
			serviceQuantityText.setEms(3);
			serviceQuantityText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
				serviceQuantityText.setPadding(	activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 
												activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingV), 
												activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 
												activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingV));
			// The quantity is shown only for checked rows; unchecked rows show empty text.
			if( serviceCheckBox.isChecked() )
                serviceQuantityText.setText("" + quantity);
			else
                serviceQuantityText.setText("");
			
			final ServiceQuantityInput serviceQuantityWeekday = new ServiceQuantityInput(activity, s.getId());
			serviceQuantityWeekday.setSingleLine();
			serviceQuantityWeekday.setEms(3);
			serviceQuantityWeekday.setInputType(InputType.TYPE_CLASS_NUMBER);
			serviceQuantityWeekday.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
			if( serviceCheckBox.isChecked() )
                serviceQuantityWeekday.setText(quantity+"");
			else
                serviceQuantityWeekday.setText("");
			// Typing a quantity stores it on the matching selected item and refreshes the total.
			// Empty text is ignored, so clearing the field keeps the previous quantity.
			serviceQuantityWeekday.addTextChangedListener(new TextWatcher()
			{
				public void afterTextChanged(Editable s)
				{
					if(s.toString()!=null && !s.toString().isEmpty())
					{
						int quantity = 0;
						// Text that does not parse as an integer is stored as quantity 0.
						try{quantity = Integer.parseInt(s.toString());}catch(Exception ex){}
						
						for(int i=0; i< selectedServices.size() ; i++)
							if(selectedServices.get(i).getServiceId()==serviceQuantityWeekday.getServiceId() )
							{
								selectedServices.get(i).setQuantity(quantity);
								break;
							}
						updateTotals();
					}
				}
			
			    public void beforeTextChanged(CharSequence s, int start, int count, int after)
			    {}
			    public void onTextChanged(CharSequence s, int start, int before, int count)
			    {}
			});
			
			// This invisible edit field and the 1-pixel-wide checkbox give the name row the height
			// of an input control and a checkbox without taking visible width.
			emptySpaceText = new EditText(activity);
			ThemeUtils.applyTextStyle(activity,emptySpaceText, R.style.textInput_style);
			emptySpaceText.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
			emptySpaceText.setSingleLine();
			emptySpaceText.setBackgroundResource(R.drawable.edit_text_selector);
			emptySpaceText.setText("");
			emptySpaceText.setVisibility(View.INVISIBLE);
			
			serviceNameText = new TextView(activity);
			ThemeUtils.applyTextStyle(activity,serviceNameText, R.style.textInput_style);
			serviceNameText.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
			if ( s.getValues().getAsInteger( activity.getString(R.string.tc_srvc_enabled) )==0 )
				serviceNameText.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGrayColor));			
			serviceNameText.setSingleLine();
			serviceNameText.setText(s.getValues().getAsString(activity.getString(R.string.tc_srvc_name))+"  ");

			final EditText priceText = new EditText(activity);
			priceText.setBackgroundResource(ThemeUtils.getThemeResource(activity, R.attr.textInputBackground));
			ThemeUtils.applyTextStyle(activity,priceText, R.style.textInput_style);
			priceText.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor_r3));
			priceText.setSingleLine();

			// An edited price in the selection wins over the database price; -1 means none is set,
			// and a selected item whose price is still -1 also falls back to the database value.
			double srvcPrice = -1;
			for(ServiceItem selectedItem : selectedServices)
				if( selectedItem.getServiceId() == s.getId() )
				{
					srvcPrice = selectedItem.getPrice();
					break;
				}
			if(srvcPrice==-1)
				srvcPrice = s.getValues().getAsDouble(activity.getString(R.string.tc_srvc_price));
			// Whole numbers show without decimals and others with two, in the default locale; for
			// example, 12.0 shows as "12" and 12.5 as "12.50".
			priceText.setText("  "+String.format((srvcPrice%1 == 0 ? "%.0f" : "%.2f"), srvcPrice ));
			try{
				// A price that differs from the stored database price is shown in the blue text
				// colour.
				priceText.setTextColor(ThemeUtils.getThemeColor(activity, ( srvcPrice != s.getValues().getAsDouble(getString(R.string.tc_srvc_price)) ? R.attr.textBlueColor : R.attr.textColor_r3 ) ) );
			}catch(Exception ex){}
			priceText.setMinEms(3);
			priceText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            priceText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// A typed price is stored on the selected item with the same service id. Text that
			// does not parse as a double changes nothing, and an unselected service keeps no
			// price.
			priceText.addTextChangedListener(			new TextWatcher(){
				public void afterTextChanged(Editable s)
				{
					double price;
					
					try
					{
						// A comma is accepted as the decimal separator by turning it into a dot
						// before parsing.
						price = Double.parseDouble( s.toString().replace(",", ".") );
						
						for(int i=0; i< selectedServices.size() ; i++)
							if(selectedServices.get(i).getServiceId()==serviceQuantityWeekday.getServiceId() )
							{
								selectedServices.get(i).setPrice( price );
								break;
							}
						updateTotals();
					}
					catch(Exception ex){}
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after){}
				// Recolours the price on every keystroke, blue while it differs from the database
				// price, using the row captured in the final variable row.
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					try
					{
						priceText.setTextColor(ThemeUtils.getThemeColor(activity, (Double.parseDouble( s.toString().replace(",", ".") ) != row.getValues().getAsDouble(activity.getString(R.string.tc_srvc_price))? R.attr.textBlueColor : R.attr.textColor_r3 ) ) ); 
					}
					catch(Exception ex){}
				} 
            });
        	// On focus loss, dots are shown as commas; this new text passes through the watcher
        	// above, which turns the commas back into dots for parsing.
        	priceText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if( !hasFocus )
						priceText.setText( priceText.getText().toString().replace(".", ",") );
				}
			});
			
			priceLabel = new TextView(activity);
			ThemeUtils.applyTextStyle(activity,priceLabel, R.style.textInput_style);
			priceLabel.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor_r3));
			priceLabel.setSingleLine();
			priceLabel.setText(unitSuffix );
			
			textChargeLabel = new TextView(activity);
			ThemeUtils.applyTextStyle(activity,textChargeLabel, R.style.textInput_style);
			textChargeLabel.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor_r2));
			textChargeLabel.setSingleLine();
			textChargeLabel.setText("  "+getChargeLabel(chargeType));
			       	
        	// The quantity row and the name row get the same service id, as separate
        	// ServiceRowLayout instances.
        	rowLayout = new ServiceRowLayout(activity, s.getId());
        	rowLayout.setOrientation(LinearLayout.HORIZONTAL);
	    	rowLayout.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    	rowLayout.setPadding(0, 0, 0, 0);
	    	
	    	nameLayout = new ServiceRowLayout(activity, s.getId());
        	nameLayout.setOrientation(LinearLayout.HORIZONTAL);
	    	nameLayout.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    	nameLayout.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
	    	nameLayout.setBackgroundResource(R.drawable.td_row_selector);
	    			    	
        	rowLayout.addView( serviceCheckBox, cellLParams );
        	// Only the N-times type gets an editable quantity; every other type shows a read-only
        	// label.
        	if( chargeType == -9996 )
				rowLayout.addView( serviceQuantityWeekday, cellLParams );
        	else
				rowLayout.addView( serviceQuantityText, cellLParams );
        	
        	nameLayout.addView( serviceNameText, cellLParams);
			nameLayout.addView( priceText, cellLParams);
	    	nameLayout.addView( priceLabel, cellLParams);
        	nameLayout.addView( textChargeLabel, cellLParams);
        	nameLayout.addView( serviceQuantityCheckBox, separatorParams);        	
        	nameLayout.addView( emptySpaceText, separatorParams);
				
        	((LinearLayout)findViewById(R.id.qty_rows_ll)).addView( rowLayout, rowLParams );
        	((LinearLayout)findViewById(R.id.text_rows_ll)).addView( nameLayout, rowLParams );

        	// Tapping a name row opens the service editor for that service with request code
        	// 20392; onActivityResult rebuilds the rows when it returns RESULT_OK.
        	nameLayout.setOnClickListener(new View.OnClickListener()
        	{
					public void onClick(View v)
					{
							Intent intent = new Intent(activity, ServiceEditAct_ds.class);
							intent.putExtra("id", row.getId());
						    startActivityForResult(intent, 20392);
					}
        		});
        }
        updateTotals();
	}
	
	/**
	 * Adds price times quantity over every checked row and shows the sum with the unit suffix. For
	 * example, a once-only service at 20, a per-day service at 10 with dr = 3, and an N-times
	 * service at 5 with quantity 2 give 20 + 30 + 10 = "60".
	 */
	private void updateTotals()
	{
		double totalPrice = 0d;
		double price = 0d;
		int quantity = 0, chargeType;
		
        for(int i=0; i< ((LinearLayout)findViewById(R.id.qty_rows_ll)).getChildCount(); i++)
			if( ((LinearLayout)findViewById(R.id.qty_rows_ll)).getChildAt(i) instanceof ServiceRowLayout)
			{
				ServiceRowLayout rowLayout = (ServiceRowLayout)((LinearLayout)findViewById(R.id.qty_rows_ll)).getChildAt(i);
				
				for(int j=0; j<rowLayout.getChildCount(); j++)
					if( rowLayout.getChildAt(j) instanceof ServiceCheckBox && ((ServiceCheckBox)rowLayout.getChildAt(j)).isChecked() )
					{
						// Quantity and price are read from selectedServices, matched by the row's
						// service id.
						int itemQuantity = 0;
						for(ServiceItem item : selectedServices )
							if( item.getServiceId() == rowLayout.getServiceId() )
							{
								price = item.getPrice();
								itemQuantity = item.getQuantity();
								break;
							}
						chargeType = getChargeType(rowLayout.getServiceId());
						
						// Unlike serializeSelection, this does not check dr > 0, so per-day and
						// per-hour rows multiply by dr even when it is 0 or less.
						switch(chargeType)
						{
							case -9999:
                                quantity = 1;
                                break;
                            case -9998:
                            case -9997:
                                quantity = this.dr;
                                break;
                            case -9996:
                                quantity = itemQuantity;
                                break;
						}
						totalPrice += 1d * quantity * price; 
					}
			}
       ((TextView)findViewById(R.id.sum_time_tv)).setText(activity.getString(R.string.text_PriceC));
       ((TextView)findViewById(R.id.sum_price_tv)).setText(String.format((totalPrice%1 == 0 ? "%.0f" : "%.2f"), totalPrice  )+unitSuffix );	
	}
	
	/**
	 * Passes the checkbox's service id and new state to onServiceToggled.
	 */
	class ServiceCheckedListener implements CompoundButton.OnCheckedChangeListener
	{
		private ServiceCheckBox serviceCheckBox;
		public ServiceCheckedListener(ServiceCheckBox serviceCheckBox)
		{
			this.serviceCheckBox = serviceCheckBox;
		}
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			onServiceToggled( serviceCheckBox.getServiceId(), isChecked);
		}
	}
	
	/**
	 * Any result other than RESULT_OK from the editor leaves the rows as they are.
	 */
	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode != RESULT_OK)
			return;

	    rebuildRows();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The theme and the no-title window feature are applied before setContentView, since the
		// window feature must be requested before content is set.
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.service_select_ds_act);

		dbHelper = new DatabaseHelper(getApplicationContext());
		settings = new DbInitializer(getApplicationContext());
		
		// A missing "dr" extra gives 0, which turns off the dr-based quantities in rebuildRows and
		// serializeSelection.
		dr = getIntent().getIntExtra("dr", 0);	
		
			// Builds the header as the services label without its colon, " / ", and the day count.
			// A count of 1 takes the singular unit and more than 1 the plural, so 0 shows with no
			// unit.
			String txt =

					activity.getString(R.string.text_ServicesC).replace(":", "")+
						" / ";

			int ndays = dr;
			txt += ndays+" "	;
				if (ndays==1)
					txt+=activity.getString(R.string.text_dayUnit_day);
				if (ndays>1)
					txt+=activity.getString(R.string.text_dayUnit_days);
			((TextView)findViewById(R.id.hdr_label)).setText(
					txt);
				((TextView)findViewById(R.id.hdr_label)).setSingleLine();
		
		// A non-empty "svi" extra, in the same format that serializeSelection writes, restores the
		// earlier selection; otherwise the selection starts empty.
		if( getIntent().hasExtra("svi") && !getIntent().getStringExtra("svi").isEmpty() )
		{
			
			selectedServices = ReservationRepository.parseServices(getIntent().getStringExtra("svi"));
			for(int i=0; i< selectedServices.size() ; i++)
			{
			// Parsed items whose price is -1 take their price from the database; if that load
			// fails, the price stays -1.
			if( selectedServices.get(i).getPrice()==-1d ){
				try{selectedServices.get(i).setPrice(ServiceDao.loadServiceValues(selectedServices.get(i).getServiceId(), activity, dbHelper).getAsDouble(
						getString(R.string.tc_srvc_price)));}catch(Exception ex){}
				}
			}
		}else
			selectedServices = new ArrayList<ServiceItem>();

		// Keeps only the first token of the payment-units setting, split on commas or spaces; for
		// example, "USD,EUR" gives " USD".
		unitSuffix = " "+ settings.getConfigValue(activity.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
		
		// Opens the editor with id -1 to create a new service, using the same request code as
		// editing, so a successful save also rebuilds the rows.
		findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Intent intent = new Intent(activity, ServiceEditAct_ds.class);
				intent.putExtra("id", new Long(-1));
			    startActivityForResult(intent, 20392);
			}
		});
		
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				submitResult();
			}
		});

		
		pageHelper = new ActivityHelper();		
		pageHelper.init(activity);
	}
	
	/**
	 * Closes the database helper created in onCreate before the activity goes away.
	 */
	@Override
	protected void onDestroy()
	{
		if(dbHelper!=null)
			dbHelper.close();
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{		
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
		
	/**
	 * Rebuilds the rows each time the activity becomes visible, so they follow the current
	 * database contents.
	 */
	@Override
	protected void onStart()
	{		
		super.onStart();

		rebuildRows();
	}	
}
