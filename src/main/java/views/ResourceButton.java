package views;

import android.content.Context;
import android.widget.Button;

/**
 * A button that stands for one resource (row of the grid, item of the resource list).
 */
public class ResourceButton extends Button {
    public long resourceId;

    public ResourceButton(Context context, long resourceId) {
        super(context);
        this.resourceId = resourceId;
    }
}
