package app.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * A plain Dialog built with the given theme (style) resource.
 */
public class StyledDialog extends Dialog {

	public StyledDialog(Context context, int themeResId) {
		super(context, themeResId);
	}
}
