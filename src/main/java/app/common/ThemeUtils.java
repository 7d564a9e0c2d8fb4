/*
 * Keeps the user's theme choice as an int index in the preference file named after the package,
 * and turns that index into an activity style. It also resolves theme attributes to colours or
 * resource ids against whatever theme a context carries at that moment, so an activity must get
 * its style through applyTheme before its layout is inflated. Shared dialog, toast, keyboard and
 * text-style helpers sit alongside. Many public methods are one-line aliases that delegate to a
 * single implementation. The settings selector stores a new index and recreates the activity, so
 * that applyTheme runs again with the new value.
 */
package app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import gmin.app.reservations.pht.free.R;

/**
 * The app's themes and theme attributes. The chosen theme index is kept in the app's shared
 * preferences; indexes 0-3 are dark themes, 4 and 5 light ones (see res/values/themes.xml).
 * The many names below are what the callers use; each is one of a few operations.
 */
public class ThemeUtils {

	/**
	 * Preference key read by getThemeIndex and written by showThemeSelector; both open the same
	 * package-named private file, so the key and the file name must match in both places.
	 */
	private static final String PREF_THEME_INDEX = "themeIndex";

	/** Theme styles by theme index; index 0 (AppTheme) is the default and the manifest theme. */
	private static final int[] THEMES = {
			R.style.AppTheme, R.style.AppTheme_Blue, R.style.AppTheme_Green, R.style.AppTheme_Brown,
			R.style.AppTheme_LightGray, R.style.AppTheme_Light };

	// --- theme index ------------------------------------------------------------------------

	public static int getThemeIndex(Context ctx) {
		// With nothing stored the result is 0, which selects AppTheme. The value is not checked
		// here, and callers use it directly as an index into THEMES and theme_names, so it must
		// stay within 0 to 5.
		return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).getInt(PREF_THEME_INDEX, 0);
	}

	/**
	 * Aliases of getThemeIndex; each returns the same stored index.
	 */
	public static int getThemeLevel(Context ctx) { return getThemeIndex(ctx); }
	public static int getThemeId(Context ctx) { return getThemeIndex(ctx); }
	public static int getThemeMode(Context ctx) { return getThemeIndex(ctx); }
	public static int getCurrentTheme(Context ctx) { return getThemeIndex(ctx); }
	public static int currentTheme(Context ctx) { return getThemeIndex(ctx); }

	// --- activity theme (call before setContentView) -----------------------------------------

	public static void applyTheme(Activity activity) {
		// setTheme only affects views inflated afterwards, so this must run before setContentView.
		// For example, a stored index 2 selects AppTheme_Green.
		activity.setTheme(THEMES[getThemeIndex(activity)]);
	}

	/**
	 * Aliases of applyTheme(Activity); both apply the stored theme to the activity.
	 */
	public static void applyActivityTheme(Activity activity) { applyTheme(activity); }
	public static void applyDialogTheme(Activity activity) { applyTheme(activity); }
	/**
	 * Both ignore the stored index: setDarkTheme always takes THEMES[0] (AppTheme), and
	 * setLightTheme takes the last entry, index 5 with six styles (AppTheme_Light).
	 */
	public static void setDarkTheme(Activity activity) { activity.setTheme(THEMES[0]); }
	public static void setLightTheme(Activity activity) { activity.setTheme(THEMES[THEMES.length - 1]); }

	// --- theme attributes --------------------------------------------------------------------

	private static TypedValue resolve(Context ctx, int attr) {
		TypedValue tv = new TypedValue();
		// Passing true follows references, so an attribute that points at another resource
		// resolves to its final value rather than to the reference.
		ctx.getTheme().resolveAttribute(attr, tv, true);
		return tv;
	}

	/** The colour a theme attribute holds. */
	public static int getThemeColor(Context ctx, int attr) {
		TypedValue tv = resolve(ctx, attr);
		// If the attribute resolved to an inline colour, tv.data already holds the ARGB value;
		// otherwise the referenced resource id is loaded as a colour with the context's theme.
		if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT)
			return tv.data;
		return ctx.getResources().getColor(tv.resourceId, ctx.getTheme());
	}

	/**
	 * Aliases of getThemeColor.
	 */
	public static int resolveColor(Context ctx, int attr) { return getThemeColor(ctx, attr); }
	public static int getAttrColor(Context ctx, int attr) { return getThemeColor(ctx, attr); }
	public static int resolveColorAttr(Context ctx, int attr) { return getThemeColor(ctx, attr); }
	public static int resolveThemeColor(Context ctx, int attr) { return getThemeColor(ctx, attr); }

	/** The resource id (drawable or colour) a theme attribute points at. */
	public static int getThemeResource(Context ctx, int attr) {
		// Returns the id of the resource that the attribute refers to, for calls that take a
		// resource id rather than a value.
		return resolve(ctx, attr).resourceId;
	}

	/**
	 * Aliases of getThemeResource; despite their different names, all return the same id.
	 */
	public static int getThemeDrawable(Context ctx, int attr) { return getThemeResource(ctx, attr); }
	public static int getThemeIcon(Context ctx, int attr) { return getThemeResource(ctx, attr); }
	public static int getThemeAttrResource(Context ctx, int attr) { return getThemeResource(ctx, attr); }
	public static int resolveThemeResource(Context ctx, int attr) { return getThemeResource(ctx, attr); }
	public static int resolveResourceId(Context ctx, int attr) { return getThemeResource(ctx, attr); }
	public static int resolveAttr(Context ctx, int attr) { return getThemeResource(ctx, attr); }
	public static int resolveDrawable(Context ctx, int attr) { return getThemeResource(ctx, attr); }
	public static int getAttrResId(Context ctx, int attr) { return getThemeResource(ctx, attr); }
	public static int getAttrResourceId(Context ctx, int attr) { return getThemeResource(ctx, attr); }

	// --- dialogs and text -------------------------------------------------------------------

	/** Styles the dialog's title view, as the other dialogs of the app do. */
	public static void applyDialogStyle(Dialog dialog) { DateTimeFormats.applyTitleStyle(dialog); }
	/**
	 * applyTheme(Dialog) overloads applyTheme(Activity) and Java chooses by argument type: an
	 * Activity gets the stored style, while a Dialog only gets its title styled.
	 */
	public static void applyDialogTheme(Dialog dialog) { applyDialogStyle(dialog); }
	public static void applyTheme(Dialog dialog) { applyDialogStyle(dialog); }
	public static void styleDialog(Dialog dialog) { applyDialogStyle(dialog); }
	public static void applyTitleStyle(Dialog dialog) { applyDialogStyle(dialog); }

	/**
	 * The (Context, int) overload of setTextAppearance is deprecated on newer API levels; the
	 * annotation keeps that warning out of the build.
	 */
	@SuppressWarnings("deprecation")
	public static void applyTextStyle(Context ctx, TextView view, int styleRes) {
		view.setTextAppearance(ctx, styleRes);
	}

	/**
	 * Aliases of applyTextStyle; because each takes a TextView, Buttons are accepted as well.
	 */
	public static void apply(Context ctx, TextView view, int styleRes) { applyTextStyle(ctx, view, styleRes); }
	public static void applyStyle(Context ctx, TextView view, int styleRes) { applyTextStyle(ctx, view, styleRes); }
	public static void applyButtonStyle(Context ctx, TextView view, int styleRes) { applyTextStyle(ctx, view, styleRes); }
	public static void applyButtonTextStyle(Context ctx, TextView view, int styleRes) { applyTextStyle(ctx, view, styleRes); }
	public static void applyLabelStyle(Context ctx, TextView view, int styleRes) { applyTextStyle(ctx, view, styleRes); }

	// --- messages ---------------------------------------------------------------------------

	/** A long toast; posted to the UI thread since some callers run on worker threads. */
	public static void showMessage(final Activity activity, final String text) {
		// runOnUiThread runs the Runnable immediately when already on the UI thread, and otherwise
		// queues it there.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void showToast(Activity activity, String text) { showMessage(activity, text); }

	/**
	 * OK calls the callback (if any) with arg1 = 1; Cancel, when offered, only closes the dialog.
	 */
	private static void showAlert(Activity activity, String title, String text, final Handler.Callback callback, boolean withCancel) {
		// The positive button is always present; a title and a Cancel button are added only when
		// requested.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The callback is called directly, not through a Handler, on the thread
						// that handles the click, and only for OK. arg1 = 1 marks the positive
						// answer.
						if (callback != null) {
							Message msg = Message.obtain();
							msg.arg1 = 1;
							callback.handleMessage(msg);
						}
					}
				});
		// A null title leaves the dialog without a title bar text.
		if (title != null)
			builder.setTitle(title);
		// A negative button with a null listener just dismisses the dialog, so the callback never
		// runs for Cancel.
		if (withCancel)
			builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * Error dialog: no title, no callback, OK only.
	 */
	public static void showErrorDialog(Activity activity, String text) { showAlert(activity, null, text, null, false); }

	/**
	 * Info dialog: OK only; the callback runs when OK is pressed.
	 */
	public static void showInfoDialog(Activity activity, String text, String title, Handler.Callback callback) {
		showAlert(activity, title, text, callback, false);
	}

	/**
	 * Takes text before title, while showDialog takes title before text; both show OK and Cancel.
	 */
	public static void showConfirmDialog(Activity activity, String text, String title, Handler.Callback callback) {
		showAlert(activity, title, text, callback, true);
	}

	public static void showDialog(Activity activity, String title, String text, Handler.Callback callback) {
		showAlert(activity, title, text, callback, true);
	}

	public static void hideKeyboard(Activity activity, View view) {
		// Flags 0 hides the soft keyboard that belongs to the window holding the view.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	// --- theme choice (settings) -------------------------------------------------------------

	public static void initThemeButton(Activity activity, Button button) {
		// theme_names is indexed by the same theme index, so its entries must stay in the order of
		// THEMES.
		button.setText(activity.getResources().getStringArray(R.array.theme_names)[getThemeIndex(activity)]);
	}

	/** Lets the user pick a theme, stores it and restarts the activity so it takes effect. */
	public static void showThemeSelector(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setSingleChoiceItems(R.array.theme_names, getThemeIndex(activity), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog closes on any tap, including a tap on the current theme.
						dialog.dismiss();
						// Re-picking the current theme avoids a needless restart.
						if (which == getThemeIndex(activity))
							return;
						// commit saves synchronously, so the value is stored before recreate; the
						// new onCreate then reads it back through applyTheme.
						activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
								.edit().putInt(PREF_THEME_INDEX, which).commit();
						// recreate rebuilds only this activity with the new style; other open
						// activities keep their theme until they are created again.
						activity.recreate();
					}
				})
				.show();
	}
}
