/*
 * Drives the form that creates, edits or deletes one reservation: its dates, group, customer,
 * pets, resource, extra services, reminders and payments. onCreate reads the intent extras, sets
 * up the defaults for a new reservation and wires every control. Each onStart calls
 * loadReservation, which copies a stored row only into fields still holding their "not set" values
 * (-1, -2, "?" or null), so choices made on screen survive trips to child activities. Dialog
 * callbacks and onActivityResult change those fields and then redraw only the affected sections,
 * and showServices and showResourcePrice feed servicesTotal and resourceTotal into
 * updatePriceSummary. The OK button runs onButtonClick, which checks every requirement in a fixed
 * order, writes the reservation and its pet links between the ReminderService "RM" and "ST"
 * actions, and then finishes.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import app.common.ActivityHelper;
import app.common.AdConsentManager;
import app.common.AutoCompleteHelper;
import app.common.BreedDao;
import app.common.DatabaseHelper;
import app.common.DateTimeFormats;
import app.common.DbInitializer;
import app.common.DeleteDialog;
import app.common.EditDeleteDialog;
import app.common.GroupSelectDialog;
import app.common.PaymentUnitsDialog;
import app.common.CurrencyUnitsDialog;
import app.common.PetDao;
import app.common.PetSelectDialog;
import app.common.PhoneIntents;
import app.common.PurchaseKeys;
import app.common.ReminderDialog;
import app.common.ReservationPetDb;
import app.common.ReservationPetRow;
import app.common.ResourcePriceDao;
import app.common.ResourceSelectionDialog;
import app.common.ResourceTable;
import app.common.ServantDao;
import app.common.ServiceDao;
import app.common.SpeciesDao;
import app.common.ThemeUtils;
import app.common.UserTable;
import app.common.WebCalUpdateState;

import helpers.BatteryOptimiserChecker;
import state.AppointmentStateHelper;
import views.ContactRowLayout;
import model.ServiceItem;

import gmin.app.reservations.pht.free.rmd.ReminderService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AddEditReservationActivity extends Activity {
    /**
     * Kept as a field so the anonymous listeners and callbacks below can reach the activity, since
     * inside them "this" is the listener object.
     */
    Activity activity = this;
    private AdView adView;
    private ActivityHelper adHelper;
    private DbInitializer appConfig = null;


    /**
     * Opened in onCreate and closed in onDestroy; every lookup and write on this screen goes
     * through it.
     */
    private DatabaseHelper dbHelper = null;
    /**
     * -1 marks a new reservation. onCreate takes the value from the "appointment_db_id" extra, and
     * onButtonClick uses it to choose between inserting and updating; the delete button is hidden
     * while it is -1.
     */
    long appointmentId = -1L;
    private ContentValues settingsValues = null;
    /**
     * Every user returned by listUsersByKind(-1, ...). customerWatcher matches typed text against
     * the "surname name" of each entry, and the list also feeds the autocomplete suggestions.
     */
    ArrayList<ReservationPetRow> customers = null;
    /**
     * Pets owned by the current customer. onActivityResult compares petIds against this list and
     * drops any pet that the customer no longer owns.
     */
    ArrayList<ReservationPetRow> customerMatches = null;

    /**
     * Pet ids on the reservation, in the order they were added. petSelectCallback refuses
     * duplicates, showPets draws one row per entry, and onButtonClick saves one link row per
     * entry.
     */
    ArrayList<Long> petIds = new ArrayList<Long>();
    long customerId = -1L;
    /**
     * Both dates stay null until onCreate (new reservation) or loadReservation (stored row) sets
     * them. The time of day is kept at minute 0, second 1, and the hour also becomes 0 in most
     * cases.
     */
    private Calendar startDate = null;
    private Calendar endDate = null;
    /**
     * -1 means not loaded yet. The value is compared with APPOINTMENT_STATE_IN_CACHE to choose the
     * header style and to decide whether delete and state changes apply.
     */
    private int appointmentState = -1;
    /**
     * -1 means not loaded; it is recomputed when the dates change. It multiplies the resource
     * price and some service prices, and onButtonClick saves at least 1.
     */
    private int durationDays = -1;
    /**
     * Set from the reservation-mode setting. When true, the end date is 23:00 on the last booked
     * day and the day count includes that day; otherwise the end is 00:00 on the day after.
     */
    private boolean wholeDayMode = false;
    /**
     * -2 means nothing has been chosen on screen yet, so loadReservation may take the stored
     * value. Any value other than -1 makes onButtonClick require the battery-optimisation
     * exemption.
     */
    int reminderMode = -2;
    int smsReminderMode = -2;
    /**
     * Id of the selected servant record, shown on the group button. -1 makes loadReservation take
     * it from the stored row or use the default servant.
     */
    long groupId = -1L;
    /**
     * "?" means not loaded yet. Otherwise the string goes to ReservationRepository.parseServices,
     * to the services picker, and back from it; a new reservation starts with "".
     */
    String serviceIds = "?";
    /**
     * Resource price record used for the resource part of the total. -1 means none; a resource
     * change resets it, because the old price belongs to the previous resource.
     */
    long priceId = -1L;
    /**
     * Becomes true only when a date picker returns a different date. It switches the header to
     * normal style, adds y/m/d extras to the result, and makes onButtonClick reset the stored
     * state.
     */
    boolean dateChanged = false;
    /**
     * Id looked up through ResourceTable and passed to the conflict check. -1 means none chosen,
     * and then onButtonClick opens the resource dialog instead of saving.
     */
    long serviceId = -1L;
    /**
     * Sum of the service lines drawn by showServices. updatePriceSummary adds it to resourceTotal.
     */
    double servicesTotal = 0;
    /**
     * Resource price times durationDays, set by showResourcePrice.
     */
    double resourceTotal = 0;
    /**
     * ACTION_NORMAL lets updatePriceSummary overwrite the total field with the computed sum. Any
     * other value, set by the currency dialog, a manual edit or a stored unit that differs from
     * the default, leaves the typed price alone.
     */
    int priceEditable = CurrencyUnitsDialog.ACTION_NORMAL;
    /**
     * One-shot flag. It is set just before code writes into the total field, and the total's
     * watcher reads and clears it, so a programmatic write is not taken as a manual edit.
     */
    boolean suppressPriceWatcher = false;
    AutoCompleteHelper customerAutoComplete = new AutoCompleteHelper();
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the UI thread after the current event.
     */
    Handler handler = new Handler();
    /**
     * Makes the stored payment unit and price mode load only once per activity instance. Without
     * it, every onStart would undo a unit chosen on screen.
     */
    private boolean paymentLoaded = false;
    /**
     * Built on the first onStart only, so later onStart calls don't attach a second copy of the
     * same listener.
     */
    private TextWatcher customerWatcher = null;

    /**
     * Snapshots of the values loaded from the stored row, each taken only once. onButtonClick
     * compares them with the current values to decide whether to stamp a grid update; for a new
     * reservation they stay null.
     */
    private Long initialStartMillis = null;
    private Long initialEndMillis = null;
    private Integer initialState = null;
    private Long initialServiceId = null;
    private Long initialGroupId = null;

    /**
     * Receives the chosen servant id as a Long in msg.obj; a null obj means the dialog closed
     * without a choice.
     */
    Handler.Callback groupSelectCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (null == msg.obj) return true;
            try {
                // A failed cast or lookup is caught and ignored, so the current group stays
                // unchanged.
                selectGroup((Long) msg.obj);
            } catch (Exception ex) {
            }
            return true;
        }
    };
    /**
     * arg1 carries the chosen reminder mode and obj carries its label; a null obj leaves the
     * current mode unchanged.
     */
    Handler.Callback reminderCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (null == msg.obj) {
                return true;
            }
            reminderMode = msg.arg1;
            ((TextView) findViewById(R.id.rsv_rmdmins_btn))
                    .setText((String) msg.obj);
            updateReminderIcon();

            return true;
        }
    };
    /**
     * Same contract as reminderCallback, applied to the SMS reminder button and its icon.
     */
    Handler.Callback smsReminderCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (null == msg.obj) {
                return true;
            }
            smsReminderMode = msg.arg1;
            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn))
                    .setText((String) msg.obj);
            updateSmsReminderIcon();

            return true;
        }
    };
    /**
     * Receives a resource id in msg.obj. It redraws the resource, re-checks for overlaps, and
     * clears the price, which belonged to the previous resource.
     */
    Handler.Callback resourceSelectCallback =
            new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (null == msg.obj) return false;

                    serviceId = (Long) msg.obj;
                    showResource();

                    // The header carries "**" only when showDates used the in-cache style with no
                    // date change. In that case the conflict check is skipped, so the OK button
                    // keeps its current state.
                    if ((!((TextView) findViewById(R.id.hdr_label)).getText().toString().contains("**")) || dateChanged) {
                        checkConflict();
                    }

                    priceId = -1L;
                    showResourcePrice(-1L);
                    return true;
                }
            };
    /**
     * Runs after the delete confirmation. Only the OK button, on an existing reservation whose
     * state isn't APPOINTMENT_STATE_IN_CACHE, does anything; in every other case the dialog closes
     * and the form stays open.
     */
    Handler.Callback deleteCallback =
            new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {

                    switch (msg.arg1) {
                        case R.id.ok_btn:
                            if (appointmentId != -1L) {
                                if (appointmentState != getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
                                    // The order is fixed: set the state through
                                    // AppointmentStateHelper, dispatch "RM", delete the row, set
                                    // the result, dispatch "ST", and finish. onButtonClick wraps
                                    // its writes in the same RM/ST pair.
                                    AppointmentStateHelper.setState(
                                            appointmentId,
                                            2,
                                            activity, dbHelper);

                                    ReminderService.dispatchAction(activity, "RM", "");
                                    ReservationRepository.deleteById(appointmentId, activity, dbHelper);
                                    setResult(Activity.RESULT_OK);

                                    ReminderService.dispatchAction(activity, "ST", "");

                                    finish();
                                }
                            }

                            break;
                        default:
                            break;
                    }
                    return false;
                }
            };
    /**
     * Adds the picked pet and redraws the list. A negative id means nothing was picked, and a pet
     * already in petIds is ignored, so each pet appears only once.
     */
    Handler.Callback petSelectCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            long petId = (Long) msg.obj;

            if (petId < 0) return false;

            if (!petIds.contains(petId)) {
                petIds.add(new Long(petId));
                showPets();
            }

            return false;
        }
    };
    /**
     * Handles the edit/delete dialog opened from a pet row; any button other than edit or delete
     * is ignored.
     */
    Handler.Callback petEditCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case R.id.edit_btn:
                case R.id.delete_btn:
                    break;
                default:
                    return false;
            }

            final long petId = (Long) msg.obj;

            if (msg.arg1 == R.id.edit_btn) {
                // The pet editor receives the pet id ("pd") and the current customer ("pod"). The
                // CREATE_PET_ACTIVITY_ID branch of onActivityResult then drops pets that no longer
                // belong to this customer.
                Intent petEditIntent = new Intent(getApplicationContext(), AddEditPetActivity.class);
                petEditIntent.putExtra("pd", petId);
                petEditIntent.putExtra("pod", customerId);
                startActivityForResult(petEditIntent, activity.getResources().getInteger(R.integer.CREATE_PET_ACTIVITY_ID));
            } else {
                // Deleting only removes the pet from this reservation's list after confirmation.
                // The link rows in the database change only when onButtonClick saves.
                DeleteDialog.showDeleteDialog(findViewById(R.id.delete_btn), "?",
                        new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                switch (msg.arg1) {
                                    case R.id.ok_btn:
                                        // Long.valueOf makes this call remove(Object), which
                                        // removes the matching id. Passing the primitive long
                                        // would not compile as remove(int index).
                                        petIds.remove(Long.valueOf(petId));
                                        showPets();
                                        break;
                                    default:
                                        break;
                                }
                                return false;
                            }
                        }
                        , false
                );
            }
            return false;
        }
    };

    /**
     * Fills the from/to buttons, the day count and the header. The buttons show the day of month,
     * the abbreviated month name and the year in the default locale, and the header shows the
     * start date with its weekday.
     */
    private void showDates() {
        Button fb = (Button) findViewById(R.id.rsv_from_btn);
        fb.setText(String.format(Locale.getDefault(), "%te %tb %tY", startDate, startDate, startDate));
        Button tb = (Button) findViewById(R.id.rsv_to_btn);
        tb.setText(String.format(Locale.getDefault(), "%te %tb %tY", endDate, endDate, endDate));
        ((TextView) findViewById(R.id.duration_tv)).setText(
                DateTimeFormats.formatDayCount(activity, durationDays)
        );

        // Normal style is used when a date was changed here or the state isn't in-cache. Otherwise
        // the buttons turn gray and the header turns yellow and is wrapped in "**", which
        // resourceSelectCallback checks.
        if (dateChanged || appointmentState != getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
            ((Button) findViewById(R.id.rsv_from_btn)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
            ((Button) findViewById(R.id.rsv_to_btn)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
            ((TextView) findViewById(R.id.hdr_label)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
            ((TextView) findViewById(R.id.hdr_label)).setText(
                    DateTimeFormats.formatDate(getApplicationContext(), startDate)
                            + " - "
                            + DateTimeFormats.formatWeekday(getApplicationContext(), startDate)
            );

        } else {
            ((Button) findViewById(R.id.rsv_from_btn)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGrayColor));
            ((Button) findViewById(R.id.rsv_to_btn)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGrayColor));
            ((TextView) findViewById(R.id.hdr_label)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textYellowColor));
            ((TextView) findViewById(R.id.hdr_label)).setText("** " + DateTimeFormats.formatDate(getApplicationContext(), startDate)
                    + " - "
                    + DateTimeFormats.formatWeekday(getApplicationContext(), startDate)
                    + " **"
            );
        }

    }

    /**
     * Colors the customer bullet with the drawable of the servant stored as the user's group. If
     * either lookup returns null, the bullet is left unchanged.
     */
    private void showCustomerColor(long customerId) {
        ContentValues userV = UserTable.readUserSummary(customerId, activity, dbHelper);
        if (null == userV) return;

        ContentValues servantV =
                ServantDao.getServantById(userV.getAsLong(activity.getString(R.string.tc_user_group_dbId)), activity, dbHelper);
        if (null == servantV) {
            return;
        }

        activity.findViewById(R.id.customer_color_bullet_v).
                setBackgroundResource(ServantDao.
                        getServantDrawable(activity,
                                servantV.getAsInteger(activity.
                                        getString(R.string.tc_servant_const_id)))
                );

    }

    /**
     * Writes the same unit text next to the total, advance, rest and deposit fields, then lets
     * updatePriceSummary decide whether the computed total may fill the price.
     */
    private void setPaymentUnit(String unit) {
        ((Button) findViewById(R.id.pricetotal_units_btn)).setText(unit);
        ((TextView) findViewById(R.id.payadvance_units_tv)).setText(unit);
        ((TextView) findViewById(R.id.payrest_units_tv)).setText(unit);
        ((TextView) findViewById(R.id.paydeposit_units_tv)).setText(unit);
        updatePriceSummary(unit);
    }

    /**
     * Maps the current reminder mode to an icon through ReminderDialog, so the icon stays in step
     * with the label set by the caller.
     */
    private void updateReminderIcon() {
        int resourceId = ReminderDialog.reminderIcon(activity, reminderMode);
        ((ImageView) findViewById(R.id.rsv_rmdmins_btn_ico))
                .setImageResource(resourceId);
    }

    /**
     * Shows the short name and color of the resource in serviceId. If the lookup finds nothing,
     * the previous display stays.
     */
    private void showResource() {

        ContentValues rV =
                ResourceTable.getResourceValues(
                        serviceId, activity, dbHelper);

        if ((rV == null) || (rV.size() == 0)) {
            return;
        }
        ((TextView) findViewById(R.id.resource_btn))
                .setText(
                        rV.getAsString(activity.getString(R.string.tc_res_shortName))
                );
        int color = rV.getAsInteger(
                getString(R.string.tc_res_color));
        // A stored color of -1 gets the fallback drawable; any other value is used directly as a
        // color int.
        if (color == -1)
            findViewById(R.id.resource_color_tv).
                    setBackgroundResource(
                            R.drawable.resource_slctr_ds
                    );
        else
            findViewById(R.id.resource_color_tv).
                    setBackgroundColor(color);

    }

    private void updateSmsReminderIcon() {
        int resourceId = ReminderDialog.reminderIcon(activity, smsReminderMode);
        ((ImageView) findViewById(R.id.rsv_sms_rmdmins_btn_ico))
                .setImageResource(resourceId);
    }

    /**
     * Shows the servant's drawable, white text and surname followed by name on the group button.
     * groupId is assigned last, so an id that finds no servant leaves both the button and groupId
     * unchanged.
     */
    private void selectGroup(long id) {
        ContentValues servantV =
                ServantDao.getServantById(id, activity, dbHelper);

        if (null == servantV) {
            return;
        }
        activity.findViewById(R.id.event_group_btn).
                setBackgroundResource(
                        ServantDao.getServantDrawable(
                                activity,
                                servantV.getAsInteger(activity.getString(R.string.tc_servant_const_id))));
        ((Button) activity.findViewById(R.id.event_group_btn)).setTextColor(Color.WHITE);


        ((Button) activity.findViewById(R.id.event_group_btn)).setText(
                servantV.getAsString(activity.getString(R.string.tc_servant_surname))
                        + servantV.getAsString(activity.getString(R.string.tc_servant_name))
        );
        groupId = id;
    }

    /**
     * Derives the discount percentage and the amount still to pay from the total, discount and
     * advance fields; the deposit is not part of it. Commas are turned into dots before parsing.
     * An unparsable or empty total or advance throws and is caught, so the labels keep their
     * previous text.
     */
    private void recalcPaymentRest() {
        if (((EditText) findViewById(R.id.pricetotal_value_et)).getText().toString() == null)
            return;
        if (((EditText) findViewById(R.id.payadvance_value_et)).getText().toString() == null)
            return;
        try {
            double total = Double.parseDouble(((EditText) findViewById(R.id.pricetotal_value_et)).getText().toString().replace(",", "."));
            double discount = 0;
            if ((((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString() != null) &&
                    (!((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString().isEmpty())
            ) {
                discount = Double.parseDouble(((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString().replace(",", "."));

                // Example: a total of 200 and a discount of 30 give 15.0, shown as "15%". A total
                // of 300 and a discount of 50 give 16.67, shown as "16.7%". A positive discount on
                // a total of 0 gives infinity, which is capped to 100.
                double dp = (discount * 100) / total;
                if (dp > 100)
                    dp = 100;

                String format = "%.1f";
                if ((dp % 1) == 0) format = "%.0f";
                ((TextView) findViewById(R.id.paydiscount_units_tv)).setText(String.format(format, dp) + "%");
            } else {
                ((TextView) findViewById(R.id.paydiscount_units_tv)).setText("");
            }
            double advance = Double.parseDouble(((EditText) findViewById(R.id.payadvance_value_et)).getText().toString().replace(",", "."));

            // Example: a total of 200, a discount of 30 and an advance of 40 give 130, shown as
            // "130". A fractional result keeps two decimals.
            double rest = total - discount - advance;
            String format = "%.2f";
            if ((rest % 1) == 0) format = "%.0f";
            ((TextView) findViewById(R.id.payrest_value_et)).setText(String.format(format, rest));
        } catch (Exception ex) {
        }
    }

    /**
     * Rewrites the total field and the breakdown panel from servicesTotal and resourceTotal. The
     * default unit is the first token of the payment-units setting, split on commas and spaces.
     */
    private void updatePriceSummary(String unitText) {
        String defUnit = DbInitializer.getConfigValue(activity, activity.getString(R.string.appCfg_paymentUnits)).trim();
        String[] units = defUnit.split("[,\\ ]");

        String defUnitText = units[0];
        // An empty or null argument means "use the unit already on the button", which is how
        // showServices and showResourcePrice call it.
        if ((unitText != null) && !unitText.isEmpty()) {
        } else {
            if (((Button) findViewById(R.id.pricetotal_units_btn)).getText().toString() != null)
                unitText = ((Button) findViewById(R.id.pricetotal_units_btn)).getText().toString();

        }
        unitText = unitText.trim();
        defUnitText = defUnitText.trim();
        // The computed sum replaces the price only when the unit is the default one and the price
        // isn't in manual mode. The flag set just before stops the total's watcher from switching
        // to manual mode.
        if (unitText.equals(defUnitText) &&
                (priceEditable == CurrencyUnitsDialog.ACTION_NORMAL)) {
            String format = "%.2f";
            if ((((servicesTotal) + resourceTotal) % 1) == 0) format = "%.0f";
            suppressPriceWatcher = true;
            ((EditText) findViewById(R.id.pricetotal_value_et)).setText(
                    String.format(format, servicesTotal + resourceTotal));

            findViewById(R.id.pricetotal_edit_ico).setVisibility(View.GONE);
        } else {
            findViewById(R.id.pricetotal_edit_ico).setVisibility(View.VISIBLE);
        }
        // With nothing priced, the breakdown panel is hidden and the total field isn't touched
        // again.
        if (((servicesTotal) + resourceTotal) == 0) {
            findViewById(R.id.calc_price_ll).setVisibility(View.GONE);
            return;
        }
        // Each figure is shown without decimals when it is whole, for example 75.0 as "75" and
        // 12.5 as "12.50".
        String format = "%.2f";
        if ((servicesTotal % 1) == 0) format = "%.0f";

        ((TextView) findViewById(R.id.calc_price_a_tv)).setText(String.format(format, servicesTotal));
        format = "%.2f";
        if ((resourceTotal % 1) == 0) format = "%.0f";
        ((TextView) findViewById(R.id.calc_price_b_tv)).setText(String.format(format, resourceTotal));


        format = "%.2f";
        if (((servicesTotal + resourceTotal) % 1) == 0) format = "%.0f";
        ((TextView) findViewById(R.id.calc_price_sum_tv)).setText(String.format(format, servicesTotal + resourceTotal) + "  " + defUnitText);
        findViewById(R.id.calc_price_ll).setVisibility(View.VISIBLE);
    }

    /**
     * Builds one tappable row block for a pet, with label/value lines for name, species, breed,
     * sex and vet. A pet id whose record is missing adds no row, which matters because
     * onButtonClick counts rows, not ids.
     */
    private void addPetView(long petId) {
        LinearLayout petsListLLayout = (LinearLayout) findViewById(R.id.pets_list_llayout);

        LinearLayout.LayoutParams petBtnLLParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        petBtnLLParams.setMargins(
                0,
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                0,
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin) //bottom
        );
        ContentValues petV = PetDao.
                loadValues(petId, activity, dbHelper);

        if ((petV == null) || (petV.size() == 0)) return;

        // A vet id of 0 or less leaves the vet line empty; otherwise the name is formatted through
        // UserTable.
        long vetId = petV.getAsLong(
                getResources().getString(R.string.tc_pet_vet_id));
        String vetName = "";
        if (vetId > 0) {
            vetName = UserTable.formatName(activity, dbHelper, vetId, 2);
        }

        String petName = petV.getAsString(
                getResources().getString(R.string.tc_pet_name));

        ContentValues speciesV =
                SpeciesDao.getSpeciesValues(
                        petV.getAsLong(
                                activity.getString(R.string.tc_pet_species_id)),
                        activity,
                        dbHelper
                );

        String species = speciesV.getAsString(getString(R.string.tc_species_name));

        ContentValues breedV =
                BreedDao.getBreedValues(
                        petV.getAsLong(
                                activity.getString(R.string.tc_pet_breed_id)),
                        activity,
                        dbHelper
                );
        String breedName = breedV.getAsString(
                getResources().getString(R.string.tc_breed_name));

        String sex = petV.getAsString(
                getResources().getString(R.string.tc_pet_sex));

        TableLayout.LayoutParams rowPms =
                new TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
        rowPms.setMargins(
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
        );

        ContactRowLayout btn = new ContactRowLayout(activity, petId);
        btn.setColumnShrinkable(1, true);

        btn.setPadding(
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),//left
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
        );
        btn.setBackgroundColor(0x1A888888);

        btn.setOrientation(LinearLayout.VERTICAL);
        btn.setContentDescription("fli_" + 0);
        btn.setClickable(true);
        // Tapping the row opens the edit/delete dialog for this pet, and petEditCallback handles
        // the answer.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditDeleteDialog.showEditDeleteDialog(
                        petId, 5,
                        v,
                        getResources().getString(R.string.text_pet),
                        petEditCallback
                );
            }
        });

        // The name line uses an orange label and a bold value, and the four lines after it use
        // blue labels; every value is white and padded from its label.
        TextView t1_0 = new TextView(activity);
        TextView t1_1 = new TextView(activity);
        t1_0.setTextAppearance(activity, R.style.add_user_label_style);
        t1_0.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textOrangeColor));

        t1_1.setTextAppearance(activity, R.style.add_user_label_style);
        t1_1.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
        t1_0.setText(getResources().getString(R.string.text_pet_name) + " ");
        t1_1.setTypeface(null, Typeface.BOLD);

        t1_1.setText(petName);

        TableRow row1 = new TableRow(activity);
        row1.addView(t1_0);
        t1_1.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);

        row1.addView(t1_1);
        btn.addView(row1, rowPms);

        TextView t2_0 = new TextView(activity);
        TextView t2_1 = new TextView(activity);
        t2_0.setTextAppearance(activity, R.style.add_user_label_style);
        t2_0.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));

        t2_1.setTextAppearance(activity, R.style.add_user_label_style);
        t2_1.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
        t2_0.setText(getResources().getString(R.string.text_pet_species) + " ");
        t2_1.setText(species);

        TableRow row2 = new TableRow(activity);
        row2.addView(t2_0);
        t2_1.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
        row2.addView(t2_1);
        btn.addView(row2, rowPms);

        TextView t3_0 = new TextView(activity);
        TextView t3_1 = new TextView(activity);
        t3_0.setTextAppearance(activity, R.style.add_user_label_style);
        t3_0.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));

        t3_1.setTextAppearance(activity, R.style.add_user_label_style);
        t3_1.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
        t3_0.setText(getResources().getString(R.string.text_pet_breed) + " ");
        t3_1.setText(breedName);

        TableRow row3 = new TableRow(activity);
        row3.addView(t3_0);
        t3_1.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
        row3.addView(t3_1);
        btn.addView(row3, rowPms);

        TextView t4_0 = new TextView(activity);
        TextView t4_1 = new TextView(activity);
        t4_0.setTextAppearance(activity, R.style.add_user_label_style);
        t4_0.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));

        t4_1.setTextAppearance(activity, R.style.add_user_label_style);
        t4_1.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
        t4_0.setText(getResources().getString(R.string.text_pet_sex) + " ");
        t4_1.setText(sex);

        TableRow row4 = new TableRow(activity);
        row4.addView(t4_0);
        t4_1.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
        row4.addView(t4_1);
        btn.addView(row4, rowPms);

        TextView t5_0 = new TextView(activity);
        TextView t5_1 = new TextView(activity);
        t5_0.setTextAppearance(activity, R.style.add_user_label_style);
        t5_0.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));

        t5_1.setTextAppearance(activity, R.style.add_user_label_style);
        t5_1.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
        t5_0.setText(getResources().getString(R.string.text_pet_vet) + " ");
        t5_1.setText(vetName);

        TableRow row5 = new TableRow(activity);
        row5.addView(t5_0);
        t5_1.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
        row5.addView(t5_1);
        btn.addView(row5, rowPms);


        petsListLLayout.addView(btn, petBtnLLParams);
    }

    /**
     * Asks the repository whether another reservation overlaps this date range on the same
     * resource, excluding this reservation's own id. On an overlap, OK is disabled and dimmed to
     * 0.7 alpha; otherwise it is re-enabled. Returns true on an overlap.
     */
    private boolean checkConflict() {
        if (ReservationRepository.
                hasConflict(activity, dbHelper,
                        appointmentId,
                        startDate.getTimeInMillis(),
                        endDate.getTimeInMillis(),
                        serviceId
                )
        ) {
            ((ImageButton) findViewById(R.id.ok_btn)).setEnabled(false);
            ((ImageButton) findViewById(R.id.ok_btn)).setAlpha(0.7f);


            return true;
        }

        ((ImageButton) findViewById(R.id.ok_btn)).setEnabled(true);
        ((ImageButton) findViewById(R.id.ok_btn)).setAlpha(1f);

        return false;
    }

    /**
     * Returns the first non-empty token of the payment-units setting, split on commas and spaces.
     * Example: "A, B" splits into "A", "" and "B", so the result is "A". An empty or null setting,
     * or one with only separators, falls back to the text_defaultPayUnit string.
     */
    private String getDefaultPaymentUnit() {
        String defValue = activity.getString(R.string.text_defaultPayUnit);

        String defUnit =
                appConfig.getConfigValue(activity.getString(R.string.appCfg_paymentUnits));

        if ((null != defUnit) && !defUnit.isEmpty()) {
            String[] separators = defUnit.split("[,\\ ]");

            for (String sep : separators) {
                if (!sep.isEmpty()) return sep;
            }
        }

        return defValue;
    }

    /**
     * Writes stored amounts only into fields that are still empty, so values typed before a child
     * activity opened survive the next onStart. It finishes by recomputing the rest.
     */
    private void fillPayments(double total, double discount, double advance, double deposit) {
        if ((((EditText) findViewById(R.id.pricetotal_value_et)).getText().toString() == null) ||
                (((EditText) findViewById(R.id.pricetotal_value_et)).getText().toString().isEmpty())) {
            String format = "%.2f";
            if ((total % 1) == 0) format = "%.0f";
            // Consumed by the total's watcher, so filling the stored total doesn't flip
            // priceEditable to manual.
            suppressPriceWatcher = true;

            ((EditText) findViewById(R.id.pricetotal_value_et)).setText(String.format(format, total));
        }
        // A zero discount is never written, which keeps the discount field and its percent label
        // blank.
        if ((discount != 0) && ((((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString() == null) ||
                (((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString().isEmpty()))) {
            String format = "%.2f";
            if ((discount % 1) == 0) format = "%.0f";
            ((EditText) findViewById(R.id.paydiscount_value_et)).setText(String.format(format, discount));
            // Same percentage as recalcPaymentRest but without the 100 cap; for example a discount
            // of 25 on a total of 100 shows "25%".
            double dp = (discount * 100) / total;
            format = "%.1f";
            if ((dp % 1) == 0) format = "%.0f";
            ((TextView) findViewById(R.id.paydiscount_units_tv)).setText(String.format(format, dp) + "%");
        } else if (((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString().isEmpty()) {
            ((EditText) findViewById(R.id.paydiscount_value_et)).setText("");
            ((TextView) findViewById(R.id.paydiscount_units_tv)).setText("");
        }
        if ((((EditText) findViewById(R.id.payadvance_value_et)).getText().toString() == null) ||
                (((EditText) findViewById(R.id.payadvance_value_et)).getText().toString().isEmpty())) {
            String format = "%.2f";
            if ((advance % 1) == 0) format = "%.0f";
            ((EditText) findViewById(R.id.payadvance_value_et)).setText(String.format(format, advance));
        }
        if ((((EditText) findViewById(R.id.paydeposit_value_et)).getText().toString() == null) ||
                (((EditText) findViewById(R.id.paydeposit_value_et)).getText().toString().isEmpty())) {
            String format = "%.2f";
            if ((deposit % 1) == 0) format = "%.0f";
            ((EditText) findViewById(R.id.paydeposit_value_et)).setText(String.format(format, deposit));
        }

        recalcPaymentRest();
    }

    /**
     * Cancel finishes with RESULT_CANCELED. Any other id except OK returns without finishing. OK
     * runs the checks in order: group, customer, pets, resource, reminder prerequisites, conflict.
     * Every failed check hides the progress overlay and returns, keeping the form open.
     */
    private void onButtonClick(ImageButton ibt) {
        Intent rd = new Intent();
        if (ibt.getId() == R.id.cancel_btn) {//cancel - no any changes now
            setResult(Activity.RESULT_CANCELED, rd);
        } else if ((ibt.getId() == R.id.delete_btn) || (ibt.getId() != R.id.ok_btn)) {
            return;
        } else {
            if (ibt.getId() == R.id.ok_btn) {

                ContentValues groupV = ServantDao.getServantById(
                        groupId, activity, dbHelper
                );

                // The servant must exist and have a non-zero available flag; otherwise the save
                // stops with a toast.
                if ((null == groupV) ||
                        (groupV.getAsInteger(
                                getString(R.string.tc_servant_available)
                        ) == 0)) {
                    //DISABLED
                    ThemeUtils.showToast(activity,
                            getString(R.string.text_SelectedGroupIsDisabled)

                    );
                    findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

                    return;
                }

                if (customerId == -1L) {
                    findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                    ThemeUtils.showToast(
                            activity,
                            getString(R.string.
                                    text_PersonC).replace(":", " !")
                    );
                    return;
                }

                // Counts rendered pet rows, so pets whose records are gone, or rows cleared by the
                // customer watcher, don't count.
                if (((LinearLayout) findViewById(R.id.pets_list_llayout)).getChildCount() == 0) {
                    findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

                    ThemeUtils.showToast(
                            activity,
                            getString(R.string.
                                    text_pet).replace(":", " !")
                    );
                    return;
                }
                // Instead of saving, this opens the resource dialog. A choice runs
                // resourceSelectCallback, and the user must tap OK again.
                if (serviceId == -1L) {
                    findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

                    ResourceSelectionDialog.showResourceDialog(
                            activity, dbHelper,
                            resourceSelectCallback);
                    return;
                }

                // Either kind of reminder needs the battery-optimisation exemption. Without it, a
                // confirmation offers to request the exemption, and the save stops whatever the
                // answer.
                if ((reminderMode != -1) ||
                        (smsReminderMode != -1)) {

                    BatteryOptimiserChecker batOptHelper = new BatteryOptimiserChecker();
                    if (!batOptHelper.isExempt(activity)) {

                        ThemeUtils.showConfirmDialog(activity,
                                activity.getString(R.string.text_batteryOptimiserOFFrequired), null,
                                new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        batOptHelper.requestExemption(activity);
                                        return false;
                                    }
                                });
                        try {
                            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                        } catch (Exception ex) {
                        }
                        return;
                    }
                }

                // SMS reminders are checked only on SMS-capable devices: first that the SMS
                // service is present, then that it has its permissions. Failing either stops the
                // save.
                if (PhoneIntents.isSmsCapable(activity) && (smsReminderMode != -1)) {
                    if (!ReminderService.isSmsServiceAvailable(activity)) {
                        // Posted to the handler so the prompt opens after the current click
                        // handling finishes.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ReminderService.showSmsLibRequired(activity);
                            }
                        });
                        return;
                    }
                    if (!ReminderService.
                            hasRequiredPermissions(activity)) {

                        // Opens a list activity in the SMS package named by the libsms_pkg string,
                        // in a new task, passing the "po" flag and the current theme.
                        Intent smIntent = new Intent();
                        smIntent.setClassName(activity.getString(R.string.libsms_pkg),
                                activity.getString(R.string.libsms_pkg) + ".ItemsListAct");

                        smIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        smIntent.putExtra("po", true);
                        smIntent.putExtra("thi", ThemeUtils.getCurrentTheme(activity));
                        activity.startActivity(smIntent);
                        ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
                        return;
                    }

                }

                // A day count of 0 from the date pickers (end not after start) is saved as 1.
                if (durationDays <= 0) durationDays = 1;

                ContentValues values = new ContentValues();

                // Only a changed date is reported back through y/m/d extras; an unchanged date
                // returns RESULT_OK with no extras.
                if (dateChanged) {
                    rd.putExtra("y", startDate.get(Calendar.YEAR));
                    rd.putExtra("m", startDate.get(Calendar.MONTH));
                    rd.putExtra("d", startDate.get(Calendar.DAY_OF_MONTH));
                }

                // The overlap check runs again on the current data, so a save never goes through
                // while a conflict exists, even if OK was enabled.
                if (!checkConflict()) {//no conflicts - go on
                    values.clear();

                    // The start day is stored as separate year, Calendar month (0-11) and
                    // day-of-month columns; the end date is derived from the duration.
                    values.put(
                            getResources().getString(R.string.tc_reservation_year),
                            startDate.get(Calendar.YEAR)
                    );
                    values.put(
                            getResources().getString(R.string.tc_reservation_month),
                            startDate.get(Calendar.MONTH)
                    );
                    values.put(
                            getResources().getString(R.string.tc_reservation_day),
                            startDate.get(Calendar.DAY_OF_MONTH)
                    );

                    values.put(
                            getResources().getString(R.string.tc_rsv_group_dbId),
                            groupId
                    );

                    values.put(
                            getResources().getString(R.string.tc_reservation_user_id),
                            customerId
                    );

                    values.put(
                            getResources().getString(R.string.tc_reservation_srvc_id),
                            serviceId
                    );

                    values.put(
                            getResources().getString(R.string.tc_reservation_duration),
                            durationDays);
                    values.put(
                            getResources().getString(R.string.tc_reservation_title),
                            ((EditText) findViewById(R.id.title_edit)).getText().toString().trim()
                    );
                    values.put(
                            getResources().getString(R.string.tc_reservation_note),
                            ((EditText) findViewById(R.id.appt_note)).getText().toString().trim()
                    );

                    values.put(
                            getResources().getString(R.string.tc_reminder_mode),
                            reminderMode
                    );
                    values.put(
                            getResources().getString(R.string.tc_sms_reminder_mode),
                            smsReminderMode
                    );

                    values.put(
                            getResources().getString(R.string.tc_rsv_progress_note),
                            ((EditText) findViewById(R.id.progress_edit)).getText().toString().trim()
                    );

                    values.put(
                            getResources().getString(R.string.tc_rsv_price_editable),
                            priceEditable
                    );

                    // Each payment field is parsed in its own try, so one bad value skips only
                    // that column. An empty field is saved as 0, and "12,5" is saved as 12.5.
                    try {

                        String unit =
                                ((Button) findViewById(R.id.pricetotal_units_btn)).getText().toString();

                        if (null == unit) unit = "";

                        values.put(
                                getResources().getString(R.string.tc_rsv_paymentUnit),
                                unit.trim()
                        );

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {


                        String totalS = ((EditText) findViewById(R.id.pricetotal_value_et)).getText().toString();
                        if (null == totalS) totalS = "";
                        if (totalS.isEmpty()) totalS = "0";

                        values.put(
                                getResources().getString(R.string.tc_rsv_paymentTotal),
                                Double.parseDouble(totalS.replace(",", "."))
                        );

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {


                        String discountS = ((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString();
                        if (null == discountS) discountS = "";
                        if (discountS.isEmpty()) discountS = "0";

                        values.put(
                                getResources().getString(R.string.tc_rsv_paymentDiscount),
                                Double.parseDouble(discountS.replace(",", "."))
                        );

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {


                        String advanceS = ((EditText) findViewById(R.id.payadvance_value_et)).getText().toString();
                        if (null == advanceS) advanceS = "";
                        if (advanceS.isEmpty()) advanceS = "0";

                        values.put(
                                getResources().getString(R.string.tc_rsv_paymentAdvance),
                                Double.parseDouble(advanceS.replace(",", "."))
                        );

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {


                        String depositS = ((EditText) findViewById(R.id.paydeposit_value_et)).getText().toString();
                        if (null == depositS) depositS = "";
                        if (depositS.isEmpty()) depositS = "0";

                        values.put(
                                getResources().getString(R.string.tc_rsv_paymentDeposit),
                                Double.parseDouble(depositS.replace(",", "."))
                        );

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Columns whose field still holds its "not set" value ("?" or -1) are left
                    // out, so an update keeps what is stored.
                    if (!serviceIds.equals("?")) {
                        values.put(
                                getResources().getString(R.string.tc_rsv_srvcs),
                                serviceIds);
                    }

                    if (priceId != -1L) {
                        values.put(
                                getResources().getString(R.string.tc_rsv_res_price_id),
                                priceId
                        );
                    }


                    // Moving the dates resets the stored state to APPOINTMENT_STATE_OK.
                    if (dateChanged) {
                        values.put(
                                getResources().getString(R.string.tc_reservation_state),
                                getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
                    }

                    // Every write below sits between this "RM" dispatch and the "ST" dispatch
                    // after them.
                    ReminderService.dispatchAction(getApplicationContext(), "RM", "");
                    // Update path. A date change on a reservation that isn't in-cache sets state 2
                    // before the write and state 1 after it. The pet links are replaced
                    // completely: all are deleted (-1 as the pet argument), then one row is
                    // inserted per petIds entry.
                    if (appointmentId != -1L) {//update
                        if (dateChanged) {
                            if (appointmentState != getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
                                AppointmentStateHelper.setState(appointmentId, 2, activity, dbHelper);
                            }
                        }


                        ReservationRepository.
                                updateReservation(appointmentId, values, activity, dbHelper);

                        //delete old pets

                        ReservationPetDb.
                                deletePets(appointmentId, -1L, activity, dbHelper);
                        //insert pets
                        for (long pd : petIds) {
                            // The same ContentValues is reused, so it is cleared first to keep
                            // reservation columns out of the link rows.
                            values.clear();
                            values.put(getString(R.string.tc_rrp_rsv_id), appointmentId);
                            values.put(getString(R.string.tc_rrp_pet_id), pd);

                            ReservationPetDb.insertPet(values, activity, dbHelper);
                        }

                        if (dateChanged) {
                            AppointmentStateHelper.setState(appointmentId, 1, activity, dbHelper);
                        }


                    } else {//insert->get id-> store pets with id

                        // Insert path. A new row always starts in APPOINTMENT_STATE_OK, and its
                        // returned id is used for the pet links and the final state. It always
                        // stamps a grid update.
                        values.put(

                                getResources().getString(R.string.tc_reservation_state),
                                getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));

                        long newId =
                                ReservationRepository.insertReservation(
                                        values, activity, dbHelper);

                        WebCalUpdateState gridState = new WebCalUpdateState();
                        gridState.setLastGridUpdate(activity, System.currentTimeMillis(), 2);

                        for (long pd : petIds) {
                            values.clear();
                            values.put(getString(R.string.tc_rrp_rsv_id), newId);
                            values.put(getString(R.string.tc_rrp_pet_id), pd);

                            ReservationPetDb.insertPet(values, activity, dbHelper);
                        }

                        AppointmentStateHelper.setState(
                                newId,
                                1,
                                activity, dbHelper);
                    }


                    ReminderService.dispatchAction(getApplicationContext(), "ST", "");

                    // For edits, a grid update is stamped only when the start, end, resource,
                    // group or state differs from its loaded snapshot. For new reservations every
                    // snapshot is null, so this adds nothing.
                    if (((initialStartMillis != null) && (initialStartMillis != startDate.getTimeInMillis()))
                            || ((initialEndMillis != null) && (initialEndMillis != endDate.getTimeInMillis()))
                            || ((initialServiceId != null) && (initialServiceId != serviceId))
                            || ((initialGroupId != null) && (initialGroupId != groupId))
                            || ((initialState != null) && (initialState != appointmentState))) {
                        WebCalUpdateState gridState = new WebCalUpdateState();
                        gridState.setLastGridUpdate(activity, System.currentTimeMillis(), 2);
                    }

                } else {
                    findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                    return;
                }

                // Reached only after a successful save; rd carries the date extras when the dates
                // were changed.
                setResult(Activity.RESULT_OK, rd);
            }
        }

        // Reached after cancel or a completed save; every failed check returned earlier.
        finish();
    }

    /**
     * Called from each onStart. Every field is copied from the stored row only while it holds its
     * "not set" value, then every section is redrawn. For a new reservation, only defaults are
     * applied.
     */
    private void loadReservation() {

        ContentValues apptV = ReservationRepository.getReservationValues(appointmentId, activity, dbHelper);

        // New reservation without a chosen group: the default servant is selected.
        if (((apptV == null) || (apptV.size() == 0)) &&
                (groupId == -1L)) {
            groupId = ServantDao.getDefaultServantId(activity);
            selectGroup(groupId);
        }


        if ((apptV != null) && (apptV.size() > 0)) {

            // startDate is null here only for existing reservations, because onCreate already set
            // it for new ones.
            if (startDate == null) {
                startDate = Calendar.getInstance();
                startDate.set(Calendar.SECOND, 1);
                startDate.set(Calendar.MINUTE, 0);
                startDate.set(Calendar.HOUR_OF_DAY, 0);

                startDate.set(
                        Calendar.YEAR,
                        apptV.getAsInteger(getString(R.string.tc_reservation_year))
                );
                startDate.set(
                        Calendar.MONTH,
                        apptV.getAsInteger(getString(R.string.tc_reservation_month))
                );
                startDate.set(
                        Calendar.DAY_OF_MONTH,
                        apptV.getAsInteger(getString(R.string.tc_reservation_day))
                );

                if (initialStartMillis == null) {
                    initialStartMillis = new Long(startDate.getTimeInMillis());
                }
            }

            // The end is rebuilt from the start and durationDays on every call. Example: a start
            // on day 10 with 3 days ends at 00:00 on day 13, or at 23:00 on day 12 in whole-day
            // mode.
            if (endDate == null) {
                endDate = Calendar.getInstance();
            }

            if (durationDays == -1) {
                durationDays = apptV.getAsInteger(getString(R.string.tc_reservation_duration));
            }

            endDate.set(Calendar.YEAR, startDate.get(Calendar.YEAR));
            endDate.set(Calendar.MONTH, startDate.get(Calendar.MONTH));
            endDate.set(Calendar.DAY_OF_MONTH, startDate.get(Calendar.DAY_OF_MONTH));
            endDate.set(Calendar.SECOND, 1);
            endDate.set(Calendar.MINUTE, 0);

            if (!wholeDayMode) {
                endDate.set(Calendar.HOUR_OF_DAY, 0);
                endDate.add(Calendar.DATE, durationDays);
            } else {
                endDate.set(Calendar.HOUR_OF_DAY, 23);
                endDate.add(Calendar.DATE, durationDays - 1);
            }
            if (initialEndMillis == null) {
                initialEndMillis = new Long(endDate.getTimeInMillis());
            }

            // onCreate resets groupId to -1, so the first load takes the stored group; a stored -1
            // falls back to the default servant.
            if (groupId == -1L) {
                groupId =
                        apptV.getAsLong(
                                getResources().getString(R.string.tc_rsv_group_dbId));
                if (groupId == -1L) {
                    groupId = ServantDao.
                            getDefaultServantId(activity);

                }
            }

            // Called on every load so the group button reflects any servant changes made in the
            // servant editor.
            selectGroup(groupId);
            if (initialGroupId == null) {
                initialGroupId = new Long(groupId);
            }


            if (serviceId == -1L) {
                serviceId =
                        apptV.getAsLong(getResources().getString(R.string.tc_reservation_srvc_id));

                if (initialServiceId == null) {
                    initialServiceId = new Long(serviceId);
                }
            }


            // The stored customer is used only when none was picked on this screen.
            if (customerId == -1L) {
                customerId = apptV.getAsLong(getResources().getString(R.string.tc_reservation_user_id));
                showCustomerColor(customerId);
            }
            ((ImageView) findViewById(R.id.add_edit_customer_btn)).
                    setImageResource(
                            ThemeUtils.getThemeResource(activity,
                                    ((customerId == -1L) ?
                                            R.attr.ic_customers_form_btn :
                                            R.attr.formBtnEditIco))
                    );
            ResourceTable.getResourceValues(serviceId, activity, dbHelper);

            // The state snapshot is taken at the same time as the first load of the state.
            if (appointmentState == -1) {
                appointmentState =
                        apptV.getAsInteger(
                                activity.getResources().getString(R.string.tc_reservation_state));
                if (initialState == null) {
                    initialState = new Integer(appointmentState);
                }
            }


            ((AutoCompleteTextView) findViewById(R.id.customer_edit)).setEnabled(false);

            // A "?" still here means the services haven't been read; the stored string replaces
            // it.
            if (serviceIds.equals("?")) {
                serviceIds = apptV.getAsString(
                        getResources().getString(R.string.tc_rsv_srvcs)
                );
            }
            if (priceId == -1L) {
                priceId = apptV.getAsLong(
                        getResources().getString(R.string.tc_rsv_res_price_id)
                );
            }

            // Text fields are filled only when blank, so edits made before a child activity opened
            // survive this reload.
            if (((EditText) findViewById(R.id.title_edit)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.title_edit)).setText(
                        apptV.getAsString(
                                getResources().getString(R.string.tc_reservation_title)));
            if (((EditText) findViewById(R.id.appt_note)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.appt_note)).setText(
                        apptV.getAsString(
                                getResources().getString(R.string.tc_reservation_note)));

            if (((EditText) findViewById(R.id.progress_edit)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.progress_edit)).setText(
                        apptV.getAsString(
                                getResources().getString(R.string.tc_rsv_progress_note)));

            // The stored reminder mode applies only while no choice has been made here; the label
            // and icon are refreshed either way.
            if (reminderMode == -2)// not set in this activity
                reminderMode =
                        apptV.getAsInteger(
                                getResources().
                                        getString(R.string.tc_reminder_mode)
                        );
            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(
                    ReminderDialog.
                            reminderLabel(activity, reminderMode));

            updateReminderIcon();

            if (smsReminderMode == -2)// not set in this activity
                smsReminderMode =
                        apptV.getAsInteger(
                                getResources().
                                        getString(R.string.tc_sms_reminder_mode)
                        );
            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(
                    ReminderDialog.
                            reminderLabel(activity, smsReminderMode));

            updateSmsReminderIcon();

            // Loaded on the first start only, so a unit or price mode chosen here is kept. A stored
            // unit that differs from the default forces a manual price below, so the automatic
            // total never overwrites a price kept in another unit.
            if (!paymentLoaded) {
            paymentLoaded = true;
            priceEditable = apptV.getAsInteger(
                    getResources().getString(R.string.tc_rsv_price_editable));


            String unit = apptV.
                    getAsString(
                            getResources().getString(R.string.tc_rsv_paymentUnit)
                    );

            if (unit.isEmpty()) unit = getDefaultPaymentUnit();
            else if (!unit.trim().equals(getDefaultPaymentUnit().trim())) {
                priceEditable = CurrencyUnitsDialog.ACTION_SELECTED;
            }
            setPaymentUnit(unit);
            }

            // fillPayments writes only into empty fields, so repeated loads never overwrite typed
            // amounts.
            fillPayments(apptV.getAsDouble(
                    getResources().getString(R.string.tc_rsv_paymentTotal)
            ),
                    apptV.getAsDouble(
                            getResources().getString(R.string.tc_rsv_paymentDiscount)
                    ),
                    apptV.getAsDouble(
                            getResources().getString(R.string.tc_rsv_paymentAdvance)
                    ),
                    apptV.getAsDouble(
                            getResources().getString(R.string.tc_rsv_paymentDeposit)
                    ));

        } else {
            // New reservation: default unit once, zero payments, and "" for serviceIds so
            // showServices parses an empty list.
            if (!paymentLoaded) {
            paymentLoaded = true;
            setPaymentUnit(getDefaultPaymentUnit());
            }
            fillPayments(0.0, 0.0, 0.0, 0.0);

            if (serviceIds.equals("?")) serviceIds = "";
        }
        recalcPaymentRest();
        // The "surname name" text matches what customerWatcher looks for. Once the watcher is
        // attached, this write re-selects the same customer and clears the pet rows, and showPets
        // below redraws them.
        ContentValues customerV = UserTable.readUser(customerId, activity, dbHelper);
        if (customerV != null) {
            ((AutoCompleteTextView) findViewById(R.id.customer_edit)).setText(
                    customerV.getAsString(
                            getResources().getString(R.string.tc_user_surname))
                            + " " +
                            customerV.getAsString(
                                    getResources().getString(R.string.tc_user_name)));

        }


        // Still -2 means neither a choice nor a stored row gave a mode, so reminders become -1.
        if (reminderMode == -2) {
            reminderMode = -1;
            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(
                    ReminderDialog.
                            reminderLabel(activity, reminderMode));
            updateReminderIcon();
        }
        if (smsReminderMode == -2) {
            smsReminderMode = -1;
            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(
                    ReminderDialog.
                            reminderLabel(activity, smsReminderMode));
            updateSmsReminderIcon();
        }


        // Order matters: showServices sets servicesTotal before showResourcePrice sets
        // resourceTotal. The last updatePriceSummary call therefore sees both fresh totals.
        showServices();
        showPets();

        showResource();

        recalcPaymentRest();

        showDates();

        showResourcePrice(priceId);

    }

    /**
     * Rebuilds the service lines from serviceIds, recomputes servicesTotal from zero and adds a
     * sum line when any service was shown. Services missing from the database are skipped.
     */
    private void showServices() {
        ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).removeAllViews();
        servicesTotal = 0;
        String defUnit = DbInitializer.getConfigValue(activity, activity.getString(R.string.appCfg_paymentUnits)).trim();
        String[] units = defUnit.split("[,\\ ]");

        // The default unit has a leading space here, so it can be appended directly after a
        // number.
        String defUnitText = " " + units[0];

        ArrayList<ServiceItem> items = ReservationRepository.parseServices(serviceIds);
        boolean servicesOk = false;

        for (ServiceItem si : items) {
            ContentValues sV = ServiceDao.
                    loadServiceValues(si.getServiceId(), activity, dbHelper);

            if ((null == sV) || (sV.size() <= 0)) continue;
            double price;
            // A per-item price other than -1 overrides the service's catalogue price.
            if (si.getPrice() != -1) {
                price = si.getPrice();
            } else {
                price = sV.getAsDouble(getString(R.string.tc_srvc_price));
            }


            // The multiplier is 1 unless the charge type is -9997, which uses durationDays, or
            // -9996, which uses the item's own day count.
            int multi = 1;
            if (sV.getAsInteger(getString(R.string.tc_srvc_charge_type)) == -9997)
                multi = durationDays;
            else if (sV.getAsInteger(getString(R.string.tc_srvc_charge_type)) == -9996) {
                multi = si.getDays();
            }

            // Example: charge type -9997, a price of 100 and 2 days give "( 2 days )", then "100.0
            // X * 2 = 200 X", where X is the default unit. The price is appended as a double, so
            // it shows ".0".
            String tName = "( " + multi;
            if (-9997
                    == sV.getAsInteger(getString(R.string.tc_srvc_charge_type))) {
                if (1 == durationDays)
                    tName += " " + getString(R.string.text_dayUnit_day);
                else
                    tName += " " + getString(R.string.text_dayUnit_days);
            }
            String tPrice = price + defUnitText + " * " + multi;//100 zl * 2 dni
            servicesOk = true;


            double sVtotal = multi * price;


            tName += " )";

            // A skipped service adds nothing, and the sum line appears only when servicesOk became
            // true.
            servicesTotal += sVtotal;

            TextView tv1 = new TextView(activity);
            ThemeUtils.applyStyle(activity, tv1, R.style.dataForm_labelStyle);
            tv1.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor)
            );
            tv1.setSingleLine();

            tv1.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2,//left
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),//rigth
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2
            );
            tv1.setText(sV.getAsString(getString(R.string.tc_srvc_name)));
            TextView tv2 = new TextView(activity);
            ThemeUtils.applyStyle(activity, tv2, R.style.dataForm_labelStyle);
            tv2.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));

            tv2.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 4,//left
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),//rigth
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2
            );
            String format = "%.2f";
            if ((sVtotal % 1) == 0) format = "%.0f";
            if (!tPrice.isEmpty())
                tPrice = tName
                        + "\n" + tPrice + " = "
                        + String.format(format, sVtotal) + " " + defUnitText;
            else {
                tPrice = tName;
            }
            tv2.setText(tPrice);

            ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(tv1);
            ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(tv2);

        }

        if (servicesOk) {
            String format = "%.2f";

            if ((servicesTotal % 1) == 0) format = "%.0f";
            defUnit = "   " + String.format(format, servicesTotal) + defUnitText;

            TextView tv1 = new TextView(activity);
            ThemeUtils.applyStyle(activity, tv1, R.style.dataForm_labelStyle);
            tv1.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor_r2)
            );
            tv1.setSingleLine();

            tv1.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2,//left
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),//rigth
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2
            );
            tv1.setText(getString(R.string.text_SumC) + "  " + defUnit);
            ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(tv1);
        }
        // An empty argument makes updatePriceSummary use the unit currently on the button.
        updatePriceSummary("");//display calc summary

    }

    /**
     * Clears and redraws every pet row from petIds; addPetView skips ids with no record.
     */
    private void showPets() {
        ((LinearLayout) findViewById(R.id.pets_list_llayout)).removeAllViews();
        for (long p : petIds) {
            addPetView(p);
        }
    }

    /**
     * Stores priceId even when it is -1, which is how the resource price gets cleared. A missing
     * price or resource hides both price labels and returns.
     */
    private void showResourcePrice(long priceId) {
        this.priceId = priceId;
        String defUnit = DbInitializer.getConfigValue(activity, activity.getString(R.string.appCfg_paymentUnits)).trim();
        String[] units = defUnit.split("[,\\ ]");

        String defUnitText = " " + units[0];


        ContentValues priceV = ResourcePriceDao.getPriceValues(
                priceId, activity, dbHelper);


        if ((priceId == -1L) ||
                (null == priceV) ||
                (priceV.size() == 0)) {
            ((TextView) activity.findViewById(R.id.res_price_summary_tv)).
                    setText("");

            ((TextView) activity.findViewById(R.id.res_price_summary_tv)).
                    setVisibility(View.GONE);

            ((TextView) activity.findViewById(R.id.res_price_calc_result_tv)).
                    setText("");

            ((TextView) activity.findViewById(R.id.res_price_calc_result_tv)).
                    setVisibility(View.GONE);
            return;
        }


        ContentValues resV = ResourceTable.getResourceValues(
                serviceId, activity, dbHelper
        );


        if ((resV == null) || (resV.size() == 0)) {
            ((TextView) activity.findViewById(R.id.res_price_summary_tv)).
                    setText("");

            ((TextView) activity.findViewById(R.id.res_price_summary_tv)).
                    setVisibility(View.GONE);

            ((TextView) activity.findViewById(R.id.res_price_calc_result_tv)).
                    setText("");

            ((TextView) activity.findViewById(R.id.res_price_calc_result_tv)).
                    setVisibility(View.GONE);

            return;
        }

        String tName = priceV.getAsString(getString(R.string.tc_rp_name));

        double rsvPriceV = priceV.getAsDouble(getString(R.string.tc_rp_price));

        // Example: 3 days and a price named "Std" give "( 3 days / "Std" )", followed by the price
        // line.
        tName = ((1 == durationDays) ?
                "( " + durationDays
                        + " " + getString(R.string.text_dayUnit_day) :
                "( " + durationDays
                        + " " + getString(R.string.text_dayUnit_days)
        ) + " / \"" + tName + "\" )";

        resourceTotal = 0;
        String format = "%.2f";
        if ((rsvPriceV % 1) == 0) format = "%.0f";


        String tPrice = String.format(format, rsvPriceV) + defUnitText + " * " + durationDays;

        // Example: a price of 25 for 3 days gives resourceTotal 75, shown as "<sum label> 75  X",
        // with X the default unit.
        resourceTotal = rsvPriceV * durationDays;

        tPrice = tName
                + "\n" + tPrice;


        format = "%.2f";

        if ((resourceTotal % 1) == 0) format = "%.0f";


        defUnit = getString(R.string.text_SumC) + " "
                + String.format(format, resourceTotal) + " " + defUnitText;


        ((TextView) activity.findViewById(R.id.res_price_calc_result_tv)).
                setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor_r2));

        ((TextView) activity.findViewById(R.id.res_price_summary_tv)).
                setText(tPrice);

        ((TextView) activity.findViewById(R.id.res_price_summary_tv)).
                setVisibility(View.VISIBLE);


        ((TextView) activity.findViewById(R.id.res_price_calc_result_tv)).
                setText(defUnit);

        ((TextView) activity.findViewById(R.id.res_price_calc_result_tv)).
                setVisibility(View.VISIBLE);

        updatePriceSummary("");//display calc summary

    }

    /**
     * Ignores every result that isn't RESULT_OK, then dispatches on the request code: customer
     * editor, pet editor, servant editor, date picker, services picker and customer list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) return;
        if ((data != null) && (requestCode == getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID))) {
            // Customer created or edited: the suggestions are refreshed, the id and name are
            // shown, and pets the customer no longer owns are dropped.
            long newCustomerId = data.getLongExtra("user_db_id", -1L);
            if (newCustomerId != -1L) {
                customers = UserTable.listUsersByKind(-1, activity, dbHelper);
                if (null != customers) {
                    customerAutoComplete.
                            setSuggestions(activity, (AutoCompleteTextView)
                                            findViewById(R.id.customer_edit),
                                    new String[]{
                                            getResources().getString(R.string.tc_user_surname),
                                            getResources().getString(R.string.tc_user_name)
                                    }
                                    , customers, -1L
                            );
                }
                customerId = data.getLongExtra("user_db_id", -1L);
                showCustomerColor(customerId);
                ContentValues customerV = UserTable.readUser(customerId, activity, dbHelper);
                if (null != customerV && (customerV.size() > 0)) {
                    ((AutoCompleteTextView) findViewById(R.id.customer_edit)).setText(
                            customerV.getAsString(getResources().getString(R.string.tc_user_surname))
                                    + " " +
                                    customerV.getAsString(getResources().getString(R.string.tc_user_name)));
                }

                customerMatches = PetDao.loadByOwner(customerId, activity, dbHelper);
                // The loop runs over a copy because removing from petIds while iterating it
                // directly would throw ConcurrentModificationException.
                for (Long petId : new ArrayList<Long>(petIds)) {
                    boolean found = false;

                    for (ReservationPetRow p : customerMatches) {
                        if (p.getId() == petId) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        petIds.remove(petId);
                    }

                }

                showPets();
            }
        } else if ((data != null) && (requestCode == getResources().getInteger(R.integer.CREATE_PET_ACTIVITY_ID))) {

            // After a pet edit the pet may belong to someone else, so the same ownership filter
            // runs against the current customer.
            customerMatches = PetDao.loadByOwner(customerId, activity, dbHelper);
            for (Long petId : new ArrayList<Long>(petIds)) {
                boolean found = false;
                for (ReservationPetRow p : customerMatches) {
                    if (p.getId() == petId) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    petIds.remove(petId);
                }

            }
            showPets();
        } else if (requestCode == getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID)) {
            // reload the selected group

            if (groupId == -1L) {
                // With no group chosen, the default servant is taken before the button is
                // refreshed with the edited data.
                ContentValues servantV =
                        ServantDao.getDefaultServant(activity, dbHelper);
                if (null != servantV) {
                    groupId = servantV.getAsLong("_id");
                }
            }

            selectGroup(groupId);

        }

        // The picker returns the new date (y/m/d) and the date it started with (fy/fm/fd), and
        // nothing happens when they match. "svi" names the button that launched it.
        if ((data != null) && (requestCode == 13926)) {//date change

            if (data.hasExtra("y") && data.hasExtra("fy") &&
                    data.hasExtra("m") && data.hasExtra("fm") &&
                    data.hasExtra("d") && data.hasExtra("fd")) {


                if (!((data.getIntExtra("y", -1) == data.getIntExtra("fy", -1)) &&
                        (data.getIntExtra("m", -1) == data.getIntExtra("fm", -1)) &&
                        (data.getIntExtra("d", -1) == data.getIntExtra("fd", -1))

                )
                ) {//values differ
                    if (data.getIntExtra("svi", -1) == R.id.rsv_from_btn) {
                        startDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                        startDate.set(Calendar.MONTH, data.getExtras().getInt("m"));//month 0-11
                        startDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));

                    } else if (data.getIntExtra("svi", -1) == R.id.rsv_to_btn) {
                        endDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                        endDate.set(Calendar.MONTH, data.getExtras().getInt("m"));//month 0-11
                        endDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));

                    } else {
                        // An unknown source button returns from onActivityResult at once.
                        return;
                    }

                    // Counts calendar days from start to end. Example: day 10 to day 13 gives 3,
                    // or 4 in whole-day mode. An end not after the start leaves 0, except in
                    // whole-day mode on the same day, where 23:00 > 00:00 gives 1. More than 5000
                    // steps resets the count to 0.
                    durationDays = 0;

                    if (startDate.getTimeInMillis() < endDate.getTimeInMillis()) {
                        Calendar cal = Calendar.getInstance();

                        cal.setTimeInMillis(startDate.getTimeInMillis());

                        while (!((cal.get(Calendar.YEAR) == endDate.get(Calendar.YEAR)) &&
                                (cal.get(Calendar.MONTH) == endDate.get(Calendar.MONTH)) &&
                                (cal.get(Calendar.DAY_OF_MONTH) == endDate.get(Calendar.DAY_OF_MONTH)))) {
                            ++durationDays;
                            if (durationDays > 5000) {
                                durationDays = 0;
                                break;
                            }
                            cal.add(Calendar.DAY_OF_YEAR, 1);
                        }
                        if (wholeDayMode) {
                            ++durationDays;
                        }
                    }

                    // Same overlap rule as checkConflict, applied to the new range.
                    if (ReservationRepository.
                            hasConflict(activity, dbHelper, appointmentId, startDate.getTimeInMillis(), endDate.getTimeInMillis(), serviceId)) {
                        ((ImageButton) activity.findViewById(R.id.ok_btn)).setEnabled(false);
                        ((ImageButton) activity.findViewById(R.id.ok_btn)).setAlpha(0.7f);
                    } else {
                        ((ImageButton) activity.findViewById(R.id.ok_btn)).setEnabled(true);
                        ((ImageButton) activity.findViewById(R.id.ok_btn)).setAlpha(1f);
                    }

                    dateChanged = true;

                    showDates();
                    // Services and resource price are redrawn because both can multiply by the new
                    // day count.
                    showServices();
                    showResourcePrice(priceId);
                }
            }
        }

        if ((data != null) && (requestCode == 43612)) {//services selected

            // The services picker returns the updated services string in "svi".
            if (data.hasExtra("svi")) {
                serviceIds = data.getStringExtra("svi");
                showServices();
            }
        }

        if (requestCode == activity.getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID)) {
            // The customer list returns the chosen id in "pid"; -1 means nothing was chosen.
            if ((data != null) &&
                    data.hasExtra("pid")) {
                if (data.getLongExtra("pid", -1L) == -1L) return;

                long newCustomerId = data.getLongExtra("pid", -1L);

                customerId = newCustomerId;
                showCustomerColor(customerId);
                customers = UserTable.listUsersByKind(-1, activity, dbHelper);
                if (null != customers) {
                    customerAutoComplete.
                            setSuggestions(activity, (AutoCompleteTextView)
                                            findViewById(R.id.customer_edit),
                                    new String[]{
                                            getResources().getString(R.string.tc_user_surname),
                                            getResources().getString(R.string.tc_user_name)
                                    }
                                    , customers, -1L
                            );
                }

                ContentValues customerV = UserTable.readUser(customerId, activity, dbHelper);
                if (null != customerV && (customerV.size() > 0)) {
                    ((AutoCompleteTextView) findViewById(R.id.customer_edit)).setText(
                            customerV.getAsString(getResources().getString(R.string.tc_user_surname))
                                    + " " +
                                    customerV.getAsString(getResources().getString(R.string.tc_user_name)));
                }

                customerMatches = PetDao.loadByOwner(customerId, activity, dbHelper);
            }
        }


    }

    /**
     * The theme is applied before setContentView. Ads load only while PurchaseKeys.isAdbExpired is
     * false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.create_appointment_layout);

        if (!PurchaseKeys.isAdbExpired(activity)) {

            AdConsentManager consentManager = new AdConsentManager();

            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = consentManager.createAdRequest(activity);
            adView.loadAd(adRequest);


            findViewById(R.id.adView).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }

        appConfig = new DbInitializer(getApplicationContext());
        dbHelper = new DatabaseHelper(getApplicationContext());
        settingsValues = DbInitializer.loadConfigValues(getApplicationContext());
        try {
            // A setting that doesn't parse as an integer makes onCreate return here, before the
            // intent is read or any listener is attached.
            wholeDayMode = Integer.parseInt(DbInitializer.getConfigValue(activity,
                    getResources().getString(R.string.app_cfg_param_reservMode)
            )) == getResources().getInteger(R.integer.R_MODE_ENTIRE_DAY);
        } catch (Exception ex) {
            return;
        }
        Intent intent = getIntent();

        // For existing reservations, the pet ids are read once here, so later onStart reloads keep
        // the pet list edited on screen.
        appointmentId = getIntent().getLongExtra("appointment_db_id", -1L);
        petIds.clear();

        if (appointmentId >= 0) {//existing
            ArrayList<ReservationPetRow> pets =
                    ReservationPetDb.loadPets(appointmentId, activity, dbHelper);

            for (ReservationPetRow p : pets) {
                petIds.add(p.getValues().getAsLong(getString(R.string.tc_rrp_pet_id)));
            }
        }
        // Cleared so loadReservation reads these from the stored row for existing reservations.
        startDate = null;
        endDate = null;
        appointmentState = -1;


        if (appointmentId == -1L) {//new
            appointmentState = getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);
            startDate = Calendar.getInstance();
            startDate.set(Calendar.SECOND, 1);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.HOUR_OF_DAY, 0);

            // The start date comes from the year/month/day extras. If any of them is missing, each
            // field falls back to today's value on its own; for example, only a year given keeps
            // that year with today's month and day.
            if ((intent.getIntExtra("year", -1) != -1) &&
                    (intent.getIntExtra("month", -1) != -1) &&
                    (intent.getIntExtra("day", -1) != -1)) {

                startDate.set(
                        Calendar.YEAR,
                        intent.getIntExtra("year", -1)
                );
                startDate.set(
                        Calendar.MONTH,
                        intent.getIntExtra("month", -1)
                );
                startDate.set(
                        Calendar.DAY_OF_MONTH,
                        intent.getIntExtra("day", -1)
                );
            } else {
                startDate.set(
                        Calendar.YEAR,
                        intent.getIntExtra("year", Calendar.getInstance().get(Calendar.YEAR))
                );
                startDate.set(
                        Calendar.MONTH,
                        intent.getIntExtra("month", Calendar.getInstance().get(Calendar.MONTH))
                );
                startDate.set(
                        Calendar.DAY_OF_MONTH,
                        intent.getIntExtra("day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
                );
            }

            // A new reservation lasts one day: it ends at 00:00 the next day, or at 23:00 the same
            // day in whole-day mode.
            endDate = Calendar.getInstance();
            endDate.setTimeInMillis(startDate.getTimeInMillis());

            endDate.set(Calendar.SECOND, 1);
            endDate.set(Calendar.MINUTE, 0);

            durationDays = 1;
            if (!wholeDayMode) {
                endDate.set(Calendar.HOUR_OF_DAY, 0);
                endDate.add(Calendar.DATE, durationDays);
            } else {
                endDate.set(Calendar.HOUR_OF_DAY, 23);
                endDate.add(Calendar.DATE, durationDays - 1);
            }
        }
        dateChanged = false;
        // A resource may be preselected through the "srvc_id" extra.
        serviceId = intent.getLongExtra("srvc_id", -1L);
        showResource();

        // Reset so loadReservation chooses the stored group or the default servant.
        groupId = -1L;

        boolean newRes = (appointmentId == -1L);
        ImageButton delete = ((ImageButton) findViewById(R.id.delete_btn));
        if (newRes) delete.setVisibility(View.GONE);
        else {
            delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Confirmation goes to deleteCallback, which does nothing for in-cache
                    // reservations.
                    DeleteDialog.showDeleteDialog(view, "", deleteCallback, false);
                }
            });
        }

        ((Button) findViewById(R.id.event_group_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupSelectDialog.showGroupSelectDialog(
                        activity, dbHelper, groupSelectCallback);
            }
        });

        ((ImageView) findViewById(R.id.edit_event_group_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Edits the current servant; the EDIT_SERVANT_ACTIVITY_ID result re-selects it.
                Intent i_1 = new Intent(getApplicationContext(), UpdateServantActivity.class);
                i_1.putExtra("servant_id", groupId);
                startActivityForResult(i_1, getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID));

            }
        });

        ((AutoCompleteTextView) findViewById(R.id.customer_edit)).setThreshold(2);
        findViewById(R.id.add_edit_customer_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String cname = ((AutoCompleteTextView) findViewById(R.id.customer_edit)).
                        getText().toString().trim();
                // With no customer and an empty name, the customer list opens (result "pid").
                // Otherwise the customer editor opens (result "user_db_id"): it is prefilled with
                // the typed name for a new customer, or it edits the existing one.
                if ((customerId == -1L) && cname.isEmpty()) {
                    Intent intent_add_customer = new Intent(getApplicationContext(), CustomersActivity.class);
                    intent_add_customer.putExtra("m", -1);
                    intent_add_customer.putExtra("ppm", true);
                    startActivityForResult(intent_add_customer, getApplicationContext().getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID));
                } else {
                    Intent intent_add_customer = new Intent(getApplicationContext(), CreateUserActivity.class);
                    if (customerId == -1L) {

                        intent_add_customer.putExtra(getString(R.string.tc_user_name), cname);
                    }
                    intent_add_customer.putExtra("user_db_id", customerId);

                    startActivityForResult(intent_add_customer, getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));
                }
            }
        });

        findViewById(R.id.add_pet_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pet picker receives customerId to filter the pets it shows.
                PetSelectDialog.showSelectDialog(
                        activity, dbHelper,
                        PetSelectDialog.PET_TYPE,
                        customerId,
                        petSelectCallback
                );
            }
        });


        ((Button) activity.findViewById(R.id.rsv_from_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both date buttons open the same picker with the current date. Request code 13926
                // routes the answer to the date branch of onActivityResult, and "svi" tells which
                // end to change.
                Intent i_1 = new Intent(activity, DatePickerAct.class);
                i_1.putExtra("svi", R.id.rsv_from_btn);
                i_1.putExtra("y", startDate.get(Calendar.YEAR));
                i_1.putExtra("m", startDate.get(Calendar.MONTH));
                i_1.putExtra("d", startDate.get(Calendar.DAY_OF_MONTH));
                activity.startActivityForResult(i_1, 13926);

            }
        });

        ((Button) activity.findViewById(R.id.rsv_to_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i_1 = new Intent(activity, DatePickerAct.class);
                i_1.putExtra("svi", R.id.rsv_to_btn);
                i_1.putExtra("y", endDate.get(Calendar.YEAR));
                i_1.putExtra("m", endDate.get(Calendar.MONTH));
                i_1.putExtra("d", endDate.get(Calendar.DAY_OF_MONTH));
                activity.startActivityForResult(i_1, 13926);
            }
        });


        findViewById(R.id.resource_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ResourceSelectionDialog.showResourceDialog(
                        activity, dbHelper,
                        resourceSelectCallback);
            }
        });

        findViewById(R.id.rsv_rmdmins_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Offers the reminder choices listed by button id; reminderCallback stores the
                // mode.
                ReminderDialog.showOptionDialog(
                        activity,
                        activity.getString(R.string.text_Remind),
                        R.layout.sel_rmd_dlg,
                        new int[]{
                                R.id.btn_normd,
                                R.id.rmd_0d7,
                                R.id.rmd_0d8,
                                R.id.rmd_0d11,
                                R.id.rmd_1d8,
                                R.id.rmd_1d11,
                                R.id.rmd_1d16,
                                R.id.rmd_1d19
                        },
                        reminderCallback);

            }
        });

        findViewById(R.id.rsv_sms_rmdmins_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On devices without SMS this does nothing. A missing SMS service shows a prompt
                // instead of the options.
                if (!PhoneIntents.isSmsCapable(activity)) return;
                if (!ReminderService.isSmsServiceAvailable(activity)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ReminderService.showSmsLibRequired(activity);

                        }
                    });
                } else {
                    ReminderDialog.showOptionDialog(
                            activity,
                            activity.getString(R.string.text_SmsRemind),
                            R.layout.sel_sms_rmd_dlg,
                            new int[]{
                                    R.id.btn_normd,
                                    R.id.rmd_0d7,
                                    R.id.rmd_0d8,
                                    R.id.rmd_0d11,
                                    R.id.rmd_1d8,
                                    R.id.rmd_1d11,
                                    R.id.rmd_1d16,
                                    R.id.rmd_1d19
                            },
                            smsReminderCallback);

                }

            }
        });


        // New reservations take their default reminder modes from the settings; a value that fails
        // to parse leaves -1.
        if (appointmentId == -1L) {
            reminderMode = -1;
            try {

                reminderMode = Integer.parseInt(
                        DbInitializer.getConfigValue(activity,
                                getString(R.string.appCfg_defaultRsvRmd)
                        )
                );
            } catch (Exception ex) {
            }
            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderDialog.
                    reminderLabel(activity, reminderMode));
            updateReminderIcon();

            smsReminderMode = -1;
            try {

                smsReminderMode = Integer.parseInt(
                        DbInitializer.getConfigValue(activity, getString(R.string.appCfg_defaultRsvSmsRmd)
                        )
                );
            } catch (Exception ex) {
            }
            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderDialog.
                    reminderLabel(activity, smsReminderMode));
            updateSmsReminderIcon();
        }

        // SMS reminder controls are hidden when the device can't send SMS or the GSM setting is
        // "N".
        if (!PhoneIntents.isSmsCapable(activity) ||
                settingsValues.getAsString(activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("N")) {
            findViewById(R.id.rsv_sms_rmd_lbl).setVisibility(View.GONE);
            findViewById(R.id.rsv_sms_rmdmins_btn_ll).setVisibility(View.GONE);
        }

        ((ImageView) findViewById(R.id.ico_hrsep)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((EditText) findViewById(R.id.appt_note)).append(
                        "\n------\n");
            }
        });
        ((ImageView) findViewById(R.id.ico_dt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Appends the current date and time in the device's own formats, between
                // asterisks, to the note.
                java.text.DateFormat dF = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                java.text.DateFormat dF2 = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());

                ((EditText) findViewById(R.id.appt_note)).append(
                        " * " + dF.format(new Date()) + " " + dF2.format(new Date()) + " *  ");
            }
        });
        ((ImageView) findViewById(R.id.ico_hrsep2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((EditText) findViewById(R.id.progress_edit)).append(
                        "\n------\n");
            }
        });
        ((ImageView) findViewById(R.id.ico_dt2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                java.text.DateFormat dF = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                java.text.DateFormat dF2 = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());

                ((EditText) findViewById(R.id.progress_edit)).append(
                        " * " + dF.format(new Date()) + " " + dF2.format(new Date()) + " *  ");
            }
        });

        ((ImageView) findViewById(R.id.res_price_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Lists the prices of the current resource; the chosen price id is shown and added
                // to the total.
                PaymentUnitsDialog.showPaymentUnits(
                        serviceId,
                        activity,
                        appConfig,
                        dbHelper,
                        new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (null == msg.obj) return false;

                                showResourcePrice((Long) msg.obj);

                                return false;
                            }
                        }
                );
            }
        });


        appConfig.getConfigValue(activity.getString(R.string.appCfg_paymentUnits));
        ((Button) findViewById(R.id.pricetotal_units_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen unit arrives in obj and the price mode in arg1. An empty unit is
                // ignored.
                CurrencyUnitsDialog.showPaymentUnitsDialog(activity, appConfig,
                        new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (null == msg.obj) return false;

                                if (!((String) msg.obj).isEmpty()) {
                                    priceEditable = msg.arg1;
                                    setPaymentUnit(((String) msg.obj).trim());
                                }
                                return false;
                            }
                        }
                );
            }
        });


        // Clears any leftover value so the first manual edit is not swallowed.
        suppressPriceWatcher = false;
        ((EditText) findViewById(R.id.pricetotal_value_et)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The rest is recomputed on every change. A non-empty manual edit switches to
                // manual price mode, clearing the field returns to automatic mode, and a
                // programmatic write only consumes the flag.
                recalcPaymentRest();
                if (!suppressPriceWatcher) {
                    if (!editable.toString().isEmpty()) {
                        priceEditable = CurrencyUnitsDialog.ACTION_SELECTED;
                        findViewById(R.id.pricetotal_edit_ico).setVisibility(View.VISIBLE);
                    } else {
                        priceEditable = CurrencyUnitsDialog.ACTION_NORMAL;
                        findViewById(R.id.pricetotal_edit_ico).setVisibility(View.GONE);
                    }
                } else {
                    suppressPriceWatcher = false;
                }
            }
        });
        ((EditText) findViewById(R.id.paydiscount_value_et)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Discount and advance changes only recompute the rest; they don't affect the
                // price mode.
                recalcPaymentRest();
            }
        });
        ((EditText) findViewById(R.id.payadvance_value_et)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                recalcPaymentRest();
            }
        });


        ((ImageView) activity.findViewById(R.id.add_srvc_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The services picker receives the current services string and day count; request
                // code 43612 routes its answer back.
                Intent servicesIntent = new Intent(getApplicationContext(), ServiceSelectAct_ds.class);
                servicesIntent.putExtra("svi", serviceIds);
                servicesIntent.putExtra("dr", durationDays);
                activity.startActivityForResult(servicesIntent, 43612);
            }
        });
        ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
        ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
                // The 20 ms delay lets the UI thread draw the progress overlay before
                // onButtonClick runs its database work on the same thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onButtonClick((ImageButton) view);
                    }
                }, 20);
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel runs onButtonClick directly, with no overlay or delay.
                onButtonClick((ImageButton) view);
            }
        });


        adHelper = new ActivityHelper();
        adHelper.init(activity);
    }

    @Override
    protected void onDestroy() {
        // The ad view and database helper created in onCreate are released here.
        if (adView != null) {
            adView.destroy();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Runs on every return to this screen. It reloads unset fields, refreshes the customer
     * suggestions, attaches the customer watcher once and re-checks conflicts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        loadReservation();

        customers = UserTable.listUsersByKind(-1, activity, dbHelper);
        if (null != customers) {
            customerAutoComplete.
                    setSuggestions(activity, (AutoCompleteTextView)
                                    findViewById(R.id.customer_edit),
                            new String[]{
                                    getResources().getString(R.string.tc_user_surname),
                                    getResources().getString(R.string.tc_user_name)
                            }
                            , customers, -1L
                    );
        }

        // The watcher exists only after the first loadReservation, so the first name write there
        // doesn't trigger it.
        if (customerWatcher == null) {
        customerWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Each edit clears customerId, then looks for an exact "surname name" match among
                // the listed users.
                String cname = editable.toString().trim();
                customerId = -1L;

                if (customers == null) return;
                for (ReservationPetRow userRow : customers) {
                    String userName =
                            userRow.getValues().getAsString(getResources().getString(R.string.tc_user_surname)) +
                                    " " +
                                    userRow.getValues().getAsString(getResources().getString(R.string.tc_user_name));

                    if (editable.toString().trim().equals(userName.trim())) {
                        customerId = userRow.getId();
                        showCustomerColor(customerId);
                        break;
                    }
                }
                // Empty text shows the customer-list icon, unmatched text shows the add icon, and
                // a match shows the edit icon and hides the keyboard.
                if ((customerId == -1L) &&
                        cname.isEmpty()) {
                    ((ImageView) findViewById(R.id.add_edit_customer_btn)).
                            setImageResource(
                                    ThemeUtils.getThemeResource(activity,
                                            R.attr.ic_customers_form_btn)
                            );
                } else if ((customerId == -1L)) {
                    ((ImageView) findViewById(R.id.add_edit_customer_btn)).
                            setImageResource(
                                    ThemeUtils.getThemeResource(activity,
                                            R.attr.ic_customer_add_form_btn)
                            );
                } else {
                    ((ImageView) findViewById(R.id.add_edit_customer_btn)).
                            setImageResource(
                                    ThemeUtils.getThemeResource(activity,
                                            R.attr.formBtnEditIco)
                            );
                    customerAutoComplete.hideKeyboard(activity, (AutoCompleteTextView) findViewById(R.id.customer_edit));
                }

                // Rendered pet rows are removed while petIds keeps its entries. Until showPets
                // runs again, onButtonClick's row count sees no pets.
                customerMatches = PetDao.loadByOwner(customerId, activity, dbHelper);
                ((LinearLayout) findViewById(R.id.pets_list_llayout)).removeAllViews();
            }
        };
        ((AutoCompleteTextView) findViewById(R.id.customer_edit)).addTextChangedListener(customerWatcher);
        }

        // Refreshes the owner's pets and the OK button's conflict state for whatever was just
        // loaded.
        customerMatches = PetDao.loadByOwner(customerId, activity, dbHelper);
        checkConflict();

    }
}
