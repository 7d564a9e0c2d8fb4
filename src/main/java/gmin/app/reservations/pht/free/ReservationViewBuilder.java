/*
 * Builds the main reservation calendar screen: a bar of day buttons, a left column of resource
 * buttons, a grid of reservation blocks placed by pixel arithmetic, a queue of cached
 * reservations, and a footer panel with details of whatever was tapped. drawResourceButtons has to
 * run before drawGridLines and drawAppointments, because it returns the map from resource id to
 * row top and sets rowSpacing, and both later methods use them. Most view changes are posted
 * through the supplied Handler, so they run in posting order on its thread; drawResourceButtons,
 * showDayView and the click handlers change views directly. Static touch state (touchX,
 * selectedResourceId) links the row touch listener, highlightTouched and the long-click listener.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.common.DatabaseHelper;
import app.common.DbInitializer;
import app.common.DateTimeFormats;
import app.common.PriceSummary;
import app.common.ReservationPetRow;
import app.common.ResourceDao;
import app.common.ResourcePriceDao;
import app.common.ResourceTable;
import app.common.ServantDao;
import app.common.ThemeUtils;
import app.common.UserTable;
import views.AppointmentButton;
import views.BlockShape;
import views.CacheButton;
import views.DateButton;
import views.EmptySlotView;
import views.ReservationMode;
import views.ResourceButton;

public class ReservationViewBuilder {
    /**
     * X of the last ACTION_DOWN on the reservation rows, in that layout's pixels. The long-click
     * listener divides it by the column pitch to pick the day.
     */
    static int touchX;
    /**
     * Resource whose left-bar button spanned the y of the last touch. It keeps its old value when
     * a touch falls between or outside the buttons.
     */
    static long selectedResourceId;  // used by drawAppointments()
    /**
     * Pixel distance between two resource rows. drawResourceButtons sets it and drawGridLines
     * reads it, so resource buttons must be drawn first. It stays -1 when no resource is
     * available.
     */
    static int rowSpacing;

    /**
     * Rebuilds the grid overlay in reservation_rows_rl. It clears the container and sizes it to
     * cover every visible day and every resource row, then adds one thin Button per horizontal and
     * vertical line unless the showGridLines preference is off. totalRes is the number of resource
     * rows, and rowSpacing must already hold the row pitch. Pixel sizes are divided by
     * scaleDivider, so a divider of 2 halves the date width and margin.
     */
    private static void drawGridLines(final Activity activity, DatabaseHelper databaseHelper, Handler handler, final int totalRes, float scaleDivider) {
        final int numDaysOnMainView = Integer.parseInt(DbInitializer.getConfigValue(activity, activity.getString(R.string.app_cfg_param_numDaysOnMainView)));
        int dateBtnWidth = (int) (activity.getResources().getDimensionPixelSize(R.dimen.main_view_date_btn_width) / scaleDivider);
        int dateBtnRightMargin = (int) (activity.getResources().getDimensionPixelSize(R.dimen.main_view_date_btn_rightMargin) / scaleDivider);
        int srvcBtnTopMargin = (int) (activity.getResources().getDimensionPixelSize(R.dimen.main_view_srvc_btn_topMargin) / scaleDivider);

        final RelativeLayout reservation_rows_rl = activity.findViewById(R.id.reservation_rows_rl);
        // Clearing is posted before any line is posted, so the handler removes the old views
        // before the new ones arrive. The container width uses the same day pitch as the date bar.
        handler.post(new Runnable() { public void run() {
            reservation_rows_rl.removeAllViews();
            ViewGroup.LayoutParams rowParams = reservation_rows_rl.getLayoutParams();
            rowParams.width = (dateBtnWidth + dateBtnRightMargin) * numDaysOnMainView;
            // With a row pitch of 50 and 3 rows, the container is 150 px tall.
            rowParams.height = totalRes * rowSpacing;
            reservation_rows_rl.invalidate();
        } });

        String SHARED_PREF_STRING = activity.getPackageName();
        SharedPreferences sharedPreferences;
        sharedPreferences = activity.getSharedPreferences(SHARED_PREF_STRING, Context.MODE_PRIVATE);
        // Lines are drawn unless the preference is stored as false.
        boolean showGrid = sharedPreferences.getBoolean(activity.getString(R.string.shPref_showGridLines), true);

        if (showGrid) {
            // Draws totalRes+1 lines, so the last row is also closed below. Each line sits at half
            // the top margin plus y row pitches: a top margin of 10 and a pitch of 50 give 5, 55,
            // 105 and 155 for three rows.
            for (int y = 0; y <= totalRes; y++) {  // row lines
                RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1) * 1);
                buttonLayoutParams.topMargin = srvcBtnTopMargin / 2 + (y * rowSpacing);
                buttonLayoutParams.leftMargin = 0;
                final Button gridBtn = new Button(activity);
                gridBtn.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.gridLineColorLight));
                handler.post(new Runnable() { public void run() {
                    reservation_rows_rl.addView(gridBtn, buttonLayoutParams);
                } });
            }

            // Draws numDaysOnMainView+1 vertical lines, one day pitch apart and as tall as all
            // rows together.
            for (int interv = 0; interv <= numDaysOnMainView; interv++) {  // col lines
                RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
                        activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1) * 1, totalRes * rowSpacing);
                buttonLayoutParams.topMargin = srvcBtnTopMargin;
                buttonLayoutParams.leftMargin = interv * (dateBtnWidth + dateBtnRightMargin);
                // Every line after the first moves left by half the margin, so it sits in the gap
                // between two day columns. A width of 100 and a margin of 4 put the lines at 0,
                // 102, 206 and so on.
                if (buttonLayoutParams.leftMargin > dateBtnRightMargin) {
                    buttonLayoutParams.leftMargin -= dateBtnRightMargin/2;
                }
                final Button gridBtn = new Button(activity);
                gridBtn.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.gridLineColorLight));
                handler.post(new Runnable() { public void run() {
                    reservation_rows_rl.addView(gridBtn, buttonLayoutParams);
                } });
            }
        }

        handler.post(new Runnable() { public void run() {
            reservation_rows_rl.invalidate();
            // Grows the left bar by one line thickness, measured from its current height, each
            // time this method runs.
            activity.findViewById(R.id.srvcs_left_bar_rl).getLayoutParams().height += activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1);
            activity.findViewById(R.id.srvcs_left_bar_rl).invalidate();
        } });
    }

    /**
     * Fills date_buttons_ll with one DateButton per visible day, starting at the view date, and
     * sets the header button to the view date's weekday and full date. Each button carries a
     * DateButtonListener for its own day, which passes along the same helpers, handler and
     * resource map. Widths come from dimensions divided by the scaleDivider preference (default
     * 1), so the bar keeps the column pitch that drawGridLines and drawAppointments use.
     */
    static void drawDateButtons(final Activity activity, final DatabaseHelper databaseHelper, final DbInitializer initializer,
                                Handler handler, final HashMap<Long, Integer> reservationMap,
                                final int viewYear, final int viewMonth, final int viewDay) {
        float scaleDivider = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getFloat(activity.getString(R.string.shPref_scaleDivider), 1);
        final LinearLayout buttonsLayout = activity.findViewById(R.id.date_buttons_ll);
        int dateBtnWidth = (int) (activity.getResources().getDimensionPixelSize(R.dimen.main_view_date_btn_width) / scaleDivider);
        int dateBtnRightMargin = (int) (activity.getResources().getDimensionPixelSize(R.dimen.main_view_date_btn_rightMargin) / scaleDivider);
        // Number of visible days, read from the app configuration as a decimal string.
        int numDaysOnMainView = Integer.parseInt(initializer.getConfigValue(activity.getString(R.string.app_cfg_param_numDaysOnMainView)));

        // Removal is posted ahead of the additions below, so the bar is emptied first when the
        // queue runs.
        handler.post(new Runnable() { public void run() { buttonsLayout.removeAllViews(); } });

        Calendar todayCal = Calendar.getInstance();
        int presentYeat = todayCal.get(Calendar.YEAR);
        int presentMonth = todayCal.get(Calendar.MONTH);
        int presentDay = todayCal.get(Calendar.DATE);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, viewYear);
        calendar.set(Calendar.MONTH, viewMonth);
        calendar.set(Calendar.DAY_OF_MONTH, viewDay);
        // Time is set to 00:00:01 on the view date; only the date fields are read after this.
        calendar.set(Calendar.HOUR_OF_DAY, 0); calendar.set(Calendar.MINUTE, 0); calendar.set(Calendar.SECOND, 1);

        // Builds a two-letter weekday: the first character of the locale's short weekday in upper
        // case and the second in lower case, so a short name "Mon" becomes "Mo". A one-character
        // name stays one letter.
        String dayOfWeek = String.format(Locale.getDefault(),"%ta", calendar, calendar).substring(0, 1).toUpperCase();
        if (String.format(Locale.getDefault(),"%ta", calendar, calendar).length() > 1) {
            dayOfWeek = dayOfWeek + String.format(Locale.getDefault(), "%ta", calendar, calendar).substring(1, 2).toLowerCase();
        }
        // Day of month, short month and four-digit year, joined to the weekday with " - " for the
        // header.
        String day = String.format(Locale.getDefault(), "%te %tb %tY", calendar, calendar, calendar);
        final String headerTitle = dayOfWeek + " - " + day;
        handler.post(new Runnable() { public void run() {
            Button headerBtn = activity.findViewById(R.id.date_buttonH);
            headerBtn.setText(headerTitle);
        } });

        // The calendar moves forward one day per pass, rolling over month and year ends, so button
        // i shows the view date plus i days.
        for(int i = 0; i < numDaysOnMainView; i++) {
            dayOfWeek = String.format(Locale.getDefault(), "%ta", calendar, calendar).substring(0, 1).toUpperCase();
            if (String.format(Locale.getDefault(), "%ta", calendar, calendar).length() > 1) {
                dayOfWeek = dayOfWeek + String.format(Locale.getDefault(), "%ta", calendar, calendar).substring(1, 2).toLowerCase();
            }
            day = String.format(Locale.getDefault(), "%te %tb", calendar, calendar);
            boolean isToday = false;
            // Only the button whose date equals the device's current date gets isToday. That flag
            // selects the today text colour here, in refreshDateColors and in highlightTouched.
            if (calendar.get(Calendar.YEAR) == presentYeat && calendar.get(Calendar.MONTH) == presentMonth && calendar.get(Calendar.DAY_OF_MONTH) == presentDay) {
                isToday = true;
            }
            String entryText = day + "\n" + dayOfWeek;
            final DateButton dateButton = new DateButton(activity, isToday);
            // The content description numbers the buttons by position, e.g. dateBtn0 for the first
            // visible day.
            dateButton.setContentDescription("dateBtn" + i);
            dateButton.setTextAppearance(activity, R.style.dataForm_labelStyle);
            dateButton.setText(entryText);
            dateButton.setMaxLines(2);
            dateButton.setGravity(Gravity.CENTER);
            dateButton.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
            // At scale 1 the style's text size is kept, only truncated to whole pixels. Otherwise
            // it is divided by 0.75 × scaleDivider, so 30 px at divider 2 becomes 20 px.
            if (scaleDivider == 1) {
                dateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (dateButton.getTextSize() / scaleDivider));
            } else {
                double divider = 0.75;
                dateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (dateButton.getTextSize() / (divider * scaleDivider)));
            }
            dateButton.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.mainCalDaysBarDayBtnTextColor));
            int dayOfWeekNo = calendar.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK 1 is Calendar.SUNDAY, which gets the Day7 background.
            dateButton.setBackgroundResource(ThemeUtils.getAttrResourceId(activity, dayOfWeekNo == 1 ? R.attr.calDaysBarDay7Btn : R.attr.calDaysBarDayBtn));
            if (isToday) dateButton.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.mainCalDaysBarDayBtnTodayTextColor));

            // Copied into finals before the calendar moves on, so each listener keeps its own day.
            final int buttonsYear = calendar.get(Calendar.YEAR);
            final int buttonsMonth = calendar.get(Calendar.MONTH);
            final int buttonsDay = calendar.get(Calendar.DAY_OF_MONTH);

            dateButton.setOnClickListener(new DateButtonListener(activity, buttonsYear, buttonsMonth, buttonsDay,
                handler, databaseHelper, initializer, reservationMap));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            params.setMargins(0, 0, dateBtnRightMargin, 0);
            // The fixed scaled width replaces MATCH_PARENT, so each button plus its right margin
            // takes exactly one day column.
            params.width = dateBtnWidth;

            handler.post(new Runnable() { public void run() {
                buttonsLayout.addView(dateButton, params);
                buttonsLayout.invalidate();
            } });

            calendar.add(Calendar.DATE, 1);
        }
    }

    /**
     * Last task started by startLoadTask; null until the first call.
     */
    private static ReservationSyncTask loadTask = null;

    /**
     * Replaces the static loadTask. A task that is still RUNNING is cancelled with interruption
     * before a new ReservationSyncTask for the given date starts. A task that is pending or
     * finished is not cancelled; it is only dropped from the field. Only the latest reference is
     * kept, so the next call can cancel only that task.
     */
    static void startLoadTask(Activity activity, DatabaseHelper dbHelper, DbInitializer initializer,
                              Handler handler, HashMap<Long, Integer> reservMap, int selectedYear, int selectedMonth, int selectedDay) {
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) loadTask.cancel(true);
        loadTask = new ReservationSyncTask(3, activity, dbHelper, initializer, handler,
                reservMap, selectedYear, selectedMonth, selectedDay);
        loadTask.execute();
    }

    /**
     * Lays out every reservation that overlaps the visible days as an AppointmentButton in
     * reservation_rows_rl, with optional reminder icons and a text label, after redrawing the
     * grid. reservationMap gives each resource's row top in pixels (the curYPos values from
     * drawResourceButtons); reservations whose resource is not in the map are not drawn.
     * Horizontal position follows the time of day: one column is date width plus margin, and a
     * fraction of a day covers that fraction of the date width. New views are posted through the
     * handler; the touch and long-click listeners on the rows are set directly.
     */
    public static void drawAppointments(final Activity activity, final DatabaseHelper databaseHelper, final DbInitializer initializer,
                                        final Handler handler, final HashMap<Long, Integer> reservationMap, final int year, final int month, final int day) {
        // Returns without drawing if any of these is null. reservationMap is not checked and is
        // dereferenced below.
        if (activity == null || databaseHelper == null || initializer == null || handler == null) return;

        final long SELECTED_DATE_START, SELECTED_DATE_END;

        float scaleDivider = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getFloat(activity.getString(R.string.shPref_scaleDivider), 1);

        int reservModeCfg = Integer.parseInt(initializer.getConfigValue(activity.getString(R.string.app_cfg_param_reservMode)));

        final ReservationMode RESERV_MODE;
        // Any configured value other than R_MODE_ENTIRE_DAY selects half-day mode.
        if (reservModeCfg == activity.getResources().getInteger(R.integer.R_MODE_ENTIRE_DAY)) {
            RESERV_MODE = ReservationMode.RESERV_MODE_ENTIRE_DAY;
        } else {
            RESERV_MODE = ReservationMode.RESERV_MODE_FROM_HALF_DAY;
        }

        final int numDaysOnMainView = Integer.parseInt(initializer.getConfigValue(
                activity.getResources().getString(R.string.app_cfg_param_numDaysOnMainView)));

        final int START_HR = 0;
        final int START_MIN = 0;

        SELECTED_DATE_START = System.currentTimeMillis();
        SELECTED_DATE_END = System.currentTimeMillis();

        final Resources resources = activity.getResources();
        final int date_btn_width  = (int) (resources.getDimensionPixelSize(R.dimen.main_view_date_btn_width)  / scaleDivider);
        final int date_btn_right_margin = (int) (resources.getDimensionPixelSize(R.dimen.main_view_date_btn_rightMargin)  / scaleDivider);
        final int srvc_btn_width = (int) (resources.getDimensionPixelSize(R.dimen.main_view_srvc_btn_width) / scaleDivider);
        final int srvc_btn_top_margin = (int) (resources.getDimensionPixelSize(R.dimen.main_view_srvc_btn_topMargin) / scaleDivider);

        // Block height is scaled only when scaleDivider exceeds 1, dividing by 0.7 × scaleDivider:
        // 70 px at divider 2 becomes 50 px.
        int reserv_btn_height = activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
        if (scaleDivider > 1) {
            double divider = 0.7;
            reserv_btn_height = (int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) / (divider * scaleDivider));
        }
        final int btn_height = reserv_btn_height;

        final RelativeLayout srvcs_left_bar_rl = activity.findViewById(R.id.srvcs_left_bar_rl);
        final RelativeLayout reservation_rows_rl = activity.findViewById(R.id.reservation_rows_rl);

        // The grid uses one row per map entry and rowSpacing from drawResourceButtons, so that
        // method must already have run and produced this map.
        drawGridLines(activity, databaseHelper, handler, reservationMap.size(), scaleDivider);

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.topMargin = srvc_btn_top_margin;
        buttonLayoutParams.height = btn_height;
        buttonLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

        ResourceDao resourceDao = new ResourceDao(activity, databaseHelper);
        ContentValues[] resourceList = resourceDao.getAllResources();
        if (resourceList == null) {
            resourceList = new ContentValues[]{};
        }

        // With no resources, a blank view of button size keeps the left bar one row tall, and an
        // EmptySlotView is added to the rows further down.
        if (resourceList.length == 0) {  // if no resources defined
            LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            emptyParams.topMargin = srvc_btn_top_margin;
            emptyParams.height = btn_height;
            emptyParams.width = srvc_btn_width;
            final View emptyv = new View(activity);
            handler.post(new Runnable() { public void run() {
                srvcs_left_bar_rl.addView(emptyv, emptyParams);
            } });
        }

        // ACTION_DOWN stores touchX and selects the resource and day under the finger; any other
        // action restores the normal date colours. Returning false leaves the event unconsumed, so
        // the long-click listener still fires.
        reservation_rows_rl.setOnTouchListener(new View.OnTouchListener() { @Override
            public boolean onTouch(View dialog, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchX = (int) event.getX();
                    int touchY = (int) event.getY();
                    highlightTouched(activity, (int) event.getX(), (int) event.getY());
                } else {
                    refreshDateColors(activity);
                }
                return false;
            }
        });

        // Column width and gap captured for the listeners and the block arithmetic below.
        final int slotWidth = date_btn_width; final int marginWidth = date_btn_right_margin;
        // A long press opens the free-place dialog for the touched day and for the resource chosen
        // by the last ACTION_DOWN. dayIdx is touchX divided by the column pitch: touchX 250 with
        // width 100 and margin 4 gives 2, the third visible day, which is added to the view date.
        // No dialog opens when the resource id has no stored record.
        reservation_rows_rl.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) {
            int dayIdx = touchX / (slotWidth + marginWidth);
            Calendar selectedDate = Calendar.getInstance();
            selectedDate.set(Calendar.YEAR, year);
            selectedDate.set(Calendar.MONTH, month);
            selectedDate.set(Calendar.DAY_OF_MONTH, day);
            selectedDate.add(Calendar.DATE, dayIdx);

            ContentValues selectedResource = ResourceTable.getResourceValues(selectedResourceId, activity, databaseHelper);
            if (selectedResource == null) return false;

            handler.post(new Runnable() { public void run() {
                ((CsAppMl24Activity) activity).showFreePlaceDialog(v, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH),
                        selectedResourceId, selectedResource.getAsString(activity.getString(R.string.tc_res_shortName)));
            } });
            return false;
        } });

        if (resourceList.length == 0) {
            final EmptySlotView slotView = new EmptySlotView(activity, -1L);
            handler.post(new Runnable() { public void run() { reservation_rows_rl.addView(slotView); } });
        }

        Calendar calStart = Calendar.getInstance();
        calStart.set(Calendar.YEAR, year);
        calStart.set(Calendar.MONTH, month);
        calStart.set(Calendar.DAY_OF_MONTH, day);
        calStart.set(Calendar.HOUR_OF_DAY, START_HR);
        calStart.set(Calendar.MINUTE, START_MIN);
        calStart.set(Calendar.SECOND, 1);
        Calendar calEnd = Calendar.getInstance();
        calEnd.set(Calendar.YEAR, year);
        calEnd.set(Calendar.MONTH, month);
        calEnd.set(Calendar.DAY_OF_MONTH, day);
        Calendar calProgress = Calendar.getInstance();
        calProgress.set(Calendar.YEAR, year);
        calProgress.set(Calendar.MONTH, month);
        calProgress.set(Calendar.DAY_OF_MONTH, day);
        calProgress.add(Calendar.DATE, numDaysOnMainView);

        calStart.set(Calendar.YEAR, year);
        calStart.set(Calendar.MONTH, month);
        calStart.set(Calendar.DAY_OF_MONTH, day);
        calStart.set(Calendar.HOUR_OF_DAY, START_HR);
        calStart.set(Calendar.MINUTE, START_MIN);
        calStart.set(Calendar.SECOND, 1);
        // Start of the visible window: the view date at START_HR:START_MIN plus one second.
        long visStartTime = calStart.getTimeInMillis();
        Calendar calOut = Calendar.getInstance();
        calOut.set(Calendar.YEAR, year);
        calOut.set(Calendar.MONTH, month);
        calOut.set(Calendar.DAY_OF_MONTH, day);

        calOut.set(Calendar.HOUR_OF_DAY, START_HR);
        calOut.set(Calendar.MINUTE, START_MIN);
        calStart.set(Calendar.SECOND, 1);
        // The window ends numDaysOnMainView days after the view date at the same hour and minute,
        // which is the start of the day after the last column.
        calOut.add(Calendar.DATE, numDaysOnMainView);
        long visEndTime = calOut.getTimeInMillis();

        RelativeLayout.LayoutParams reservationParams;
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        Calendar toShowStart = Calendar.getInstance();

        // Reservations come from the repository for this window; a null result is treated as no
        // reservations.
        ArrayList<ReservationPetRow> reservationList = ReservationRepository.getReservationsBetween(activity, databaseHelper, visStartTime, visEndTime);
        if (reservationList == null) {
            reservationList = new ArrayList<>();
        }
        long dateStart;
        long dateTo;

        // Selects the label source for each block below: title, customer name or servant name.
        int labelDisplayOption = Integer.parseInt(initializer.getConfigValue(activity.getString(R.string.app_cfg_param_use_as_label)));

        // Space left for reminder icons: 1.5 icon sizes divided by scaleDivider. It pushes the
        // label past the icons and is taken off the label width.
        float iconSize1 = (int) (resources.getDimensionPixelSize(R.dimen.rmdIcon_size) * 1.5F) / scaleDivider;

        // Both maps are keyed by the reservation's group id (tc_rsv_group_dbId).
        final HashMap<Long, Integer> gravitySrvIds = ServantDao.getServantConstIds(activity, databaseHelper);
        final HashMap<Long, String> servantNames = ServantDao.getServantNames(activity, databaseHelper);
        String srvcName = "";
        String cuName = "";
        int addedBtns = 0;
        // These are declared outside the loop. A group id that matches none of the constants below
        // keeps the colours and drawable of the previous reservation, or -1 before any match.
        int gravitySrc = -1;
        int gcolor = -1;
        int textColor = -1;
        int borderColor = -1;
        int backgroundDrawable = -1;
        for(final ReservationPetRow row : reservationList) {
            start.set(Calendar.YEAR, row.getValues().getAsInteger(resources.getString(R.string.tc_reservation_year)));
            start.set(Calendar.MONTH, row.getValues().getAsInteger(resources.getString(R.string.tc_reservation_month)));
            start.set(Calendar.DAY_OF_MONTH, row.getValues().getAsInteger(resources.getString(R.string.tc_reservation_day)));
            start.set(Calendar.HOUR_OF_DAY, START_HR);
            start.set(Calendar.MINUTE, START_MIN);
            start.set(Calendar.SECOND, 1);
            // The reservation starts at 07:00 in half-day mode or 01:00 in entire-day mode, on its
            // stored year, month and day.
            start.set(Calendar.HOUR_OF_DAY, RESERV_MODE == ReservationMode.RESERV_MODE_FROM_HALF_DAY ? START_HR + 7 : START_HR + 1);

            dateStart = start.getTimeInMillis();
            int duration = row.getValues().getAsInteger(resources.getString(R.string.tc_reservation_duration));
            long durationTo = duration * 86400000L;  // whole days
            if (RESERV_MODE == ReservationMode.RESERV_MODE_FROM_HALF_DAY) {
                durationTo += 25200000L;  // 7 hours
            }
            // For a duration of 2, a half-day block runs from 07:00 on day D to 14:00 on D+2, and
            // an entire-day block from 01:00 on D to 01:00 on D+2.
            dateTo = dateStart + durationTo;

            // entire-day reservations ending less than 3 hours after the visible start are skipped
            if (RESERV_MODE == ReservationMode.RESERV_MODE_ENTIRE_DAY && dateTo - 10800000L < visStartTime) continue;

            // tc_reservation_srvc_id holds the resource id, which is looked up in the row map.
            long srvId = row.getValues().getAsLong(resources.getString(R.string.tc_reservation_srvc_id));

            // Reservations on resources that drawResourceButtons skipped as unavailable have no
            // row and are not drawn.
            if (!reservationMap.containsKey(srvId)) {
                continue;
            }
            // rowNum is a pixel offset, not an index; it becomes the block's top margin.
            int rowNum = reservationMap.get(srvId);

            if (rowNum < 0 || rowNum > 999000) {
                continue;
            }

            start.setTimeInMillis(dateStart);
            end.setTimeInMillis(dateTo);
            int reservDays = (int) ((dateStart - visStartTime) / 85680000L);
            int relDays = 0;
            reservationParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            BlockShape reservBtnType = BlockShape.SQUARE;
            reservationParams.height = btn_height;
            reservationParams.topMargin = 0;
            reservationParams.bottomMargin = 0;
            toShowStart.setTimeInMillis(visStartTime);
            toShowStart.set(Calendar.HOUR_OF_DAY, START_HR);
            toShowStart.set(Calendar.MINUTE, START_MIN);
            toShowStart.set(Calendar.SECOND, 1);
            toShowStart.add(Calendar.DATE, reservDays);
            toShowStart.getTimeInMillis();

            // The block lies entirely outside the window, so there is nothing to draw.
            if (dateTo < visStartTime || dateStart > visEndTime) {
                continue;
            }
            // Shape follows clipping. A block starting before and ending after the window gets
            // BOOTH_LR_CUT; one starting before gets SQUARE_LEFT_CUT; one ending after gets
            // SQUARE_RIGHT_CUT; any other stays SQUARE.
            if (dateStart < visStartTime && dateTo > visEndTime) {
                reservBtnType = BlockShape.BOOTH_LR_CUT;
            } else if (dateStart < visStartTime) {
                reservBtnType = BlockShape.SQUARE_LEFT_CUT;
            } else if (dateTo > visEndTime) {
                reservBtnType = BlockShape.SQUARE_RIGHT_CUT;
            }

            int diffLeft = 0;
            // Left-cut shapes start at column 0. For other shapes, relDays is the index of the
            // visible day whose span contains the start; the span runs from 00:00:01 to the next
            // day's 00:00:01, both ends excluded. diffLeft is the elapsed fraction of that day
            // times the slot width.
            if (reservBtnType != BlockShape.SQUARE_LEFT_CUT && reservBtnType != BlockShape.BOOTH_LR_CUT) {
                long periodStart = 0;
                toShowStart.setTimeInMillis(visStartTime);
                for (int i = 0; i < numDaysOnMainView; i++) {
                    periodStart = toShowStart.getTimeInMillis();
                    toShowStart.add(Calendar.DATE, 1);
                    toShowStart.set(Calendar.HOUR_OF_DAY, START_HR);
                    toShowStart.set(Calendar.MINUTE, START_MIN);
                    toShowStart.set(Calendar.SECOND, 1);
                    long periodStop = toShowStart.getTimeInMillis();
                    if (dateStart > periodStart && dateStart < periodStop) {
                        break;
                    }
                    relDays++;
                }
                if (relDays >= numDaysOnMainView) {  // start not inside any visible day
                    periodStart = 0;
                    relDays = 0;
                }
                if (reservBtnType == BlockShape.SQUARE || reservBtnType == BlockShape.SQUARE_RIGHT_CUT) {
                    // Example: a half-day block starting at 07:00 on the second visible day, with
                    // width 100 and margin 4, gives relDays 1 and diffLeft of about 7/24 × 100 =
                    // 29. leftMargin is then 104 + 29 = 133.
                    diffLeft = (int) ((dateStart - periodStart) / 86400000F * slotWidth);
                }
            }
            // leftMargin is whole columns up to the start day plus the offset inside that day.
            reservationParams.leftMargin = relDays * (slotWidth + marginWidth) + diffLeft;
            int dur = 0;

            // A block that runs past the window stretches to the right edge of the last column.
            if (reservBtnType == BlockShape.SQUARE_RIGHT_CUT || reservBtnType == BlockShape.BOOTH_LR_CUT) {
                reservationParams.width = (numDaysOnMainView * (slotWidth + marginWidth)) - reservationParams.leftMargin;
            } else {
                // Otherwise endDays is the visible day whose span contains the end. dur is the
                // end's fraction of that day, plus one minute, times the slot width. The width is
                // the end position minus the left position.
                long periodStart = 0;
                int endDays = 0;
                toShowStart.setTimeInMillis(visStartTime);
                for (int j = 0; j < numDaysOnMainView; j++) {
                    long periodBegin = toShowStart.getTimeInMillis();
                    toShowStart.add(Calendar.DATE, 1);
                    toShowStart.set(Calendar.HOUR_OF_DAY, START_HR);
                    toShowStart.set(Calendar.MINUTE, START_MIN);
                    toShowStart.set(Calendar.SECOND, 1);
                    long periodStop = toShowStart.getTimeInMillis();
                    if (dateTo > periodBegin && dateTo < periodStop) {
                        periodStart = periodBegin;
                        endDays = j;
                        break;
                    }
                }

                if (reservBtnType == BlockShape.SQUARE || reservBtnType == BlockShape.SQUARE_LEFT_CUT) {
                    dur = (int) ((dateTo + 60000L - periodStart) / 86400000F * slotWidth);
                }
                // Continuing the example: a duration of 2 ends at 14:00 on visible day 3, so dur
                // is about 14.02/24 × 100 = 58 and the width is 3 × 104 + 58 − 133 = 237.
                reservationParams.width = endDays * (slotWidth + marginWidth) + dur - reservationParams.leftMargin;
            }
            // A block clipped on both sides covers every column, starting at 0.
            if (reservBtnType == BlockShape.BOOTH_LR_CUT) {
                reservationParams.leftMargin = 0;
                reservationParams.width = numDaysOnMainView * (slotWidth + marginWidth);
            }

            // Entire-day blocks start one padding further left, never below 0, and lose one margin
            // of width.
            if (RESERV_MODE == ReservationMode.RESERV_MODE_ENTIRE_DAY) {
                reservationParams.leftMargin -= activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
                if (reservationParams.leftMargin < 0) {
                    reservationParams.leftMargin = 0;
                }
                reservationParams.width -= activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
            }

            // The name comes from the user and is empty when the user is not found. The servant
            // const id and servant name come from the reservation's group. A group id missing
            // from gravitySrvIds unboxes null and throws NullPointerException.
            ContentValues user = UserTable.readUserSummary(row.getValues().getAsLong(resources.getString(R.string.tc_reservation_user_id)), activity, databaseHelper);
            // Reset for each row, so a missing user gives an empty name rather than the previous
            // reservation's.
            cuName = "";
            if (user != null) {
                cuName = user.getAsString(resources.getString(R.string.tc_user_surname)) + " " + user.getAsString(resources.getString(R.string.tc_user_name));
            }
            gravitySrc = gravitySrvIds.get(row.getValues().getAsLong(resources.getString(R.string.tc_rsv_group_dbId)));
            srvcName = servantNames.get(row.getValues().getAsLong(resources.getString(R.string.tc_rsv_group_dbId)));

            // The group's servant const id picks one of fifteen colour sets and selector
            // drawables.
            if (gravitySrc == resources.getInteger(R.integer.SERVANT1_CONST_ID)) {
                gcolor = ContextCompat.getColor(activity, R.color.cu_group1_hColor);
                textColor = ContextCompat.getColor(activity, R.color.cu_group1_lColor);
                borderColor = ContextCompat.getColor(activity, R.color.cu_group1_borderColor);
                backgroundDrawable = R.drawable.service1_selector;
            } else if (gravitySrc == resources.getInteger(R.integer.SERVANT2_CONST_ID)) {
                gcolor = ContextCompat.getColor(activity, R.color.cu_group2_hColor);
                textColor = ContextCompat.getColor(activity, R.color.cu_group2_lColor);
                borderColor = ContextCompat.getColor(activity, R.color.cu_group2_borderColor);
                backgroundDrawable = R.drawable.service2_selector;
            } else if (gravitySrc == resources.getInteger(R.integer.SERVANT3_CONST_ID)) {
                gcolor = ContextCompat.getColor(activity, R.color.cu_group3_hColor);
                textColor = ContextCompat.getColor(activity, R.color.cu_group3_lColor);
                borderColor = ContextCompat.getColor(activity, R.color.cu_group3_borderColor);
                backgroundDrawable = R.drawable.service3_selector;
            } else if (gravitySrc == resources.getInteger(R.integer.SERVANT4_CONST_ID)) {
                gcolor = ContextCompat.getColor(activity, R.color.cu_group4_hColor);
                textColor = ContextCompat.getColor(activity, R.color.cu_group4_lColor);
                borderColor = ContextCompat.getColor(activity, R.color.cu_group4_borderColor);
                backgroundDrawable = R.drawable.service4_selector;
            } else if (gravitySrc == resources.getInteger(R.integer.SERVANT5_CONST_ID)) {
                gcolor = ContextCompat.getColor(activity, R.color.cu_group5_hColor);
                textColor = ContextCompat.getColor(activity, R.color.cu_group5_lColor);
                borderColor = ContextCompat.getColor(activity, R.color.cu_group5_borderColor);
                backgroundDrawable = R.drawable.service5_selector;
            } else if (gravitySrc == resources.getInteger(R.integer.SERVANT6_CONST_ID)) {
                gcolor = ContextCompat.getColor(activity, R.color.cu_group6_hColor);
                textColor = ContextCompat.getColor(activity, R.color.cu_group6_lColor);
                borderColor = ContextCompat.getColor(activity, R.color.cu_group6_borderColor);
                backgroundDrawable = R.drawable.service6_selector;
            } else if (gravitySrc == resources.getInteger(R.integer.SERVANT7_CONST_ID)) {
                gcolor = ContextCompat.getColor(activity, R.color.cu_group7_hColor);
                textColor = ContextCompat.getColor(activity, R.color.cu_group7_lColor);
                borderColor = ContextCompat.getColor(activity, R.color.cu_group7_borderColor);
                backgroundDrawable = R.drawable.service7_selector;
            } else if (gravitySrc == resources.getInteger(R.integer.SERVANT8_CONST_ID)) {
                gcolor = ContextCompat.getColor(activity, R.color.cu_group8_hColor);
                textColor = ContextCompat.getColor(activity, R.color.cu_group8_lColor);
                borderColor = ContextCompat.getColor(activity, R.color.cu_group8_borderColor);
                backgroundDrawable = R.drawable.service8_selector;
            } else if (gravitySrc == resources.getInteger(R.integer.SERVANT9_CONST_ID)) {
                gcolor = ContextCompat.getColor(activity, R.color.cu_group9_hColor);
                textColor = ContextCompat.getColor(activity, R.color.cu_group9_lColor);
                borderColor = ContextCompat.getColor(activity, R.color.cu_group9_borderColor);
                backgroundDrawable = R.drawable.service9_selector;
            } else if (gravitySrc == resources.getInteger(R.integer.SERVANT10_CONST_ID)) {
                gcolor = ContextCompat.getColor(activity, R.color.cu_group10_hColor);
                textColor = ContextCompat.getColor(activity, R.color.cu_group10_lColor);
                borderColor = ContextCompat.getColor(activity, R.color.cu_group10_borderColor);
                backgroundDrawable = R.drawable.service10_selector;
            } else if (gravitySrc == resources.getInteger(R.integer.SERVANT11_CONST_ID)) {
                gcolor = ContextCompat.getColor(activity, R.color.cu_group11_hColor);
                textColor = ContextCompat.getColor(activity, R.color.cu_group11_lColor);
                borderColor = ContextCompat.getColor(activity, R.color.cu_group11_borderColor);
                backgroundDrawable = R.drawable.service11_selector;
            } else if (gravitySrc == resources.getInteger(R.integer.SERVANT12_CONST_ID)) {
                gcolor = ContextCompat.getColor(activity, R.color.cu_group12_hColor);
                textColor = ContextCompat.getColor(activity, R.color.cu_group12_lColor);
                borderColor = ContextCompat.getColor(activity, R.color.cu_group12_borderColor);
                backgroundDrawable = R.drawable.service12_selector;
            } else if (gravitySrc == resources.getInteger(R.integer.SERVANT13_CONST_ID)) {
                gcolor = ContextCompat.getColor(activity, R.color.cu_group13_hColor);
                textColor = ContextCompat.getColor(activity, R.color.cu_group13_lColor);
                borderColor = ContextCompat.getColor(activity, R.color.cu_group13_borderColor);
                backgroundDrawable = R.drawable.service13_selector;
            } else if (gravitySrc == resources.getInteger(R.integer.SERVANT14_CONST_ID)) {
                gcolor = ContextCompat.getColor(activity, R.color.cu_group14_hColor);
                textColor = ContextCompat.getColor(activity, R.color.cu_group14_lColor);
                borderColor = ContextCompat.getColor(activity, R.color.cu_group14_borderColor);
                backgroundDrawable = R.drawable.service14_selector;
            } else if (gravitySrc == resources.getInteger(R.integer.SERVANT15_CONST_ID)) {
                gcolor = ContextCompat.getColor(activity, R.color.cu_group15_hColor);
                textColor = ContextCompat.getColor(activity, R.color.cu_group15_lColor);
                borderColor = ContextCompat.getColor(activity, R.color.cu_group15_borderColor);
                backgroundDrawable = R.drawable.service15_selector;
            }

            final RelativeLayout.LayoutParams reservationParams2 = reservationParams;
            // The button is built with the computed size. The same params object gets the row's
            // top margin before the post, so the posted addView places the block at rowNum.
            final AppointmentButton reservationButton = new AppointmentButton(activity, row.getId(), RESERV_MODE, reservBtnType, reservationParams.width,
                reservationParams.height, scaleDivider, gcolor, textColor, borderColor, backgroundDrawable);
            // viewApptBtnN numbers the blocks in drawing order, starting at 0.
            reservationButton.setContentDescription("viewApptBtn" + addedBtns); addedBtns++;
            reservationParams.topMargin = rowNum;
            handler.post(new Runnable() { public void run() {
                reservation_rows_rl.addView(reservationButton, reservationParams2);
            } });
            // A tap fills the footer from the reservation id stored on the button; a long press
            // opens the appointment menu.
            reservationButton.setOnClickListener(new View.OnClickListener() { public void onClick(View button) {
                showAppointmentFooter(activity, databaseHelper, button, false);
            } });
            reservationButton.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) {
                ((CsAppMl24Activity)activity).showAppointmentSimpleMenuPopup(v);
                return false;
            } });

            // A reminder mode above -1 adds a bell icon. Its size is divided by 0.7 × scaleDivider
            // when the divider exceeds 1.
            if (row.getValues().getAsInteger(resources.getString(R.string.tc_reminder_mode)) > -1) {
                RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(
                        resources.getDimensionPixelSize(R.dimen.rmdIcon_size), resources.getDimensionPixelSize(R.dimen.rmdIcon_size));
                if (scaleDivider > 1) {
                    float divider = 0.7f;
                    layParams.width = (int) (resources.getDimensionPixelSize(R.dimen.rmdIcon_size) / (scaleDivider * divider));
                    layParams.height = (int) (resources.getDimensionPixelSize(R.dimen.rmdIcon_size) / (scaleDivider * divider));
                }
                // The bell sits two button top margins below the block's top. In half-day mode,
                // unless the block is cut on the left, it is inset from the block's left edge by
                // the block's height; otherwise by one padding.
                layParams.topMargin = reservationParams2.topMargin + 2 * (resources.getDimensionPixelSize(R.dimen.reserv_btn_topMargin));
                layParams.leftMargin = reservationParams2.leftMargin;
                if (RESERV_MODE == ReservationMode.RESERV_MODE_FROM_HALF_DAY && reservBtnType != BlockShape.BOOTH_LR_CUT && reservBtnType != BlockShape.SQUARE_LEFT_CUT) {
                    layParams.leftMargin += reservationParams2.height;
                } else {
                    layParams.leftMargin += resources.getDimensionPixelSize(R.dimen.dialog_btn_padding);
                }
                layParams.alignWithParent = false;

                final RelativeLayout.LayoutParams layParams1 = layParams;
                final ImageView bell_icon = new ImageView(activity);
                bell_icon.setImageResource(R.drawable.bell);
                bell_icon.setBackgroundColor(0x16000000);
                handler.post(new Runnable() { public void run() {
                    reservation_rows_rl.addView(bell_icon, layParams1);
                } });
            }
            // An SMS reminder gets a smaller icon, 0.7 of the reminder icon size, inset by an
            // extra half padding.
            if (row.getValues().getAsInteger(resources.getString(R.string.tc_sms_reminder_mode)) > -1) {
                RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(
                        (int) (resources.getDimensionPixelSize(R.dimen.rmdIcon_size) * 0.7F), (int) (resources.getDimensionPixelSize(R.dimen.rmdIcon_size) * 0.7F));
                if (scaleDivider > 1) {
                    float divider = 0.7f;
                    layParams.width = (int) (resources.getDimensionPixelSize(R.dimen.rmdIcon_size) * 0.7F / (scaleDivider * divider));
                    layParams.height = (int) (resources.getDimensionPixelSize(R.dimen.rmdIcon_size) * 0.7F / (scaleDivider * divider));
                }
                layParams.topMargin = reservationParams2.topMargin + (int) (resources.getDimensionPixelSize(R.dimen.smsrmdIcon_topMarginOffset) +
                        resources.getDimensionPixelSize(R.dimen.reserv_btn_topMargin) * 1.0 / scaleDivider);
                layParams.leftMargin = reservationParams2.leftMargin;
                double divider = 0.5;
                layParams.leftMargin += (int) (divider * (resources.getDimensionPixelSize(R.dimen.dialog_btn_padding)));
                if (RESERV_MODE == ReservationMode.RESERV_MODE_FROM_HALF_DAY && reservBtnType != BlockShape.BOOTH_LR_CUT && reservBtnType != BlockShape.SQUARE_LEFT_CUT) {
                    layParams.leftMargin += reservationParams2.height;
                } else {
                    layParams.leftMargin += resources.getDimensionPixelSize(R.dimen.dialog_btn_padding);
                }
                layParams.alignWithParent = false;

                final RelativeLayout.LayoutParams layParams1 = layParams;
                final ImageView smsRmdIcon = new ImageView(activity);
                smsRmdIcon.setImageResource(R.drawable.auto_sms_gray);
                handler.post(new Runnable() { public void run() {
                    reservation_rows_rl.addView(smsRmdIcon, layParams1);
                } });
            }

            // White, single-line label, scaled like the date buttons.
            final TextView tw = new TextView(activity);
            tw.setTextAppearance(activity, R.style.appointment_item_ok_style);
            tw.setTextColor(Color.WHITE);
            tw.setSingleLine();
            if (scaleDivider == 1) {
                tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (tw.getTextSize() / scaleDivider));
            } else {
                float divider = 0.75f;
                tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (tw.getTextSize() / (divider * scaleDivider)));
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The label sits below the block's top by the button top margin plus the label offset,
            // divided by scaleDivider at scale 1 or by 0.7 × scaleDivider otherwise.
            if (scaleDivider == 1) {
                params.topMargin = reservationParams2.topMargin +
                        (int) ((resources.getDimensionPixelSize(R.dimen.reserv_btn_topMargin) +
                                resources.getDimensionPixelSize(R.dimen.rsvBtnLabel_topMarginOffset)) / scaleDivider);
            } else {
                float divider = 0.7f;
                params.topMargin = reservationParams2.topMargin +
                        (int) ((resources.getDimensionPixelSize(R.dimen.reserv_btn_topMargin) +
                                resources.getDimensionPixelSize(R.dimen.rsvBtnLabel_topMarginOffset)) / (divider * scaleDivider));
            }
            // The label's left offset follows the same rule as the icons: the block height in
            // half-day mode for shapes not cut on the left, otherwise one padding.
            params.leftMargin = reservationParams2.leftMargin;
            String selectedTitle = cuName;
            if (RESERV_MODE == ReservationMode.RESERV_MODE_FROM_HALF_DAY) {
                if (reservBtnType != BlockShape.BOOTH_LR_CUT && reservBtnType != BlockShape.SQUARE_LEFT_CUT) {
                    params.leftMargin += reservationParams2.height;
                } else {
                    params.leftMargin += resources.getDimensionPixelSize(R.dimen.dialog_btn_padding);
                }
            } else {
                params.leftMargin += resources.getDimensionPixelSize(R.dimen.dialog_btn_padding) * 1;
            }
            params.alignWithParent = false;

            // When either reminder icon is present, the label also skips the icon space,
            // multiplied by 0.8 × scaleDivider when the divider is not 1. Without icons it moves
            // one more padding.
            if (row.getValues().getAsInteger(resources.getString(R.string.tc_reminder_mode)) > -1 ||
                    row.getValues().getAsInteger(resources.getString(R.string.tc_sms_reminder_mode)) > -1) {
                if (scaleDivider == 1) {
                    params.leftMargin += iconSize1;
                } else {
                    float sizeFactor = 0.8f;
                    params.leftMargin += sizeFactor * scaleDivider * iconSize1;
                }
            } else {
                params.leftMargin += resources.getDimensionPixelSize(R.dimen.dialog_btn_padding) * 1;
            }

            // The label width starts at the block width and loses the icon space when icons are
            // present. In half-day mode it then loses the block height once for a one-side cut
            // shape and twice for other shapes. In entire-day mode it loses 10/25 or 10/20 of the
            // height instead: a 50 px high SQUARE block gives up 25 px.
            params.width = reservationParams2.width;
            if (row.getValues().getAsInteger(resources.getString(R.string.tc_reminder_mode)) > -1 ||
                    row.getValues().getAsInteger(resources.getString(R.string.tc_sms_reminder_mode)) > -1) {
                params.width = (int) (scaleDivider == 1 ? params.width - iconSize1 : params.width - 0.8F * scaleDivider * iconSize1);
            }
            if (RESERV_MODE == ReservationMode.RESERV_MODE_FROM_HALF_DAY) {
                if (reservBtnType == BlockShape.SQUARE_LEFT_CUT || reservBtnType == BlockShape.SQUARE_RIGHT_CUT) {
                    params.width = params.width - reservationParams2.height;
                } else {
                    params.width = params.width - (2 * reservationParams2.height);
                }
            } else {
                if (reservBtnType == BlockShape.SQUARE_LEFT_CUT || reservBtnType == BlockShape.SQUARE_RIGHT_CUT) {
                    params.width = params.width - 10 * reservationParams2.height / 25;
                } else {
                    params.width = params.width - 10 * reservationParams2.height / 20;
                }
            }

            if (params.width < 0) {
                params.width = 0;
            }
            // Widths under 10 px, negative ones included, become 0, which hides the label.
            if (params.width < 10) {
                params.width = 0;
            }

            // Title mode uses the reservation title; if it is empty, it falls back to the customer
            // name and then to the servant name. Name mode uses the customer name, or the servant
            // name when the customer name is empty. Any other option uses the servant name.
            if (labelDisplayOption == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
                selectedTitle = row.getValues().getAsString(resources.getString(R.string.tc_reservation_title));
                if (selectedTitle.length() == 0) {
                    if (cuName.length() == 0) {
                        selectedTitle = srvcName;
                    } else {
                        selectedTitle = cuName;
                    }
                }
            } else if (labelDisplayOption == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
                if (cuName.length() != 0) {
                    selectedTitle = cuName;
                } else {
                    selectedTitle = srvcName;
                }
            } else {
                selectedTitle = srvcName;
            }

            final String title = selectedTitle;
            final RelativeLayout.LayoutParams params1 = params;
            handler.post(new Runnable() { public void run() {
                tw.setText(title);
                reservation_rows_rl.addView(tw, params1);
            } });
        }

        // The rows container is set to numDaysOnMainView column pitches wide, posted after all the
        // block views.
        final ViewGroup.LayoutParams reservationRowsLayoutParams = reservation_rows_rl.getLayoutParams();
        reservationRowsLayoutParams.width = (slotWidth + marginWidth) * numDaysOnMainView;

        handler.post(new Runnable() { public void run() {
            reservation_rows_rl.setLayoutParams(reservationRowsLayoutParams);
        } });
    }

    /**
     * Rebuilds the left bar with one ResourceButton per available resource and returns a map from
     * resource id to that row's top in pixels; drawAppointments and drawGridLines rely on this map
     * and on the rowSpacing set here. Unlike the other draw methods, it adds and measures views
     * directly, so it must run on the thread that owns those views. Rows are stacked at a fixed
     * pitch, every button is widened to the widest measured label, and the rows container gets the
     * bar's measured height as its minimum.
     */
    public static HashMap<Long, Integer> drawResourceButtons(final Activity activity, DatabaseHelper databaseHelper,
                                                             DbInitializer initializer, final Handler handler) {
        float scaleDivider = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getFloat(activity.getString(R.string.shPref_scaleDivider), 1);
        final HashMap<Long, Integer> reservsOrdMap = new HashMap<>();
        int curYPos = 0;
        final RelativeLayout srvcsLeftBar = activity.findViewById(R.id.srvcs_left_bar_rl);
        // Row height, divided by 0.7 × scaleDivider only when the divider exceeds 1.
        int srvc_btn_height = activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
        if (scaleDivider > 1) {
            double divider = 0.7;
            srvc_btn_height = (int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) / (divider * scaleDivider));
        }

        srvcsLeftBar.removeAllViews();
        ArrayList<ReservationPetRow> servantsList = ResourceTable.getAllResources(activity, databaseHelper);
        // A null resource list returns an empty map and leaves rowSpacing unchanged.
        if (servantsList == null) return reservsOrdMap;

        rowSpacing = -1;  // it will be set further in the loop
        int rowCounter = 0;
        int btnCount = 0;
        int maxWidth = 0;

        for (ReservationPetRow row : servantsList) {
            // Resources whose available flag is 0 get no row and no map entry, and do not advance
            // curYPos.
            if (row.getValues().getAsInteger(activity.getString(R.string.tc_res_available)) == 0) {
                continue;
            }
            // The map value is the row's top in pixels, so stored rows are evenly spaced by
            // addedSpace.
            reservsOrdMap.put(Long.valueOf(row.getId()), new Integer(curYPos));

            if (btnCount > 0 && rowSpacing == -1) {
                rowSpacing = curYPos - rowCounter;
            }
            rowCounter = curYPos;

            RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, srvc_btn_height - (int) (0.5f * activity.getResources().getDimensionPixelSize(R.dimen.reserv_btn_topMargin)));
            buttonLayoutParams.topMargin = curYPos;

            // The pitch is the row height plus half the top margin, and the button is half a
            // margin shorter than the row height. With a height of 60 and a margin of 10, rows sit
            // at 0, 65 and 130, buttons are 55 px tall and rowSpacing is 65.
            int addedSpace = activity.getResources().getDimensionPixelSize(R.dimen.reserv_btn_topMargin)/2 + srvc_btn_height;
            curYPos += addedSpace;
            if (rowSpacing == -1) rowSpacing = addedSpace;

            if (row.getValues().getAsInteger(activity.getResources().getString(R.string.tc_res_available)) == 0) {
                continue;
            }

            final ResourceButton servantButton = new ResourceButton(activity, row.getId());
            servantButton.setTextAppearance(activity, R.style.appointment_item_ok_style);
            // A stored colour of -1 means the selector drawable with white text; any other value
            // is used as the background, with the stored text colour.
            if (-1 == row.getValues().getAsInteger(activity.getString(R.string.tc_res_color))) {
                servantButton.setBackgroundResource(R.drawable.resource_slctr_ds);
                servantButton.setTextColor(Color.WHITE);
            } else {
                servantButton.setBackgroundColor(row.getValues().getAsInteger(activity.getString(R.string.tc_res_color)));
                servantButton.setTextColor(row.getValues().getAsInteger(activity.getString(R.string.tc_res_textcolor)));
            }
            servantButton.setMinEms(3);
            servantButton.setText("" + row.getValues().getAsString(activity.getResources().getString(R.string.tc_res_shortName)));
            // srvcBtnN numbers only the buttons actually added, starting at 0.
            servantButton.setContentDescription("srvcBtn" + btnCount); btnCount++;
            servantButton.setSingleLine();
            servantButton.setGravity(Gravity.CENTER);
            servantButton.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
            if (scaleDivider == 1) {
                servantButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (servantButton.getTextSize() / scaleDivider));
            } else {
                float divider = 0.75f;
                servantButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (servantButton.getTextSize() / (divider * scaleDivider)));
            }
            // A tap shows the resource in the footer: its short name, notes, price text and
            // colours. It hides the fields used only by appointments, and the payments fragment,
            // then opens the panel.
            servantButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                ResourceButton rb = ((ResourceButton) v);

                ContentValues resource = ResourceTable.getResourceValues(rb.resourceId, activity, databaseHelper);
                String shortName = resource.getAsString(activity.getResources().getString(R.string.tc_res_shortName));
                String notes = resource.getAsString(activity.getResources().getString(R.string.tc_res_note));
                String priceData = ResourcePriceDao.getPriceText(rb.resourceId, activity, databaseHelper);

                TextView fotter_tw = activity.findViewById(R.id.fotter_hour_tv);
                fotter_tw.setText(shortName);
                fotter_tw = activity.findViewById(R.id.fotter_dur_tv);
                fotter_tw.setText("");
                (activity.findViewById(R.id.fotter_dur_tv)).setVisibility(View.GONE);

                int bgcolor  = resource.getAsInteger(activity.getString(R.string.tc_res_color));
                int textcolor = resource.getAsInteger(activity.getString(R.string.tc_res_textcolor));

                // As on the bar button, a -1 background selects the default drawable and forces
                // white text.
                if (bgcolor == -1) {
                    (activity.findViewById(R.id.fotter_btn)).setBackgroundResource(R.drawable.resource_slctr_ds);
                    textcolor = Color.WHITE;
                } else {
                    (activity.findViewById(R.id.fotter_btn)).setBackgroundColor(bgcolor);
                }

                ((TextView) activity.findViewById(R.id.fotter_hour_tv)).setTextColor(textcolor);
                ((TextView) activity.findViewById(R.id.fotter_pet_name)).setText("");
                (activity.findViewById(R.id.fotter_pet_name)).setVisibility(View.GONE);
                ((TextView) activity.findViewById(R.id.fotter_cu_name)).setText(notes);
                ((TextView) activity.findViewById(R.id.fotter_text)).setText(priceData);
                ((TextView) activity.findViewById(R.id.fotter_text2)).setText("");

                activity.findViewById(R.id.listview_footerA).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.payments_fragment).setVisibility(View.GONE);
                (activity.findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.GONE);
                ((TextView) activity.findViewById(R.id.fotter_rsc_name)).setText("");
                (activity.findViewById(R.id.fotter_rsc_name)).setVisibility(View.GONE);

                showFooterPanel(activity);
            } });
            srvcsLeftBar.addView(servantButton, buttonLayoutParams);

            final ViewGroup.LayoutParams layoutParams = servantButton.getLayoutParams();
            // Measured with UNSPECIFIED specs to get the button's natural width; maxWidth keeps
            // the largest.
            servantButton.measure(View.MeasureSpec.makeMeasureSpec(layoutParams.width, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(layoutParams.height, View.MeasureSpec.UNSPECIFIED));
            if (maxWidth < servantButton.getMeasuredWidth()) maxWidth = servantButton.getMeasuredWidth();
        }

        final ViewGroup.LayoutParams layoutParams = srvcsLeftBar.getLayoutParams();
        srvcsLeftBar.measure(View.MeasureSpec.makeMeasureSpec(layoutParams.width, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(layoutParams.height, View.MeasureSpec.UNSPECIFIED));
        final RelativeLayout reservRowsRl = activity.findViewById(R.id.reservation_rows_rl);

        // The rows container is at least as tall as the left bar, so the grid area covers every
        // resource row.
        reservRowsRl.setMinimumHeight(srvcsLeftBar.getMeasuredHeight());

        // Every button gets the widest width, so the bar forms one even column.
        for (int i= 0; i < srvcsLeftBar.getChildCount(); i++) {
            if (srvcsLeftBar.getChildAt(i) instanceof Button) {
                Button currButton = (Button) srvcsLeftBar.getChildAt(i);
                currButton.setMinWidth(maxWidth);
            }
        }

        // Gap padding, divided by 0.7 × scaleDivider when the divider exceeds 1.
        int paddg = activity.getResources().getDimensionPixelSize(R.dimen.cal_menu_btn_xl_padding);
        if (scaleDivider > 1) {
            float sizeFactor = 0.7f;
            paddg = (int) (activity.getResources().getDimensionPixelSize(R.dimen.cal_menu_btn_xl_padding) / (scaleDivider * sizeFactor));
        }

        final int pdd = paddg;
        final int count = reservsOrdMap.size();
        handler.post(new Runnable() { public void run() {
            activity.findViewById(R.id.gap_view1).setPadding(pdd, pdd, pdd, pdd);

            // With no rows, the gap view and the bar get a fixed width based on twice
            // fc_fileIcon_minWidth. Otherwise the gap matches the bar's measured width minus one
            // padding.
            if (count == 0) {
                activity.findViewById(R.id.gap_view1).getLayoutParams().width =
                        2 * activity.getResources().getDimensionPixelSize(R.dimen.fc_fileIcon_minWidth) - activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
                srvcsLeftBar.getLayoutParams().width = 2 * activity.getResources().getDimensionPixelSize(R.dimen.fc_fileIcon_minWidth);
            } else {
                activity.findViewById(R.id.gap_view1).getLayoutParams().width = (srvcsLeftBar.getMeasuredWidth() - activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
            }
            activity.findViewById(R.id.gap_view1).invalidate();
        } });

        return reservsOrdMap;
    }


    /**
     * Fills cache_layout with a CacheButton for each reservation whose state is
     * APPOINTMENT_STATE_IN_CACHE. Each button is labelled using the same label option as the grid
     * blocks and gets the drawable for its reservation's group. A tap marks that button selected
     * (yellow text, selected flag), clears the others, then shows the footer in cache-queue style;
     * a long press opens the cached-reservation menu.
     */
    public static void drawCacheQueue(final Activity activity, DatabaseHelper databaseHelper,
                                      DbInitializer initializer, final Handler handler) {
        Resources resources = activity.getResources();
        final LinearLayout cache_layout = activity.findViewById(R.id.cache_layout);
        handler.post(new Runnable() { public void run() { cache_layout.removeAllViews(); } });

        ArrayList<ReservationPetRow> rows = ReservationRepository.getReservationsInRange(-9999L, -9999L, activity, databaseHelper,
                -1L, -1L, activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));
        // A null result leaves the queue empty once the posted removeAllViews runs.
        if (rows == null) return;
        // All queue buttons share one params object: 0.6 of the appointment minimum width, at the
        // appointment minimum height.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                (int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth) * 0.6F),
                activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight));
        btnParams.leftMargin = 5;
        btnParams.rightMargin = 5;

        // Declared outside the loop, so a reservation whose user or servant is missing shows the
        // names from the previous reservation.
        String cuName = "";
        String servant = "";
        int PRESENTATION_OPTION = Integer.parseInt(initializer.getConfigValue(activity.getString(R.string.app_cfg_param_use_as_label)));
        HashMap<Long, Integer> drawables = ServantDao.getServantDrawables(activity, databaseHelper);
        int cCounter = 0;
        for(final ReservationPetRow row : rows) {
            final CacheButton reservationButton = new CacheButton(activity, row.getId());
            ContentValues cu = UserTable.readUser(row.getValues().getAsLong(resources.getString(R.string.tc_reservation_user_id)), activity, databaseHelper);
            if (cu != null) {
                cuName = cu.getAsString(resources.getString(R.string.tc_user_surname));
                cuName += " " + cu.getAsString(resources.getString(R.string.tc_user_name));
                ContentValues servtant = ServantDao.getServantById(
                        cu.getAsLong(resources.getString(R.string.tc_user_group_dbId)), activity, databaseHelper);

                if (servtant != null) {
                    servant = servtant.getAsString(resources.getString(R.string.tc_servant_name));
                }
            }

            // Unlike the grid labels, title mode here has no fallback when the title is empty.
            String presentationTitle = cuName;
            if (PRESENTATION_OPTION == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
                presentationTitle = row.getValues().getAsString(resources.getString(R.string.tc_reservation_title));
            } else if (PRESENTATION_OPTION == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
                presentationTitle = cuName;
            } else {
                presentationTitle = servant;
            }

            reservationButton.setTextAppearance(activity, R.style.cache_queue_item_style);
            // The drawable is looked up by the reservation's group id; a group missing from the
            // map unboxes null and throws NullPointerException.
            int drawable = drawables.get(row.getValues().getAsLong(resources.getString(R.string.tc_rsv_group_dbId)));
            reservationButton.setBackgroundResource(drawable);
            reservationButton.setContentDescription("cacheApptBtn" + cCounter); cCounter++;
            reservationButton.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft), 1,
                    activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft), 1);
            reservationButton.setMaxLines(1);
            reservationButton.setSingleLine();
            reservationButton.setEllipsize(TextUtils.TruncateAt.END);
            final String label = presentationTitle;
            handler.post(new Runnable() { public void run() { reservationButton.setText(label);
                cache_layout.addView(reservationButton, btnParams);
            } });

            reservationButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Casting every child to CacheButton holds because this method adds only
                // CacheButtons to cache_layout.
                for (int i=0; i < cache_layout.getChildCount(); i++) {
                    ((CacheButton) cache_layout.getChildAt(i)).setTextColor(0xffece5fa);
                    ((CacheButton) cache_layout.getChildAt(i)).selected = false;
                }
                ((CacheButton)v).setTextColor(0xffffff00);
                ((CacheButton)v).selected = true;

                showAppointmentFooter(activity, databaseHelper, v, true);
            } });
            reservationButton.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    ((CsAppMl24Activity)activity).showCachedReservationMenuPopup(v);
                    return false;
                }
            });
        }
    }

    /**
     * Restores each date button's text colour to the today colour or the normal theme colour,
     * undoing the selected colour set by highlightTouched. The row touch listener calls it for
     * every action other than ACTION_DOWN.
     */
    static void refreshDateColors(Activity activity) {
        RelativeLayout srvcsLeftBar = activity.findViewById(R.id.srvcs_left_bar_rl);
        for (int i= 0; i < srvcsLeftBar.getChildCount(); i++) {
            if (srvcsLeftBar.getChildAt(i) == null) continue;
            if (srvcsLeftBar.getChildAt(i) instanceof ResourceButton) {
            }
        }

        LinearLayout buttonsLayout = activity.findViewById(R.id.date_buttons_ll);
        for (int i= 0; i < buttonsLayout.getChildCount(); i++) {
            DateButton button;
            if (buttonsLayout.getChildAt(i) instanceof DateButton) {
                if (((DateButton) buttonsLayout.getChildAt(i)).isToday) {
                    button = ((DateButton) buttonsLayout.getChildAt(i));
                    button.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.mainCalDaysBarDayBtnTodayTextColor));
                } else {
                    button = ((DateButton) buttonsLayout.getChildAt(i));
                    button.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.mainCalDaysBarDayBtnTextColor));
                }
            }
        }
    }

    /**
     * Maps a touch in reservation_rows_rl to a resource and a day. y is compared with each
     * resource button's top and bottom; those buttons use the same top offsets that appointment
     * blocks get from the map, and a match stores selectedResourceId. x is compared with each date
     * button's left and right, which line up with the columns; the matching button gets the
     * selected colour and the rest revert. Both bounds are excluded, so a touch exactly on an edge
     * matches neither neighbour.
     */
    static void highlightTouched(Activity activity, int x, int y) {
        RelativeLayout srvcsLeftBar = activity.findViewById(R.id.srvcs_left_bar_rl);

        for (int i= 0; i < srvcsLeftBar.getChildCount(); i++) {
            if (srvcsLeftBar.getChildAt(i) == null) continue;

            if (srvcsLeftBar.getChildAt(i) instanceof ResourceButton) {
                if (y > ((ResourceButton) srvcsLeftBar.getChildAt(i)).getTop() &&
                    y < ((ResourceButton) srvcsLeftBar.getChildAt(i)).getBottom()) {
                    selectedResourceId = ((ResourceButton) srvcsLeftBar.getChildAt(i)).resourceId;
                }
            }
        }

        LinearLayout buttonsLayout = activity.findViewById(R.id.date_buttons_ll);
        for (int i= 0; i < buttonsLayout.getChildCount(); i++) {
            if (buttonsLayout.getChildAt(i) instanceof DateButton) {
                if (x > ((DateButton) buttonsLayout.getChildAt(i)).getLeft() &&
                        x < ((DateButton) buttonsLayout.getChildAt(i)).getRight()) {
                    ((DateButton) buttonsLayout.getChildAt(i)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.mainCalDaysBarDayBtnSelectedTextColor));
                } else {
                    if (((DateButton) buttonsLayout.getChildAt(i)).isToday) {
                        ((DateButton) buttonsLayout.getChildAt(i)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.mainCalDaysBarDayBtnTodayTextColor));
                    } else {
                        ((DateButton) buttonsLayout.getChildAt(i)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.mainCalDaysBarDayBtnTextColor));
                    }
                }
            }
        }
    }

    /**
     * Shows the days starting at the given date: it hides the footer, shows the add button,
     * redraws the date bar, then starts a background load for the same date. It returns quietly if
     * the activity, helpers or map are null; the handler is not checked. Visibility is changed
     * directly, so it must run on the UI thread, as it does when DateRefreshRunnable calls it
     * through the handler.
     */
    public static void showDayView(final Activity activity, final DatabaseHelper databaseHelper, final DbInitializer initializer,
                                   final Handler handler, final int year, final int month, final int day,
                                   HashMap<Long, Integer> reservMap) {
        if (activity == null || databaseHelper == null || initializer == null || reservMap == null) return;
        activity.findViewById(R.id.listview_footerA).setVisibility(View.GONE);
        activity.findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);

        drawDateButtons(activity, databaseHelper, initializer, handler, reservMap, year, month, day);
        startLoadTask(activity, databaseHelper, initializer, handler, reservMap, year, month, day);
    }

    /**
     * Fills the footer panel with one reservation's details and shows it. The reservation id comes
     * from an AppointmentButton or a CacheButton; any other view leaves it at -1. Nothing changes
     * if the reservation or its user cannot be read. isInCacheQueue only switches the date and
     * resource text to the yellow colours.
     */
    public static void showAppointmentFooter(Activity activity, DatabaseHelper dbHelper, View button, boolean isInCacheQueue) {
        long rId = -1;
        if (button instanceof AppointmentButton) {
            AppointmentButton appointmentButton = ((AppointmentButton) button);
            rId = appointmentButton.reservationId;
        } else if (button instanceof CacheButton) {
            CacheButton cacheButton = ((CacheButton) button);
            rId = cacheButton.reservationId;
        }
        ContentValues reservationValues = ReservationRepository.getReservationValues(rId, activity, dbHelper);
        if (reservationValues == null) return;

        ContentValues cuValues = UserTable.readUser(reservationValues.getAsLong(activity.getString(R.string.tc_reservation_user_id)), activity, dbHelper);
        if (cuValues == null) return;

        final TextView fotter_rsv_pet_tw = activity.findViewById(R.id.fotter_pet_name);
        fotter_rsv_pet_tw.setVisibility(View.VISIBLE);
        fotter_rsv_pet_tw.setText(ReservationRepository.getPetNames(rId, activity, dbHelper));

        ArrayList<ContactInfo> rcv = ReservationRepository.getReservationContacts(rId, activity, dbHelper);
        String receivers = "";

        // Contacts are joined one per line. Type -1 gets a "*  " prefix, type 2 is wrapped in
        // parentheses and other types get "-  "; each entry ends in " / value", e.g. "*  Label /
        // value".
        for (int i = 0; i < rcv.size(); i++) {
            if (!receivers.isEmpty()) {
                receivers += "\n";
            }
            if (rcv.get(i).getType() == -1) {
                receivers += "*  " + rcv.get(i).getLabel();
            } else if (rcv.get(i).getType() == 2) {
                receivers += "   ( " + rcv.get(i).getLabel() + " )";
            } else {
                receivers += "-  " + rcv.get(i).getLabel();
            }
            receivers += " / " + rcv.get(i).getValue();
        }

        final TextView fotter_rsv_cu_tw = activity.findViewById(R.id.fotter_cu_name);
        fotter_rsv_cu_tw.setText(receivers);

        // When total, advance and deposit are all zero, the four price labels are cleared and the
        // payments fragment hidden. Otherwise PriceSummary fills the labels from the stored
        // amounts, discount included.
        if ((Double)reservationValues.getAsDouble(activity.getString(R.string.tc_rsv_paymentTotal)) == 0 &&
            (Double)reservationValues.getAsDouble(activity.getString(R.string.tc_rsv_paymentAdvance)) == 0 &&
            (Double)reservationValues.getAsDouble(activity.getString(R.string.tc_rsv_paymentDeposit)) == 0) {

            int[] ids = {R.id.total_price_tv, R.id.pay_advance_tv, R.id.pay_rest_tv, R.id.pay_deposit_tv};
            for (int i = 0; i < ids.length; i++) {
                TextView tv = activity.findViewById(ids[i]);
                tv.setText("");
            }
            activity.findViewById(R.id.payments_fragment).setVisibility(View.GONE);
        } else {
            PriceSummary operManager = new PriceSummary();
            operManager.updatePriceLabels(activity, reservationValues.getAsString(activity.getString(R.string.tc_rsv_paymentUnit)),
                    reservationValues.getAsDouble(activity.getString(R.string.tc_rsv_paymentTotal)),
                    reservationValues.getAsDouble(activity.getString(R.string.tc_rsv_paymentDiscount)),
                    reservationValues.getAsDouble(activity.getString(R.string.tc_rsv_paymentAdvance)),
                    reservationValues.getAsDouble(activity.getString(R.string.tc_rsv_paymentDeposit)));
            activity.findViewById(R.id.payments_fragment).setVisibility(View.VISIBLE);
        }

        String srvcs = ReservationRepository.getServiceNames(rId, reservationValues.getAsString(activity.getString(R.string.tc_rsv_srvcs)), activity, dbHelper);

        // The services line is hidden when the stored service list or its resolved names are
        // empty.
        if (reservationValues.getAsString(activity.getString(R.string.tc_rsv_srvcs)).isEmpty() || srvcs.isEmpty()) {
            (activity.findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.GONE);
        } else {
            (activity.findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.fotter_srvcs_tv)).setText(srvcs);
        }
        ((TextView) activity.findViewById(R.id.fotter_text)).setText(reservationValues.getAsString(activity.getString(R.string.tc_reservation_note)));
        ((TextView) activity.findViewById(R.id.fotter_text2)).setText(reservationValues.getAsString(activity.getString(R.string.tc_rsv_progress_note)));

        // The footer background uses the drawable for the reservation group's servant const id; it
        // is left unchanged if the group is not found.
        ContentValues servantValues = ServantDao.getServantById(reservationValues.getAsLong(activity.getString(R.string.tc_rsv_group_dbId)), activity, dbHelper);
        if (servantValues != null) {
            int drawable = ServantDao.getServantDrawable(activity, servantValues.getAsInteger(activity.getResources().getString(R.string.tc_servant_const_id)));
            ((LinearLayout) activity.findViewById(R.id.fotter_btn)).setBackgroundResource(drawable);
        }

        ((Integer) reservationValues.get(activity.getString(R.string.tc_reservation_duration))).intValue();
        Calendar calendar = Calendar.getInstance();
        // The date is shown as a two-letter weekday above the day and short month, built as in
        // drawDateButtons.
        calendar.set(Calendar.HOUR_OF_DAY, 0); calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.YEAR, reservationValues.getAsInteger(activity.getString(R.string.tc_reservation_year)));
        calendar.set(Calendar.MONTH, (int)reservationValues.getAsInteger(activity.getString(R.string.tc_reservation_month)));
        calendar.set(Calendar.DAY_OF_MONTH, (int)reservationValues.getAsInteger(activity.getString(R.string.tc_reservation_day)));
        String dayOfWeek = String.format(Locale.getDefault(),"%ta", calendar, calendar).substring(0, 1).toUpperCase();
        if (String.format(Locale.getDefault(),"%ta", calendar, calendar).length() > 1) {
            dayOfWeek = dayOfWeek + String.format(Locale.getDefault(), "%ta", calendar, calendar).substring(1, 2).toLowerCase();
        }
        String  day = String.format(Locale.getDefault(), "%te %tb", calendar, calendar);
        String footerTitle = dayOfWeek + "\n" + day;

        // Duration in days, formatted by DateTimeFormats.
        String durationText = DateTimeFormats.formatDayCount(activity, reservationValues.getAsInteger(activity.getString(R.string.tc_reservation_duration)));

        String resourceShortName = "";
        String resourceNotes = "";

        ContentValues resourceValues = ResourceTable.getResourceValues(reservationValues.getAsLong(activity.getString(R.string.tc_reservation_srvc_id)), activity, dbHelper);
        // Resource notes longer than 150 characters are cut to 150 followed by " ...", and joined
        // to the short name with "  /  ". If the resource is missing, the field keeps its previous
        // text and visibility.
        if (resourceValues != null && resourceValues.size() > 0) {
            resourceShortName = resourceValues.getAsString(activity.getString(R.string.tc_res_shortName));
            resourceNotes = resourceValues.getAsString(activity.getString(R.string.tc_res_note));
            if (!resourceNotes.isEmpty()) {
                if (resourceNotes.length() > 150) {
                    resourceNotes = resourceNotes.substring(0, 150) + " ...";
                }
            }
            ((TextView) activity.findViewById(R.id.fotter_rsc_name)).setText(resourceShortName + "  /  " + resourceNotes);
            ((TextView) activity.findViewById(R.id.fotter_rsc_name)).setVisibility(View.VISIBLE);
        }
        TextView srvcName = activity.findViewById(R.id.fotter_rsc_name);

        if (isInCacheQueue) {
            srvcName.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textYellowColor));
            TextView fotter_tw = activity.findViewById(R.id.fotter_hour_tv);
            fotter_tw.setText(footerTitle);
            fotter_tw = activity.findViewById(R.id.fotter_hour_tv);
            fotter_tw.setTextColor(0xfff0ff00);
        } else {
            srvcName.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));
            TextView fotter_tw = activity.findViewById(R.id.fotter_hour_tv);
            fotter_tw.setText(footerTitle);
            fotter_tw = activity.findViewById(R.id.fotter_hour_tv);
            fotter_tw.setTextColor(Color.WHITE);
        }

        TextView fotter_tw = activity.findViewById(R.id.fotter_dur_tv);
        fotter_tw.setText(durationText);
        fotter_tw = activity.findViewById(R.id.fotter_dur_tv);
        fotter_tw.setTypeface(null, Typeface.BOLD);
        (activity.findViewById(R.id.fotter_dur_tv)).setVisibility(View.VISIBLE);

        showFooterPanel(activity);
    }

    /**
     * Gives the footer its fixed calInfoFotter_height and makes it visible; the callers fill its
     * fields before calling this.
     */
    public static void showFooterPanel(Activity activity) {
        ViewGroup.LayoutParams params = ((LinearLayout) activity.findViewById(R.id.listview_footerA)).getLayoutParams();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;

        params.height = activity.getResources().getDimensionPixelSize(R.dimen.calInfoFotter_height);
        ((LinearLayout) activity.findViewById(R.id.listview_footerA)).setLayoutParams(params);

        ((LinearLayout) activity.findViewById(R.id.listview_footerA)).setLayoutParams(params);
        ((LinearLayout) activity.findViewById(R.id.listview_footerA)).invalidate();
        activity.findViewById(R.id.listview_footerA).setVisibility(View.VISIBLE);
    }
}
