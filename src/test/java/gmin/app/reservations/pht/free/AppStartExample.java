package gmin.app.reservations.pht.free;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import views.DateButton;
import views.ResourceButton;

/**
 * The README's start: Robolectric as the host starts the launcher, which creates the database and hands over to
 * the main screen; this prints what the main screen shows. Run only when asked for by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartExample {

    @Test
    public void start() throws Exception {
        CsAppMl24Activity main = AppStart.mainScreen();
        StringBuilder resources = new StringBuilder();
        StringBuilder dates = new StringBuilder();
        collect(main.getWindow().getDecorView(), resources, dates);
        System.out.println("Main screen: " + main.getClass().getSimpleName());
        System.out.println("Resources: " + resources);
        System.out.println("Dates:     " + dates);
    }

    private static void collect(View v, StringBuilder resources, StringBuilder dates) {
        if (v instanceof ResourceButton) resources.append(((TextView) v).getText()).append("  ");
        if (v instanceof DateButton) dates.append(((TextView) v).getText().toString().replace('\n', ' ')).append("  ");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), resources, dates);
        }
    }
}
