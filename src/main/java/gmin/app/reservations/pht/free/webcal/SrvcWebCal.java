/*
 * Sends web calendar data to a server as JSON over an HTTP POST. requestUpdate is the entry point:
 * it checks the purchase and the setup, then queues this IntentService with the data type as the
 * intent action. onHandleIntent runs on the service's worker thread. It checks again, builds a
 * message holding the folder, password and order number plus either the company block or the
 * resources and coming reservations, and posts it. Only an HTTP 2xx answer records the send time
 * in WebCalUpdateState. Any other outcome returns quietly and leaves the recorded times as they
 * were.
 */
package gmin.app.reservations.pht.free.webcal;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import app.common.DatabaseHelper;
import app.common.DbInitializer;
import app.common.PurchaseKeys;
import app.common.ReservationPetRow;
import app.common.ResourceTable;
import app.common.WebCalUpdateState;
import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.ReservationRepository;

/**
 * Sends the web calendar its data by an HTTP POST of JSON: action "GDC" the company data (the
 * appCfg_webCal_* config values), "GDG" the grid data (resources and the reservations from today
 * on). The server address is the shared preference webcal_shPref_serverUrl. A successful send is
 * recorded in WebCalUpdateState.
 */
public class SrvcWebCal extends IntentService {

	/**
	 * Returned by getServerUrl while no address has been stored, so ActWebCal shows this text in
	 * its field until the user saves one.
	 */
	public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8089/";

	/** Reservations sent with the grid data: from today, this many days ahead. */
	private static final int GRID_DAYS = 366;

	/**
	 * IntentService gives the name to its worker thread.
	 */
	public SrvcWebCal() {
		super("SrvcWebCal");
	}

	/** The calendar is set up once it has a company name and its folder (sub directory) name. */
	public static boolean isWebCalConfigured(Context ctx) {
		// A value made only of spaces counts as unset because of the trim. For example, a name of
		// "  " leaves the calendar not configured.
		String name = DbInitializer.getConfigValue(ctx, ctx.getString(R.string.appCfg_webCal_coName));
		String dir = DbInitializer.getConfigValue(ctx, ctx.getString(R.string.appCfg_webCal_subDir));
		return name != null && !name.trim().isEmpty() && dir != null && !dir.trim().isEmpty();
	}

	/** Starts a send of "GDC" (company) or "GDG" (grid) data; only with the web calendar purchase. */
	public static void requestUpdate(Context ctx, String dataType) {
		// Returns silently, so callers cannot tell a skipped request from a queued one.
		if (!PurchaseKeys.isWebcalActive(ctx)) return;
		// onHandleIntent repeats both checks, because the purchase or the config can change before
		// the queued intent runs.
		if (!isWebCalConfigured(ctx)) return;
		Intent intent = new Intent(ctx, SrvcWebCal.class);
		// The action string carries the data type; onHandleIntent reads it back as the message's
		// "type".
		intent.setAction(dataType);
		ctx.startService(intent);
	}

	/**
	 * Reads the package-named preferences, the same file ActWebCal writes the address into.
	 */
	public static String getServerUrl(Context ctx) {
		return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE)
				.getString(ctx.getString(R.string.webcal_shPref_serverUrl), DEFAULT_SERVER_URL);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing intent or action gives nothing to send.
		if (intent == null || intent.getAction() == null) return;
		Context ctx = getApplicationContext();
		// The rechecks use the application context, which outlives this service.
		if (!PurchaseKeys.isWebcalActive(ctx) || !isWebCalConfigured(ctx)) return;

		String type = intent.getAction();
		try {
			JSONObject msg = new JSONObject();
			// These header fields go with both data types. A config value that is missing is sent
			// as "".
			msg.put("type", type);
			msg.put("dir", cfg(ctx, R.string.appCfg_webCal_subDir));
			msg.put("pass", cfg(ctx, R.string.appCfg_webCal_pass));
			msg.put("orderNo", cfg(ctx, R.string.appCfg_webCal_orderNo));
			if ("GDC".equals(type)) {
				msg.put("data", companyData(ctx));
			} else if ("GDG".equals(type)) {
				msg.put("data", gridData(ctx));
			} else {
				// An action other than "GDC" or "GDG" ends here before any network use, and
				// nothing is recorded.
				return;
			}
			// Taken after the data was read and before the post. A change saved during or after
			// the send therefore carries a later time than the one recorded for this send.
			long sentTs = System.currentTimeMillis();
			// A failed post returns without recording, so the last successful time stays
			// unchanged.
			if (!post(getServerUrl(ctx), msg.toString())) return;

			if ("GDC".equals(type))
				new WebCalUpdateState().setLastSuccessfulCoDataWebUpdate(ctx, sentTs);
			else
				new WebCalUpdateState().setLastSuccessfulGridDataWebUpdate(ctx, sentTs);
		} catch (Exception e) {
			// JSON, database and other failures are only printed; no success is recorded.
			e.printStackTrace();
		}
	}

	/**
	 * Maps a missing config value to "" so that JSON fields are never absent.
	 */
	private static String cfg(Context ctx, int key) {
		String v = DbInitializer.getConfigValue(ctx, ctx.getString(key));
		return v == null ? "" : v;
	}

	/**
	 * Company block: the six appCfg_webCal_co* values under short keys.
	 */
	private static JSONObject companyData(Context ctx) throws Exception {
		JSONObject co = new JSONObject();
		co.put("name", cfg(ctx, R.string.appCfg_webCal_coName));
		co.put("descr", cfg(ctx, R.string.appCfg_webCal_coDescr));
		co.put("tel", cfg(ctx, R.string.appCfg_webCal_coTel));
		co.put("email", cfg(ctx, R.string.appCfg_webCal_coEma));
		co.put("lat", cfg(ctx, R.string.appCfg_webCal_coLocLat));
		co.put("lng", cfg(ctx, R.string.appCfg_webCal_coLocLng));
		return co;
	}

	/** Resources and their booked days only; no customer data leaves the device. */
	private static JSONObject gridData(Context ctx) throws Exception {
		// The database helper is closed in finally, even when a JSON or query step throws.
		JSONObject grid = new JSONObject();
		DatabaseHelper db = new DatabaseHelper(ctx);
		try {
			JSONArray resources = new JSONArray();
			// Per resource: its id, short name and color only.
			for (ReservationPetRow r : ResourceTable.getAllResources(ctx, db)) {
				ContentValues v = r.getValues();
				JSONObject o = new JSONObject();
				o.put("id", r.getId());
				o.put("name", v.getAsString(ctx.getString(R.string.tc_res_shortName)));
				o.put("color", v.getAsInteger(ctx.getString(R.string.tc_res_color)));
				resources.put(o);
			}
			grid.put("resources", resources);

			// The window runs from the current moment to GRID_DAYS (366) days later. The lower
			// bound is the current time, not the start of today.
			Calendar from = Calendar.getInstance();
			Calendar to = Calendar.getInstance();
			to.add(Calendar.DAY_OF_YEAR, GRID_DAYS);
			JSONArray bookings = new JSONArray();
			for (ReservationPetRow r : ReservationRepository.getReservationsBetween(ctx, db, from.getTimeInMillis(), to.getTimeInMillis())) {
				ContentValues v = r.getValues();
				JSONObject o = new JSONObject();
				o.put("resource", v.getAsLong(ctx.getString(R.string.tc_reservation_srvc_id)));
				o.put("y", v.getAsInteger(ctx.getString(R.string.tc_reservation_year)));
				// Stored months are zero-based, as Calendar uses them (ReportWriter passes them
				// straight to Calendar.set), so 1 is added. A stored 0 is sent as 1, meaning
				// January.
				o.put("m", v.getAsInteger(ctx.getString(R.string.tc_reservation_month)) + 1);
				o.put("d", v.getAsInteger(ctx.getString(R.string.tc_reservation_day)));
				o.put("days", v.getAsInteger(ctx.getString(R.string.tc_reservation_duration)));
				bookings.put(o);
			}
			grid.put("reservations", bookings);
		} finally {
			db.close();
		}
		return grid;
	}

	/** true on an HTTP 2xx answer. */
	private static boolean post(String url, String json) {
		// Returns false on any exception as well as on a non-2xx code. With 15 s connect and read
		// timeouts, a silent server fails the send after at most about 30 s.
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// The length is counted in UTF-8 bytes, not characters, so that Content-Length matches
			// the body. For example, "é" is one character but two bytes.
			byte[] body = json.getBytes("UTF-8");
			// Fixed-length streaming sends the body without buffering it in the connection and
			// sets Content-Length from this count.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// getResponseCode waits for the answer; 200 to 299 counts as success.
			int code = conn.getResponseCode();
			return code >= 200 && code < 300;
		} catch (Exception e) {
			return false;
		} finally {
			// Runs on success and failure alike, so the connection is released once the answer has
			// been read.
			if (conn != null) conn.disconnect();
		}
	}
}
