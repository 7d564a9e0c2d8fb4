package views;

import android.content.Context;
import android.view.View;

/**
 * An empty placeholder put into the reservation grid when there is no resource to show.
 */
public class EmptySlotView extends View {

    public EmptySlotView(Context context, long id) {
        super(context);
    }
}
