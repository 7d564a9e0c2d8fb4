package gmin.app.reservations.pht.free;

/**
 * A scroll view whose scroll changes can be followed by a ScrollListener.
 */
public interface ScrollSyncable {
    void setScrollListener(ScrollListener sl);
}
