package gmin.app.reservations.pht.free;

import android.view.View;

/**
 * Receives the scroll changes of a ScrollSyncable view.
 */
public interface ScrollListener {
    void onScrollChanged(View who, int l, int t, int oldl, int oldt);
}
