/*
 * Fills the history footer of the activity with the details of one history record, read as
 * ContentValues through HistoryTable.readValues. A record whose reservation-start stamp is -1
 * fills the to-do section, and any other record fills the reservation section, which can include a
 * price block filled by PriceSummary. Each text view gets its value and is made visible, or is
 * cleared and set GONE when the value is null or empty, so no text is left over from the record
 * shown before. The other section is hidden inside the branch, and the chosen one is made visible
 * as the last step.
 */
package app.history;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import gmin.app.reservations.pht.free.R;

import java.util.Calendar;

import app.common.DatabaseHelper;
import app.common.DateTimeFormats;
import app.common.HistoryTable;
import app.common.PriceSummary;
import app.common.UserTable;

public class FooterPopulator {
    public FooterPopulator() {
    }

    /**
     * Reads the record by recordId and writes straight into views found on the activity, so the
     * footer views must be in its current layout. If the record cannot be read, the method returns
     * without touching any view, and the footer keeps whatever it showed before.
     */
    public void populateFooter(Activity activity, DatabaseHelper database, long recordId) {
        ContentValues cv;
        cv = HistoryTable.readValues(recordId, activity, database);
        if (cv == null) return;
        int hideFooterSectionId;
        String str;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(cv.getAsLong(activity.getString(R.string.tc_hist_complete_ts)));
        if (cv.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)) == -1) {
            // apparently TDO action
            if (cv.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)) != -1) {
                // Reached only when a due stamp exists. With -1 the due-date view is cleared and
                // hidden below.
                cal.setTimeInMillis(cv.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));
                cal.setTimeInMillis(cv.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));
                // Uses the date-and-time format, whereas the reservation branch formats only the
                // date. A null or empty result hides the due-date view, just as a missing due
                // stamp does.
                str = DateTimeFormats.formatDateTime(activity, cal);
                if (str != null && !str.isEmpty()) {
                    ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setText(str);
                    ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setText("");
                    ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setVisibility(View.GONE);
                }
            } else {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setText("");
                ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setVisibility(View.GONE);
            }
            // The title, description and progress texts all follow the same pattern: shown when
            // non-empty, otherwise cleared and hidden.
            String t = cv.getAsString(activity.getString(R.string.tc_hist_title));
            if (t != null && !t.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_title_tv)).setText(t);
                ((TextView) activity.findViewById(R.id.fotter_hist_td_title_tv)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_title_tv)).setText("");
                ((TextView) activity.findViewById(R.id.fotter_hist_td_title_tv)).setVisibility(View.GONE);
            }

            t = cv.getAsString(activity.getString(R.string.tc_hist_desc));
            if (t != null && !t.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).setText(t);
                ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).setText("");
                ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).setVisibility(View.GONE);
            }

            t = cv.getAsString(activity.getString(R.string.tc_hist_progress));
            if (t != null && !t.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_progress_tv)).setText(t);
                ((TextView) activity.findViewById(R.id.fotter_hist_td_progress_tv)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_progress_tv)).setText("");
                ((TextView) activity.findViewById(R.id.fotter_hist_td_progress_tv)).setVisibility(View.GONE);
            }

            // Hides the reservation section here and records the to-do section, which is made
            // visible after the branch.
            activity.findViewById(R.id.fotter_rsv_info_ll).setVisibility(View.GONE);
            hideFooterSectionId = R.id.fotter_td_info_ll;
        } else {
            // The employee view is always hidden in the reservation footer because the employee
            // text is appended to the participants line below.
            activity.findViewById(R.id.fotter_rsv_employee_tv).setVisibility(View.GONE);

            cal.setTimeInMillis(cv.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)));
            String resDateText = DateTimeFormats.formatDate(activity, cal);
            resDateText += " / " + cv.getAsInteger(activity.getString(R.string.tc_hist_rsv_dur)) + " ";
            if (cv.getAsLong(activity.getString(R.string.tc_hist_rsv_dur)) == 1) {
                resDateText += activity.getString(R.string.text_dayUnit_day);
            } else {
                resDateText += activity.getString(R.string.text_dayUnit_days);
            }
            ((TextView) activity.findViewById(R.id.fotter_rsv_rsv_label)).setText(resDateText);
            activity.findViewById(R.id.fotter_rsv_rsv_label).setVisibility(View.VISIBLE);

            String eventName = cv.getAsString(activity.getString(R.string.tc_hist_title));
            // Like the other texts, the title is null-checked, so a null title hides the view.
            if (eventName != null && !eventName.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_rsv_title_tv)).setText(eventName);
                activity.findViewById(R.id.fotter_rsv_title_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_title_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_title_tv).setVisibility(View.GONE);
            }

            String adultsChildrenText = "";
            // Counts above zero are listed, and zeros are left out. For example, adults 2 and
            // children 1 give "<adults label>  2 / <children label>  1". Adults 0 and children 1
            // give only the children part, with no separator. With both at 0 the view is hidden.
            if (cv.getAsInteger(activity.getString(R.string.tc_hist_rsv_adults_cnt)) > 0) {
                adultsChildrenText = activity.getString(R.string.text_AdultsC) + "  " + cv.getAsString(activity.getString(R.string.tc_hist_rsv_adults_cnt));
            }
            if (cv.getAsInteger(activity.getString(R.string.tc_hist_rsv_children_cnt)) > 0) {
                if (!adultsChildrenText.isEmpty()) {
                    adultsChildrenText += " / ";
                }
                adultsChildrenText += activity.getString(R.string.text_ChildrenC) + "  " + cv.getAsString(activity.getString(R.string.tc_hist_rsv_children_cnt));
            }
            if (!adultsChildrenText.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_rsv_adults_children_tv)).setText(adultsChildrenText);
                activity.findViewById(R.id.fotter_rsv_adults_children_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_adults_children_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_adults_children_tv).setVisibility(View.GONE);
            }

            String participantsText = "";
            // The participants field holds a user id as decimal text; Long.valueOf parses it
            // before UserTable.formatName turns it into a name. Text that is not a number makes
            // Long.valueOf throw NumberFormatException.
            if (cv.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text)) != null && !cv.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text)).isEmpty()) {
                participantsText = UserTable.formatName(activity, database, Long.valueOf(cv.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text))), 2);
                // A null name is turned into "" so that appending the employee text does not
                // produce the word "null".
                if (participantsText == null || participantsText.isEmpty()) {
                    participantsText = "";
                }
                String employeeTxt = cv.getAsString(activity.getString(R.string.tc_hist_rsv_employee_text));
                if (employeeTxt != null && !employeeTxt.isEmpty()) {
                    // The employee text follows the name after two spaces. If no name is found,
                    // the line starts with those two spaces.
                    participantsText += "  " + employeeTxt;
                }
                ((TextView) activity.findViewById(R.id.fotter_rsv_participants_tv)).setText(participantsText);
                activity.findViewById(R.id.fotter_rsv_participants_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_participants_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_participants_tv).setVisibility(View.GONE);
            }

            String resourceText = cv.getAsString(activity.getString(R.string.tc_hist_rsv_resource_text));
            if (resourceText != null && !resourceText.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_rsv_resource_tv)).setText(resourceText);
                activity.findViewById(R.id.fotter_rsv_resource_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_resource_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_resource_tv).setVisibility(View.GONE);
            }

            String servicesText = cv.getAsString(activity.getString(R.string.tc_hist_rsv_services_text));
            if (servicesText != null && !servicesText.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_rsv_srvcs_tv)).setText(servicesText);
                activity.findViewById(R.id.fotter_rsv_srvcs_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_srvcs_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_srvcs_tv).setVisibility(View.GONE);
            }

            // The payments fragment is shown only if at least one of the four amounts is above
            // zero. When all four are zero or negative, it is hidden and PriceSummary is not
            // called.
            if (cv.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentTotal)) > 0
                || cv.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDiscount)) > 0
                || cv.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentAdvance)) > 0
                || cv.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDeposit)) > 0) {
                PriceSummary priceSummary = new PriceSummary();
                priceSummary.updatePriceLabels(
                        activity,
                        cv.getAsString(activity.getString(R.string.tc_hist_rsv_paymentUnit)),
                        cv.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentTotal)),
                        cv.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDiscount)),
                        cv.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentAdvance)),
                        cv.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDeposit)));
                activity.findViewById(R.id.payments_fragment).setVisibility(View.VISIBLE);
            } else {
                activity.findViewById(R.id.payments_fragment).setVisibility(View.GONE);
            }

            // The description and progress views of the reservation section are separate views
            // from the ones in the to-do section, so each branch fills only its own.
            String descText = cv.getAsString(activity.getString(R.string.tc_hist_desc));
            if (descText != null && !descText.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_rsv_descr_tv)).setText(descText);
                activity.findViewById(R.id.fotter_rsv_descr_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_descr_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_descr_tv).setVisibility(View.GONE);
            }

            String progressText = cv.getAsString(activity.getString(R.string.tc_hist_progress));
            if (progressText != null && !progressText.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_rsv_progress_tv)).setText(progressText);
                activity.findViewById(R.id.fotter_rsv_progress_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_progress_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_progress_tv).setVisibility(View.GONE);
            }

            // reservation info
            activity.findViewById(R.id.fotter_td_info_ll).setVisibility(View.GONE);
            // Records the reservation section to be shown after the branch; the to-do section was
            // hidden on the line above.
            hideFooterSectionId = R.id.fotter_rsv_info_ll;
        }
        // Shows whichever section the branch chose. The other section was already set GONE inside
        // that branch.
        activity.findViewById(hideFooterSectionId).setVisibility(View.VISIBLE);
    }
}
