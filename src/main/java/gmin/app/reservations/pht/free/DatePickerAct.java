/*
 * Shows a month grid of days in a dialog-themed screen and returns the tapped date, or today's
 * date, to the caller. The start intent may give an initial year, 0-based month and day in "y",
 * "m" and "d", which set the month shown and mark that day. The arrow buttons move the shared
 * `calendar` field one month at a time, and `redrawDays` rebuilds the whole grid from it on each
 * start and each month change. Tapping a day, or the today button, puts the date in the result
 * intent and finishes the activity.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

import app.common.DateTimeFormats;
import app.common.DayButton;
import app.common.ThemeUtils;

public class DatePickerAct extends Activity {

	/**
	 * These defaults are replaced in onCreate with colors from the current theme; because they are
	 * static, every instance shares the last values resolved.
	 */
	static int textColorLight = Color.WHITE; 
	static int textColorRed = 0xFFFF5555;
	
	Activity activity = this;
	/**
	 * Holds the month being displayed; only its year and month are read when the grid is built.
	 */
	Calendar calendar = Calendar.getInstance();
	/**
	 * Parsed by isDayEnabled as Monday=1 through Sunday=7. An empty string disables every weekday,
	 * and a token that is not a number makes Integer.parseInt throw while drawing.
	 */
	String enabledDays = "1,2,3,4,5,6,7";  // ex. 1,2,7   mon,tue,sun
	/**
	 * Stays -1 when the start intent gives no day, so no cell matches it; all three picked values
	 * are sent back unchanged as "fy", "fm" and "fd".
	 */
	int pickedDay = -1;
	int pickedMonth;
	int pickedYear;
	
	private boolean onArrowClick(View btn) {
		
		int delta = btn.getId() == R.id.date_arr_left ? -1 : 1;
		
		// The move is tried on a copy so `calendar` is only changed when the result stays in
		// range.
		Calendar tmpCal = Calendar.getInstance();
		tmpCal.setTimeInMillis(calendar.getTimeInMillis());	
		tmpCal.add(Calendar.MONTH, delta);
		
		// For example, from January 1970 the left arrow gives December 1969, so the click is
		// ignored and nothing is redrawn.
		if(tmpCal.get(Calendar.YEAR) >= 1970 && tmpCal.get(Calendar.YEAR) <= 2100) {
			calendar.add(Calendar.MONTH, delta);
			((TextView) findViewById(R.id.top_center_tv)).setText(
					DateTimeFormats.formatMonth(calendar) + " " + calendar.get(Calendar.YEAR));
			
			redrawDays();
		}
		
		return false;
	}
	
	/**
	 * Counts the grid rows the displayed month needs by walking the same cells redrawDays draws,
	 * from the Sunday on or before the 1st to the month's last day. For a 31-day month starting on
	 * Wednesday, the 1st is cell 3 and the 31st is cell 33, so rows start at cells 7, 14, 21 and
	 * 28 and the result is 5.
	 */
	private int countWeeks() {
		
		int weeks = 1;
		Calendar tmpCl = Calendar.getInstance();
		tmpCl.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		tmpCl.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		tmpCl.set(Calendar.DATE, 1);
		tmpCl.set(Calendar.HOUR_OF_DAY, 1);
		// Weekday of the 1st; it marks the first cell that belongs to the month.
		int startFromDay = tmpCl.get(Calendar.DAY_OF_WEEK);
		
		// going back to sunday
		while(true) {
			
			if(tmpCl.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				break;
			}
			tmpCl.add(Calendar.DATE, -1);
		}

		// True while the walk is still on the leading days before the 1st; month changes are
		// ignored until it turns false.
		boolean started = true;

		// At most 6 leading days plus 31 month days make 37 cells, so the month-change break
		// always ends the loop before this bound.
		for (int i=0; i< 52; i++) {
			
			if(tmpCl.get(Calendar.DAY_OF_WEEK) == startFromDay) {
				started = false;
			}
			
			// Counting happens before the break check, so a last day that opens a new row still
			// adds that row.
			if(i%7 == 0 && i > 0) {
				weeks++;
			}
			
			int month = tmpCl.get(Calendar.MONTH);
			tmpCl.add(Calendar.DATE, 1);

			if(started) {
				continue;
			}
			
			if(tmpCl.get(Calendar.MONTH) != month) {
				break;
			}
		}
		
		return weeks;
	}

	private void redrawDays() {
		
		final int buttonMargins = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_margins);
		final int buttonMarginsS = (int)(buttonMargins *1.6f);
		TableLayout.LayoutParams lp = new TableLayout.LayoutParams(-1, -2);
		lp.setMargins(0, 0, 0, 0);
		
		TableRow.LayoutParams lpBtn = new TableRow.LayoutParams(-2, -2);
		lpBtn.setMargins(buttonMarginsS, 0, buttonMarginsS, 0);
		lpBtn.height = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height);
		lpBtn.width = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);
		
		TableRow.LayoutParams lpBtnSmall = new TableRow.LayoutParams(-2, -2);
		lpBtnSmall.setMargins(buttonMarginsS, 0, buttonMarginsS, 0);
		// Half-height cells are used by the filler rows of five-week months.
		lpBtnSmall.height = (int)(getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height) * 0.5f);
		lpBtnSmall.width = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);

		TableLayout tl = (TableLayout) findViewById(R.id.month_days_table);
		tl.setPadding(
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
		// The table is emptied first because this runs again on every start and every month
		// change.
		tl.removeAllViews();
		
		// today
		Calendar todayCal = Calendar.getInstance();
		int tdyYear = todayCal.get(Calendar.YEAR);
		int tdyMonth = todayCal.get(Calendar.MONTH);
		int tdyDay = todayCal.get(Calendar.DATE);
		
		// This is the same object as todayCal, so today's year, month and day must be read before
		// it is moved to the displayed month.
		Calendar tmpCl = todayCal;
		tmpCl.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		tmpCl.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		tmpCl.set(Calendar.DATE, 1);
		tmpCl.set(Calendar.HOUR_OF_DAY, 1);
		int startFromDay = tmpCl.get(Calendar.DAY_OF_WEEK);
		
		TableRow tr = new TableRow(getApplicationContext());
		TextView tv = null;
		
		// weekdays header
		tmpCl.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		// tmpCl was set to Sunday of its current week, so the labels run Sunday to Saturday,
		// matching the day cells.
		for(int c=0; c<7; c++) {

			tv = new TextView(getApplicationContext());
			ThemeUtils.applyStyle(activity, tv, R.style.dataForm_labelStyle);
			tv.setContentDescription("dy"+c);
			tv.setPadding(0, 0, 0, 0);
			tv.setTextColor(tmpCl.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? textColorRed : textColorLight);
			tv.setGravity(Gravity.CENTER);
			
			switch (tmpCl.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				tv.setText(activity.getString(R.string.text_weekday_Sun));
				break;
			case Calendar.MONDAY:
				tv.setText(activity.getString(R.string.text_weekday_Mon));
				break;
			case Calendar.TUESDAY:
				tv.setText(activity.getString(R.string.text_weekday_Tue));
				break;
			case Calendar.WEDNESDAY:
				tv.setText(activity.getString(R.string.text_weekday_Wed));
				break;
			case Calendar.THURSDAY:
				tv.setText(activity.getString(R.string.text_weekday_Thu));
				break;
			case Calendar.FRIDAY:
				tv.setText(activity.getString(R.string.text_weekday_Fri));
				break;
			case Calendar.SATURDAY:
				tv.setText(activity.getString(R.string.text_weekday_Sat));
				break;
			}
			tmpCl.add(Calendar.DATE, 1);
			tr.addView(tv, lpBtn);
		}

		tl.addView(tr, lp);

		// filler row for months with fewer than 6 weeks
		int weeks = countWeeks();
		// Filler rows above and below keep the grid six rows high: a 4-week month gets two
		// full-height rows, a 5-week month two half-height rows that add up to one.
		if(weeks < 6) {
			addWeekRow(weeks, tl, lp, lpBtn, lpBtnSmall, buttonMargins);
		}
		
		// days
		tmpCl.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		// tmpCl moved forward while the header was written, so it is reset to the 1st before the
		// walk back to Sunday.
		tmpCl.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		tmpCl.set(Calendar.DATE, 1);
		tmpCl.set(Calendar.HOUR_OF_DAY, 1);
		// going back to sunday
		while(true) {
			if(tmpCl.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				break;
			}
			tmpCl.add(Calendar.DATE, -1);
		}

		boolean started = true;
		
		for (int i=0; i< 52; i++) {
			
			if(tmpCl.get(Calendar.DAY_OF_WEEK) == startFromDay) {
				started = false;
			}
			
			// Every seventh cell closes the current row and opens a new one; at cell 0 the header
			// row, already added, is simply replaced.
			if(i%7 == 0) {
				if(i>0) {
					tl.addView(tr, lp);
				}
				tr = new TableRow(getApplicationContext());
				tr.setPadding(buttonMargins, buttonMargins, buttonMargins, buttonMargins);
			}

			// day
			final DayButton btn = new DayButton(getApplicationContext(), tmpCl.get(Calendar.YEAR), 
					tmpCl.get(Calendar.MONTH), tmpCl.get(Calendar.DATE));
			ThemeUtils.applyButtonStyle(activity, btn, R.style.dataForm_labelStyle);
			btn.setPadding(0, 0, 0, 0);
			
			// Leading cells before the 1st get no text and no click listener.
			if(started) {
				btn.setBackgroundColor(0x112233);
			}
			else {
				
				btn.setTextColor(Color.WHITE);
				
				boolean today = tmpCl.get(Calendar.YEAR) == tdyYear && tmpCl.get(Calendar.MONTH) == tdyMonth
						&& tmpCl.get(Calendar.DATE) == tdyDay;
				boolean picked = tmpCl.get(Calendar.YEAR) == pickedYear && tmpCl.get(Calendar.MONTH) == pickedMonth
						&& tmpCl.get(Calendar.DATE) == pickedDay;

				// day availability colors
				if(isDayEnabled(tmpCl.get(Calendar.DAY_OF_WEEK))) {
					// Enabled and disabled weekdays use separate drawables, each with its own
					// variant for today.
					btn.setBackgroundResource(today ? ThemeUtils.resolveDrawable(activity, R.attr.datePickerToday_drawable) : 
						ThemeUtils.resolveDrawable(activity, R.attr.datePickerDay_drawable));
					btn.setTextColor(today ? ThemeUtils.resolveColor(activity, R.attr.datePickerTDtextColor) : 
						ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
					if(today) {
						btn.setTypeface(null, Typeface.BOLD);
					}
				}
				else {
					btn.setBackgroundResource(today ? ThemeUtils.resolveDrawable(activity, R.attr.datePickerDisabledToday_drawable) : 
						ThemeUtils.resolveDrawable(activity, R.attr.datePickerDisabledDay_drawable));
					btn.setTextColor(today ? ThemeUtils.resolveColor(activity, R.attr.datePickerTDtextColor) : 
						ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
					if(today) {
						btn.setTypeface(null, Typeface.BOLD);
					}
				}
				
				// chosen date color
				if(picked) {
					
					// The picked day's red bold text overrides the colors set above.
					btn.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textRedColor2));
					btn.setTypeface(null, Typeface.BOLD);
					
					// On today's cell the today drawable is kept even when it is also the picked
					// day.
					if( ! today) {
						btn.setBackgroundResource(isDayEnabled(tmpCl.get(Calendar.DAY_OF_WEEK)) ? 
								ThemeUtils.resolveDrawable(activity, R.attr.datePickerMarker1_drawable) : 
								ThemeUtils.resolveDrawable(activity, R.attr.datePickerDisabledMarker1_drawable));
					}
				}
				
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// closing the activity
						Intent retData = new Intent();
						// The caller's "svi" value is passed back unchanged, or -1 if it was not
						// given.
						retData.putExtra("svi", getIntent().getIntExtra("svi", -1));
						DayButton db = (DayButton)arg0;
						retData.putExtra("y", db.year);
						retData.putExtra("m", db.month);
						retData.putExtra("d", db.day);
						retData.putExtra("fy", pickedYear);
						retData.putExtra("fm", pickedMonth);
						retData.putExtra("fd", pickedDay);
						setResult(Activity.RESULT_OK, retData);
						closeActivity();
					}
				});
			}
			btn.setGravity(Gravity.CENTER);

			if(!started) {
				btn.setText("" + tmpCl.get(Calendar.DATE));
			}
			tr.addView(btn, lpBtn);
			
	    	// The month is read before advancing so a change to the next month can be detected
	    	// after the add.
	    	int month = tmpCl.get(Calendar.MONTH);
			tmpCl.add(Calendar.DATE, 1);
			
			if(started) {
				continue;
			}
			if(tmpCl.get(Calendar.MONTH) != month) {
				break;
			}
		}
		
		// The final row holds only the days up to the month's end; it is added here because the
		// loop breaks before closing it.
		tl.addView(tr, lp);
		
		if(weeks < 6) {
			addWeekRow(weeks, tl, lp, lpBtn, lpBtnSmall, buttonMargins);
		}
		
		tl.refreshDrawableState();
	}
	
	/**
	 * Adds one empty row whose height depends on the week count. It does nothing when the month
	 * already needs six rows.
	 */
	private void addWeekRow(int weeks, TableLayout tl, TableLayout.LayoutParams lp, 
			TableRow.LayoutParams lpBtn, TableRow.LayoutParams lpBtnSmall, int buttonMargins) {

		if(weeks < 6) {
			
			TableRow tr = new TableRow(getApplicationContext());
			tr.setPadding(buttonMargins, buttonMargins, buttonMargins, buttonMargins);

			// This button is only a spacer; it gets no text and no listener, so its date values
			// are never read.
			final DayButton btn = new DayButton(getApplicationContext(), 1, 1, 1);
			ThemeUtils.applyStyle(activity, btn, R.style.dataForm_labelStyle);
			btn.setBackgroundColor(0x112233);
			btn.setPadding(0, 0, 0, 0);
			if(weeks == 4) {
				tr.addView(btn, lpBtn);
			}
			else {
				tr.addView(btn, lpBtnSmall);
			}
			tl.addView(tr, lp);
		}
	}

	/**
	 * Maps the Calendar weekday to the Monday=1 through Sunday=7 numbering of enabledDays and
	 * checks whether it is listed.
	 */
	private boolean isDayEnabled(int day) {

		if(enabledDays.length() == 0) {
			return false;
		}

		boolean isEnabled = false;
		for (String dayTxt : enabledDays.split(",")) {
			// Calendar.SUNDAY (1) becomes 8, so the check below compares 7; Calendar.MONDAY (2)
			// compares 1.
			if(day == Calendar.SUNDAY) {
				day = Calendar.SATURDAY+1;
			}
			if(Integer.parseInt(dayTxt) == day-1) {
				isEnabled = true;
				break;
			}
		}
		return isEnabled;
	}

	private void closeActivity() {
		
		activity.finish();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The dialog theme is applied before the theme colors are resolved, so the colors come
		// from that theme.
		ThemeUtils.applyDialogTheme(activity);
		textColorLight = ThemeUtils.resolveColor(activity, R.attr.textWhiteColor);
		textColorRed = ThemeUtils.resolveColor(activity, R.attr.textRedColor);
        
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.date_picker_act);
    
        Intent startIntent = getIntent();
		pickedYear = startIntent.getIntExtra("y", -1);
		pickedMonth = startIntent.getIntExtra("m", -1);
		pickedDay = startIntent.getIntExtra("d", -1);
		// The shown month moves to the given date only when all three extras are present;
		// otherwise it stays at the current month.
		if(pickedYear != -1 && pickedMonth != -1 && pickedDay != -1) {
			
			// setting calendar date according chosen date
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.HOUR_OF_DAY, 1);
			calendar.set(Calendar.YEAR, pickedYear);
			calendar.set(Calendar.MONTH, pickedMonth);
			calendar.set(Calendar.DATE, pickedDay);
		}

		((TextView) findViewById(R.id.top_center_tv)).setText(DateTimeFormats.formatMonth(calendar) + " " + calendar.get(Calendar.YEAR));

		View.OnClickListener leftRightArrowsListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onArrowClick(v);
			}
		};

		findViewById(R.id.date_arr_left).setOnClickListener(leftRightArrowsListener);
		findViewById(R.id.date_arr_right).setOnClickListener(leftRightArrowsListener);
		
		findViewById(R.id.go_today_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View btn) {

				// This local shadows the field and always returns today's date, whatever month is
				// displayed.
				Calendar calendar = Calendar.getInstance();
				
				// closing the activity
				Intent retData = new Intent();
				retData.putExtra("svi", getIntent().getIntExtra("svi", -1));
				retData.putExtra("y", calendar.get(Calendar.YEAR));
				retData.putExtra("m", calendar.get(Calendar.MONTH));
				retData.putExtra("d", calendar.get(Calendar.DATE));
				retData.putExtra("fy", pickedYear);
				retData.putExtra("fm", pickedMonth);
				retData.putExtra("fd", pickedDay);
				setResult(Activity.RESULT_OK, retData);
				closeActivity();
			}
		});
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

	@Override
	protected void onStart() {
		super.onStart();

		// The grid is built here rather than in onCreate, so it is rebuilt each time the activity
		// becomes visible.
		redrawDays();
	}
}
