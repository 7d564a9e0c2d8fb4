/*
 * Deferred step of a date-button click: when the handler runs it, it calls showDayView with the
 * activity, helpers, handler, date and resource map held by the DateButtonListener it was built
 * from.
 */
package gmin.app.reservations.pht.free;

class DateRefreshRunnable implements Runnable {
    final DateButtonListener dateButtonListener;
    DateRefreshRunnable(DateButtonListener dateButtonListener) {
        this.dateButtonListener = dateButtonListener;
    }

    @Override
    public void run() {
        ReservationViewBuilder.showDayView(dateButtonListener.activity, dateButtonListener.dbHelper, dateButtonListener.initializer, dateButtonListener.handler,
            dateButtonListener.year, dateButtonListener.month, dateButtonListener.day, dateButtonListener.map);
    }
}
