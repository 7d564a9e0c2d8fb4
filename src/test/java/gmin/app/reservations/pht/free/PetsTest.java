/*
 * Robolectric tests drive the pet screens end to end: they build each activity from the intent its
 * parent started, type into views, click buttons and dialog rows, and then check both what the
 * screens show and what the SQLite tables hold, using raw queries through `one`. Child screens are
 * linked by a fixed call order. `open` only peeks at the parent's started intent, `back` later
 * consumes that same intent and delivers the child's result, and `back` needs the child to have
 * finished first. Some tests create their customer and pet; others read rows already in the
 * database the main screen opens, such as pets with food, reservations with pets, and food id 1.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.common.DatabaseHelper;

/** Jobs 13-16: a customer's pets, their food, medications, vaccinations, the catalogs and photos. */
@RunWith(RobolectricTestRunner.class)
public class PetsTest {

    @Before
    public void runLoadsInline() {
        // The paused AsyncTask shadow now runs background work at once on the calling thread. Work
        // posted back to the main looper is delivered only by the `idle()` calls, which is why the
        // helpers idle after each click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void newPetWithNewSpeciesAndBreedIsSavedAndShownAgain() throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        DatabaseHelper db = new DatabaseHelper(main);
        // The owner is a customer saved through the real customer screen, so the pet is attached
        // to a row that exists.
        long owner = newCustomer(main, db);

        // `user_db_id` set to the saved id opens the customer screen for an existing customer, not
        // a new one.
        CreateUserActivity customer = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent(main, CreateUserActivity.class).putExtra("user_db_id", owner)).setup().get();
        customer.findViewById(R.id.add_pet_btn).performClick();
        // `open` checks that the add button started the pet editor and builds it from that exact
        // intent, so every extra the customer screen put on it reaches the pet screen.
        AddEditPetActivity pet = open(customer, AddEditPetActivity.class);

        text(pet, R.id.pet_name, "Rex");
        text(pet, R.id.pet_species, "Iguana");
        // The species button shows a dialog, and its OK confirms the species just typed. The breed
        // button at 66 works the same way.
        pet.findViewById(R.id.add_edit_species_btn).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.ok_btn);
        text(pet, R.id.pet_breed, "Green");
        pet.findViewById(R.id.add_edit_breed_btn).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.ok_btn);
        pet.findViewById(R.id.pet_sex).performClick();
        // The sex choice is found by its visible label, read from the same string resource the
        // screen uses, so the test does not depend on row positions in the dialog.
        clickText(ShadowDialog.getLatestDialog(), pet.getString(R.string.sex_male));
        pet.findViewById(R.id.pet_sex_activity).performClick();
        clickText(ShadowDialog.getLatestDialog(), pet.getString(R.string.sex_neutered));
        text(pet, R.id.pet_vet, "Doe");
        pet.findViewById(R.id.add_edit_vet_btn).performClick();
        // The vet button opens the person editor; its saved person comes back through `back` and
        // fills the vet field.
        AddEditVEpersonActivity vet = open(pet, AddEditVEpersonActivity.class);
        text(vet, R.id.name_edit, "John");
        vet.findViewById(R.id.ok_btn).performClick();
        back(pet, vet);
        // The field shows surname and then first name, the same order the SQL below builds from
        // `user_surname` and `user_name`.
        assertEquals("Doe John", textOf(pet, R.id.pet_vet));
        text(pet, R.id.pet_note, "calm");
        pet.findViewById(R.id.ok_btn).performClick();

        // The pet editor returns the stored pet's id under `pd`. The -1 default makes a missing
        // extra fail the `> 0` check.
        long petId = shadowOf(pet).getResultIntent().getLongExtra("pd", -1);
        assertTrue(petId > 0);
        // One query joins pet to species, breed and user, so each foreign key must resolve to the
        // typed name. It also checks the owner id and both sex strings.
        assertEquals("Rex|Iguana|Green|calm|" + owner + "|" + pet.getString(R.string.sex_male) + "|"
                + pet.getString(R.string.sex_neutered) + "|Doe John", one(db,
                "SELECT p.pet_name||'|'||s.species_name||'|'||b.breed_name||'|'||p.pet_note||'|'||p.pet_owner_id"
                        + "||'|'||p.pet_sex||'|'||p.pet_sex_activity||'|'||v.user_surname||' '||v.user_name"
                        + " FROM pet p JOIN species s ON s._id=p.pet_species_id JOIN breed b ON b._id=p.pet_breed_id"
                        + " JOIN user v ON v._id=p.pet_vet_id WHERE p._id=?", petId));
        // Delivering the pet result to the customer screen is what refreshes its pets list.
        back(customer, pet);
        assertTrue(allText(customer.findViewById(R.id.pets_list_llayout)).contains("Rex"));

        // Passing `pd` with a real id and `pod` with the owner reopens the stored pet, so every
        // field below comes from the database, not from the first editor.
        AddEditPetActivity again = Robolectric.buildActivity(AddEditPetActivity.class,
                new Intent(main, AddEditPetActivity.class).putExtra("pd", petId).putExtra("pod", owner)).setup().get();
        assertEquals("Rex", textOf(again, R.id.pet_name));
        assertEquals("Iguana", textOf(again, R.id.pet_species));
        assertEquals("Green", textOf(again, R.id.pet_breed));
        assertEquals("calm", textOf(again, R.id.pet_note));
        assertEquals("Doe John", textOf(again, R.id.pet_vet));
        assertEquals(pet.getString(R.string.sex_neutered), textOf(again, R.id.pet_sex_activity));
    }

    @Test
    public void petSavedWithoutChoosingSexStoresNoSex() throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        DatabaseHelper db = new DatabaseHelper(main);
        long owner = newCustomer(main, db);
        CreateUserActivity customer = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent(main, CreateUserActivity.class).putExtra("user_db_id", owner)).setup().get();
        customer.findViewById(R.id.add_pet_btn).performClick();
        AddEditPetActivity pet = open(customer, AddEditPetActivity.class);
        saveRexTheBeagle(pet);

        long petId = shadowOf(pet).getResultIntent().getLongExtra("pd", -1);
        // In SQLite, `||` with a NULL yields NULL, so the result "|" means both columns hold empty
        // strings. Had either been NULL, `one` would have returned null.
        assertEquals("|", one(db, "SELECT pet_sex||'|'||pet_sex_activity FROM pet WHERE _id=?", petId));
        back(customer, pet);
        // `allText` ends every TextView's text with "|", so this matches only a TextView whose
        // whole text is the sex label, such as "...|Sex|...", and not a longer text that contains
        // it.
        assertFalse(allText(customer.findViewById(R.id.pets_list_llayout)).contains("|" + pet.getString(R.string.text_pet_sex) + "|"));
    }

    @Test
    public void petAddedBeforeTheNewCustomerIsSavedBelongsToIt() throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        DatabaseHelper db = new DatabaseHelper(main);
        CreateUserActivity customer = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent(main, CreateUserActivity.class).putExtra("user_db_id", -1)).setup().get();
        text(customer, R.id.name, "Brown");
        text(customer, R.id.first_name, "Ann");
        customer.findViewById(R.id.add_pet_btn).performClick();
        AddEditPetActivity pet = open(customer, AddEditPetActivity.class);
        saveRexTheBeagle(pet);
        back(customer, pet);
        customer.findViewById(R.id.ok_btn).performClick();
        // Idling lets the customer's save and any work it posts finish before the result intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        long owner = shadowOf(customer).getResultIntent().getLongExtra("user_db_id", -1);
        // `one` returns text, so the owner id is compared as a string. Only the first pet named
        // Rex is checked.
        assertEquals("" + owner, one(db, "SELECT pet_owner_id FROM pet WHERE pet_name=?", "Rex"));
    }

    @Test
    public void cancelledNewPetLeavesNoMedicationToTheNextNewPet() throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        DatabaseHelper db = new DatabaseHelper(main);
        // One intent is reused for both editors, so the second pet starts exactly as the cancelled
        // one did: new, for the same owner.
        Intent newPet = new Intent(main, AddEditPetActivity.class).putExtra("pod", newCustomer(main, db));
        AddEditPetActivity dropped = Robolectric.buildActivity(AddEditPetActivity.class, newPet).setup().get();
        addNewCatalogItem(dropped, R.id.add_medi_btn, AddEditRelPetMedActivity.class, "Drops", "2");
        dropped.findViewById(R.id.cancel_btn).performClick();

        AddEditPetActivity pet = Robolectric.buildActivity(AddEditPetActivity.class, newPet).setup().get();
        saveRexTheBeagle(pet);
        long petId = shadowOf(pet).getResultIntent().getLongExtra("pd", -1);
        // The count covers rows under the saved pet's id and under -1. A medication left behind
        // under -1, or carried over to the new pet, makes it non-zero.
        assertEquals("0", one(db, "SELECT COUNT(*) FROM petmedi WHERE petmedi_petid IN (?, -1)", petId));
    }

    @Test
    public void petsFoodMedicationAndVaccinationAreAddedAndShownAgain() throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        DatabaseHelper db = new DatabaseHelper(main);
        long owner = newCustomer(main, db);
        AddEditPetActivity pet = Robolectric.buildActivity(AddEditPetActivity.class,
                new Intent(main, AddEditPetActivity.class).putExtra("pod", owner)).setup().get();
        text(pet, R.id.pet_name, "Rex");

        // a new food typed in, created in the catalog editor, then given to the pet
        pet.findViewById(R.id.add_food_btn).performClick();
        // The food editor links a catalog food to the pet with a quantity and a frequency; it is
        // not the catalog editor itself.
        AddEditRelPetFoodActivity food = open(pet, AddEditRelPetFoodActivity.class);
        text(food, R.id.name_edit, "Crunchy");
        food.findViewById(R.id.add_edit_btn).performClick();
        // With a name typed, the add/edit button opens the catalog editor already holding that
        // name, as the next assertion shows.
        AddEditFMVActivity fmv = open(food, AddEditFMVActivity.class);
        assertEquals("Crunchy", textOf(fmv, R.id.name_edit));
        text(fmv, R.id.brand_name, "Acme");
        fmv.findViewById(R.id.ok_btn).performClick();
        back(food, fmv);
        // The brand saved in the catalog editor comes back into the link form through `back`.
        assertEquals("Acme", textOf(food, R.id.brand_name));
        text(food, R.id.aqty_edit, "100 g");
        text(food, R.id.afrequency_edit, "twice a day");
        food.findViewById(R.id.ok_btn).performClick();
        back(pet, food);

        // a second food picked from the food list
        pet.findViewById(R.id.add_food_btn).performClick();
        food = open(pet, AddEditRelPetFoodActivity.class);
        // This editor is new, so its name field is blank, and the same button opens the food list
        // instead of the catalog editor, compared with 168.
        food.findViewById(R.id.add_edit_btn).performClick();
        FMVListActivity list = open(food, FMVListActivity.class);
        ((ViewGroup) list.findViewById(R.id.customerRows_layout)).getChildAt(0).performClick();
        back(food, list);
        text(food, R.id.aqty_edit, "1 can");
        food.findViewById(R.id.ok_btn).performClick();
        back(pet, food);

        addNewCatalogItem(pet, R.id.add_medi_btn, AddEditRelPetMedActivity.class, "Drops", "2");
        addNewCatalogItem(pet, R.id.add_vacc_btn, AddEditRelPetVaccActivity.class, "Rabies", "1 ml");

        // `count` sees direct children only, so each stored row must be exactly one child of the
        // list layout.
        assertEquals(2, count(pet, R.id.food_list_llayout));
        assertEquals(1, count(pet, R.id.medi_list_llayout));
        assertEquals(1, count(pet, R.id.vacc_list_llayout));
        text(pet, R.id.pet_species, "Dog");
        text(pet, R.id.pet_breed, "Beagle");
        pet.findViewById(R.id.ok_btn).performClick();
        long petId = shadowOf(pet).getResultIntent().getLongExtra("pd", -1);

        AddEditPetActivity again = Robolectric.buildActivity(AddEditPetActivity.class,
                new Intent(main, AddEditPetActivity.class).putExtra("pd", petId).putExtra("pod", owner)).setup().get();
        String shown = allText(again.findViewById(R.id.food_list_llayout)) + allText(again.findViewById(R.id.medi_list_llayout))
                + allText(again.findViewById(R.id.vacc_list_llayout));
        // Each value is bounded by "|" so that only a whole TextView text matches. `shown` is
        // given as the message so that a failure prints all list text.
        assertTrue(shown, shown.contains("|Crunchy|") && shown.contains("|Acme|") && shown.contains("|twice a day|")
                && shown.contains("|1 can|") && shown.contains("|Drops|") && shown.contains("|Rabies|") && shown.contains("|1 ml|"));

        // rows are edited in their own screens, which show what is stored
        ((ViewGroup) again.findViewById(R.id.food_list_llayout)).getChildAt(0).performClick();
        // A click on a row opens a dialog offering edit and delete. Edit starts the row's own
        // editor for a result.
        click(ShadowDialog.getLatestDialog(), R.id.edit_btn);
        food = open(again, AddEditRelPetFoodActivity.class);
        assertEquals("Crunchy", textOf(food, R.id.name_edit));
        text(food, R.id.aqty_edit, "150 g");
        food.findViewById(R.id.ok_btn).performClick();
        back(again, food);
        ((ViewGroup) again.findViewById(R.id.vacc_list_llayout)).getChildAt(0).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.edit_btn);
        AddEditRelPetVaccActivity vacc = open(again, AddEditRelPetVaccActivity.class);
        assertEquals("Rabies", textOf(vacc, R.id.name_edit));
        text(vacc, R.id.aqty_edit, "2 ml");
        vacc.findViewById(R.id.ok_btn).performClick();
        back(again, vacc);
        shown = allText(again.findViewById(R.id.food_list_llayout)) + allText(again.findViewById(R.id.vacc_list_llayout));
        assertTrue(shown, shown.contains("|150 g|") && shown.contains("|Rabies|") && shown.contains("|2 ml|"));

        // a row deleted goes from list and table
        ((ViewGroup) again.findViewById(R.id.medi_list_llayout)).getChildAt(0).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.delete_btn);
        // Delete asks for confirmation, and the OK in that second dialog is the one that removes
        // the row.
        click(ShadowDialog.getLatestDialog(), R.id.ok_btn);
        assertEquals(0, count(again, R.id.medi_list_llayout));
        assertEquals("0", one(db, "SELECT COUNT(*) FROM petmedi WHERE petmedi_petid=?", petId));

        // deleting the pet removes its child rows
        again.findViewById(R.id.delete_btn).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.ok_btn);
        // A deleted pet returns `pd` as -1. The default of 0 makes a missing extra fail instead of
        // passing.
        assertEquals(-1, shadowOf(again).getResultIntent().getLongExtra("pd", 0));
        // The numbered parameter `?1` is used three times but bound once, so one argument feeds
        // all three counts.
        assertEquals("0|0|0", one(db, "SELECT (SELECT COUNT(*) FROM pet WHERE _id=?1)||'|'||"
                + "(SELECT COUNT(*) FROM petfood WHERE petfood_petid=?1)||'|'||(SELECT COUNT(*) FROM petvacc WHERE petvacc_petid=?1)", petId));
    }

    @Test
    public void storedFoodRowGivenAnotherFoodFromTheListKeepsThePickAndTheTypedDose() throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        DatabaseHelper db = new DatabaseHelper(main);
        // The pet here is the lowest pet id that already has a food row in the database, not one
        // this test created.
        String petId = one(db, "SELECT MIN(petfood_petid) FROM petfood");
        String owner = one(db, "SELECT pet_owner_id FROM pet WHERE _id=?", petId);
        AddEditPetActivity pet = Robolectric.buildActivity(AddEditPetActivity.class, new Intent(main, AddEditPetActivity.class)
                .putExtra("pd", Long.parseLong(petId)).putExtra("pod", Long.parseLong(owner))).setup().get();
        ((ViewGroup) pet.findViewById(R.id.food_list_llayout)).getChildAt(0).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.edit_btn);
        // The intent is peeked rather than opened through `open`, because the test needs the
        // controller to pause, stop and restart the form around the list.
        Intent edit = shadowOf(pet).peekNextStartedActivityForResult().intent;
        ActivityController<AddEditRelPetFoodActivity> foodCtl = Robolectric.buildActivity(AddEditRelPetFoodActivity.class, edit).setup();
        AddEditRelPetFoodActivity food = foodCtl.get();
        String was = textOf(food, R.id.name_edit);
        text(food, R.id.aqty_edit, "3 cups");
        // Clearing the name makes the add/edit button open the food list, as in the earlier test.
        text(food, R.id.name_edit, "");
        food.findViewById(R.id.add_edit_btn).performClick();
        FMVListActivity list = open(food, FMVListActivity.class);
        ViewGroup rows = list.findViewById(R.id.customerRows_layout);
        // Rows are clicked in order, skipping any row whose text holds the current food name. The
        // loop ends at the first click that finishes the list, so the first different food becomes
        // the pick.
        for (int i = 0; !list.isFinishing(); i++)
            if (!allText(rows.getChildAt(i)).contains(was)) rows.getChildAt(i).performClick();
        long picked = shadowOf(list).getResultIntent().getLongExtra("pid", -1);

        // the list covers the form, which comes back with the pick
        foodCtl.pause().stop();
        back(food, list);
        foodCtl.restart().resume();
        food.findViewById(R.id.ok_btn).performClick();
        // The stored link row, found by the `rd` id on the edit intent, must hold both the picked
        // food id and "3 cups".
        assertEquals(picked + "|3 cups", one(db, "SELECT petfood_foodid||'|'||petfood_aquantity FROM petfood WHERE _id=?",
                edit.getLongExtra("rd", -1)));
    }

    @Test
    public void importedPhotoShowsThumbnailCaptionAndFileMenu() throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        DatabaseHelper db = new DatabaseHelper(main);
        long owner = newCustomer(main, db);
        AddEditPetActivity pet = Robolectric.buildActivity(AddEditPetActivity.class,
                new Intent(main, AddEditPetActivity.class).putExtra("pod", owner)).setup().get();
        text(pet, R.id.pet_name, "Rex");

        // a camera app is at hand
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "cam.era";
        camera.activityInfo.name = "cam.era.Shot";
        shadowOf(pet.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        File taken = takePhoto(pet);
        assertEquals(1, count(pet, R.id.photo_list));
        // A photo taken for a pet that is not yet saved is recorded under pet id -1.
        assertEquals(taken.getName(), one(db, "SELECT petphoto_fname FROM petphoto WHERE petphoto_petid=?", -1));

        // the thumbnail opens the viewer, whose caption is edited in its own screen
        ((ViewGroup) pet.findViewById(R.id.photo_list)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This consumes the viewer's intent, so the later `open` calls read newer intents.
        Intent viewIntent = shadowOf(pet).getNextStartedActivityForResult().intent;
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = pet.getString(R.string.whatsApp_pkg_name);
        // The package named by the string resource is installed before the viewer is built, so the
        // viewer finds it present from setup on.
        shadowOf(pet.getPackageManager()).installPackage(whatsApp);
        ActivityController<PhotoViewAct> viewCtl = Robolectric.buildActivity(PhotoViewAct.class, viewIntent).setup();
        PhotoViewAct view = viewCtl.get();
        view.findViewById(R.id.ico_edit_desc).performClick();
        EditDescrTextAct descr = Robolectric.buildActivity(EditDescrTextAct.class,
                shadowOf(view).getNextStartedActivity()).setup().get();
        text(descr, R.id.title_etv, "Sunny day");
        text(descr, R.id.descr_etv, "in the garden");
        descr.findViewById(R.id.ok_btn).performClick();
        // Pausing and resuming the viewer is what makes it show the caption saved in the
        // description screen.
        viewCtl.pause().resume();
        assertEquals("Sunny day", textOf(view, R.id.title_tv));
        assertEquals("in the garden", textOf(view, R.id.info_tv));

        view.findViewById(R.id.share_btn).performClick();
        // Sharing starts a chooser that wraps the send intent in `EXTRA_INTENT`. The photo goes
        // out as a content URI, not a file path.
        Intent send = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content", send.getData().getScheme());

        // the file's own menu shows the file alone
        view.findViewById(R.id.file_path_tv).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.view_btn);
        Intent fileIntent = shadowOf(view).getNextStartedActivity();
        PhotoView2Act file = Robolectric.buildActivity(PhotoView2Act.class, fileIntent).setup().get();
        // 200 ms of looper time lets delayed posts of the file viewer run before its title is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(taken.getName(), textOf(file, R.id.title_tv));
        awaitPhoto((ImageView) file.findViewById(R.id.imageView1));
        assertNotNull(((ImageView) file.findViewById(R.id.imageView1)).getDrawable());

        // the saved pet shows the photo again; deleting it in the viewer drops record, files and thumbnail
        text(pet, R.id.pet_species, "Dog");
        text(pet, R.id.pet_breed, "Beagle");
        pet.findViewById(R.id.ok_btn).performClick();
        long petId = shadowOf(pet).getResultIntent().getLongExtra("pd", -1);
        AddEditPetActivity again = Robolectric.buildActivity(AddEditPetActivity.class,
                new Intent(main, AddEditPetActivity.class).putExtra("pd", petId).putExtra("pod", owner)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(again, R.id.photo_list));
        ((ViewGroup) again.findViewById(R.id.photo_list)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The viewer is now taken through `open`, which leaves its intent for `back` at 341.
        view = open(again, PhotoViewAct.class);
        assertEquals("Sunny day", textOf(view, R.id.title_tv));
        view.findViewById(R.id.delete_btn).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.ok_btn);
        back(again, view);
        assertEquals(0, count(again, R.id.photo_list));
        assertEquals("0", one(db, "SELECT COUNT(*) FROM petphoto WHERE petphoto_petid=?", petId));
        // The `pfd` extra on the first viewer intent is a directory, and the delete must leave it
        // with no files.
        assertEquals(0, new File(viewIntent.getStringExtra("pfd")).listFiles().length);

        // a delete from the file's menu drops the record as well
        takePhoto(again);
        ((ViewGroup) again.findViewById(R.id.photo_list)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        view = open(again, PhotoViewAct.class);
        view.findViewById(R.id.file_path_tv).performClick();
        // The menu is kept in a variable because the delete confirmation becomes the latest dialog
        // once delete is clicked.
        Dialog menu = ShadowDialog.getLatestDialog();
        click(menu, R.id.delete_btn);
        click(ShadowDialog.getLatestDialog(), R.id.ok_btn);
        back(again, view);
        assertEquals(0, count(again, R.id.photo_list));
        assertEquals("0", one(db, "SELECT COUNT(*) FROM petphoto WHERE petphoto_petid=?", petId));
    }

    /** The camera app writes its picture into the file the pet screen hands it. */
    static File takePhoto(AddEditPetActivity pet) throws Exception {
        // The pet screen creates the target file in the app's pictures directory before it starts
        // the camera. That file is what this method writes into.
        pet.findViewById(R.id.add_photo_btn).performClick();
        Intent shot = shadowOf(pet).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The code takes the first file listed. After the earlier delete has emptied the
        // directory, the second call finds only the new file.
        File taken = pet.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        try (FileOutputStream out = new FileOutputStream(taken)) {
            // A blank 400 by 300 bitmap saved as a JPEG at quality 90 gives the screen a real
            // picture to decode for its thumbnail.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera reports `RESULT_OK` with no data, because the picture is already in the file
        // the screen named.
        shadowOf(pet).receiveResult(shot, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        return taken;
    }

    @Test
    public void catalogItemsAreAddedRenamedAndDeletedFromTheMainMenu() throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        DatabaseHelper db = new DatabaseHelper(main);
        // A click on this view opens the app's options dialog, and `app_opt_fmv` starts the
        // catalog list, which shows food first.
        main.findViewById(R.id.gap_view1).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.app_opt_fmv);
        FMVListActivity list = open(main, FMVListActivity.class);
        assertEquals(main.getString(R.string.text_food), textOf(list, R.id.hdr_label));

        list.findViewById(R.id.add_new_btn).performClick();
        AddEditFMVActivity fmv = open(list, AddEditFMVActivity.class);
        text(fmv, R.id.name_edit, "Kibble");
        text(fmv, R.id.brand_name, "Acme");
        text(fmv, R.id.unit_pack_edit, "kg");
        fmv.findViewById(R.id.ok_btn).performClick();
        back(list, fmv);
        // Catalog rows show name, brand and unit joined by " / ". The trailing "|" from `allText`
        // makes this a whole-text match.
        assertTrue(allText(list.findViewById(R.id.customerRows_layout)).contains("Kibble / Acme / kg|"));

        // a food a stored pet eats, renamed in the catalog, shows renamed on the pet
        String petId = one(db, "SELECT petfood_petid FROM petfood WHERE petfood_foodid=?", 1);
        String owner = one(db, "SELECT pet_owner_id FROM pet WHERE _id=?", petId);
        // Typing the food's stored name in the filter narrows the list to that one row.
        text(list, R.id.cu_filter_input, one(db, "SELECT food_name FROM food WHERE _id=?", 1));
        assertEquals(1, count(list, R.id.customerRows_layout));
        ((ViewGroup) list.findViewById(R.id.customerRows_layout)).getChildAt(0).performClick();
        fmv = open(list, AddEditFMVActivity.class);
        text(fmv, R.id.name_edit, "Beef bites");
        fmv.findViewById(R.id.ok_btn).performClick();
        back(list, fmv);
        AddEditPetActivity pet = Robolectric.buildActivity(AddEditPetActivity.class, new Intent(main, AddEditPetActivity.class)
                .putExtra("pd", Long.parseLong(petId)).putExtra("pod", Long.parseLong(owner))).setup().get();
        // The pet row shows the catalog's new name, so the pet's food list reads the name from the
        // catalog and not from a copy.
        assertTrue(allText(pet.findViewById(R.id.food_list_llayout)).contains("|Beef bites|"));

        // vaccines: chosen in the list's options, one deleted in its editor
        list.findViewById(R.id.menu_btn).performClick();
        // Idling is needed before the options dialog from the menu button becomes the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        click(ShadowDialog.getLatestDialog(), R.id.vacc_btn);
        // The filter is cleared so that the count covers every vaccine in the list.
        text(list, R.id.cu_filter_input, "");
        assertEquals(main.getString(R.string.text_vaccination), textOf(list, R.id.hdr_label));
        int vaccines = count(list, R.id.customerRows_layout);
        // The list must hold one row for each row in the `vacc` table. The count is compared as
        // the string `one` returns.
        assertEquals(one(db, "SELECT COUNT(*) FROM vacc"), "" + vaccines);
        ((ViewGroup) list.findViewById(R.id.customerRows_layout)).getChildAt(0).performClick();
        fmv = open(list, AddEditFMVActivity.class);
        fmv.findViewById(R.id.delete_btn).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.ok_btn);
        back(list, fmv);
        // Deleting in the editor and returning through `back` refreshes the list, which leaves one
        // row fewer.
        assertEquals(vaccines - 1, count(list, R.id.customerRows_layout));
    }

    @Test
    public void reservationsPetGetsNewSpeciesAndRenamedBreedShownInTheReservation() throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        DatabaseHelper db = new DatabaseHelper(main);
        // The lowest reservation id that has a pet, read from existing data.
        long rsv = Long.parseLong(one(db, "SELECT MIN(rrp_rsv_id) FROM rsvpet"));
        ActivityController<AddEditReservationActivity> rsvCtl = Robolectric.buildActivity(AddEditReservationActivity.class,
                new Intent(main, AddEditReservationActivity.class).putExtra("appointment_db_id", rsv)).setup();
        AddEditReservationActivity reservation = rsvCtl.get();
        ((ViewGroup) reservation.findViewById(R.id.pets_list_llayout)).getChildAt(0).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.edit_btn);
        AddEditPetActivity pet = open(reservation, AddEditPetActivity.class);
        // The pet id is read straight from the editor's `petId` field, before any edits.
        long petId = pet.petId;

        text(pet, R.id.pet_species, "Ferret");
        pet.findViewById(R.id.add_edit_species_btn).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.ok_btn);
        text(pet, R.id.pet_breed, "Sable");
        pet.findViewById(R.id.add_edit_breed_btn).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.ok_btn);
        // the breed now known is renamed in place
        pet.findViewById(R.id.add_edit_breed_btn).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        assertEquals("Sable", ((TextView) rename.findViewById(R.id.name_edit)).getText().toString());
        ((TextView) rename.findViewById(R.id.name_edit)).setText("Black sable");
        click(rename, R.id.ok_btn);
        // After the rename, the breed field on the pet shows the new name at once.
        assertEquals("Black sable", textOf(pet, R.id.pet_breed));
        pet.findViewById(R.id.ok_btn).performClick();
        back(reservation, pet);

        String shown = allText(reservation.findViewById(R.id.pets_list_llayout));
        assertTrue(shown, shown.contains("|Ferret|") && shown.contains("|Black sable|"));
        // The extra `b.species_id=s._id` join condition checks that the new breed is filed under
        // the new species.
        assertEquals("Ferret|Black sable", one(db, "SELECT s.species_name||'|'||b.breed_name FROM pet p"
                + " JOIN species s ON s._id=p.pet_species_id JOIN breed b ON b._id=p.pet_breed_id AND b.species_id=s._id"
                + " WHERE p._id=?", petId));
    }

    // ---- helpers

    /** The activity the given one started for a result, created as Android would. */
    /** A medication or vaccination typed in, created in the catalog editor, then given to the pet with a quantity. */
    static void addNewCatalogItem(AddEditPetActivity pet, int addBtn, Class<? extends Activity> cls, String name, String qty) {
        // This follows the same path as the food editor: the name is typed, the catalog editor is
        // opened and saved with only that name, then the quantity is given on the link form.
        pet.findViewById(addBtn).performClick();
        Activity item = open(pet, cls);
        text(item, R.id.name_edit, name);
        item.findViewById(R.id.add_edit_btn).performClick();
        AddEditFMVActivity fmv = open(item, AddEditFMVActivity.class);
        fmv.findViewById(R.id.ok_btn).performClick();
        back(item, fmv);
        text(item, R.id.aqty_edit, qty);
        item.findViewById(R.id.ok_btn).performClick();
        back(pet, item);
    }

    /** A new pet with only what OK requires: name Rex, species Dog, breed Beagle. */
    static void saveRexTheBeagle(AddEditPetActivity pet) {
        // With no sex or vet set, the stored pet's sex columns stay empty, which the sex test
        // relies on.
        text(pet, R.id.pet_name, "Rex");
        text(pet, R.id.pet_species, "Dog");
        text(pet, R.id.pet_breed, "Beagle");
        pet.findViewById(R.id.ok_btn).performClick();
    }

    /**
     * `peek` leaves the intent in place, so `back` can later consume the same one. The class check
     * stops a test from going on against the wrong screen.
     */
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Hands the finished child's result back to the screen that started it. */
    static void back(Activity from, Activity child) {
        // A child that has not finished has no final result, so `back` refuses to deliver one.
        assertTrue(child.isFinishing());
        Intent req = shadowOf(from).getNextStartedActivityForResult().intent;
        // The result code and intent the child set are handed to the parent as if Android returned
        // them. The idle then runs what the parent posts in response.
        shadowOf(from).receiveResult(req, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picasso decodes on its own threads and hands the picture to the view on the main looper: wait up to 5 s for it. */
    static void awaitPhoto(ImageView v) throws InterruptedException {
        // Each round sleeps 10 ms of real time and advances the looper by 50 ms. Over 100 rounds
        // that is about 1 s of wall time and 5 s of looper time.
        for (int i = 0; i < 100 && v.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static int count(Activity a, int id) {
        // Only direct children are counted, so nested views inside a row do not add to the count.
        return ((ViewGroup) a.findViewById(id)).getChildCount();
    }

    static String allText(View v) {
        // Buttons and edit fields are TextViews too, so their text is included. A row with texts
        // "Rex" and "Dog" gives "Rex|Dog|".
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        // Views that are neither TextViews nor groups, such as images, add nothing to the text.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(allText(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** A customer saved on the customer screen as the customers list opens it for a new one. */
    static long newCustomer(Activity main, DatabaseHelper db) {
        CreateUserActivity cu = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent(main, CreateUserActivity.class).putExtra("user_db_id", -1)).setup().get();
        text(cu, R.id.name, "Brown");
        text(cu, R.id.first_name, "Ann");
        cu.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A save that sets no result extra gives -1.
        return shadowOf(cu).getResultIntent().getLongExtra("user_db_id", -1);
    }

    static void text(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    static void clickText(Dialog d, String label) {
        // The dialog is searched from its decor view, depth first, and the first view found is
        // used.
        View hit = find(d.getWindow().getDecorView(), label);
        assertNotNull(label, hit);
        hit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View v, String label) {
        // The label must equal the text exactly; a view whose text only contains the label is not
        // a match.
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), label);
                if (hit != null) return hit;
            }
        return null;
    }

    static String textOf(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Dialog d, int id) {
        // Idling after the click runs what the click posted, such as a new dialog or a finish.
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String one(DatabaseHelper db, String sql, Object... args) {
        String[] a = new String[args.length];
        // Every argument is turned into a string with `String.valueOf`, so a long id such as 42 is
        // bound as "42".
        for (int i = 0; i < a.length; i++) a[i] = String.valueOf(args[i]);
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, a)) {
            // Only the first column of the first row is returned, as text. A query with no rows
            // gives null, and the cursor is closed either way.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
