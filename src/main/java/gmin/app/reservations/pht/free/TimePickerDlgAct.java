/*
 * Shows a dialog-like screen with two scrolling columns of buttons, one for hours and one for
 * minutes, and returns the chosen time to the caller. onCreate reads the starting time, the hour
 * and minute ranges, the minute step and the caller's item index from intent extras, then wires OK
 * and Cancel. onStart writes the header and builds both columns. onResume then, after a delay,
 * highlights and scrolls to the buttons that match the current hour and minute. Clicks in a column
 * change selectedHour or selectedMinute through updateTimeDisplay, and OK sends both back together
 * with the starting values.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

import app.common.DateTimeFormats;
import app.common.ThemeUtils;

public class TimePickerDlgAct extends Activity
{
	/**
	 * Same object as this; it lets the anonymous listeners and runnables reach the Activity
	 * directly.
	 */
	Activity activity = this;
	
	/**
	 * Starting hour and minute, read from extras h and m and sent back unchanged as fh and fm; -1
	 * means the extra was absent.
	 */
	private int originalHour = -1;
	private int originalMinute = -1;
	/**
	 * Current choice, seeded from the same extras and changed by clicks in the columns; onCreate
	 * stops early when either one stays -1.
	 */
	private int selectedHour = -1;
	private int selectedMinute = -1;
	private int selectedItemIndex = -1; // the caller's item index, returned with the result
	
	/**
	 * Column settings, replaced by extras mg, dh, uh, dm and um. Both hour bounds and both minute
	 * bounds are inclusive, so a step of 5 from 0 to 59 gives twelve minute buttons: 0, 5, and so
	 * on up to 55.
	 */
	private int minuteInterval = 5;
	private int startHour = 0;
	private int endHour = 23;
	private int startMinute = 0;
	private int endMinute = 59;
	
	/**
	 * Static, so every instance shares them. onCreate replaces these defaults with theme colors
	 * before onStart builds any button.
	 */
	private static int normalTextColor = Color.WHITE;
	private static int selectedTextColor = 0xffaaffff;
	
	/** time button */
	class TimeButton extends Button
	{
		/**
		 * The hour or minute this button stands for. The blank padding buttons carry -1 and 61,
		 * which the default ranges never produce, and they get no click listener, so a click can
		 * never select them.
		 */
		private int value;
		public TimeButton(Context context, int value)
		{
			super(context);
			this.value = value;
		}
		public int getValue() {return value;}
	}

	
	/**
	 * Clears and refills both columns, so calling it on every onStart never duplicates buttons.
	 * Each column gets a blank padding button, then one button per value, then another blank
	 * padding button.
	 */
	private void buildPickerLists(String grpDay, String tt)
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = lp.bottomMargin = (int) activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
		lp.leftMargin = lp.rightMargin = (int) activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
		
		((LinearLayout)activity.findViewById(R.id.hr_ll)).removeAllViews();

		Button b1 = new TimeButton(activity, -1);
		{

			ThemeUtils.applyStyle(activity, b1, R.style.dataForm_labelStyle);
			b1.setSingleLine();
			b1.setText("");

			b1.setBackgroundResource(R.drawable.timepicker_item_off_selector);

			b1.setEms(6);

			((LinearLayout)activity.findViewById(R.id.hr_ll)).addView(b1, lp);
		}
		
		// One button per hour from startHour to endHour inclusive; if startHour is above endHour,
		// the column holds only the two paddings.
		for (int i = startHour; i <= endHour; i++)
		{
			Button b = new TimeButton(activity, i);
			{

				ThemeUtils.applyStyle(activity, b, R.style.dataForm_labelStyle);
				b.setSingleLine();
				b.setTextColor(normalTextColor);

				b.setBackgroundResource(R.drawable.timepicker_item_off_selector);

				b.setEms(6);

				String sufix = "";

				// 12-hour labels: 0 shows "12  am", 11 "11  am", 12 "12  pm", 13 "1  pm".
				if (!DateTimeFormats.is24HourFormat(activity))
				{
					if (i > 11)
						sufix = "  pm";
					else
						sufix = "  am";

					if (i > 12)
						b.setText("" + (i - 12) + sufix);
					else
						b.setText("" + (i == 0 ? 12 : i) + sufix);
				}
				else
					b.setText("" + i + sufix);

				// Clears the highlight from every TimeButton in the hour column, paddings
				// included, then marks the clicked one and records its value as the hour; the
				// minute is left as it was.
				b.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						for (int j = 0; j < ((LinearLayout)activity.findViewById(R.id.hr_ll)).getChildCount(); j++)
						{
							if (((LinearLayout)activity.findViewById(R.id.hr_ll)).getChildAt(j) instanceof TimeButton)
							{
								TimeButton tb = ((TimeButton)((LinearLayout)activity.findViewById(R.id.hr_ll)).getChildAt(j));
								tb.setBackgroundResource(R.drawable.timepicker_item_off_selector);
								tb.setTypeface(null, Typeface.NORMAL);
								tb.setTextColor(normalTextColor);
							}
						}

						TimeButton selectedTB = (TimeButton) v;
						selectedTB.setBackgroundResource(ThemeUtils.resolveAttr(activity, R.attr.timepickerItemOnBackground));
						selectedTB.setTypeface(null, Typeface.BOLD);
						selectedTB.setTextColor(selectedTextColor);
						updateTimeDisplay(selectedTB.getValue(), 0);
						// The scroll target is the button's top minus one and a half button
						// heights, so a button at top 400 with height 60 scrolls the view to 310.
						final int topSV = selectedTB.getTop();

						((ScrollView)activity.findViewById(R.id.hr_sv)).scrollTo(0, topSV - (int) (selectedTB.getHeight() * 1.5f));

					}
				});

				((LinearLayout)activity.findViewById(R.id.hr_ll)).addView(b, lp);
			}

		}
		
		Button b2 = new TimeButton(activity, 61);
		{

			ThemeUtils.applyStyle(activity, b2, R.style.dataForm_labelStyle);
			b2.setSingleLine();
			b2.setText("");

			b2.setBackgroundResource(R.drawable.timepicker_item_off_selector);

			b2.setEms(6);

			((LinearLayout)activity.findViewById(R.id.hr_ll)).addView(b2, lp);
		}
		
		
		// MINUTES -----

		((LinearLayout)activity.findViewById(R.id.mins_ll)).removeAllViews();
		{

			Button b = new TimeButton(activity, -1);

			ThemeUtils.applyStyle(activity, b, R.style.dataForm_labelStyle);
			b.setSingleLine();
			b.setText("");

			b.setBackgroundResource(R.drawable.timepicker_item_off_selector);

			b.setEms(6);

			((LinearLayout)activity.findViewById(R.id.mins_ll)).addView(b, lp);
		}
		
		// Values rise by minuteInterval, so the last button is the largest step not above
		// endMinute: from 0 to 59 by 15 gives 0, 15, 30 and 45.
		for (int i = startMinute; i <= endMinute; i += minuteInterval)
		{
			Button b = new TimeButton(activity, i);

			ThemeUtils.applyStyle(activity, b, R.style.dataForm_labelStyle);
			b.setSingleLine();
			b.setTextColor(normalTextColor);

			b.setBackgroundResource(R.drawable.timepicker_item_off_selector);

			b.setEms(6);

			String sufix = "";


			b.setText("" + i + sufix);

			// Works like the hour listener, but on the minute column and selectedMinute.
			b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					for (int j = 0; j < ((LinearLayout)activity.findViewById(R.id.mins_ll)).getChildCount(); j++)
					{
						if (((LinearLayout)activity.findViewById(R.id.mins_ll)).getChildAt(j) instanceof TimeButton)
						{
							TimeButton tb = ((TimeButton)((LinearLayout)activity.findViewById(R.id.mins_ll)).getChildAt(j));
							tb.setBackgroundResource(R.drawable.timepicker_item_off_selector);
							tb.setTypeface(null, Typeface.NORMAL);
							tb.setTextColor(normalTextColor);
						}
					}

					TimeButton selectedTB = (TimeButton) v;
					selectedTB.setBackgroundResource(ThemeUtils.resolveAttr(activity, R.attr.timepickerItemOnBackground));
					selectedTB.setTypeface(null, Typeface.BOLD);
					selectedTB.setTextColor(selectedTextColor);
					updateTimeDisplay(selectedTB.getValue(), 1);
					final int topSV = selectedTB.getTop();

					((ScrollView)activity.findViewById(R.id.mins_sv)).scrollTo(0, topSV - (int) (selectedTB.getHeight() * 1.5f));


				}
			});

			((LinearLayout)activity.findViewById(R.id.mins_ll)).addView(b, lp);
		}
		
		
		Button b3 = new TimeButton(activity, 61);
		{

			ThemeUtils.applyStyle(activity, b3, R.style.dataForm_labelStyle);
			b3.setSingleLine();
			b3.setText("");

			b3.setBackgroundResource(R.drawable.timepicker_item_off_selector);

			b3.setEms(6);

			((LinearLayout)activity.findViewById(R.id.mins_ll)).addView(b3, lp);
		}
		
		
	}
	
	/**
	 * In 24-hour mode this returns formatClock's text as is. Otherwise it replaces every "A" with
	 * "AM" when AM_PM is 0 (morning), or every "P" with "PM" when it is not. Both branches pass
	 * HOUR_OF_DAY, which runs from 0 to 23.
	 */
	public static String formatTime(final Context context, final Calendar calendar1)
	{
		Calendar calendar = calendar1;

		if (DateTimeFormats.is24HourFormat(context))
			return DateTimeFormats.formatClock(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		else if (calendar.get(Calendar.AM_PM) == 0)
			return DateTimeFormats.formatClock(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)).replace("A", "AM");
		else
			return DateTimeFormats.formatClock(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)).replace("P", "PM");
	}

	/** updates the time on the header */
	// hhmm :  0 ==> hour ; 1 ==> minute
	private void updateTimeDisplay(int v, int hhmm)
	{

		// An hhmm other than 0 or 1 changes neither field but still redraws the header.
		if (hhmm == 0) // hour
			selectedHour = v;
		else if (hhmm == 1) // minute
			selectedMinute = v;

		// Uses the current date with seconds zeroed and only the hour and minute replaced; only
		// those two reach formatTime.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
		calendar.set(Calendar.MINUTE, selectedMinute);

		((TextView)activity.findViewById(R.id.hdr_time_tv)).setText(formatTime(activity, calendar));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);

		// Read after applyTheme and before onStart builds any button, since every button takes
		// these colors.
		normalTextColor = ThemeUtils.resolveColorAttr(activity, R.attr.textWhiteColor);
		selectedTextColor = ThemeUtils.resolveColorAttr(activity, R.attr.timepickerItemOnTextColor);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.time_picker_dlg);

		if (getIntent().hasExtra("h"))
		{
			selectedHour = originalHour = getIntent().getIntExtra("h", -1);
		}

		if (getIntent().hasExtra("m"))
		{
			selectedMinute = originalMinute = getIntent().getIntExtra("m", -1);
		}

		if (getIntent().hasExtra("mg"))
		{
			minuteInterval = getIntent().getIntExtra("mg", 5);
		}
		
		if (getIntent().hasExtra("dh"))
		{
			startHour = getIntent().getIntExtra("dh", 0);
		}
		
		if (getIntent().hasExtra("uh"))
		{
			endHour = getIntent().getIntExtra("uh", 23);
		}
		
		if (getIntent().hasExtra("dm"))
		{
			startMinute = getIntent().getIntExtra("dm", 0);
		}
		
		if (getIntent().hasExtra("um"))
		{
			endMinute = getIntent().getIntExtra("um", 59);
		}

		if (getIntent().hasExtra("svi"))
		{
			selectedItemIndex = getIntent().getIntExtra("svi", -1);			
		}

		// If the hour, minute or item index is missing, onCreate returns here: the header text
		// stays unset and OK and Cancel get no listeners. Otherwise the title comes from extra tt,
		// or is empty when tt is absent.
		if (!(selectedHour == -1 || selectedMinute == -1 || selectedItemIndex == -1))
		{
			((TextView)activity.findViewById(R.id.hdr_text_tv)).setText(getIntent().hasExtra("tt") ? getIntent().getStringExtra("tt") : "");
		}
		else
			return;

		((ImageButton)activity.findViewById(R.id.dlg_ok_btn)).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Returns the chosen time as h and m, the starting time as fh and fm, and the
				// caller's item index as svi.
				Intent result = new Intent();
				result.putExtra("svi", selectedItemIndex);
				result.putExtra("h", selectedHour);
				result.putExtra("m", selectedMinute);
				result.putExtra("fh", originalHour);
				result.putExtra("fm", originalMinute);
				setResult(RESULT_OK, result);
				finish();
			}
		});

		((ImageButton)activity.findViewById(R.id.dlg_cancel_btn)).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// A cancel sends no data intent, so the caller gets neither the index nor the
				// times.
				setResult(RESULT_CANCELED);
				finish();
			}
		});


	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}


	@Override
	protected void onResume()
	{
		super.onResume();

		// This runs 300 ms later, after onStart has built the columns, because getTop and
		// getHeight are only meaningful once the buttons have been laid out. It finds the button
		// whose value equals selectedHour, highlights it as a click would, and scrolls smoothly
		// using the same one-and-a-half-height offset.
		new Handler().postDelayed(new Runnable()
		{

			@Override
			public void run()
			{

				((LinearLayout)activity.findViewById(R.id.hr_ll)).invalidate();

				int topSV = -1;
				for (int i = 0; i < ((LinearLayout)activity.findViewById(R.id.hr_ll)).getChildCount(); i++)
				{
					if (((LinearLayout)activity.findViewById(R.id.hr_ll)).getChildAt(i) instanceof TimeButton)
					{
						TimeButton tb = ((TimeButton)((LinearLayout)activity.findViewById(R.id.hr_ll)).getChildAt(i));
						if (tb.getValue() == selectedHour)
						{
							topSV = tb.getTop() - (int) (tb.getHeight() * 1.5f);
							tb.setBackgroundResource(ThemeUtils.resolveAttr(activity, R.attr.timepickerItemOnBackground));
							tb.setTypeface(null, Typeface.BOLD);
							tb.setTextColor(selectedTextColor);

							tb.setPressed(false);
							break;
						}
					}

				}

				// -1 means no button matched, for example an hour outside the built range, and
				// then no scroll happens.
				if (topSV != -1)
					((ScrollView)activity.findViewById(R.id.hr_sv)).smoothScrollTo(0, topSV);

			}
		}, 300);

		// Does the same for the minute column. A starting minute off the step grid, such as 7 with
		// a step of 5, matches no button, so nothing is highlighted or scrolled.
		new Handler().postDelayed(new Runnable()
		{

			@Override
			public void run()
			{

				((LinearLayout)activity.findViewById(R.id.hr_ll)).invalidate();

				int topSV = -1;
				for (int i = 0; i < ((LinearLayout)activity.findViewById(R.id.mins_ll)).getChildCount(); i++)
				{
					if (((LinearLayout)activity.findViewById(R.id.mins_ll)).getChildAt(i) instanceof TimeButton)
					{
						TimeButton tb = ((TimeButton)((LinearLayout)activity.findViewById(R.id.mins_ll)).getChildAt(i));
						if (tb.getValue() == selectedMinute)
						{
							topSV = tb.getTop() - (int) (tb.getHeight() * 1.5f);
							tb.setBackgroundResource(ThemeUtils.resolveAttr(activity, R.attr.timepickerItemOnBackground));
							tb.setTypeface(null, Typeface.BOLD);
							tb.setTextColor(selectedTextColor);

							break;
						}
					}

				}

				if (topSV != -1)
					((ScrollView)activity.findViewById(R.id.mins_sv)).smoothScrollTo(0, topSV);


			}
		}, 300);

	}


	@Override
	protected void onStart()
	{
		super.onStart();

		// Passes the current hour, so selectedHour is unchanged; the call only redraws the header
		// with both the hour and the minute.
		updateTimeDisplay(selectedHour, 0);

		// The columns are rebuilt on every start, which drops any click highlight; onResume then
		// restores it from selectedHour and selectedMinute, which keep the clicked values.
		buildPickerLists("Sat", "from_to_text");


	}
	
	
	

}
