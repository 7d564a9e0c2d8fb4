/*
 * Builds HTML lists of reservations and writes them to disk. Each public entry point picks its
 * rows: upcoming, one customer or a text search, one resource, one group, or the report dialog's
 * range. All of them go through buildHtml, which reads the column and summary choices from the
 * package-named shared preferences. saveHtml writes the page under folder/HTML, then copies it
 * into the picked folder through AppRegistration.registerBackup. The viewer is opened on the saved
 * file. createHtmlReport and saveReportFile share the static lastHtml and lastName. saveReportFile
 * writes only what the latest createHtmlReport built, and before any such call it returns the
 * not-saved text.
 */
package report;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import app.common.DatabaseHelper;
import app.common.DateTimeFormats;
import app.common.DbInitializer;
import app.common.ReservationPetRow;
import app.common.ResourceTable;
import app.common.ServantDao;
import app.common.UserTable;
import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.pht.free.ContactInfo;
import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.ReservationRepository;

import registration.AppRegistration;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * Writes reservation lists as HTML files into the "HTML" folder under the backup path (the
 * folder the full backup zips along) and copies each into the picked folder (AppRegistration).
 */
public class ReportWriter {
	/** The page made by the last createHtmlReport call, written by saveReportFile. */
	private static String lastHtml = null;
	/**
	 * File name for lastHtml, set together with it in createHtmlReport as start day, "-", end day
	 * and ".html".
	 */
	private static String lastName = null;

	/** Report of the upcoming reservations, written after a backup. */
	public static void writeReport(Activity activity, DatabaseHelper dbHelper, boolean show) {
		// One Calendar gives both the title date and the file name, so the two always agree.
		Calendar now = Calendar.getInstance();
		String html = buildHtml(activity, dbHelper, DateTimeFormats.formatDate(activity, now),
				ReservationRepository.getUpcomingReservations(activity, dbHelper));
		// The name is a four-digit year, a two-digit month and a two-digit day plus ".html".
		// Saving twice on the same day overwrites that day's file, since saveHtml does not append.
		String path = saveHtml(activity, DbInitializer.getConfigValue(activity, activity.getString(R.string.app_cfg_param_bcp_path)),
				String.format(Locale.getDefault(), "%tY%tm%td.html", now, now, now), html);
		// A failed save opens nothing and shows no message, unlike write().
		if (show && path != null) {
			openViewer(activity, path);
		}
	}

	/** Reservations of one customer (searchMode 0) or matching a text (searchMode 1) in a date range. */
	public static void writeReport(Activity activity, DatabaseHelper dbHelper, long customerId, Calendar from, Calendar to,
			String folder, String fileName, String searchText, int searchMode) {
		ArrayList<ReservationPetRow> rows;
		// Any searchMode other than 1 takes the customer branch. Only that branch and the other
		// range reports pass the APPOINTMENT_STATE_OK state; the text search takes no state
		// argument.
		if (searchMode == 1) {
			// % and _ stand for themselves, as in the search list (DatePrefs.populateReservations)
			rows = ReservationRepository.searchReservations(activity, dbHelper, from.getTimeInMillis(), to.getTimeInMillis(),
					searchText.replace("%", "\\%").replace("_", "\\_"));
		} else {
			rows = ReservationRepository.getReservationsInRange(customerId, -9999, activity, dbHelper, from.getTimeInMillis(),
					to.getTimeInMillis(), activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
		}
		write(activity, dbHelper, from, to, folder, fileName, rows);
	}

	/** Reservations of one resource in a date range. */
	public static void writeServiceReport(Activity activity, DatabaseHelper dbHelper, long resourceId, Calendar from, Calendar to,
			String folder, String fileName) {
		// The resource's reservations in the OK state only.
		write(activity, dbHelper, from, to, folder, fileName, ReservationRepository.getReservationsInRange(-9999, resourceId, activity,
				dbHelper, from.getTimeInMillis(), to.getTimeInMillis(), activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK)));
	}

	/** Reservations of one group in a date range. */
	public static void writeServantReport(Activity activity, DatabaseHelper dbHelper, long groupId, Calendar from, Calendar to,
			String folder, String fileName) {
		ArrayList<ReservationPetRow> rows = new ArrayList<>();
		// Fetches every OK reservation in the range, then keeps those whose stored group id equals
		// groupId. This means one extra value lookup per reservation.
		for (ReservationPetRow row : ReservationRepository.getReservationsInRange(-9999, -9999, activity, dbHelper, from.getTimeInMillis(),
				to.getTimeInMillis(), activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK))) {
			if (groupId == ReservationRepository.getReservationValues(row.getId(), activity, dbHelper)
					.getAsLong(activity.getString(R.string.tc_rsv_group_dbId))) {
				rows.add(row);
			}
		}
		write(activity, dbHelper, from, to, folder, fileName, rows);
	}

	/**
	 * Builds the report of the range chosen in the report dialog (its stored from/to), or of the
	 * day of cal when useDialogRange is false. Returns the page; saveReportFile writes it.
	 */
	public static String createHtmlReport(Activity activity, DatabaseHelper dbHelper, DbInitializer dbInitializer, Calendar cal,
			boolean useDialogRange) {
		// Works on clones so the caller's Calendar is left unchanged.
		Calendar from = (Calendar) cal.clone();
		Calendar to = (Calendar) cal.clone();
		// Each stored bound falls back to cal's time when it is missing. When useDialogRange is
		// false, both bounds are exactly cal's moment.
		if (useDialogRange) {
			SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
			from.setTimeInMillis(prefs.getLong(activity.getString(R.string.appShPref_htmlDlg_from), cal.getTimeInMillis()));
			to.setTimeInMillis(prefs.getLong(activity.getString(R.string.appShPref_htmlDlg_to), cal.getTimeInMillis()));
		}
		// Stored in the static field so that a later saveReportFile writes this page without
		// building it again.
		lastHtml = buildHtml(activity, dbHelper, DateTimeFormats.formatDate(activity, from) + " - " + DateTimeFormats.formatDate(activity, to),
				ReservationRepository.getReservationsBetween(activity, dbHelper, from.getTimeInMillis(), to.getTimeInMillis()));
		// Both bounds are formatted as year, month and day digits. With from and to on the same
		// day, the name is that day twice, joined by "-".
		lastName = String.format(Locale.getDefault(), "%tY%tm%td", from, from, from) + "-"
				+ String.format(Locale.getDefault(), "%tY%tm%td", to, to, to) + ".html";
		return lastHtml;
	}

	/**
	 * Writes the page of the last createHtmlReport into the backup folder and, when show is set,
	 * opens it in the viewer. Returns the file path, or the not-saved text on failure.
	 */
	public static String saveReportFile(Activity activity, DatabaseHelper dbHelper, boolean show) {
		String path = null;
		// lastHtml is never cleared, so repeat calls write the same page again.
		if (lastHtml != null) {
			path = saveHtml(activity, DbInitializer.getConfigValue(activity, activity.getString(R.string.app_cfg_param_bcp_path)),
					lastName, lastHtml);
		}
		// A null path comes from either no prior createHtmlReport or a failed write; the caller
		// gets the same text in both cases.
		if (path == null) {
			return activity.getString(R.string.text_file_not_saved);
		}
		if (show) {
			openViewer(activity, path);
		}
		return path;
	}

	/**
	 * Shows a long or short Toast.
	 */
	public static void showMessage(Activity activity, boolean longDuration, String message) {
		Toast.makeText(activity, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shared by the range reports. Unlike writeReport, it always opens the viewer on success and
	 * shows a long toast on failure.
	 */
	private static void write(Activity activity, DatabaseHelper dbHelper, Calendar from, Calendar to, String folder, String fileName,
			ArrayList<ReservationPetRow> rows) {
		String html = buildHtml(activity, dbHelper,
				DateTimeFormats.formatDate(activity, from) + " - " + DateTimeFormats.formatDate(activity, to), rows);
		String path = saveHtml(activity, folder, fileName, html);
		if (path == null) {
			showMessage(activity, true, activity.getString(R.string.text_file_not_saved));
		} else {
			openViewer(activity, path);
		}
	}

	/**
	 * Returns the saved file's path, or null when any step throws.
	 */
	private static String saveHtml(Activity activity, String folder, String fileName, String html) {
		try {
			File dir = new File(folder, "HTML");
			// A mkdirs failure is not checked here; it shows up as an exception from
			// FileOutputStream, which leads to null.
			dir.mkdirs();
			File file = new File(dir, fileName);
			// false means overwrite, so an existing file of the same name is replaced, not
			// extended.
			FileOutputStream out = new FileOutputStream(file, false);
			try {
				// Written as UTF-8 to match the page's meta charset.
				out.write(html.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// Runs only after the stream is closed, so the full file is copied. registerBackup
			// handles its own errors and does nothing without a picked folder, so the local path
			// is still returned if the copy fails.
			new AppRegistration().registerBackup(activity, dir.getPath(), fileName);
			return file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The viewer gets the file path in the "fp" extra. NEW_TASK is added to the intent.
	 */
	private static void openViewer(Activity activity, String path) {
		Intent intent = new Intent(activity, ActHtmlViewerCL.class);
		intent.putExtra("fp", path);
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	/**
	 * Inserts text without escaping, and null becomes an empty cell. Callers pass text through esc
	 * first, except the payment summary, whose "txt" is inserted as it comes.
	 */
	private static String cell(String text) {
		return "<td>" + (text == null ? "" : text) + "</td>";
	}

	/**
	 * null becomes "" and HTML special characters are encoded. For example, "A & B" becomes "A
	 * &amp; B".
	 */
	private static String esc(String text) {
		return text == null ? "" : TextUtils.htmlEncode(text);
	}

	/**
	 * One table row per reservation; the columns and the summary lists below the table follow
	 * the choices stored by the report dialog.
	 */
	private static String buildHtml(Activity a, DatabaseHelper db, String title, ArrayList<ReservationPetRow> rows) {
		// Every column choice defaults to true, so with no stored preferences all columns appear.
		SharedPreferences p = a.getSharedPreferences(a.getPackageName(), Context.MODE_PRIVATE);
		boolean cTo = p.getBoolean(a.getString(R.string.appShPref_htmlRsv_to), true),
				cDur = p.getBoolean(a.getString(R.string.appShPref_htmlRsv_dur), true),
				cRes = p.getBoolean(a.getString(R.string.appShPref_htmlRsv_resource), true),
				cTitle = p.getBoolean(a.getString(R.string.appShPref_htmlRsv_title), true),
				cPart = p.getBoolean(a.getString(R.string.appShPref_htmlRsv_participants), true),
				cPet = p.getBoolean(a.getString(R.string.appShPref_htmlRsv_pet), true),
				cSrv = p.getBoolean(a.getString(R.string.appShPref_htmlRsv_srvcs), true),
				cPay = p.getBoolean(a.getString(R.string.appShPref_htmlRsv_payments), true),
				cDesc = p.getBoolean(a.getString(R.string.appShPref_htmlRsv_desc), true);
		// Sets drop repeats but keep first-seen order. A customer with three reservations is
		// listed once, where their first row placed them.
		LinkedHashSet<String> groups = new LinkedHashSet<>(), customers = new LinkedHashSet<>(), vets = new LinkedHashSet<>(),
				pets = new LinkedHashSet<>(), services = new LinkedHashSet<>(), resources = new LinkedHashSet<>();
		// Resource and group names are loaded once for the whole page, not per row.
		HashMap<Long, String> resNames = ResourceTable.getShortNames(a, db);
		HashMap<Long, String> grpNames = ServantDao.getServantNames(a, db);
		// Running sums over all rows; the page shows total minus discount.
		double total = 0, discount = 0;

		StringBuilder sb = new StringBuilder();
		// The start date column is always present; every other column depends on its preference.
		sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(esc(title)).append("</title></head><body>");
		sb.append("<h3>").append(esc(title)).append("</h3><table border=\"1\" cellspacing=\"0\" cellpadding=\"4\"><tr>");
		sb.append("<th>").append(esc(a.getString(R.string.text_appoitment_date))).append("</th>");
		if (cTo) sb.append("<th>").append(esc(a.getString(R.string.text_ToDateC))).append("</th>");
		// The duration column has an empty header.
		if (cDur) sb.append("<th></th>");
		if (cRes) sb.append("<th>").append(esc(a.getString(R.string.text_smsResource))).append("</th>");
		if (cTitle) sb.append("<th>").append(esc(a.getString(R.string.text_use_title))).append("</th>");
		if (cPart) sb.append("<th>").append(esc(a.getString(R.string.text_pet_owner))).append("</th>");
		if (cPet) sb.append("<th>").append(esc(a.getString(R.string.text_pet))).append("</th>");
		if (cSrv) sb.append("<th>").append(esc(a.getString(R.string.text_ServicesC))).append("</th>");
		if (cPay) sb.append("<th>").append(esc(a.getString(R.string.text_SumC))).append("</th>");
		if (cDesc) sb.append("<th>").append(esc(a.getString(R.string.text_Description))).append("</th>");
		sb.append("</tr>");

		// With null rows the page still has the header row and the sum (0.00 when shown); the name
		// lists have nothing in them, so none appear.
		if (rows != null) {
			for (ReservationPetRow row : rows) {
				long id = row.getId();
				ContentValues v = ReservationRepository.getReservationValues(id, a, db);
				// Empty values mean the reservation could not be read. The row is skipped and adds
				// nothing to the sums or lists.
				if (v.size() == 0) continue;
				Calendar from = Calendar.getInstance();
				// The stored month is zero-based and goes straight into Calendar.set, so the time
				// of day stays the current time. The end date is start plus duration days; a 3-day
				// stay starting on the 5th ends on the 8th.
				from.set(v.getAsInteger(a.getString(R.string.tc_reservation_year)), v.getAsInteger(a.getString(R.string.tc_reservation_month)),
						v.getAsInteger(a.getString(R.string.tc_reservation_day)));
				int dur = v.getAsInteger(a.getString(R.string.tc_reservation_duration));
				Calendar to = (Calendar) from.clone();
				to.add(Calendar.DATE, dur);
				String resName = resNames.get(v.getAsLong(a.getString(R.string.tc_reservation_srvc_id)));
				String grpName = grpNames.get(v.getAsLong(a.getString(R.string.tc_rsv_group_dbId)));
				String customer = UserTable.formatName(a, db, v.getAsLong(a.getString(R.string.tc_reservation_user_id)), 2);
				String petNames = ReservationRepository.getPetNames(id, a, db);
				String srvNames = ReservationRepository.getServiceNames(id, v.getAsString(a.getString(R.string.tc_rsv_srvcs)), a, db);
				ContentValues pay = ReservationRepository.getPaymentSummary(id, a, db);
				// Each reservation's "tot" and "dsc" are added up. Rows with tot 100 and 50 and a
				// discount of 10 give a sum of 140.00.
				total += pay.getAsDouble("tot");
				discount += pay.getAsDouble("dsc");
				// Only contacts of type 1 go into the list shown under the vet heading.
				for (ContactInfo ci : ReservationRepository.getReservationContacts(id, a, db)) {
					if (ci.getType() == 1) vets.add(ci.getLabel());
				}
				if (grpName != null) groups.add(grpName);
				if (customer != null) customers.add(customer);
				// Pet and service names are added as one joined string per reservation, so two
				// reservations with the same names share one list entry.
				if (petNames != null && !petNames.isEmpty()) pets.add(petNames);
				if (srvNames != null && !srvNames.isEmpty()) services.add(srvNames);
				if (resName != null) resources.add(resName);

				sb.append("<tr>").append(cell(esc(DateTimeFormats.formatDate(a, from))));
				if (cTo) sb.append(cell(esc(DateTimeFormats.formatDate(a, to))));
				if (cDur) sb.append(cell(esc(DateTimeFormats.formatDayCount(a, dur))));
				if (cRes) sb.append(cell(esc(resName)));
				if (cTitle) sb.append(cell(esc(v.getAsString(a.getString(R.string.tc_reservation_title)))));
				// The group, when there is one, goes on a second line in the participant cell.
				if (cPart) sb.append(cell(esc(customer) + (grpName == null ? "" : "<br>" + esc(grpName))));
				if (cPet) sb.append(cell(esc(petNames)));
				if (cSrv) sb.append(cell(esc(srvNames)));
				// The payment cell takes the summary's "txt" as markup, without esc.
				if (cPay) sb.append(cell(pay.getAsString("txt")));
				if (cDesc) sb.append(cell(esc(v.getAsString(a.getString(R.string.tc_reservation_note)))));
				sb.append("</tr>");
			}
		}
		sb.append("</table>");

		// Each list appears only when its preference is true (the default) and it has at least one
		// entry.
		appendList(sb, p.getBoolean(a.getString(R.string.appShPref_htmlDlg_inc_groups), true), a.getString(R.string.text_Group), groups);
		appendList(sb, p.getBoolean(a.getString(R.string.appShPref_htmlDlg_inc_customers), true), a.getString(R.string.text_pet_owner), customers);
		appendList(sb, p.getBoolean(a.getString(R.string.appShPref_htmlDlg_inc_vets), true), a.getString(R.string.text_pet_vet), vets);
		appendList(sb, p.getBoolean(a.getString(R.string.appShPref_htmlDlg_inc_pets), true), a.getString(R.string.text_pet), pets);
		appendList(sb, p.getBoolean(a.getString(R.string.appShPref_htmlDlg_inc_srvcs), true), a.getString(R.string.text_ServicesC), services);
		appendList(sb, p.getBoolean(a.getString(R.string.appShPref_htmlDlg_inc_resources), true), a.getString(R.string.text_smsResource), resources);
		// The sum uses the default locale, so 140 may print as "140.00" or "140,00".
		if (p.getBoolean(a.getString(R.string.appShPref_htmlDlg_inc_payments), true)) {
			sb.append("<p><b>").append(esc(a.getString(R.string.text_SumC))).append("</b> ")
					.append(String.format(Locale.getDefault(), "%.2f", total - discount)).append("</p>");
		}
		sb.append("</body></html>");
		return sb.toString();
	}

	/**
	 * Skips the heading as well when the list is empty or turned off, so no empty section appears.
	 */
	private static void appendList(StringBuilder sb, boolean include, String header, LinkedHashSet<String> items) {
		if (!include || items.isEmpty()) return;
		sb.append("<h4>").append(esc(header)).append("</h4><ul>");
		for (String item : items) {
			sb.append("<li>").append(esc(item)).append("</li>");
		}
		sb.append("</ul>");
	}
}
