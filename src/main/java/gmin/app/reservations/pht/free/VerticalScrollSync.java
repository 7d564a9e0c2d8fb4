/*
 * Mirrors scroll offsets across a group of views. Each member reports its changes to
 * onScrollChanged, which pushes the new x and y to the other members of a fitting type, while a
 * syncing flag drops the callbacks those pushes cause. attachVerticalSync groups the
 * SyncedScrollView views with ids srvcs_vscroll and reservation_rows_vscroll.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

public class VerticalScrollSync implements ScrollListener {

    private ArrayList<ScrollSyncable> scrollViews = new ArrayList<>(4);

    private volatile boolean syncing = false;

    /*
     * 1=horizontal, 2=vertical
     */
    private int scrollMode = 1;

    public static void attachVerticalSync(Activity activity) {

        VerticalScrollSync verticalSync = new VerticalScrollSync();
        verticalSync.addScrollView(
                (SyncedScrollView) activity.findViewById(R.id.srvcs_vscroll));
        verticalSync.addScrollView(
                (SyncedScrollView) activity.findViewById(R.id.reservation_rows_vscroll));
    }

    @Override
    public void onScrollChanged(View who, int l, int t, int oldl, int oldt) {

        // block cyclic calls (scrolling the other views calls back here)
        if (syncing) {
            return;
        }

        syncing = true;

        // Horizontal movement takes priority, so a pure y change is needed before ScrollView and
        // ListView members are moved.
        if (l != oldl) {
            scrollMode = 1;
        } else if (t != oldt) {
            scrollMode = 2;
        } else {
            // Resetting before the early return keeps a no-movement call from locking out later
            // ones.
            syncing = false;
            return;
        }

        for (ScrollSyncable scrollView : scrollViews) {
            // The source view is compared by identity and left alone.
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
