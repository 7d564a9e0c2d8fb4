/*
 * Static helpers for a reservation list screen. They keep a from/to date range in
 * SharedPreferences and format dates and times for display. They also fill two parallel columns: a
 * checkbox column (cb_rows_ll) and a content column (text_rows_ll). populateReservations queries
 * reservations for one search mode, keeps rows that overlap the day-widened range, and builds one
 * checkbox row plus one content row per reservation. It adds both rows through Handler posts that
 * run in the order they were posted, so the i-th child of each column describes the same
 * reservation. countChecked and the master-checkbox listener later walk cb_rows_ll to count,
 * delete or tick rows. checkBoxWidth is shared state: populateReservations resets it, and if it is
 * still -1 afterwards, the selection panel is hidden.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.common.ResourceTable;
import app.common.DatabaseHelper;
import app.common.ReservationPetRow;
import app.common.DbInitializer;
import app.common.ThemeUtils;
import app.common.ServantDao;
import app.common.UserTable;
import app.display.ScreenUtils;
import search.SearchMode;
import views.ReservationMode;

public class DatePrefs
{
    /**
     * Measured width of the most recently built row checkbox. The value -1 means the last
     * populateReservations call built no row.
     */
    private static int checkBoxWidth = -1;


/**
 * Returns the stored time for the from or to bound. If nothing has been stored, it returns a
 * default: today at 00:00:00 for "from", and one month ahead at 23:58:00 for "to". Milliseconds
 * keep the current value. Any exception is swallowed, and the calendar is returned with whatever
 * fields were set by then, which is at least the current time.
 */
public static long loadSavedMillis(Context context, boolean isFromDate)
{
    Calendar calendar = Calendar.getInstance();

    try
    {
        // The preference file name is also used as the key inside it; saveMillis uses the same
        // mapping, so the two must stay identical.
        String prefsName = isFromDate ? "spsft" : "spstt";
        String prefsKey = prefsName;

        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE );
        // contains() separates "never saved" from a saved value, so a stored 0 is still returned
        // as 0 and not replaced by a default.
        if(prefs.contains(prefsKey))
        {
            long millis = prefs.getLong(prefsKey, 0);
            calendar.setTimeInMillis(millis);
        }
        else
        {
            //default values
            if(!isFromDate)
            {
                //date TO:  today + month, at 23:58
                calendar.set(Calendar.SECOND, 0 );
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 58);
                // Calendar.add clamps the day when the next month is shorter. For example, day 31
                // becomes the last day of a 30-day month.
                calendar.add(Calendar.MONTH, 1);
            }
            else
            {
                //date FROM:  today
                calendar.set(Calendar.SECOND, 0 );
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
            }

        }
    }
    catch(Exception e)
    {
    }

    return calendar.getTimeInMillis();
}

/**
 * Stores the bound under the same file/key pair that loadSavedMillis reads. Failures are silently
 * ignored.
 */
public static void saveMillis( Context context, boolean isFromDate, long timeInMillis)
{
    try
    {
        String prefsName = isFromDate ? "spsft" : "spstt";
        String prefsKey = prefsName;

        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(prefsKey, timeInMillis);
        // commit() writes synchronously, so a later loadSavedMillis call in the same flow sees the
        // new value.
        editor.commit();
    }
    catch(Exception e)
    {
    }
}

/**
 * Only a system value of exactly 12 selects 12-hour display; any other number means 24-hour.
 * getInt without a default throws SettingNotFoundException when the setting is absent, and that
 * case also falls back to 24-hour.
 */
public static  boolean is24HourFormat( Context context )
{
    boolean result;

    try
    {
        String str = Settings.System.TIME_12_24;
        int value = Settings.System.getInt(context.getContentResolver(), str);

        result = value != 12;
    }
    catch (Settings.SettingNotFoundException e)
    {
        result = true;
    }

    return result;
}

public static  String formatDate( Context context, Calendar calendar )
{
    // %te is the day of month without a leading zero, %tb the abbreviated month name in the
    // default locale, and %tY the four-digit year. The same calendar is passed once for each
    // conversion.
    return  String.format(Locale.getDefault(), "%te %tb %tY", calendar,  calendar, calendar);
}

/**
 * In 24-hour mode the hour is printed unpadded and the minute padded to two digits, so (9, 5)
 * gives "9:05". In 12-hour mode, (0, 7) gives "12:07 A" and (13, 30) gives "1:30 P".
 */
public static String formatTime(Context context, int hour, int minute )
{
    Calendar calendar;
    String result;

    if (is24HourFormat(context))
    {
         if(minute < 10)
             result = hour + ":0" + minute;
        else
             result = hour + ":" + minute;
    }
    else
    {
        // The Calendar is used only to derive the 12-hour value and the AM/PM flag from the
        // 24-hour input; its date fields stay at today.
        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Calendar.HOUR gives 0 for noon and midnight, so 12 is printed for those instead.
        result = (calendar.get(Calendar.HOUR)==0) ? ("12:") : ((calendar.get(Calendar.HOUR)) + ":");
        result =  (minute<10) ? result+"0"+minute : result+minute;
        result =  (calendar.get(Calendar.AM_PM) == Calendar.AM) ? result+" A" : result+" P";
    }

    return result;
}

/**
 * Counts the checked RowCheckBoxes in the checkbox column. When count_only is false and a helper
 * is given, it also deletes each checked reservation by the id stored in its checkbox. The
 * returned count includes the deleted rows. The views themselves are not removed here.
 */
static int countChecked(Activity activity, DatabaseHelper mDbHelper, boolean count_only )
{
    int count = 0;
    // Each child of this container is a horizontal LinearLayout built by populateReservations,
    // with the RowCheckBox as its first child.
    LinearLayout checkBoxRows = (LinearLayout )activity.findViewById(R.id.cb_rows_ll);

    for(int i=0; i<checkBoxRows.getChildCount(); i++)
    {
        if( checkBoxRows.getChildAt(i) instanceof LinearLayout )
        {
            LinearLayout row = (LinearLayout)checkBoxRows.getChildAt(i);

            for(int j=0; j<checkBoxRows.getChildCount(); j++)
            {
                if( row.getChildAt(j) instanceof RowCheckBox)
                {
                    RowCheckBox cb = (RowCheckBox)row.getChildAt(j);

                    if( cb.isChecked() )
                    {
                        count++;

                        // Deletion happens during the same walk, one reservation per checked box,
                        // before the method returns.
                        if( !count_only && mDbHelper!=null)
                        {
                            long rowDbId = cb.getRowId();
                            ReservationRepository.deleteById(rowDbId, activity, mDbHelper);
                        }
                    }
                }
            }
        }
    }

    return count;
}

/**
 * Makes the master checkbox set every row checkbox to its own new state.
 */
static void setupAllCheckBox(final Activity activity )
{
    CheckBox checkbox = (CheckBox)activity.findViewById(R.id.all_cb);
    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {

        @Override
        public void onCheckedChanged(CompoundButton checkbox, boolean b)
        {
            // The listener outlives the call that set it up, so the captured activity is checked
            // before its views are used.
            if( activity==null )
                return;

            LinearLayout checkBoxRows = (LinearLayout )activity.findViewById(R.id.cb_rows_ll);

            for(int i=0; i<checkBoxRows.getChildCount(); i++)
            {
                if( checkBoxRows.getChildAt(i) instanceof LinearLayout )
                {
                    LinearLayout row = (LinearLayout)checkBoxRows.getChildAt(i);

                    for(int j=0; j<checkBoxRows.getChildCount(); j++)
                    {
                        if( row.getChildAt(j) instanceof RowCheckBox)
                            ((RowCheckBox)row.getChildAt(j)).setChecked(b);
                    }
                }
            }
        }
    });
}

/**
 * Rebuilds both list columns for one search mode. Queries and view construction run on the calling
 * thread; every change to the visible view tree goes through refreshScreenHandler posts. The steps
 * are: read highlight and search settings; resolve theme colours and shared layout params; post a
 * clear; choose day or half-day mode; widen the date range to whole days; query; then build and
 * post rows one by one.
 */
public static void populateReservations(long refId, SearchMode searchMode, Handler refreshScreenHandler, final Activity activity, DatabaseHelper mDbHelper, ContentValues reservObj, Calendar fromDateCalendar, Calendar toDateCalendar, String searchPattern)
{
    final SharedPreferences settings = activity.getSharedPreferences( activity.getPackageName(), Context.MODE_PRIVATE );
    final boolean highlight_search_text = settings.getBoolean(activity.getString(R.string.appShPref_highlightText), true );
    final boolean search_in_title = settings.getBoolean(activity.getString(R.string.appShPref_searchInTitle), true );
    final boolean search_in_descr = settings.getBoolean(activity.getString(R.string.appShPref_searchInDescr), true );

    final int textColor1 = ThemeUtils.resolveColor(activity, R.attr.textColor_r1);
    final int textColor2 = ThemeUtils.resolveColor(activity, R.attr.textColor_r2);
    final int textColor3 = ThemeUtils.resolveColor(activity, R.attr.textColor_r3);
    final int textColor4 = ThemeUtils.resolveColor(activity, R.attr.textColor_r4);
    final int textColor5 = ThemeUtils.resolveColor(activity, R.attr.textColor_r5);
    final int textColor6 = ThemeUtils.resolveColor(activity, R.attr.textColor_r6);

    final LinearLayout.LayoutParams layoutParams_layout_button = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    layoutParams_layout_button.setMargins(0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, 0 );

    // The checkbox rows (this param) and the content rows (layoutParams_label_checkbox) share the
    // same height, 1.07 times the edit-text height, so the two columns stay level row by row.
    final LinearLayout.LayoutParams layoutParams_label = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, (int)(activity.getResources().getDimensionPixelSize(R.dimen.edit_text_height)*1.07f) );
    layoutParams_label.setMargins(0, 0, 0, 0 );
    layoutParams_label.gravity = Gravity.CENTER_VERTICAL;

    final LinearLayout.LayoutParams layoutParams_label_checkbox = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, (int)(activity.getResources().getDimensionPixelSize(R.dimen.edit_text_height)*1.07f) );
    layoutParams_label_checkbox.setMargins(0, 0, 0, 0 );
    layoutParams_label_checkbox.gravity = Gravity.CENTER_VERTICAL;

    // One pixel wide: used for the spacer checkbox in each content row, which takes the height of
    // a checkbox without taking horizontal space.
    final LinearLayout.LayoutParams layoutParams_checkbox = new LinearLayout.LayoutParams( 1, ViewGroup.LayoutParams.WRAP_CONTENT );
    layoutParams_checkbox.setMargins(0, 0, 0, 0 );
    layoutParams_checkbox.gravity = Gravity.CENTER_VERTICAL;

    final LinearLayout.LayoutParams layoutParams_color = new LinearLayout.LayoutParams( activity.getResources().getDimensionPixelSize(R.dimen.grpColorBox_w), activity.getResources().getDimensionPixelSize(R.dimen.grpColorBox_h) );
    layoutParams_color.setMargins(  activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
            (int)((float)activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)*0.56f),
            activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV)* 2, 0);
    layoutParams_color.gravity = Gravity.CENTER_VERTICAL;

    //setup rows
    refreshScreenHandler.post(
            new Runnable()
            {
                // Posted before any row is posted, so it runs first and clears the old rows. The
                // views are removed before all_cb is unchecked, so its listener finds no rows to
                // untick.
                @Override
                public void run() {
                    ( (LinearLayout)activity.findViewById(R.id.cb_rows_ll) ).removeAllViews();
                    ( (LinearLayout)activity.findViewById(R.id.text_rows_ll) ).removeAllViews();
                    ( (CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);
                }
            }
    );

    DbInitializer db = new DbInitializer(activity);
    // parseInt throws if the stored config value is not numeric. Any value other than
    // R_MODE_ENTIRE_DAY selects half-day mode.
    int cfgValue = Integer.parseInt(db.getConfigValue( activity.getString(R.string.app_cfg_param_reservMode)));
    int minAllowedReservMode = activity.getResources().getInteger(R.integer.R_MODE_ENTIRE_DAY);

    final ReservationMode reservMode = cfgValue != minAllowedReservMode ? ReservationMode.RESERV_MODE_FROM_HALF_DAY : ReservationMode.RESERV_MODE_ENTIRE_DAY;


    Calendar entireDayCalendar = Calendar.getInstance();

    // The range is widened to whole days: the from day at 00:00:01 and the to day at 23:58:01.
    // Milliseconds carry over from the input calendars.
    entireDayCalendar.setTimeInMillis(fromDateCalendar.getTimeInMillis());
    entireDayCalendar.set(Calendar.HOUR_OF_DAY, 0);
    entireDayCalendar.set(Calendar.MINUTE, 0);
    entireDayCalendar.set(Calendar.SECOND, 1);
    long inputFromDateInMillis = entireDayCalendar.getTimeInMillis();

    entireDayCalendar.setTimeInMillis(toDateCalendar.getTimeInMillis());
    entireDayCalendar.set(Calendar.HOUR_OF_DAY, 23);
    entireDayCalendar.set(Calendar.MINUTE, (60-2));
    entireDayCalendar.set(Calendar.SECOND, 1);
    long inputTillDateInMillis = entireDayCalendar.getTimeInMillis();

    Resources resources = activity.getResources();

    ArrayList<ReservationPetRow> tableData = null;
    final SearchMode mode = searchMode;

    // Service and user searches pass refId in different argument positions, with -9999 in the
    // other. The group search passes -9999 in both and filters rows by group later in the loop.
    // These three modes request only APPOINTMENT_STATE_OK reservations; text search passes no
    // state filter.
    if( mode == SearchMode.BY_SERVICE)
    {
        int filterByService_stateFilter = activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);
        tableData = ReservationRepository.getReservationsInRange(-9999, refId, activity, mDbHelper, inputFromDateInMillis, inputTillDateInMillis, filterByService_stateFilter);
    }
    else if(mode == SearchMode.BY_USER)
    {
        int filterByService_stateFilter = activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);
        tableData = ReservationRepository.getReservationsInRange(refId,-9999, activity, mDbHelper, inputFromDateInMillis, inputTillDateInMillis, filterByService_stateFilter);
    }
    else if(mode == SearchMode.BY_GROUP)
    {
        int filterByService_stateFilter = activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);
        tableData = ReservationRepository.getReservationsInRange(-9999, -9999, activity, mDbHelper, inputFromDateInMillis, inputTillDateInMillis, filterByService_stateFilter);
    }
    else if(mode == SearchMode.BY_TEXT)
    {
        String note =  searchPattern;

        // An empty or null pattern returns after the clear has been posted, leaving both columns
        // empty. It also returns before the final step that hides the selection panel.
        if( note == null || note.isEmpty() )
            return;

        // Backslash-escapes the LIKE wildcards so that % and _ typed by the user are matched as
        // literal characters.
        note = note.replace("%", "\\%");//SQL like: wildcard operators!
        note = note.replace("_", "\\_");

        tableData = ReservationRepository.searchReservations(activity, mDbHelper, inputFromDateInMillis, inputTillDateInMillis, note);
    }

    // A mode none of the branches handle leaves tableData null, and the method stops with only the
    // clear posted.
    if( tableData == null )
        return;

    // Reuses the range calendar as scratch space. Each row resets the year, month, day, hour,
    // minute and second it depends on.
    Calendar calendar = entireDayCalendar;
    long rowFromInMillis;
    long rowTillInMillis;
    long eventDbId;

    calendar.set(Calendar.HOUR_OF_DAY, 01);

    // Looks up the platform's built-in check drawable by name; getIdentifier returns 0 when no
    // such resource exists.
    int checkDrawable = Resources.getSystem().getIdentifier("btn_check", "drawable", "android");

    // Both maps are loaded once per call and reused for every row, instead of querying per row.
    HashMap<Long, String> serviceNamesMap = ResourceTable.getShortNames(activity, mDbHelper);
    HashMap<Long, Integer> groupColorsMap = ServantDao.getServantDrawables(activity, mDbHelper);
    // Reset here so that a value still at -1 after the loop means no row reached the checkbox
    // step.
    checkBoxWidth = -1;

    for (ReservationPetRow row : tableData)
    {
        // Group mode fetched every reservation in range, so rows from other groups are dropped
        // here.
        if (mode == SearchMode.BY_GROUP && refId != row.getValues().getAsLong(activity.getString(R.string.tc_rsv_group_dbId)) )
            continue;

        eventDbId = row.getId();

        int eventYear = row.getValues().getAsInteger(resources.getString(R.string.tc_reservation_year));
        int eventMonth = row.getValues().getAsInteger(resources.getString(R.string.tc_reservation_month));
        int eventDay = row.getValues().getAsInteger(resources.getString(R.string.tc_reservation_day));
        int eventDuration = row.getValues().getAsInteger(resources.getString(R.string.tc_reservation_duration));

        // The stored month is used directly as Calendar.MONTH, so it is zero-based in the same
        // way.
        calendar.set(Calendar.YEAR, eventYear);
        calendar.set(Calendar.MONTH, eventMonth);
        calendar.set(Calendar.DAY_OF_MONTH, eventDay);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 1);

        // In half-day mode a reservation starts at 12:00:01 of its first day.
        if( reservMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY )
            calendar.add(Calendar.HOUR_OF_DAY, 12);

        rowFromInMillis = calendar.getTimeInMillis();

        // In entire-day mode, day 10 with duration 3 spans the 10th at 00:00:01 to the 12th at
        // 23:55:01. In half-day mode the same row spans the 10th at 12:00:01 to the 13th at
        // 12:00:01.
        if( reservMode == ReservationMode.RESERV_MODE_ENTIRE_DAY )
        {
            eventDuration--;
            calendar.add(Calendar.DAY_OF_MONTH, eventDuration);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 55);
        }
        else
        {
            calendar.add(Calendar.DAY_OF_MONTH, eventDuration);
        }

        rowTillInMillis = calendar.getTimeInMillis();
        String strDuration = row.getValues().getAsString(resources.getString(R.string.tc_reservation_duration)) + " ";
        int durationDays = row.getValues().getAsInteger(resources.getString(R.string.tc_reservation_duration));
        // The duration text is the stored number plus the singular unit only for exactly 1, for
        // example "1 " + day and "3 " + days.
        strDuration += durationDays == 1 ? resources.getString(R.string.text_dayUnit_day) : resources.getString(R.string.text_dayUnit_days);

        // A row is skipped only when it ends before the range starts or starts after it ends, so
        // partial overlaps are still listed.
        if (rowTillInMillis < inputFromDateInMillis || rowFromInMillis > inputTillDateInMillis)
            continue;

        //-------------------------- process row to show

        final int eYear = eventYear;
        final int eMonth = eventMonth;
        final int eDay = eventDay;

        // Reservations whose user record cannot be read are skipped entirely, before any view is
        // posted.
        ContentValues userObj = UserTable.readUser(row.getValues().getAsLong(resources.getString(R.string.tc_reservation_user_id)), activity, mDbHelper);

        if (userObj == null)
            continue;


        final View groupColorView = new View(activity);
        groupColorView.setClickable(false);
        groupColorView.setBackgroundResource(groupColorsMap.get(row.getValues().getAsLong(activity.getString(R.string.tc_rsv_group_dbId))));

        // The calendar was moved to the end day above, so it is set back to the first day; the
        // date label shows the start date.
        calendar.set(Calendar.YEAR, eventYear);
        calendar.set(Calendar.MONTH, eventMonth);
        calendar.set(Calendar.DAY_OF_MONTH, eventDay);

        String formattedDate = formatDate(activity, calendar);

        final TextView dateLbl = new TextView(activity.getApplicationContext());
        dateLbl.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
        ThemeUtils.apply(activity, dateLbl, R.style.dataForm_labelStyle);
        dateLbl.setText(formattedDate);
        dateLbl.setTextColor(textColor2);
        dateLbl.setSingleLine(true);
        dateLbl.setEllipsize(TextUtils.TruncateAt.END);
        dateLbl.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        final TextView durationLbl = new TextView(activity.getApplicationContext());
        durationLbl.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
        ThemeUtils.apply(activity, durationLbl, R.style.dataForm_labelStyle);
        durationLbl.setText(strDuration);
        durationLbl.setTextColor(textColor3);
        durationLbl.setSingleLine(true);
        durationLbl.setEllipsize(TextUtils.TruncateAt.END);
        durationLbl.setGravity(Gravity.CENTER_VERTICAL);

        String serviceName = "";
        TextView serviceNameLabel = null;
        // The service name is shown unless the list belongs to one specific service. A row whose
        // service id has no short name is dropped, which happens before its checkbox row is
        // posted, so the columns stay paired.
        if( mode == SearchMode.BY_USER || mode == SearchMode.BY_GROUP  || refId == -1 )
        {
            serviceName = serviceNamesMap.get(row.getValues().getAsLong(activity.getString(R.string.tc_reservation_srvc_id)));

            if( serviceName == null )
                continue;

            serviceNameLabel = new TextView(activity.getApplicationContext());
            serviceNameLabel.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
            ThemeUtils.apply(activity, serviceNameLabel, R.style.dataForm_labelStyle);
            serviceNameLabel.setText(serviceName);
            serviceNameLabel.setTextColor(textColor5);
            serviceNameLabel.setSingleLine(true);
            serviceNameLabel.setEllipsize(TextUtils.TruncateAt.END);
            serviceNameLabel.setGravity(Gravity.CENTER_VERTICAL);
        }



        final TextView title = new TextView(activity);
        title.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
        title.setGravity(Gravity.CENTER_VERTICAL);
        ThemeUtils.apply(activity, title, R.style.dataForm_labelStyle);
        title.setTextColor(textColor6);

        String titleStr = row.getValues().getAsString(activity.getString(R.string.tc_reservation_title));
        // The title is highlighted only in text search, with both title search and highlighting
        // enabled; it is shortened to at most 35 characters around the first match.
        boolean highlight = mode == SearchMode.BY_TEXT && search_in_title && highlight_search_text;

        SpannableString spannable = highlightMatches(activity, titleStr, searchPattern, 35, highlight );

        title.setText(spannable);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);

        String name = userObj.getAsString(activity.getString(R.string.tc_user_surname));
        // The surname is followed by a space only when it is non-empty, so a missing surname
        // leaves no leading blank.
        name = name.isEmpty() ? name : name + " ";
        name += userObj.getAsString(activity.getString(R.string.tc_user_name));


        final TextView nameLbl = new TextView(activity.getApplicationContext());
        nameLbl.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
        ThemeUtils.apply(activity, nameLbl, R.style.dataForm_labelStyle);
        nameLbl.setText(name);
        nameLbl.setTextColor(textColor6);
        nameLbl.setSingleLine(true);
        nameLbl.setEllipsize(TextUtils.TruncateAt.END);
        nameLbl.setGravity(Gravity.CENTER_VERTICAL);

        String petNames = ReservationRepository.getPetNames(eventDbId, activity, mDbHelper);
        // The parentheses are added only around a non-empty list; with no pets the label is empty.
        if (!petNames.isEmpty())
            petNames = "( " + petNames + " )";


        final TextView petNamesLbl = new TextView(activity.getApplicationContext());
        petNamesLbl.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
        ThemeUtils.apply(activity, petNamesLbl, R.style.dataForm_labelStyle);
        petNamesLbl.setText(petNames);
        petNamesLbl.setTextColor(textColor6);
        petNamesLbl.setSingleLine(true);
        petNamesLbl.setEllipsize(TextUtils.TruncateAt.END);
        petNamesLbl.setGravity(Gravity.CENTER_VERTICAL);


        String note = row.getValues().getAsString(resources.getString(R.string.tc_reservation_note)).toString();
        // Line breaks are flattened to spaces so the single-line label shows as much of the note
        // as fits.
        note = note.replace("\n", " ");

        final TextView noteTextView = new TextView(activity.getApplicationContext());
        noteTextView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
        noteTextView.setGravity(Gravity.CENTER_VERTICAL);
        ThemeUtils.apply(activity, noteTextView, R.style.dataForm_labelStyle);
        noteTextView.setTextColor(textColor1);

        highlight = mode == SearchMode.BY_TEXT && search_in_descr && highlight_search_text;
        spannable = highlightMatches(activity, note, searchPattern, 50, highlight );

        noteTextView.setText(spannable);
        noteTextView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        noteTextView.setSingleLine(true);
        noteTextView.setEllipsize(TextUtils.TruncateAt.END);

        //------------ checkbox ----------------
        final RowCheckBox cBox = new RowCheckBox(activity, eventDbId);
        cBox.setButtonDrawable(checkDrawable);
        cBox.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Set on every built row, so after the loop it holds the last checkbox's width and is no
        // longer -1.
        checkBoxWidth = cBox.getMeasuredWidth();

        TextView checkBoxLbl = new TextView(activity.getApplicationContext());
        checkBoxLbl.setPadding(0, 0, 0, 0);
        ThemeUtils.apply(activity, checkBoxLbl, R.style.dataForm_labelStyle);
        checkBoxLbl.setText("");

        CheckBox checkBoxSpacer = new CheckBox(activity);
        checkBoxSpacer.setButtonDrawable(checkDrawable);
        checkBoxSpacer.setWidth(1);
        checkBoxSpacer.setBackgroundColor(0x112233);

        // Checkbox row: the RowCheckBox followed by an empty label that pads the row.
        final LinearLayout checkBoxRowLinearLayout = new LinearLayout(activity);
        LinearLayout.LayoutParams layoutParams_cBox_layout = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        checkBoxRowLinearLayout.setLayoutParams(layoutParams_cBox_layout);

        checkBoxRowLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        checkBoxRowLinearLayout.setPadding((int)(activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)), 0, (int)(activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)), 0);

        checkBoxRowLinearLayout.addView(cBox);
        checkBoxRowLinearLayout.addView(checkBoxLbl, layoutParams_layout_button);

        // Each reservation posts its checkbox row and then its content row, so after the earlier
        // clear, both columns grow in step.
        refreshScreenHandler.post(
                new Runnable() {
                    @Override
                    public void run()
                    {
                        ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).addView(checkBoxRowLinearLayout, layoutParams_label);
                    }
                }
        );

        final LinearLayout todoRow = new LinearLayout( activity );
        todoRow.setOrientation(LinearLayout.HORIZONTAL);

        // A minimum width is applied only when the checkbox measured wider than 10 px. With the
        // checkbox column visible, the width is the screen width minus 1.5 checkbox widths; for
        // example, 1080 − 1.5 × 96 = 936. Otherwise it is the screen width minus twice
        // dialog_layout_margin.
        if( checkBoxWidth > 10 )
        {
            //setup minimal LinearLayout (row) width if checkbox is visible

            int screenWidth = ScreenUtils.getScreenWidth(activity);
            int todoListLayoutMinWidth;

            View checkBoxesLinearLayout = activity.findViewById(R.id.cb_rows_ll);

            // Visibility is read while the row is built, so toggling the panel later does not
            // resize rows that already exist.
            if( checkBoxesLinearLayout.getVisibility() == View.VISIBLE )
            {
                todoListLayoutMinWidth = screenWidth - (int)(checkBoxWidth * 1.5f);
            }
            else
            {
                int leftMargin = (int)(activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin )*2);
                todoListLayoutMinWidth = screenWidth - leftMargin;
            }

            if( todoListLayoutMinWidth > 10 )
                todoRow.setMinimumWidth(todoListLayoutMinWidth);
        }

        todoRow.addView(checkBoxSpacer, layoutParams_checkbox);
        todoRow.addView(groupColorView, layoutParams_color);
        // Same condition as the one that created serviceNameLabel, so the label is non-null
        // whenever it is added here.
        if( mode == SearchMode.BY_USER || mode == SearchMode.BY_GROUP || refId == -1 )
            todoRow.addView(serviceNameLabel, layoutParams_layout_button);
        todoRow.addView(dateLbl, layoutParams_layout_button);
        todoRow.addView(durationLbl, layoutParams_layout_button);
        // The title view is added only for a non-empty title, so rows without one leave no blank
        // bold gap.
        if( row.getValues().getAsString(activity.getString(R.string.tc_reservation_title))!=null && !row.getValues().getAsString(activity.getString(R.string.tc_reservation_title)).isEmpty() )
            todoRow.addView(title, layoutParams_layout_button);
        // The user name is shown when the list is not for one user, that is, in service or group
        // mode.
        if( mode == SearchMode.BY_SERVICE || mode == SearchMode.BY_GROUP )
            todoRow.addView(nameLbl, layoutParams_layout_button);
        todoRow.addView(petNamesLbl, layoutParams_layout_button);
        todoRow.addView(noteTextView, layoutParams_layout_button);


        todoRow.setBackgroundResource(ThemeUtils.resolveResourceId(activity, R.attr.todoRowBackground));


        todoRow.setPadding(0, 0, 0, 0);

        todoRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A user search opened with a "cid" extra opens CsAppMl24Activity at the tapped
                // reservation's start day. Any other case returns y/m/d as the activity result and
                // closes the list. The month is the zero-based stored value.
                if( mode == SearchMode.BY_USER && activity.getIntent()!=null && activity.getIntent().hasExtra("cid") )
                {
                    Intent result = new Intent(activity, CsAppMl24Activity.class);
                    result.putExtra("y", eYear);
                    result.putExtra("m", eMonth );
                    result.putExtra("d", eDay);
                    activity.startActivity(result);
                }
                else
                {
                    Intent result = new Intent();
                    result.putExtra("y", eYear);
                    result.putExtra("m", eMonth );
                    result.putExtra("d", eDay);
                    activity.setResult(Activity.RESULT_OK, result);
                    activity.finish();
                }
            }
        });
        refreshScreenHandler.post(
                new Runnable() {
                    @Override
                    public void run()
                    {
                        ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).addView(todoRow, layoutParams_label_checkbox);
                    }
                }
        );
    }

    // Posted after every row post, so it runs last. With no rows built, the selection UI is hidden
    // and only the ok button is shown.
    if( checkBoxWidth == -1 )//no data for delete function
    refreshScreenHandler.post(
            new Runnable() {
                @Override
                public void run()
                {
                    activity.findViewById(R.id.allCboxRow_ll).setVisibility(View.GONE);
                    activity.findViewById(R.id.cb_rows_ll).setVisibility(View.GONE);
                    activity.findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
                    activity.findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
                }
            }
    );
}

static void toggleSelectionPanel(Activity activity)
{
    // The panel's current visibility decides the direction. The checkbox column and delete button
    // follow the panel, and the ok button takes the opposite state.
    int selectionPanelVisibility = ((RelativeLayout) activity.findViewById(R.id.allCboxRow_ll)).getVisibility();

    RelativeLayout linearLayout = (RelativeLayout)activity.findViewById(R.id.allCboxRow_ll);

    if( selectionPanelVisibility == View.VISIBLE )
    {
        linearLayout.setVisibility( View.GONE );
        ((LinearLayout)activity.findViewById(R.id.cb_rows_ll)).setVisibility(View.GONE);
        ((ImageButton)activity.findViewById(R.id.delBtn_btn)).setVisibility(View.GONE);
        ((ImageButton)activity.findViewById(R.id.ok_btn)).setVisibility(View.VISIBLE);
    }
    else
    {
        linearLayout.setVisibility( View.VISIBLE );
        ((LinearLayout)activity.findViewById(R.id.cb_rows_ll)).setVisibility(View.VISIBLE);
        ((ImageButton)activity.findViewById(R.id.delBtn_btn)).setVisibility(View.VISIBLE);
        ((ImageButton)activity.findViewById(R.id.ok_btn)).setVisibility(View.GONE);
    }
}

/**
 * Builds a snippet of at most length characters, plus ellipses, around the first case-insensitive
 * match of pattern. It then optionally colours every match. With length 35 the margin is 17: a
 * first match at index 40 keeps the text from index 23 behind "...", which puts the match at index
 * 20 of the snippet, and the result is then cut to 35 characters plus "...". When there is no
 * match, indexOf returns -1 and the snippet starts at the text's beginning.
 */
private static SpannableString highlightMatches( Context context, String text, String pattern, int length, boolean highlight )
{
    int index;
    String shortStr = text.replace("\n", " ");
    index = shortStr.toLowerCase().indexOf(pattern.toLowerCase());


    int margin = length / 2;

    if( index > margin )
    {
        index = shortStr.toLowerCase().indexOf(pattern.toLowerCase());
        shortStr = "..." + shortStr.substring( index-margin );
    }

    if( shortStr.length() > length )
        shortStr = shortStr.substring(0, length) + "...";

    SpannableString spannable = new SpannableString( shortStr );

    if(!highlight)
        return spannable;

    // Patterns with fewer than two non-space characters are never highlighted, which avoids
    // colouring single letters everywhere.
    if( pattern.trim().length() < 2 )
        return spannable;

    int textGreenColor = ThemeUtils.resolveColor(context, R.attr.textGreenColor);
    int theme_index = ThemeUtils.getThemeIndex(context);
    // Themes with index 4 or higher use the red text attribute instead of the green one for
    // matches.
    if(theme_index>=4)
        textGreenColor = ThemeUtils.resolveColor(context, R.attr.textRedColor);

    // mark every case-insensitive match
    index = 0;
    // Each pass marks one match. index is then advanced only one character past the match start,
    // so overlapping matches are all marked; for example, "aa" in "aaa" is marked at 0 and at 1.
    // When indexOf finds nothing, index jumps to the end and the loop stops.
    while( index < shortStr.length() )
    {
        index = shortStr.toLowerCase().indexOf(pattern.toLowerCase(), index);

        if( index >= 0 )
        {
            index++;
            BackgroundColorSpan span = new BackgroundColorSpan(0x33BBBBBB);
            // Both spans cover exactly the matched characters, from the match start (index-1) for
            // pattern.length() characters.
            spannable.setSpan( span, index-1, index + pattern.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(textGreenColor);
            spannable.setSpan( foregroundColorSpan, index-1, index + pattern.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else
            index = spannable.length();
    }

    return spannable;
}
}
