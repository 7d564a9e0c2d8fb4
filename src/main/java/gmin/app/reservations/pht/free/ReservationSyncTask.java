package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.HashMap;

import app.common.DatabaseHelper;
import app.common.DbInitializer;

/**
 * Each task keeps its own activity, stores, handler and map for the drawing it runs.
 */
class ReservationSyncTask extends AsyncTask<Void, Void, Integer> {

    Activity activity;
    Handler handler;
    HashMap<Long, Integer> positionMap;
    DbInitializer cacheStore;
    DatabaseHelper dataStore;
    int mode;
    int dayOffset;
    int rowOffset;
    int pageIndex;

    public ReservationSyncTask(
            int mode,
            Activity activity,
            DatabaseHelper dataStore,
            DbInitializer reservationCacheDs,
            Handler handler,
            HashMap<Long, Integer> positionMap,
            int dayOffset,
            int rowOffset,
            int pageIndex) {

        this.mode = mode;
        this.activity = activity;
        cacheStore = reservationCacheDs;
        this.dataStore = dataStore;
        this.handler = handler;
        this.positionMap = positionMap;
        this.dayOffset = dayOffset;
        this.rowOffset = rowOffset;
        this.pageIndex = pageIndex;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // only mode 3 does work in the background
        if (mode == 3) {
            // Runs on the background thread. Any exception is logged, and the result is always
            // 1.
            try {
                ReservationViewBuilder.drawAppointments(
                        activity, dataStore, cacheStore, handler, positionMap,
                        dayOffset, rowOffset, pageIndex);
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 1;
    }

    @Override
    protected void onPostExecute(Integer drawTime) {
    }
}
