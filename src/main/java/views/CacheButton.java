package views;

import android.content.Context;
import android.widget.Button;

/**
 * A button of the cache queue. It carries the id of the parked reservation; selected marks the
 * item the user picked last.
 */
public class CacheButton extends Button {
    public long reservationId;
    public boolean selected = false;

    public CacheButton(Context context, long reservationId) {
        super(context);
        this.reservationId = reservationId;
    }
}
