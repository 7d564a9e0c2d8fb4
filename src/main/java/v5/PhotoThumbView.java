package v5;

import android.content.Context;
import android.widget.ImageView;

/**
 * A photo thumbnail that carries the database id of its photo row.
 */
public class PhotoThumbView extends ImageView {
    public long petId;

    public PhotoThumbView(Context context, long petId) {
        super(context);
        this.petId = petId;
    }
}
