/*
 * Formats dates, times, weekdays, month names and day counts for display, and styles dialog
 * titles. Date text comes from String.format in the default locale, while times come from
 * formatClock, which follows the system 12/24-hour setting read by is24HourFormat. formatDateTime
 * and formatTime both rely on formatClock, so the hour style is decided in one place.
 */
package app.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.format.DateFormat;
import android.widget.TextView;

import gmin.app.reservations.pht.free.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Formatter class for managing all date and time formats.
 */
public class DateTimeFormats {
	/**
	 * Helper routine to format Title texts on all dialogs.
	 */
	public static void applyTitleStyle(Dialog dialog) {
		if (dialog.findViewById(android.R.id.title) == null)
			return;
		// Below API 23 (M) the two-argument setTextAppearance with a Context is needed; from M on,
		// the single-argument form is used.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
			((TextView)dialog.findViewById(android.R.id.title)).setTextAppearance(dialog.getContext(), R.style.dialog_menu_item_style);
		else
			((TextView)dialog.findViewById(android.R.id.title)).setTextAppearance(R.style.dialog_menu_item_style);
	}
	
	public static String formatDate(Context ctx, Calendar c) {
	    // Day of month without a leading zero, abbreviated month name, then four-digit year, in
	    // the default locale.
	    String pattern = "%te %tb %tY";
	    return String.format(Locale.getDefault(), pattern, c, c, c);
	    
	}

	public static String formatDateTime(Context ctx, Calendar c) {
	    String pattern = "";
	    String dt = "";
	    // The date part is formatted the same way in every branch, with two trailing spaces
	    // separating it from the clock text appended below.
	    if ( is24HourFormat(ctx) ) {
	    	pattern = "%te %tb %tY  ";
	    	dt = String.format(Locale.getDefault(), pattern, c, c, c);
	    }
	    else {
		    // check for AM or PM
		    pattern = "%te %tb %tY  ";
	    	if ( c.get(Calendar.AM_PM) == Calendar.AM )
	    		dt = String.format(Locale.getDefault(), pattern, c, c, c);
	    	else
	    		dt = String.format(Locale.getDefault(), pattern, c, c, c);
	    }
	    String tm = formatClock(ctx, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));	    
	    return dt+tm;
	    
	}
	
	public static String formatTime(Context ctx, Calendar c) {
	    return formatClock(ctx, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	public static String formatWeekday(Context ctx, Calendar c) {
	    String pattern = "%ta";
	    String dow = String.format(Locale.getDefault(), pattern, c, c);
		// Keeps two letters of the abbreviated weekday, the first in upper case and the second in
		// lower case, so "Mon" becomes "Mo".
		return dow.substring(0, 1).toUpperCase() + 
				( (String.format(Locale.getDefault(), pattern, c, c)).length() > 1  
					? String.format(Locale.getDefault(), pattern, c, c).substring(1, 2).toLowerCase() : ""); 
	}

	public static String formatDayCount(Context ctx, int numDays) {
		// Only exactly 1 takes the singular unit; 0 and every other number take the plural unit.
		return String.valueOf(numDays)+" "+
				( (numDays == 1) ? ctx.getString(R.string.text_dayUnit_day) : ctx.getString(R.string.text_dayUnit_days) );
	}
    
    public static String formatMonth(Calendar c) {
		CharSequence s = DateFormat.format("MMM", c);
		
		if (s.length() > 1) {
			// Upper-cases only the first letter of the abbreviated month; a one-character result
			// is returned unchanged.
			s = s.subSequence(0, 1).toString().toUpperCase(Locale.getDefault()) + s.subSequence(1, s.length()); 
		}

		return s.toString();
	}
    
	public static boolean is24HourFormat(Context ctx) {
		boolean result = true;
		try {
			// Only an explicit system value of 12 selects 12-hour output; a missing setting raises
			// SettingNotFoundException, which is caught, so the 24-hour default stays.
			if (Settings.System.getInt(ctx.getContentResolver(),
					Settings.System.TIME_12_24) == 12)
				result = false;
		} catch (SettingNotFoundException snf) {
			// ignore
		}

		return result;
	}    
	
	public static String formatClock(Context ctx, int hour, int mins) {
		String pattern = "";
		
		if ( is24HourFormat(ctx) ) {
			// Hours are not padded but minutes are: hour 9, minute 5 gives "9:05".
			if ( mins < 10 )
				pattern = hour+":0"+mins;
			else
				pattern = hour+":"+mins;
		}
		else {
			// A Calendar set to today with the given hour and minute supplies the 12-hour value
			// and the AM/PM field.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, mins);
			
			// Calendar.HOUR is 0 at noon and at midnight, so both print as "12".
			String temp = ( c.get(Calendar.HOUR) != 0 ? c.get(Calendar.HOUR)+":" : "12:");

			if ( mins < 10 )
				temp += "0" + mins ;
			else
				temp += mins ;

			// Both suffixes are two characters long: 0:30 gives "12:30  " and 13:07 gives "1:07
			// p".
			if ( c.get(Calendar.AM_PM) == Calendar.AM )
				pattern = temp + "  ";
			else
				pattern = temp + " p";
		}
		
		return pattern;
	}

}
