/*
 * Drives the customer, vet and alternate-contact screens the way a user taps them, and checks both
 * the views and the database rows behind them. Each test opens the list through the main menu with
 * openCustomers, then builds every next screen from the intent the previous one recorded, fills it
 * and hands its result back with receiveResult; runAndOk bundles the fill, OK and return steps.
 * Rows are found by their text (row, rowsText), and stored state is read with count and Seeded.
 * The phone-book tests install a test contacts provider and read contacts back through
 * contactName.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.common.ContactsHelper;
import app.common.DatabaseHelper;
import app.common.ServantDao;

/** Jobs 9-12: customers, vets and alternate contacts, from the main menu "customers". */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {

    private static void idle() {
        // Runs the tasks already due on the main looper, so clicks that post work have taken
        // effect before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the customer list the way the main menu does. */
    private static CustomersActivity openCustomers() throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        // gap_view1 opens the main menu as a dialog; the latest dialog is that menu, and its
        // customers entry starts the list.
        main.findViewById(R.id.gap_view1).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.app_opt_customers).performClick();
        idle();
        // The list is built from the very intent the menu started for a result, so it opens in the
        // same mode the menu gives it.
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CustomersActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CustomersActivity.class, next).setup().get();
    }

    private static String rowsText(CustomersActivity list) {
        LinearLayout rows = list.findViewById(R.id.customerRows_layout);
        StringBuilder sb = new StringBuilder();
        // Joins the text of every TextView child of each row, one per line, so asserts can look
        // for entries such as "surname name  /  phone"; other children are skipped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            for (int c = 0; c < row.getChildCount(); c++)
                if (row.getChildAt(c) instanceof TextView)
                    sb.append(((TextView) row.getChildAt(c)).getText()).append('\n');
        }
        return sb.toString();
    }

    private static int count(String sql, String... args) {
        Application app = RuntimeEnvironment.getApplication();
        // Returns the first column of the first row, so it suits COUNT(*) queries; a query that
        // returns no rows would make getInt fail.
        try (Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The list row whose text contains the given name. */
    private static View row(CustomersActivity list, String name) {
        LinearLayout rows = list.findViewById(R.id.customerRows_layout);
        // Returns the whole row layout, which is what the tests click. The first row whose text
        // contains the name wins, so the name should pick out a single row; with no match, the
        // error lists every row's text.
        for (int i = 0; i < rows.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            for (int c = 0; c < row.getChildCount(); c++)
                if (row.getChildAt(c) instanceof TextView
                        && ((TextView) row.getChildAt(c)).getText().toString().contains(name))
                    return row;
        }
        throw new AssertionError(name + " not in " + rowsText(list));
    }

    /** Taps a row, then "edit" in its action dialog; returns the editor it starts. */
    private static Intent editRow(CustomersActivity list, String name) {
        // A row tap shows an action dialog. Its edit button starts the editor for a result, and
        // the caller then builds and runs that editor itself.
        row(list, name).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_btn).performClick();
        return shadowOf(list).getNextStartedActivityForResult().intent;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs a started screen, lets the test fill it, presses OK and hands its result back to the caller. */
    private static <T extends Activity> T runAndOk(Activity caller, Intent started, Class<T> cls,
                                                    java.util.function.Consumer<T> fill) {
        // Builds the screen from the started intent, lets fill set its fields, presses OK and
        // requires the screen to finish. Passing the same intent to receiveResult routes the code
        // and data to the caller's result handling, as a real return would.
        T a = Robolectric.buildActivity(cls, started).setup().get();
        fill.accept(a);
        a.findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(a.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        idle();
        return a;
    }

    @Test
    public void customerAddedShowsInListEditShowsAndReservationPicksIt() throws Exception {
        CustomersActivity list = openCustomers();
        list.findViewById(R.id.add_new_btn).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        // Adds a customer through the editor. Tapping entry 1 in the group dialog must put that
        // entry's text on the group button.
        CreateUserActivity cu = runAndOk(list, add, CreateUserActivity.class, a -> {
            type(a, R.id.first_name, "Nowak");
            type(a, R.id.name, "Anna");
            type(a, R.id.tel_no, "555123");
            type(a, R.id.email, "anna@example.org");
            type(a, R.id.note, "likes cats");
            // pick the second group offered
            a.findViewById(R.id.customer_group_sel_btn).performClick();
            LinearLayout groups = ShadowDialog.getLatestDialog().findViewById(R.id.items_list_ll);
            groups.getChildAt(1).performClick();
            idle();
            assertEquals(((TextView) groups.getChildAt(1)).getText().toString(), text(a, R.id.customer_group_sel_btn));
        });
        // The editor returns the new row's id in user_db_id; -1 would mean no id came back.
        long id = shadowOf(cu).getResultIntent().getLongExtra("user_db_id", -1);
        // Checks every stored field in one query. user_kind -1 is what a new customer gets (vets
        // get 1, see vetsRoundTrip), and the joined group's surname followed by its name must
        // equal the text on the group button.
        assertEquals(1, count("SELECT COUNT(*) FROM user u JOIN servant s ON s._id = u.user_group_dbid"
                + " WHERE u._id=? AND user_surname='Nowak' AND user_name='Anna' AND user_kind=-1"
                + " AND user_note='likes cats' AND s.servant_surname || s.servant_name = ?",
                "" + id, text(cu, R.id.customer_group_sel_btn)));
        assertTrue(rowsText(list), rowsText(list).contains("Nowak Anna  /  555123"));

        // filter by phone number
        type(list, R.id.cu_filter_input, "5551");
        // Filtering by "5551" leaves only this customer's row; clearing the filter on the next
        // line brings all rows back for the edit step.
        assertEquals("Nowak Anna  /  555123\n", rowsText(list));
        type(list, R.id.cu_filter_input, "");

        // edit from the row's action dialog
        Intent edit = editRow(list, "Nowak");
        // The editor is opened with the same id that the add returned.
        assertEquals(id, edit.getLongExtra("user_db_id", -1));
        // The editor reloads the stored fields; only the phone changes, and once the result is
        // handed back the list row shows the new number.
        runAndOk(list, edit, CreateUserActivity.class, a -> {
            assertEquals("Nowak", text(a, R.id.first_name));
            assertEquals("likes cats", text(a, R.id.note));
            type(a, R.id.tel_no, "555999");
        });
        assertTrue(rowsText(list), rowsText(list).contains("Nowak Anna  /  555999"));

        // a new reservation picks the customer from the list in pick mode
        CsAppMl24Activity main = AppStart.mainScreen();
        main.findViewById(R.id.main_add_round_btn).performClick();
        Intent rsvIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        AddEditReservationActivity rsv = Robolectric.buildActivity(AddEditReservationActivity.class, rsvIntent).setup().get();
        rsv.findViewById(R.id.add_edit_customer_btn).performClick();
        Intent pick = shadowOf(rsv).getNextStartedActivityForResult().intent;
        assertEquals(CustomersActivity.class.getName(), pick.getComponent().getClassName());
        CustomersActivity picker = Robolectric.buildActivity(CustomersActivity.class, pick).setup().get();
        // In pick mode the list hides its import button.
        assertEquals(View.GONE, picker.findViewById(R.id.import_btn).getVisibility());
        // In pick mode a plain row tap finishes the list at once, returning the customer's id in
        // pid, with no action dialog in between.
        row(picker, "Nowak").performClick();
        assertTrue(picker.isFinishing());
        assertEquals(id, shadowOf(picker).getResultIntent().getLongExtra("pid", -1));
        // Handing the pick back fills the reservation's customer field with surname and name.
        shadowOf(rsv).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals("Nowak Anna", text(rsv, R.id.customer_edit));
    }

    @Test
    public void customerNameRules() throws Exception {
        CustomersActivity list = openCustomers();
        int before = count("SELECT COUNT(*) FROM user");
        list.findViewById(R.id.add_new_btn).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        CreateUserActivity cu = Robolectric.buildActivity(CreateUserActivity.class, add).setup().get();
        // no name, then one letter only: the screen stays open and nothing is stored
        cu.findViewById(R.id.ok_btn).performClick();
        // Each field holds one letter apart from spaces, and this is refused too, so spaces do not
        // count toward the two letters needed.
        type(cu, R.id.first_name, " A ");
        type(cu, R.id.name, "B");
        cu.findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(!cu.isFinishing());
        assertEquals(before, count("SELECT COUNT(*) FROM user"));
        // two letters in either name field are enough
        type(cu, R.id.first_name, "");
        type(cu, R.id.name, "Al");
        cu.findViewById(R.id.ok_btn).performClick();
        assertTrue(cu.isFinishing());
        assertEquals(1, count("SELECT COUNT(*) FROM user WHERE user_name='Al' AND user_surname=''"));
        // cancel on a new customer reports cancelled and stores nothing
        CreateUserActivity cu2 = Robolectric.buildActivity(CreateUserActivity.class, add).setup().get();
        // A second editor built from the same add intent is again a new customer; cancelling it
        // returns RESULT_CANCELED and stores nothing.
        type(cu2, R.id.name, "Zed");
        cu2.findViewById(R.id.cancel_btn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cu2).getResultCode());
        assertEquals(0, count("SELECT COUNT(*) FROM user WHERE user_name='Zed'"));
    }

    @Test
    public void deleteRemovesCustomerReservationsAltContactsAndPets() throws Exception {
        CustomersActivity list = openCustomers();
        String smith = str(R.string.test_customer1_surname);
        long id = -1;
        // Looks up the seeded customer's id by surname, taking the first row found.
        try (Cursor c = new DatabaseHelper(list).getReadableDatabase().rawQuery(
                "SELECT _id FROM user WHERE user_surname=?", new String[]{smith})) {
            c.moveToFirst();
            id = c.getLong(0);
        }
        String sid = "" + id;
        // Other owners' pets are counted first, so the test can show that the delete touches only
        // this customer's pets.
        int otherPets = count("SELECT COUNT(*) FROM pet WHERE pet_owner_id<>?", sid);
        // what hangs on the customer: a reservation, an alternate contact, a pet
        android.database.sqlite.SQLiteDatabase db = new DatabaseHelper(list).getWritableDatabase();
        // Puts a reservation and an alternate contact under the customer directly, so each
        // dependent table has a row for the delete to remove; the seed already gives the customer
        // at least one pet, as the next line asserts.
        db.execSQL("INSERT INTO reservation(reservation_user_id, reservation_year, reservation_month, reservation_day,"
                + " reservation_duration) VALUES(?,2030,1,1,60)", new Object[]{id});
        db.execSQL("INSERT INTO altcn(altcn_parentusr_dbid, altcn_sname, altcn_name) VALUES(?,'Alt','Ernest')", new Object[]{id});
        assertTrue(count("SELECT COUNT(*) FROM pet WHERE pet_owner_id=?", sid) > 0);

        Intent edit = editRow(list, smith);
        CreateUserActivity cu = Robolectric.buildActivity(CreateUserActivity.class, edit).setup().get();
        // The editor names the customer in its header and shows one row per stored alternate
        // contact.
        assertTrue(text(cu, R.id.hdr_label).contains(smith));
        assertEquals(count("SELECT COUNT(*) FROM altcn WHERE altcn_parentusr_dbid=?", sid),
                ((LinearLayout) cu.findViewById(R.id.altcn_list_llayout)).getChildCount());
        // Delete asks for confirmation first; OK in that dialog removes the customer together with
        // its reservations, alternate contacts and pets, checked table by table below.
        cu.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(cu.isFinishing());
        assertEquals(0, count("SELECT COUNT(*) FROM user WHERE _id=?", sid));
        assertEquals(0, count("SELECT COUNT(*) FROM reservation WHERE reservation_user_id=?", sid));
        assertEquals(0, count("SELECT COUNT(*) FROM altcn WHERE altcn_parentusr_dbid=?", sid));
        assertEquals(0, count("SELECT COUNT(*) FROM pet WHERE pet_owner_id=?", sid));
        assertEquals(otherPets, count("SELECT COUNT(*) FROM pet WHERE pet_owner_id<>?", sid));
        // Once the result is handed back, the list reloads and no longer shows the customer.
        shadowOf(list).receiveResult(edit, shadowOf(cu).getResultCode(), shadowOf(cu).getResultIntent());
        idle();
        assertTrue(!rowsText(list).contains(smith));
    }

    @Test
    public void vetsRoundTrip() throws Exception {
        CustomersActivity list = openCustomers();
        // The list's menu dialog switches it to vets: the header and rows change, and customers
        // are no longer listed.
        list.findViewById(R.id.menu_btn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.vet_btn).performClick();
        idle();
        assertEquals(str(R.string.app_option_vets_text), text(list, R.id.hdr_label));
        assertTrue(rowsText(list).contains(str(R.string.test_vet1_surname)));
        assertTrue(!rowsText(list).contains(str(R.string.test_customer1_surname)));

        // The filter text is carried into the new vet screen as its surname, as the fill step
        // asserts.
        type(list, R.id.cu_filter_input, "Kowal");
        list.findViewById(R.id.add_new_btn).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        // In vet mode, add starts the vet/contact editor rather than the customer editor.
        assertEquals(AddEditVEpersonActivity.class.getName(), add.getComponent().getClassName());
        runAndOk(list, add, AddEditVEpersonActivity.class, a -> {
            assertEquals("Kowal", text(a, R.id.sname_edit));
            type(a, R.id.name_edit, "Jan");
            type(a, R.id.tel_no, "777");
        });
        // Vets are stored in the same user table, with user_kind 1.
        assertEquals(1, count("SELECT COUNT(*) FROM user WHERE user_kind=1 AND user_surname='Kowal' AND user_tel_no='777'"));
        assertTrue(rowsText(list), rowsText(list).contains("Kowal Jan  /  777"));

        // Editing from the row reloads the name, and the changed phone shows in the list once the
        // result is handed back.
        runAndOk(list, editRow(list, "Kowal"), AddEditVEpersonActivity.class, a -> {
            assertEquals("Jan", text(a, R.id.name_edit));
            type(a, R.id.tel_no, "778");
        });
        assertTrue(rowsText(list), rowsText(list).contains("Kowal Jan  /  778"));

        // Delete with confirmation, then hand the result back so the list reloads without the vet.
        Intent edit = editRow(list, "Kowal");
        AddEditVEpersonActivity vet = Robolectric.buildActivity(AddEditVEpersonActivity.class, edit).setup().get();
        vet.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        shadowOf(list).receiveResult(edit, shadowOf(vet).getResultCode(), shadowOf(vet).getResultIntent());
        idle();
        assertEquals(0, count("SELECT COUNT(*) FROM user WHERE user_surname='Kowal'"));
        assertTrue(!rowsText(list).contains("Kowal"));
    }

    @Test
    public void customerPetsFromItsButtons() throws Exception {
        CustomersActivity list = openCustomers();
        String smith = str(R.string.test_customer1_surname);
        // Seeded supplies the customer's id; the pet queries compare pet_owner_id with it as text.
        String sid = "" + new Seeded(smith).id;
        CreateUserActivity cu = Robolectric.buildActivity(CreateUserActivity.class, editRow(list, smith)).setup().get();
        LinearLayout pets = cu.findViewById(R.id.pets_list_llayout);
        // The seed must give this customer more than one pet, so that one is still left after the
        // delete; the editor lists one row per pet.
        int n = count("SELECT COUNT(*) FROM pet WHERE pet_owner_id=?", sid);
        assertTrue(n > 1);
        assertEquals(n, pets.getChildCount());

        // Add pet starts the pet editor with the owner's id in pod; that editor is not run here.
        cu.findViewById(R.id.add_pet_btn).performClick();
        Intent addPet = shadowOf(cu).getNextStartedActivityForResult().intent;
        assertEquals(AddEditPetActivity.class.getName(), addPet.getComponent().getClassName());
        assertEquals(Long.parseLong(sid), addPet.getLongExtra("pod", -1));

        // Tapping a pet row offers actions; edit starts the pet editor with the pet's id in pd,
        // which must be a real row id above 0.
        pets.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_btn).performClick();
        idle();
        Intent editPet = shadowOf(cu).getNextStartedActivityForResult().intent;
        assertEquals(AddEditPetActivity.class.getName(), editPet.getComponent().getClassName());
        assertTrue(editPet.getLongExtra("pd", -1) > 0);

        // Delete goes through two dialogs, the action dialog and then the confirmation. The row
        // leaves both the list and the table at once, with no result round trip.
        pets.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_btn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(n - 1, pets.getChildCount());
        assertEquals(n - 1, count("SELECT COUNT(*) FROM pet WHERE pet_owner_id=?", sid));
    }

    @Test
    public void alternateContactsRoundTrip() throws Exception {
        CustomersActivity list = openCustomers();
        list.findViewById(R.id.add_new_btn).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        CreateUserActivity cu = Robolectric.buildActivity(CreateUserActivity.class, add).setup().get();
        type(cu, R.id.first_name, "Lis");
        // an alternate contact added before the customer is first saved
        cu.findViewById(R.id.add_altcn_btn).performClick();
        Intent alt = shadowOf(cu).getNextStartedActivityForResult().intent;
        assertEquals(2, alt.getIntExtra("pt", -1));
        runAndOk(cu, alt, AddEditVEpersonActivity.class, a -> {
            assertEquals(View.GONE, a.findViewById(R.id.email).getVisibility());
            type(a, R.id.sname_edit, "Sowa");
            type(a, R.id.name_edit, "Ewa");
            type(a, R.id.tel_no, "600");
        });
        // The contact is held by the editor before the customer has any id, and one row shows for
        // it.
        LinearLayout alts = cu.findViewById(R.id.altcn_list_llayout);
        assertEquals(1, alts.getChildCount());
        // Saving the customer stores the held contact under the new customer's id.
        cu.findViewById(R.id.ok_btn).performClick();
        long id = shadowOf(cu).getResultIntent().getLongExtra("user_db_id", -1);
        assertEquals(1, count("SELECT COUNT(*) FROM altcn WHERE altcn_parentusr_dbid=? AND altcn_sname='Sowa'", "" + id));

        // edit it from the saved customer
        CreateUserActivity cu2 = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent(list, CreateUserActivity.class).putExtra("user_db_id", id)).setup().get();
        // A fresh editor opened from the id alone loads the stored contact into its list.
        alts = cu2.findViewById(R.id.altcn_list_llayout);
        alts.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_btn).performClick();
        idle();
        Intent altEdit = shadowOf(cu2).getNextStartedActivityForResult().intent;
        // The contact editor reloads the stored phone, and the changed number is saved to
        // altcn_tel.
        runAndOk(cu2, altEdit, AddEditVEpersonActivity.class, a -> {
            assertEquals("600", text(a, R.id.tel_no));
            type(a, R.id.tel_no, "601");
        });
        assertEquals(1, count("SELECT COUNT(*) FROM altcn WHERE altcn_parentusr_dbid=? AND altcn_tel='601'", "" + id));
        // and delete it
        alts.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_btn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(0, alts.getChildCount());
        assertEquals(0, count("SELECT COUNT(*) FROM altcn WHERE altcn_parentusr_dbid=?", "" + id));
    }

    @Test
    public void cancelledNewCustomerLeavesNoAlternateContactToTheNextNewOne() throws Exception {
        CustomersActivity list = openCustomers();
        list.findViewById(R.id.add_new_btn).performClick();
        CreateUserActivity cu = Robolectric.buildActivity(CreateUserActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        // A contact is added to an unsaved customer, and that customer is then cancelled.
        cu.findViewById(R.id.add_altcn_btn).performClick();
        runAndOk(cu, shadowOf(cu).getNextStartedActivityForResult().intent, AddEditVEpersonActivity.class, a -> {
            type(a, R.id.sname_edit, "Sowa");
            type(a, R.id.name_edit, "Ewa");
        });
        cu.findViewById(R.id.cancel_btn).performClick();
        assertTrue(cu.isFinishing());

        // The next new customer starts with no alternate contacts and, once saved, owns none in
        // the table, so nothing from the cancelled customer carried over.
        list.findViewById(R.id.add_new_btn).performClick();
        CreateUserActivity next = runAndOk(list, shadowOf(list).getNextStartedActivityForResult().intent, CreateUserActivity.class, a -> {
            assertEquals(0, ((LinearLayout) a.findViewById(R.id.altcn_list_llayout)).getChildCount());
            type(a, R.id.first_name, "Lis");
        });
        assertEquals(0, count("SELECT COUNT(*) FROM altcn WHERE altcn_parentusr_dbid=?",
                "" + shadowOf(next).getResultIntent().getLongExtra("user_db_id", -1)));
    }

    /** The contact rows of the import screen, once its loading task has run. */
    private static LinearLayout loadedContacts(PhoneContactsListAct imp) throws Exception {
        LinearLayout rows = imp.findViewById(R.id.data_rows);
        // Polls up to 200 times at 50 ms (about 10 s), idling the looper each round, until any row
        // appears. The layout is returned even if still empty, leaving the check to the caller.
        for (int i = 0; i < 200 && rows.getChildCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        return rows;
    }

    private static void waitFinished(Activity a) throws Exception {
        // Same bound as loadedContacts: about 10 s of polling, then an assert that fails if the
        // screen has still not finished.
        for (int i = 0; i < 200 && !a.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void phoneContactsImportAsCustomersInDefaultGroup() throws Exception {
        // Contacts are added through the test provider; add returns the new contact's id, kept for
        // Jan so it can be matched against user_phonebook_id.
        TestContactsProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        long jan = TestContactsProvider.add(app.getContentResolver(), "Jan Maria Kowalski", "600100200", "jan@example.org");
        TestContactsProvider.add(app.getContentResolver(), "Zofia Lis", "600300400", "zofia@example.org");

        CustomersActivity list = openCustomers();
        list.findViewById(R.id.import_btn).performClick();
        Intent impIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(PhoneContactsListAct.class.getName(), impIntent.getComponent().getClassName());
        PhoneContactsListAct imp = Robolectric.buildActivity(PhoneContactsListAct.class, impIntent).setup().get();
        LinearLayout rows = loadedContacts(imp);
        assertEquals(3, rows.getChildCount()); // "select all" and two contacts
        // Row 0 is the select-all row. In each contact row the check box is child 0 and the name
        // is child 1, and only Jan is ticked.
        LinearLayout janRow = (LinearLayout) rows.getChildAt(1);
        assertEquals("Jan Maria Kowalski", ((TextView) janRow.getChildAt(1)).getText().toString());
        ((android.widget.CheckBox) janRow.getChildAt(0)).setChecked(true);
        imp.findViewById(R.id.ok_btn).performClick();
        waitFinished(imp);

        long defGroup;
        // The first word of the display name goes to user_surname and the rest to user_name: "Jan
        // Maria Kowalski" becomes surname Jan and name "Maria Kowalski". The contact's id is
        // stored in user_phonebook_id.
        try (Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery(
                "SELECT user_group_dbid FROM user WHERE user_phonebook_id=? AND user_kind=-1 AND user_surname='Jan'"
                        + " AND user_name='Maria Kowalski' AND user_tel_no='600100200' AND user_email='jan@example.org'",
                new String[]{"" + jan})) {
            assertTrue("imported", c.moveToFirst());
            defGroup = c.getLong(0);
        }
        // Imported customers are placed in the default group that ServantDao reports.
        assertEquals(defGroup, ServantDao.getDefaultServantId(app));
        // Zofia was not ticked, so nothing was stored for her.
        assertEquals(0, count("SELECT COUNT(*) FROM user WHERE user_surname='Zofia'"));

        // the list shows the new customer; a second import offers only the contact not yet linked
        CustomersActivity list2 = openCustomers();
        assertTrue(rowsText(list2), rowsText(list2).contains("Jan Maria Kowalski  /  600100200"));
        PhoneContactsListAct imp2 = Robolectric.buildActivity(PhoneContactsListAct.class, impIntent).setup().get();
        rows = loadedContacts(imp2);
        assertEquals(2, rows.getChildCount());
        assertEquals("Zofia Lis", ((TextView) ((LinearLayout) rows.getChildAt(1)).getChildAt(1)).getText().toString());
        // "select all" ticks every row
        ((android.widget.CheckBox) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).setChecked(true);
        imp2.findViewById(R.id.ok_btn).performClick();
        waitFinished(imp2);
        // Zofia is stored split the same way, and the select-all row itself must not turn into a
        // customer with an empty surname.
        assertEquals(1, count("SELECT COUNT(*) FROM user WHERE user_surname='Zofia' AND user_name='Lis'"));
        assertEquals("no blank customer for the select-all box", 0, count("SELECT COUNT(*) FROM user WHERE user_surname=''"));
    }

    @Test
    public void customerCopiedToPhoneBookFollowsEditsAndDelete() throws Exception {
        TestContactsProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        // contacts already on the phone: the new contact's rows come after theirs
        for (String n : new String[]{"Ala", "Ola", "Ela"})
            TestContactsProvider.add(app.getContentResolver(), n + " Kot", "700", n + "@example.org");
        CustomersActivity list = openCustomers();
        list.findViewById(R.id.add_new_btn).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        // Ticking chk_cp_to_phone makes saving also copy the customer to the phone book.
        CreateUserActivity cu = runAndOk(list, add, CreateUserActivity.class, a -> {
            type(a, R.id.first_name, "Nowak");
            type(a, R.id.name, "Anna");
            type(a, R.id.tel_no, "555123");
            ((android.widget.CheckBox) a.findViewById(R.id.chk_cp_to_phone)).setChecked(true);
        });
        long id = shadowOf(cu).getResultIntent().getLongExtra("user_db_id", -1);
        // The copy's display name is the surname followed by the name. The contact id found by
        // name and phone must be the one stored in user_phonebook_id.
        String pb = contactName("555123");
        assertEquals("Nowak Anna", pb);
        long pbId = ContactsHelper.findContactIdByNameAndPhone("Nowak", "Anna", "555123", app);
        assertEquals(1, count("SELECT COUNT(*) FROM user WHERE _id=? AND user_phonebook_id=?", "" + id, "" + pbId));

        // For a linked customer the box shows as ticked, and a changed name is written to the
        // phone-book contact as well.
        Intent edit = editRow(list, "Nowak");
        runAndOk(list, edit, CreateUserActivity.class, a -> {
            assertTrue(((android.widget.CheckBox) a.findViewById(R.id.chk_cp_to_phone)).isChecked());
            type(a, R.id.name, "Ania");
        });
        assertEquals("Nowak Ania", contactName("555123"));

        CreateUserActivity del = Robolectric.buildActivity(CreateUserActivity.class, editRow(list, "Nowak")).setup().get();
        del.findViewById(R.id.delete_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // For a linked customer, the delete confirmation shows an extra option. Ticking it removes
        // the phone-book contact along with the row, so afterwards no contact has that number.
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.del_pbook_also_rl).getVisibility());
        ((android.widget.CheckBox) confirm.findViewById(R.id.del_pbook_also_cb)).setChecked(true);
        confirm.findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(0, count("SELECT COUNT(*) FROM user WHERE _id=?", "" + id));
        assertEquals(null, contactName("555123"));
    }

    /** The display name of the phone-book contact with this number, or null. */
    private static String contactName(String phone) {
        // Queries phone data rows whose data1 equals the number and reads display_name from the
        // first match; returns null when no row matches.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{"display_name"}, "data1=?", new String[]{phone}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Lets an app answer intents with this action and data scheme. */
    private static void handler(String action, String scheme) {
        // Registers an activity under org.example.<scheme> with a filter for this action, scheme
        // and the default category, so the package manager can resolve such intents.
        android.content.ComponentName cn = new android.content.ComponentName("org.example." + scheme, "Handler");
        android.content.IntentFilter f = new android.content.IntentFilter(action);
        f.addDataScheme(scheme);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cn);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cn, f);
    }

    /** Taps a row, then the given action in its dialog; returns what the list started. */
    private static Intent rowAction(CustomersActivity list, String name, int btn) {
        row(list, name).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The button's parent must be visible. Tapping the button closes the dialog, and the
        // intent the list then started is returned for checks.
        assertEquals(View.VISIBLE, ((View) d.findViewById(btn).getParent()).getVisibility());
        d.findViewById(btn).performClick();
        assertTrue(!d.isShowing());
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void customerRowActions() throws Exception {
        // Registers activities that answer SMS and dial intents before the list is opened.
        handler(Intent.ACTION_SENDTO, "smsto");
        handler(Intent.ACTION_DIAL, "tel");
        CustomersActivity list = openCustomers();
        String smith = str(R.string.test_customer1_surname);
        Seeded u = new Seeded(smith);

        // SMS goes to smsto: followed by the stored phone, with a body that greets the customer by
        // surname.
        Intent sms = rowAction(list, smith, R.id.sms_btn);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + u.tel, sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").startsWith("Hello " + smith + ","));

        Intent call = rowAction(list, smith, R.id.call_btn);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + u.tel, call.getDataString());

        // The e-mail intent is wrapped: the started intent carries the send intent in
        // EXTRA_INTENT, and its first recipient is the stored e-mail.
        Intent mail = rowAction(list, smith, R.id.email_btn);
        Intent inner = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(u.email, inner.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Search opens the reservation search with the customer's id in cid.
        Intent search = rowAction(list, smith, R.id.search_btn);
        assertEquals(SearchReservationActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(u.id, search.getLongExtra("cid", -1));
    }

    /** A seeded customer's id, phone and e-mail. */
    private static final class Seeded {
        long id;
        String tel, email;

        Seeded(String surname) {
            // Reads the id, phone and e-mail of the first user with this surname, and fails if
            // there is none.
            try (Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(
                    "SELECT _id, user_tel_no, user_email FROM user WHERE user_surname=?", new String[]{surname})) {
                assertTrue(c.moveToFirst());
                id = c.getLong(0);
                tel = c.getString(1);
                email = c.getString(2);
            }
        }
    }

    @Test
    public void phoneNumberFromCallLogApp() throws Exception {
        CustomersActivity list = openCustomers();
        list.findViewById(R.id.add_new_btn).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        CreateUserActivity cu = Robolectric.buildActivity(CreateUserActivity.class, add).setup().get();
        EditText tel = cu.findViewById(R.id.tel_no);

        // without the call-log app: a notice that it is required
        tel.requestFocus();
        // Focusing the phone field shows a dialog that offers the call log.
        ShadowDialog.getLatestDialog().findViewById(R.id.from_calllog_btn).performClick();
        idle();
        // Without the call-log service present, the tap shows this notice instead of opening the
        // call-log list.
        assertEquals(str(R.string.text_CallLogLibRequired),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Drains every intent started for a result and checks that none went to the call-log
        // package.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick;
        while ((pick = shadowOf(cu).getNextStartedActivityForResult()) != null)
            assertTrue(!"gmin.app.libcalllog".equals(pick.intent.getComponent().getPackageName()));

        // with it (the app the vet screen also looks for): its list opens and the number it returns fills the field
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(
                new android.content.ComponentName("gmin.app.libcalllog", "gmin.app.libcalllog.CallLogSrvcExt"));
        // With the CallLogSrvcExt service now registered, focus moves away and back so the phone
        // field gains focus anew and its dialog shows again, this time opening CallLogAct.
        cu.findViewById(R.id.name).requestFocus();
        tel.requestFocus();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_calllog_btn).performClick();
        idle();
        pick = shadowOf(cu).getNextStartedActivityForResult();
        assertEquals("gmin.app.libcalllog.CallLogAct", pick.intent.getComponent().getClassName());
        // The number returned in the cn extra fills the phone field exactly as given, leading +
        // included.
        shadowOf(cu).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("cn", "+48500600700"));
        assertEquals("+48500600700", tel.getText().toString());
    }
}
