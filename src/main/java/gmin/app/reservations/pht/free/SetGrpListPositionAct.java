/*
 * Lets the user reorder servants by long-pressing one button and dragging it onto another, then
 * saves the shown order back to the database. onCreate loads servant summaries into servantsById
 * and fills orderedIds in query order. populateList rebuilds one button per entry of orderedIds.
 * The drag listener records source and target indexes, and moveItem rearranges orderedIds before
 * rebuilding. Reset reorders by ServantDao.indexOrder, OK writes each servant's index as its list
 * position and finishes with RESULT_OK, and Back finishes with RESULT_CANCELED.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import app.common.ActivityHelper;
import app.common.DatabaseHelper;
import app.common.ReservationPetRow;
import app.common.ServantDao;
import app.common.ThemeUtils;

/**
 * Screen for reordering servants by dragging their buttons. OK saves each servant's index as its
 * list position, Back cancels, and Reset restores the order from ServantDao.indexOrder.
 */
public class SetGrpListPositionAct extends Activity {

    Activity activity = this;
    private ActivityHelper pageHelper;
    DatabaseHelper dbHelper = null;

    /**
     * Taken from the "id" intent extra; otherwise onCreate fills it from the default servant's
     * _id.
     */
    private long rowId = -1L;

    CharSequence draggedText;
    CharSequence targetText;
    /**
     * Set to -1 at each drag start; the first PositionButton the drag enters while it is -1
     * becomes the source.
     */
    int dragSourceIndex;
    int dragTargetIndex;
    /**
     * Keyed by servant row id; populateList and resetPositions look up each id found in
     * orderedIds, so both must hold the same ids.
     */
    HashMap<Long, ServantEntry> servantsById = null;
    /**
     * Current display order; index i is the row shown i-th, and saveOrder stores i as that
     * servant's position.
     */
    long[] orderedIds;

    /**
     * Per-servant data kept for drawing its button and for resetPositions; the position argument
     * is not stored.
     */
    class ServantEntry {
        String name;
        int constId;
        int available;

        public ServantEntry(String name, int constId, int position, int available) {
            this.name = name;
            this.constId = constId;
            this.available = available;
        }

        public int getAvailable() {
            return available;
        }

        public int getConstId() {
            return constId;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Button that remembers its index in orderedIds at the time populateList built it, so the drag
     * listener can map a view back to an array slot.
     */
    private class PositionButton extends android.widget.Button {

        private int position = 0;

        public PositionButton(Context context, long id, int position) {
            super(context);
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * Clears the list container and adds one row per entry of orderedIds, so every call reflects
     * the array's current order and replaces all earlier buttons.
     */
    private void populateList() {
        LinearLayout list_ll = (LinearLayout) activity.findViewById(R.id.items_list_ll);
        list_ll.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
        lp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV);
        lp.bottomMargin = 0;
        Display display = ((WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Widths come from the current display size, e.g. a 1080 px wide screen gives a 540 px
        // button column; this is why a configuration change rebuilds the list.
        float middlePartWidth = size.x * 0.5f;
        float sidePartsWidth = size.x * 0.15f;
        LinearLayout.LayoutParams sideParts_lp = new LinearLayout.LayoutParams((int) sidePartsWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        sideParts_lp.gravity = Gravity.CENTER;
        LinearLayout.LayoutParams middlePart_lp = new LinearLayout.LayoutParams((int) (middlePartWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
        middlePart_lp.gravity = Gravity.CENTER;
        for (int i = 0; i < orderedIds.length; i++) {
            long id = orderedIds[i];
            int const_id = servantsById.get(id).getConstId();
            String name = servantsById.get(id).getName();
            int servant_male_const_id = activity.getResources().getInteger(R.integer.SERVANT1_CONST_ID);
            int servant_fem_const_id = activity.getResources().getInteger(R.integer.SERVANT2_CONST_ID);
            int servant_kid_const_id = activity.getResources().getInteger(R.integer.SERVANT3_CONST_ID);
            // The loop index i becomes the button's position, matching the slot moveItem and
            // saveOrder use.
            PositionButton btn = new PositionButton(activity, id, i);
            ThemeUtils.applyStyle(activity, btn, R.style.dataForm_labelStyle);
            btn.setSingleLine();
            btn.setEllipsize(TextUtils.TruncateAt.END);
            btn.setText(name);
            btn.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
            );
            // An available value of 0 draws the button with the inactive selector and gray text;
            // any other value uses the servant's own drawable chosen by const id.
            if (servantsById.get(id).getAvailable() == 0) {
                btn.setBackgroundResource(R.drawable.service_inactive_selector);
                btn.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textGrayColor));
            } else {
                btn.setTextColor(Color.WHITE);
                btn.setBackgroundResource(ServantDao.getServantDrawable(activity, const_id));
            }
            btn.setAlpha(1);
            // The tag "TDR_" plus the row id becomes both the clip label and the clip text when a
            // drag starts.
            btn.setTag("TDR_"+id);
            btn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Create a new ClipData.
                    ClipData.Item item = new ClipData.Item((CharSequence)v.getTag());
                    String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                    ClipData data = new ClipData((CharSequence)v.getTag(), mimeTypes, item);
                    // Instantiate the drag shadow builder.
                    View.DragShadowBuilder shadowBuilder = new ItemShadowBuilder(v);
                    // Start the drag
                    v.startDrag(data, shadowBuilder, null, 0);
                    // The drag is already started, and false leaves the long click reported as not
                    // consumed.
                    return false;
                }
            });
            // Every button listens for drags, so each one can act as a drop target and also report
            // when the drag enters it.
            btn.setOnDragListener(new ItemDragListener());
            LinearLayout rl = new LinearLayout(activity);
            ImageView imv1 = new ImageView(activity);
            imv1.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
            );
            ImageView imv2 = new ImageView(activity);
            imv2.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
            );

            rl.addView(btn, middlePart_lp);
            LinearLayout list_ll1 = (LinearLayout) activity.findViewById(R.id.items_list_ll);
            list_ll1.addView(rl, lp);
            btn.measure(0, 0);
            int btn_height = btn.getMeasuredHeight();
        }
    }



    /**
     * Draws the drag shadow as a plain light gray rectangle instead of an image of the button.
     */
    private static class ItemShadowBuilder extends View.DragShadowBuilder {

        /**
         * Static, so every builder shares one drawable and each new builder replaces it.
         */
        private static Drawable shadowDrawable;

        public ItemShadowBuilder(View v) {
            super(v);
            shadowDrawable = new ColorDrawable(Color.LTGRAY);
        }

        @Override
        public void onProvideShadowMetrics (Point size, Point touch) {
            // The shadow is half the view's size, e.g. a 540 x 120 button gives a 270 x 60 shadow
            // with its touch point at 135, 30, its center.
            int width = getView().getWidth() / 2;
            int height = getView().getHeight() / 2;
            shadowDrawable.setBounds(0, 0, width, height);
            size.set(width, height);
            touch.set(width / 2, height / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadowDrawable.draw(canvas);
        }
    }

    /**
     * Tracks one drag across all buttons through the activity fields: STARTED resets the source,
     * ENTERED records source and target, and DROP schedules moveItem.
     */
    protected class ItemDragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent e) {
            switch (e.getAction()) {

                case DragEvent.ACTION_DRAG_STARTED:
                    // Determine if this View can accept dragged data
                    if (e.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        // dim the view
                        v.setAlpha(0.7f);
                        // Invalidate the view to force a redraw in case the listener is interested
                        v.invalidate();
                        // Each button receives STARTED, so these resets run once per listening
                        // view before any ENTERED event arrives.
                        targetText = null;
                        dragSourceIndex = -1;
                        return true;
                    }
                    // Return false because this View isn't interested in the drag
                    return false;

                case DragEvent.ACTION_DRAG_ENTERED:
                    // clear dimming
                    v.setAlpha(1f);
                    // Invalidate the view to force a redraw in case the listener is interested
                    v.invalidate();
                    // the first entered button is the dragged one, the last one is the target
                    if (v instanceof PositionButton) {
                        // The drag begins over the pressed button, so its position is taken as the
                        // source; later enters only update the target.
                        if (dragSourceIndex == -1) {
                            draggedText = ((Button) v).getText();
                            dragSourceIndex = ((PositionButton) v).getPosition();
                        }
                        targetText = ((Button) v).getText();
                        dragTargetIndex = ((PositionButton) v).getPosition();
                    }
                    return true;

                case DragEvent.ACTION_DRAG_LOCATION:
                    // Ignore the event
                    return true;

                case DragEvent.ACTION_DRAG_EXITED:
                    // dim the view again
                    v.setAlpha(0.7f);
                    // Invalidate the view to force a redraw in case the listener is interested
                    v.invalidate();
                    // Return true to indicate event was handled
                    return true;

                // The drop is handled on whichever view is under the finger, but the indexes used
                // are the ones recorded in ENTERED, not the clip contents.
                case DragEvent.ACTION_DROP:
                    e.getClipData().getItemAt(0);
                    // clear dimming
                    v.setAlpha(1f);
                    // Invalidate the view to force a redraw in case the listener is interested
                    v.invalidate();
                    // move the item after the current event has been handled
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            moveItem(dragSourceIndex,dragTargetIndex);
                        }
                    });
                    return true;

                case DragEvent.ACTION_DRAG_ENDED:
                    // clear dimming
                    v.setAlpha(1f);
                    // Invalidate the view to force a redraw in case the listener is interested
                    v.invalidate();
                    e.getResult();
                    return true;

                default:
                    break;
            }
            // An unknown action type was received.
            return false;
        }
    }

    /**
     * Takes the id out of oldPos, shifts the later entries left, then shifts entries from newPos
     * onward right and puts the id at newPos. For [A,B,C,D] with 3 moving to 0, this gives
     * [D,A,B,C]; with 1 moving to 3, it gives [A,C,D,B].
     */
    private void moveItem(int oldPos, int newPos) {
        long item = orderedIds[oldPos];
        if (orderedIds.length < 2) return;
        if (oldPos < (orderedIds.length - 1)) {
            for (int i = oldPos; i < (orderedIds.length - 1); i++) {
                orderedIds[i] = orderedIds[i + 1];
            }
        }
        // This pass overwrites the last slot, which already duplicates the last entry after the
        // left shift, so no id is lost.
        for (int i = (orderedIds.length - 1); i >= newPos; i--) {
            if ((i-1)>=0) orderedIds[i] = orderedIds[i - 1];
        }
        orderedIds[newPos] = item;
        // Rebuilding gives every button its new index, so the next drag reads positions that match
        // the array.
        populateList();
    }

    /**
     * Puts each servant at the index ServantDao.indexOrder gives for its const id. Each index
     * must fall inside orderedIds and be distinct, otherwise an exception is thrown or a slot
     * keeps its previous id.
     */
    private void resetPositions() {
        for (long key: servantsById.keySet()) {
            long id = key;
            int pos = ServantDao.indexOrder[servantsById.get(id).constId];
            orderedIds[pos] = id;
        }
        populateList();
    }

    /**
     * Writes index i into the list-position column of each servant in display order, e.g. ids
     * [7,3,9] get 0, 1 and 2, then closes the screen with RESULT_OK.
     */
    private void saveOrder() {
        ContentValues values = new ContentValues();
        for (int i=0; i<orderedIds.length; i++) {
            long id = orderedIds[i];
            // The same ContentValues is reused for each row, so it is cleared to hold only the
            // position column.
            values.clear();
            values.put(activity.getString(R.string.tc_grp_list_position), i);
            ServantDao.updateServant(id, values, activity, dbHelper);
        }
        activity.setResult(RESULT_OK);
        activity.finish();
    }

    /**
     * Method called when Activity has been created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_grp_item_position_act);
        // An id extra, if present, replaces the -1 default; the id is then only used to decide
        // whether a default servant must be looked up.
        if (getIntent()!=null) {
            if (getIntent().hasExtra("id")) {
                rowId = getIntent().getLongExtra("id", -1L);
            }
        }
        // Check if ID was set or if it is a default value:
        if (rowId == -1L) {
            ContentValues defaultServant = ServantDao.getDefaultServant(activity, dbHelper);
            if (defaultServant == null) {
                finish();
                return;
            } else if (defaultServant.size() == 0) {
                finish();
                return;
            } else rowId = defaultServant.getAsLong("_id");
        }
        dbHelper = new DatabaseHelper(activity);

        ArrayList<ReservationPetRow> serviceLocationRows2;
        serviceLocationRows2 = ServantDao.getServantSummaries(activity, dbHelper);
        if (serviceLocationRows2 == null) {
            finish();
            return;
        } else if (serviceLocationRows2.size() == 0) {
            finish();
        }
        servantsById = new HashMap<>();
        // The initial order is the order the summaries are returned in, not the stored list
        // position.
        orderedIds = new long[serviceLocationRows2.size()];
        for (int i=0; i<serviceLocationRows2.size(); i++) {
            orderedIds[i] = serviceLocationRows2.get(i).getId();
            int const_id = serviceLocationRows2.get(i).getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id));
            int available = serviceLocationRows2.get(i).getValues().getAsInteger(activity.getString(R.string.tc_servant_available));
            int position = (serviceLocationRows2.get(i).getValues().getAsInteger(activity.getString(R.string.tc_grp_list_position)));
            // The label is the surname immediately followed by the name, with nothing between
            // them.
            String name = serviceLocationRows2.get(i).getValues().getAsString(activity.getString(R.string.tc_servant_surname)) + serviceLocationRows2.get(i).getValues().getAsString(activity.getString(R.string.tc_servant_name));
            ServantEntry se = new ServantEntry(name, const_id, position, available);
            servantsById.put(serviceLocationRows2.get(i).getId(), se);
        }
        View btn = activity.findViewById(R.id.back_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setResult(RESULT_CANCELED);
                activity.finish();
            }
        });
        btn = activity.findViewById(R.id.reset_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPositions();
            }
        });
        btn = activity.findViewById(R.id.ok_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveOrder();
            }
        });
        pageHelper = new ActivityHelper();
        pageHelper.init(activity);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Builds the list on every start, so returning to this screen shows orderedIds as last
        // arranged rather than reloading from the database.
        populateList();
    }

    /**
     * Method called when Activity is visible
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Method called when Activity is partially visible
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Method called on destroying Activity
     */
    @Override
    protected void onDestroy() {
        // Closes only a helper that onCreate actually created; onCreate can finish before it makes
        // one.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds because the button widths depend on the display width, which can change with
        // orientation.
        populateList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
