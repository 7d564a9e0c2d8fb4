/*
 * A horizontal scroll view that reports each scroll change, after the framework has handled it, to
 * at most one ScrollListener. It passes itself along with the new and old offsets, so the listener
 * can tell which view moved; setting a listener replaces any earlier one.
 */
package gmin.app.reservations.pht.free;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class SyncedHorizontalScrollView extends android.widget.HorizontalScrollView implements ScrollSyncable {

    private ScrollListener scrollListener = null;

    public SyncedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollListener getScrollListener() {
        return this.scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, or after setting null, scrolling behaves like a plain
        // HorizontalScrollView.
        if (this.scrollListener != null) {
            this.scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    public void setScrollListener(ScrollListener sl) {
        this.scrollListener = sl;
    }
}
