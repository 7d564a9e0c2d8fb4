/*
 * Binds the history log list in ActHistoryLog, one row per HistoryItem, and handles tapping and
 * multi-selection on those rows. Each bind reads the item's record through HistoryTable.readValues
 * and lays out a reservation row when reservationId is above zero, otherwise a to-do row; it then
 * colours the row by its selected flag and installs a touch listener. A short press on an
 * unselected row asks the activity to show the footer for that record. A long press toggles the
 * item's selected flag and switches the top-right header button between a delete icon, when
 * anything is selected, and the history-period icon. hasSelection and getSelectedIds read the same
 * selected flags that the touch listener writes.
 */
package app.history;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.history.ActHistoryLog;

import java.util.ArrayList;
import java.util.Calendar;

import app.common.DatabaseHelper;
import app.common.DateTimeFormats;
import app.common.HistoryTable;
import app.common.ThemeUtils;
import app.common.UserTable;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    /**
     * The list this adapter instance reads.
     */
    private ArrayList<HistoryItem> items;
    /**
     * Supplies resources, preferences and theme values, the header and footer views outside the
     * rows, and showFooter.
     */
    private ActHistoryLog activity;
    private DatabaseHelper database;

    /**
     * Shared by all rows and set on every ACTION_UP: true after a long press, false after a short
     * one.
     */
    private boolean selectionMode = false;

    /**
     * Keeps the caller's list reference itself. Selection flags toggled here are therefore visible
     * through the caller's list as well.
     */
    public HistoryAdapter(ActHistoryLog activity, DatabaseHelper databaseHelper, ArrayList<HistoryItem> items) {
        this.activity = activity;
        this.database = databaseHelper;
        this.items = items;
    }

    /**
     * An unselected row gets a per-view theme colour for each text. A selected row gets a gray
     * background, and all eight texts turn gray. Called after binding and again after each touch
     * that toggles selection.
     */
    private void applyRowColors(ViewHolder holder, int position) {
        if (!items.get(position).selected) {
            holder.rowLayout.setBackgroundColor(0x112233);
            ((TextView) holder.rowLayout.findViewById(R.id.td_due_date_tv)).setTextColor(       ThemeUtils.getThemeColor(activity, R.attr.textColor_r6));
            ((TextView) holder.rowLayout.findViewById(R.id.grp_name_tv)).setTextColor(          ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
            ((TextView) holder.rowLayout.findViewById(R.id.item_name_tv)).setTextColor(         ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));

            ((TextView) holder.rowLayout.findViewById(R.id.rsv_date_tv)).setTextColor(          ThemeUtils.getThemeColor(activity, R.attr.textColor_r6));
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_resource_name_tv)).setTextColor( ThemeUtils.getThemeColor(activity, R.attr.textColor_r5));
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_employee_tv)).setTextColor(      ThemeUtils.getThemeColor(activity, R.attr.textColor_r5));
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_participants_tv)).setTextColor(  ThemeUtils.getThemeColor(activity, R.attr.textColor_r2));
            ((TextView) holder.rowLayout.findViewById(R.id.updt_comment_tv)).setTextColor(      ThemeUtils.getThemeColor(activity, R.attr.textColor_r3));
        } else {
            holder.rowLayout.setBackgroundColor(0x50B0B0B0);
            int tvIds[] = new int[] {R.id.td_due_date_tv, R.id.grp_name_tv, R.id.item_name_tv, R.id.updt_comment_tv, R.id.rsv_date_tv, R.id.rsv_resource_name_tv, R.id.rsv_employee_tv, R.id.rsv_participants_tv};
            for (int tvId : tvIds) {
                ((TextView) holder.rowLayout.findViewById(tvId)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGrayColor));
            }
        }
    }

    /**
     * Restores the header icon that shows how much history the list covers. The icon comes from
     * the stored history-length setting, which defaults to 3 and so to the 7-day icon; values 1 to
     * 5 each map to one drawable attribute.
     */
    private void updateTopRightIcon() {
        SharedPreferences appSettings;
        appSettings = activity.getSharedPreferences(activity.getPackageName(), 0);
        int logViewPeriod = appSettings.getInt(activity.getString(R.string.appShPref_viewHistoryLogLen), 3);
        int resId = -1;
        switch (logViewPeriod) {
            case 1:
                resId = R.attr.ic_listlen_0d_drawable;
                break;
            case 2:
                resId = R.attr.ic_listlen_2d_drawable;
                break;
            case 3:
                resId = R.attr.ic_listlen_7d_drawable;
                break;
            case 4:
                resId = R.attr.ic_listlen_30d_drawable;
                break;
            case 5:
                resId = R.attr.ic_listlen_all_drawable;
                break;
        }
        ((ImageView) activity.findViewById(R.id.top_right_btn)).setImageResource(ThemeUtils.getThemeResource(activity, resId));
    }

    /**
     * Recycled holders keep the visibility left by their previous bind. Every row view is
     * therefore made visible first, and the branch below hides the views the row type does not
     * use.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ((TextView) holder.rowLayout.findViewById(R.id.rsv_employee_tv)).setVisibility(TextView.VISIBLE); // it will be changed accordingly with the reservation info
        ((TextView) holder.rowLayout.findViewById(R.id.td_due_date_tv)).setVisibility(TextView.VISIBLE);
        ((TextView) holder.rowLayout.findViewById(R.id.grp_name_tv)).setVisibility(TextView.VISIBLE);
        ((TextView) holder.rowLayout.findViewById(R.id.item_name_tv)).setVisibility(TextView.VISIBLE);

        ((TextView) holder.rowLayout.findViewById(R.id.rsv_date_tv)).setVisibility(TextView.VISIBLE);
        ((TextView) holder.rowLayout.findViewById(R.id.rsv_resource_name_tv)).setVisibility(TextView.VISIBLE);
        ((TextView) holder.rowLayout.findViewById(R.id.rsv_participants_tv)).setVisibility(TextView.VISIBLE);
        ((TextView) holder.rowLayout.findViewById(R.id.rsv_employee_tv)).setVisibility(TextView.VISIBLE);

        ContentValues cv;
        int hideTvId;
        Calendar tmpCal;
        long tl;
        tmpCal = Calendar.getInstance();
        // Both branches read the same record by recordId. reservationId only decides which layout
        // and which fields are used.
        if (items.get(position).reservationId > 0) {
            cv = HistoryTable.readValues(items.get(position).recordId, activity, database);
            // If the record cannot be read, texts and the touch listener are cleared, binding
            // stops here, and colours are not set for this position.
            if (cv == null || cv.size() == 0) {
                // If the record cannot be read, the texts and the touch listener are cleared and
                // binding stops, so this row gets no icon update and no colours.
                clearRow(holder);
                return;
            }
            ((ImageView) holder.rowLayout.findViewById(R.id.row_ico)).setImageResource(ThemeUtils.getThemeResource(activity, R.attr.ic_go2cal_drawable));

            tmpCal.setTimeInMillis(cv.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)));
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_date_tv)).setText(DateTimeFormats.formatDate(activity, tmpCal));
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_resource_name_tv)).setText(cv.getAsString(activity.getString(R.string.tc_hist_rsv_resource_text)));

            String participantsText = "";
            // The participants field is parsed as a user id, as in the footer, so text that is not
            // a number throws NumberFormatException here.
            tl = Long.valueOf(cv.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text)));
            participantsText = UserTable.formatName(activity, database, tl, 2);
            if (participantsText == null || participantsText.isEmpty()) {
                participantsText = "";
            }
            String employeeTxt = cv.getAsString(activity.getString(R.string.tc_hist_rsv_employee_text));
            if (employeeTxt != null && !employeeTxt.isEmpty()) {
                participantsText += "  " + employeeTxt;
            }
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_participants_tv)).setText(participantsText);
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_employee_tv)).setVisibility(TextView.GONE);

            ((TextView) holder.rowLayout.findViewById(R.id.td_due_date_tv)).setVisibility(TextView.GONE);
            ((TextView) holder.rowLayout.findViewById(R.id.grp_name_tv)).setVisibility(TextView.GONE);
            // Reservation rows hide the to-do item name through the shared GONE call after the
            // branch; to-do rows hide the employee view that way instead.
            hideTvId = R.id.item_name_tv;
        } else {
            ((ImageView) holder.rowLayout.findViewById(R.id.row_ico)).setImageResource(ThemeUtils.getThemeResource(activity, R.attr.ic_tdl_tasksonly_drawable));
            cv = HistoryTable.readValues(items.get(position).recordId, activity, database);
            if (cv == null || cv.size() == 0) {
                clearRow(holder);
                return;
            }
            // The due stamp is formatted as a date only, whereas the footer shows date and time.
            tmpCal.setTimeInMillis(cv.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));
            ((TextView) holder.rowLayout.findViewById(R.id.td_due_date_tv)).setText(DateTimeFormats.formatDate(activity, tmpCal));
            ((TextView) holder.rowLayout.findViewById(R.id.grp_name_tv)).setText(items.get(position).groupName);
            ((TextView) holder.rowLayout.findViewById(R.id.item_name_tv)).setText(items.get(position).itemName);

            hideTvId = R.id.rsv_employee_tv;
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_date_tv)).setVisibility(TextView.GONE);
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_resource_name_tv)).setVisibility(TextView.GONE);
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_participants_tv)).setVisibility(TextView.GONE);
        }
        ((TextView) holder.rowLayout.findViewById(hideTvId)).setVisibility(TextView.GONE);

        ((TextView) holder.rowLayout.findViewById(R.id.updt_comment_tv)).setText(items.get(position).comment);

        applyRowColors(holder, position);

        // The listener captures this holder and this bind's position. Each listener keeps its own
        // downTime to measure the press.
        holder.rowLayout.setOnTouchListener(new View.OnTouchListener() {
            // short tap shows footer info, long press toggles multi selection
            long downTime;
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Highlights the row while it is pressed. ACTION_CANCEL restores the background
                // only for unselected rows.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    downTime = System.currentTimeMillis();
                    holder.rowLayout.setBackgroundColor(0x55A9A9A9);
                } else if (e.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (!items.get(position).selected) {
                        holder.rowLayout.setBackgroundColor(0xC0C0C0);
                    }
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    // The length of the press decides the action. For example, a 300 ms press
                    // counts as a tap and a 900 ms press counts as a long press, because the limit
                    // is 700 ms.
                    long upTime = System.currentTimeMillis() - downTime;
                    if (upTime < 700) { // ms
                        selectionMode = false;
                        if (!items.get(position).selected) {
                            holder.rowLayout.setBackgroundColor(0xC0C0C0);
                            activity.showFooter(items.get(position).recordId);
                            return true;
                        }
                    } else {
                        // A long press toggles the selected flag of this item, and the header
                        // button below is updated to match.
                        selectionMode = true;
                        if (items.get(position).selected) {
                            items.get(position).selected = false;
                            holder.rowLayout.setBackgroundColor(0xC0C0C0);
                        } else {
                            items.get(position).selected = true;
                        }
                    }
                    applyRowColors(holder, position);
                    // While at least one item is selected, the header button is a clickable trash
                    // button, with a white icon for theme modes below 4 and a black one otherwise.
                    // When the last selection is removed, the button becomes unclickable and shows
                    // the period icon again. In both cases the footer info bar is hidden.
                    if (selectionMode) {
                        if (hasSelection()) {
                            activity.findViewById(R.id.top_right_btn).setBackgroundResource(ThemeUtils.getThemeResource(activity, R.attr.actHeaderSearchButtonBg));
                            activity.findViewById(R.id.top_right_btn).setClickable(true);
                            if (ThemeUtils.getThemeMode(activity) < 4) {
                                ((ImageView) activity.findViewById(R.id.top_right_btn)).setImageResource(R.drawable.ic_trash_white);
                            } else {
                                ((ImageView) activity.findViewById(R.id.top_right_btn)).setImageResource(R.drawable.ic_trash_black);
                            }
                        } else {
                            activity.findViewById(R.id.top_right_btn).setBackgroundResource(ThemeUtils.getThemeResource(activity, R.attr.todoRowBackground));
                            activity.findViewById(R.id.top_right_btn).setClickable(false);
                            updateTopRightIcon();
                        }
                        activity.findViewById(R.id.fotter_infobar_rl).setVisibility(RelativeLayout.GONE);
                    } else {
                        activity.showFooter(items.get(position).recordId);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Empties all eight texts and removes the touch listener, so a row whose record could not be
     * read can neither open the footer nor be selected. Visibility, icon and colours are left as
     * they were.
     */
    private void clearRow(ViewHolder holder) {
        int tvIds[] = new int[] {R.id.td_due_date_tv, R.id.grp_name_tv, R.id.item_name_tv, R.id.updt_comment_tv, R.id.rsv_date_tv, R.id.rsv_resource_name_tv, R.id.rsv_employee_tv, R.id.rsv_participants_tv};
        for (int tvId : tvIds) {
            ((TextView) holder.rowLayout.findViewById(tvId)).setText("");
        }
        holder.rowLayout.setOnTouchListener(null);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot set to false, because RecyclerView attaches the row itself.
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_row, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows.
        return items == null ? 0 : items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowLayout;

        public ViewHolder(LinearLayout v) {
            super(v);
            rowLayout = v;
        }
    }

    /**
     * Scans the whole list. Returns false for an empty list or when no item is selected.
     */
    public boolean hasSelection() {
        for (HistoryItem hi : items) {
            if (hi.selected) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the recordId values of the selected items in list order, not their reservation ids.
     * When nothing is selected, the result is an empty list.
     */
    public ArrayList<Long> getSelectedIds() {
        ArrayList<Long> ts = new ArrayList<>();
        for (HistoryItem hi : items) {
            if (hi.selected) {
                ts.add(hi.recordId);
            }
        }
        return ts;
    }
}
