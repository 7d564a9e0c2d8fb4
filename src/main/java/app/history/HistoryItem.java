package app.history;

/**
 * One row of the history log list. reservationId holds the reservation start time of the history
 * record: positive for a reservation entry, -1 for a to-do entry.
 */
public class HistoryItem {
    public long recordId;
    public long reservationId;
    public String itemName;
    public String groupName;
    public String comment;
    public boolean selected;

    public HistoryItem(long recordId, Long rsvFromTs, Long completeTs, String itemName, String groupName, String comment) {
        this.recordId = recordId;
        this.reservationId = rsvFromTs;
        this.itemName = itemName;
        this.groupName = groupName;
        this.comment = comment;
    }
}
