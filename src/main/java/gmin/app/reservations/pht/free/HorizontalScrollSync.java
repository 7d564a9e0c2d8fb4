/*
 * Keeps registered scroll views scrolled together. Each view reports offset changes to
 * onScrollChanged, which copies the new offsets to every other member whose type suits the
 * direction of the change. A syncing flag turns away the nested calls that those copied scrolls
 * raise. attachHorizontalSync binds the views with ids date_buttons_hscroll and
 * reservation_rows_hscroll.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

public class HorizontalScrollSync implements ScrollListener {

    private ArrayList<ScrollSyncable> scrollViews = new ArrayList<>(4);

    private volatile boolean syncing = false;

    /*
     * 1=horizontal, 2=vertical
     */
    private int scrollMode = 1;

    public static void attachHorizontalSync(Activity activity) {

        HorizontalScrollSync horizontalScrollSync = new HorizontalScrollSync();
        horizontalScrollSync.addScrollView(
                (SyncedHorizontalScrollView) activity.findViewById(R.id.date_buttons_hscroll));
        horizontalScrollSync.addScrollView(
                (SyncedHorizontalScrollView) activity.findViewById(R.id.reservation_rows_hscroll));
    }

    @Override
    public void onScrollChanged(View who, int l, int t, int oldl, int oldt) {

        // block cyclic calls (scrolling the other views calls back here)
        if (syncing) {
            return;
        }

        syncing = true;

        // A change in x wins over a change in y. A move from (10,5) to (20,8) counts as
        // horizontal, so only HorizontalScrollView members follow.
        if (l != oldl) {
            scrollMode = 1;
        } else if (t != oldt) {
            scrollMode = 2;
        } else {
            // The flag is cleared here too, or one call with no movement would leave every later
            // call blocked.
            syncing = false;
            return;
        }

        for (ScrollSyncable scrollView : scrollViews) {
            // The view that scrolled is skipped, since it already has these offsets.
            if ((View) scrollView == who) {
                continue;
            }

            if (scrollMode == 1 && scrollView instanceof HorizontalScrollView) {
                ((HorizontalScrollView) scrollView).scrollTo(l, t);

            } else if (scrollMode == 2 && scrollView instanceof ScrollView) {
                ((ScrollView) scrollView).scrollTo(l, t);

            } else if (scrollMode == 2 && scrollView instanceof ListView) {
                ((ListView) scrollView).scrollTo(l, t);
            }
        }

        syncing = false;
    }

    public void addScrollView(ScrollSyncable scrollView) {

        scrollViews.add(scrollView);
        scrollView.setScrollListener(this);
    }
}
