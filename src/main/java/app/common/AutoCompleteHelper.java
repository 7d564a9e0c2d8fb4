/*
 * Fills an AutoCompleteTextView with suggestions built from row values, hides the soft keyboard
 * for such a field, and makes a blank field open its dropdown when it gains focus. Each suggestion
 * string matches by index the row in the list handed to SuggestionAdapter.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;

public class AutoCompleteHelper {
	public boolean setSuggestions(Context activityContext, AutoCompleteTextView view, String[] displayFields, ArrayList<ReservationPetRow> suggestions, long userId){
		boolean success = false; // assume failure
		// validate values
		if(suggestions == null){
			return success;
		}
		
		// Each display string joins the requested fields with single spaces, trimming each value
		// and turning null into empty text; for fields fn and nm with values " Rex " and null the
		// result is "Rex ".
		String[] displayValues = new String[suggestions.size()];
		// extract values for displays
		int rowCount = 0;
		for(ReservationPetRow petRow : suggestions){
			// obtain display values
			displayValues[rowCount] = "";
			for(int j=0; j<displayFields.length; j++){
				if(j>0){
					displayValues[rowCount] += " ";
				}
				String fieldValue = petRow.getValues().getAsString(displayFields[j]);
				displayValues[rowCount] += fieldValue == null ? "" : fieldValue.trim();
			}
			rowCount++;
		}
		
		SuggestionAdapter userAdapter = new SuggestionAdapter(activityContext, android.R.layout.simple_dropdown_item_1line, displayValues, suggestions);

		view.setAdapter(userAdapter);
		
		return true;
	}
	public void hideKeyboard(Activity parentActivity, AutoCompleteTextView view){
		InputMethodManager imm = (InputMethodManager) parentActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		view.clearFocus();
	}
	
	public void setDropDownOnFocus(AutoCompleteTextView autoTv){
		autoTv.setOnFocusChangeListener(new  View.OnFocusChangeListener(){
	        public void onFocusChange(View v, boolean hasFocus) {
	        	if(hasFocus){
	        		AutoCompleteTextView autocomplete = (AutoCompleteTextView) v;
	        		// Text that is only whitespace counts as blank, so focusing such a field opens
	        		// the list at once instead of waiting for typing.
	        		if(autocomplete.getText().toString().trim().length() == 0){
	                	autocomplete.showDropDown();
	        		}
	        	}
	        }
	    });
	 }
}
