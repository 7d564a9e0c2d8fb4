/*
 * Drives the group features through the real screens under Robolectric: choosing the default group
 * in settings, enabling and disabling groups, renaming a group with a note from a reservation, and
 * reordering groups by drag and drop. The helpers open and close the settings screen, read and
 * pick from the group pick dialog, read the order screen's rows and replay a drag. Each result a
 * child screen returns is handed back to its parent with receiveResult before the parent is
 * checked. The tests depend on the groups present after AppStart.mainScreen, among them VIP and
 * Staff, and the drags need at least six groups.
 */
package gmin.app.reservations.pht.free;

import static gmin.app.reservations.pht.free.ResourcesTest.findText;
import static gmin.app.reservations.pht.free.ResourcesTest.idle;
import static gmin.app.reservations.pht.free.ResourcesTest.openSettings;
import static gmin.app.reservations.pht.free.ResourcesTest.start;
import static gmin.app.reservations.pht.free.ResourcesTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Job 19: groups - default group, rename and note, order, enable/disable - from the settings and a reservation. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    @Before
    public void runLoadsInline() {
        // AsyncTask work then runs on the calling thread, so data loads finish before the next
        // assertion reads the screen.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The names the group pick list (GroupSelectDialog) offers, in order; it stays open. */
    static List<String> pickList(View groupButton) {
        // The click opens the pick dialog and the names are read from the latest dialog without
        // closing it; pick() clicks inside that same open dialog.
        groupButton.performClick();
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.items_list_ll);
        List<String> names = new ArrayList<>();
        // Each row of the list is read as a TextView.
        for (int i = 0; i < items.getChildCount(); i++) names.add(((TextView) items.getChildAt(i)).getText().toString());
        return names;
    }

    static void pick(String name) {
        findText(ShadowDialog.getLatestDialog().findViewById(R.id.items_list_ll), name).performClick();
        // Lets work posted by the row's click run before the caller checks the button text.
        idle();
    }

    /**
     * cfgIntent is an out-parameter that receives the intent openSettings used, so closeSettings
     * can pair the settings result with that request.
     */
    static AppConfigActivity settings(CsAppMl24Activity main, Intent[] cfgIntent) {
        cfgIntent[0] = openSettings(main);
        return Robolectric.buildActivity(AppConfigActivity.class, cfgIntent[0]).setup().get();
    }

    static void closeSettings(CsAppMl24Activity main, AppConfigActivity cfg, Intent cfgIntent) {
        cfg.findViewById(R.id.ok_btn).performClick();
        // Replays the settings screen's result code and intent into main's onActivityResult, so
        // main picks up the changed settings.
        shadowOf(main).receiveResult(cfgIntent, shadowOf(cfg).getResultCode(), shadowOf(cfg).getResultIntent());
        idle();
    }

    @Test
    public void defaultRenamedAndDisabledGroupsShowSoInPickLists() throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        idle();
        Intent[] cfgIntent = new Intent[1];
        AppConfigActivity cfg = settings(main, cfgIntent);
        // The full list is taken before any group is disabled or renamed, as the baseline for the
        // final size check.
        List<String> groups = pickList(cfg.findViewById(R.id.group_select_btn));
        pick("VIP");
        assertEquals("VIP", text(cfg, R.id.group_select_btn));
        // enable/disable: "Staff" off
        cfg.findViewById(R.id.enable_groups_btn).performClick();
        ActGroupMenuItems gmi = start(cfg, ActGroupMenuItems.class);
        ((CheckBox) findText(gmi.findViewById(R.id.gmi_rows_ll), "Staff")).performClick();
        gmi.findViewById(R.id.gmi_ok_btn).performClick();
        // The request intent comes from cfg's record of activities started for result; the group
        // screen's result carries no data.
        shadowOf(cfg).receiveResult(shadowOf(cfg).getNextStartedActivityForResult().intent, shadowOf(gmi).getResultCode(), null);
        closeSettings(main, cfg, cfgIntent[0]);

        // a new reservation takes the default group; renamed there, it shows renamed
        main.findViewById(R.id.main_add_round_btn).performClick();
        AddEditReservationActivity rsv = start(main, AddEditReservationActivity.class);
        idle();
        // A new reservation starts with the default group chosen in settings.
        assertEquals("VIP", text(rsv, R.id.event_group_btn));
        rsv.findViewById(R.id.edit_event_group_btn).performClick();
        UpdateServantActivity upd = start(rsv, UpdateServantActivity.class);
        assertEquals("VIP", text(upd, R.id.cu_group_name));
        ((EditText) upd.findViewById(R.id.cu_group_name)).setText("Cats ");
        ((EditText) upd.findViewById(R.id.note)).setText("quiet ones");
        // The button checked below must show "Cats" without the trailing space typed into the
        // name.
        upd.findViewById(R.id.ok_btn).performClick();
        shadowOf(rsv).receiveResult(shadowOf(rsv).getNextStartedActivityForResult().intent, shadowOf(upd).getResultCode(), shadowOf(upd).getResultIntent());
        idle();
        assertEquals("Cats", text(rsv, R.id.event_group_btn));
        List<String> offered = pickList(rsv.findViewById(R.id.event_group_btn));
        assertTrue(offered.contains("Cats"));
        // VIP no longer appears under its old name, and Staff is hidden because it was disabled.
        assertFalse(offered.contains("VIP"));
        assertFalse(offered.contains("Staff"));
        // Cats replaces VIP one for one and Staff drops out, so a list of N groups becomes N - 1.
        assertEquals(groups.size() - 1, offered.size());
        System.out.println(groups + "\n" + offered);
    }

    static View orderButton(Activity act, int i) {
        // Each row is a ViewGroup whose first child is the button that takes drag events and shows
        // the name.
        return ((ViewGroup) ((ViewGroup) act.findViewById(R.id.items_list_ll)).getChildAt(i)).getChildAt(0);
    }

    static List<String> order(Activity act) {
        ViewGroup items = act.findViewById(R.id.items_list_ll);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) names.add(((TextView) orderButton(act, i)).getText().toString());
        return names;
    }

    /** A drag as the platform delivers it: started to every button, entered on the source and the target, dropped on the target. */
    static void drag(Activity act, int from, int to) {
        // The drop carries a plain-text clip whose description each button also receives at
        // DRAG_STARTED.
        ClipData clip = ClipData.newPlainText("TDR", "TDR");
        int n = ((ViewGroup) act.findViewById(R.id.items_list_ll)).getChildCount();
        // DRAG_STARTED goes to each button, so any of them can take the later drop.
        for (int i = 0; i < n; i++)
            orderButton(act, i).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                    .setClipDescription(clip.getDescription()).build());
        // The drag enters the source button first and then the target, and the drop lands on the
        // target.
        orderButton(act, from).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENTERED).build());
        orderButton(act, to).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENTERED).build());
        orderButton(act, to).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setClipDescription(clip.getDescription()).setClipData(clip).build());
        idle();
    }

    /** Order: a drag moves one group, OK stores the order and the pick list follows it; Back keeps the stored order; Reset gives the first order back. */
    @Test
    public void groupOrderFollowsDragAndReset() throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        idle();
        Intent[] cfgIntent = new Intent[1];
        AppConfigActivity cfg = settings(main, cfgIntent);
        cfg.findViewById(R.id.sort_groups_btn).performClick();
        SetGrpListPositionAct sort = start(cfg, SetGrpListPositionAct.class);
        List<String> first = order(sort);
        assertEquals(pickList(cfg.findViewById(R.id.group_select_btn)), first);
        drag(sort, 0, 2);
        List<String> moved = new ArrayList<>(first);
        // Moving index 0 to index 2 is a remove then an insert: [A, B, C, D] becomes [B, C, A, D].
        moved.add(2, moved.remove(0));
        assertEquals(moved, order(sort));
        drag(sort, 5, 1);
        // The row at index 5 moves up to index 1, and rows 1 to 4 shift down by one.
        moved.add(1, moved.remove(5));
        assertEquals(moved, order(sort));
        sort.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(sort).getResultCode());
        // Takes the order screen's launch off cfg's queue; the result itself is never handed to
        // cfg, yet the pick list below is expected to show the new order.
        shadowOf(cfg).getNextStartedActivityForResult();
        assertEquals(moved, pickList(cfg.findViewById(R.id.group_select_btn)));

        // moved again but left with Back: the stored order stays; Reset restores the first order
        cfg.findViewById(R.id.sort_groups_btn).performClick();
        sort = start(cfg, SetGrpListPositionAct.class);
        assertEquals(moved, order(sort));
        // Moves a row on screen, but Back must discard it, so the stored order stays the same.
        drag(sort, 3, 0);
        sort.findViewById(R.id.back_btn).performClick();
        shadowOf(cfg).getNextStartedActivityForResult();
        assertEquals(moved, pickList(cfg.findViewById(R.id.group_select_btn)));
        cfg.findViewById(R.id.sort_groups_btn).performClick();
        sort = start(cfg, SetGrpListPositionAct.class);
        // Reset puts back the order first read, and OK stores it for the pick list.
        sort.findViewById(R.id.reset_btn).performClick();
        assertEquals(first, order(sort));
        sort.findViewById(R.id.ok_btn).performClick();
        assertEquals(first, pickList(cfg.findViewById(R.id.group_select_btn)));
    }
}
