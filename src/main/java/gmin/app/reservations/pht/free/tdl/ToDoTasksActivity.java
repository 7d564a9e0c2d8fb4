package gmin.app.reservations.pht.free.tdl;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import app.common.ActivityHelper;
import app.common.DatabaseHelper;
import app.common.DateTimeFormats;
import app.common.DeleteDialog;
import app.common.HistoryTable;
import app.common.ReservationPetRow;
import app.common.ThemeUtils;
import app.common.TodoTaskStore;
import gmin.app.reservations.pht.free.DatePickerAct;
import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.ReservationRepository;
import gmin.app.reservations.pht.free.TimePickerDlgAct;
import gmin.app.reservations.pht.free.history.ActHistoryLog;
import gmin.app.reservations.pht.free.history.DlgAddHistClosingComment;

/**
 * To-do task list (earliest due first) with an edit panel: add, edit title, description and due
 * date/time, mark done, delete. Marking a task done writes a history entry and opens the closing
 * comment dialog for it.
 */
public class ToDoTasksActivity extends Activity {

	/**
	 * Request codes that let onActivityResult tell which child activity answered: the date picker,
	 * the time picker or the closing comment dialog.
	 */
	private static final int REQ_DATE = 4311;
	private static final int REQ_TIME = 4312;
	private static final int REQ_COMMENT = 4313;

	private Activity activity = this;
	private DatabaseHelper dbHelper;

	/** Task in the edit panel; -1 = new task. */
	private long editId = -1;
	/**
	 * The due date and time being edited; only saveTask writes it to the task.
	 */
	private Calendar editDue = Calendar.getInstance();

	/**
	 * Rebuilds every row from scratch, so it is called after each change instead of patching
	 * single rows.
	 */
	private void reloadList() {
		LinearLayout rows = (LinearLayout) findViewById(R.id.tdl_rows_ll);
		rows.removeAllViews();

		ArrayList<ReservationPetRow> tasks = TodoTaskStore.loadAllRecords(activity, dbHelper);
		for (final ReservationPetRow task : tasks) {
			ContentValues v = task.getValues();
			boolean done = v.getAsInteger(getString(R.string.tc_todotask_done)) == 1;
			if (done)
				continue; // a done task lives on in the history log, not in the open list

			View row = getLayoutInflater().inflate(R.layout.tdl_todo_task_row, rows, false);
			row.setBackgroundResource(ThemeUtils.getThemeResource(activity, R.attr.todoRowBackground));

			CheckBox cb = (CheckBox) row.findViewById(R.id.tdl_row_done_cb);
			// Set before the listener is attached, so this initial state doesn't call setDone.
			cb.setChecked(done);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton b, boolean isChecked) {
					setDone(task.getId(), isChecked);
				}
			});

			((TextView) row.findViewById(R.id.tdl_row_title_tv)).setText(v.getAsString(getString(R.string.tc_todotask_title)));
			((TextView) row.findViewById(R.id.tdl_row_title_tv)).setTextColor(ThemeUtils.getThemeColor(activity,
					done ? R.attr.textGrayColor : R.attr.textWhiteColor));

			// A due timestamp of -1 means no due date, and the row then shows only the description
			// and reservation lines. Each part after the first goes on a new line.
			long due = v.getAsLong(getString(R.string.tc_todotask_due_ts));
			String info = "";
			if (due != -1) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(due);
				info = DateTimeFormats.formatDate(activity, c) + "  " + TimePickerDlgAct.formatTime(activity, c);
			}
			String desc = v.getAsString(getString(R.string.tc_todotask_desc));
			if (desc != null && !desc.isEmpty())
				info += (info.isEmpty() ? "" : "\n") + desc;
			String rsv = reservationText(v.getAsLong(getString(R.string.tc_todotask_rsv_id)));
			if (!rsv.isEmpty())
				info += (info.isEmpty() ? "" : "\n") + rsv;
			((TextView) row.findViewById(R.id.tdl_row_info_tv)).setText(info);

			// Only the text area opens the editor; the checkbox keeps its own tap handling.
			row.findViewById(R.id.tdl_row_text_ll).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openEditor(task.getId());
				}
			});
			rows.addView(row);
		}
	}

	/** The reservation a task belongs to: its start date and pets; "" when none. */
	private String reservationText(long rsvId) {
		// -1 means the task is not tied to a reservation; a reservation that can't be loaded also
		// yields "".
		if (rsvId == -1)
			return "";
		ContentValues r = ReservationRepository.getReservationValues(rsvId, activity, dbHelper);
		if (r == null || r.size() == 0)
			return "";
		Calendar c = Calendar.getInstance();
		// The stored month goes straight into Calendar.set, so it is read as zero-based.
		c.set(r.getAsInteger(getString(R.string.tc_reservation_year)),
				r.getAsInteger(getString(R.string.tc_reservation_month)),
				r.getAsInteger(getString(R.string.tc_reservation_day)));
		String s = getString(R.string.tdl_text_reservation) + " " + DateTimeFormats.formatDate(activity, c);
		String pets = ReservationRepository.getPetNames(rsvId, activity, dbHelper);
		if (!pets.isEmpty())
			s += " - " + pets;
		return s;
	}

	/**
	 * Writes the done flag with a done timestamp, or -1 when unticked. A task that can no longer
	 * be found is ignored.
	 */
	private void setDone(long id, boolean done) {
		ContentValues task = TodoTaskStore.getRecordById(id, activity, dbHelper);
		if (task == null)
			return;
		ContentValues cv = new ContentValues();
		cv.put(getString(R.string.tc_todotask_done), done ? 1 : 0);
		cv.put(getString(R.string.tc_todotask_done_ts), done ? System.currentTimeMillis() : -1L);
		TodoTaskStore.updateById(id, cv, activity, dbHelper);

		// Only ticking creates a history entry; unticking leaves any earlier entry in place.
		if (done) {
			// a to-do entry in the history: no reservation start time (stays -1)
			ContentValues h = new ContentValues();
			h.put(getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());
			h.put(getString(R.string.tc_hist_title), task.getAsString(getString(R.string.tc_todotask_title)));
			h.put(getString(R.string.tc_hist_td_due_ts), task.getAsLong(getString(R.string.tc_todotask_due_ts)));
			h.put(getString(R.string.tc_hist_desc), task.getAsString(getString(R.string.tc_todotask_desc)));
			h.put(getString(R.string.tc_hist_progress), task.getAsString(getString(R.string.tc_todotask_progress)));
			long histId = HistoryTable.insert(h, activity, dbHelper);

			Intent intent = new Intent(activity, DlgAddHistClosingComment.class);
			intent.putExtra("id", histId);
			intent.putExtra("md", ThemeUtils.getThemeIndex(activity) < 4 ? 0 : 1);
			startActivityForResult(intent, REQ_COMMENT);
		}
		// Posted rather than called directly, so the rows are removed only after this callback
		// returns. This includes the checkbox whose listener is running.
		findViewById(R.id.tdl_rows_ll).post(new Runnable() {
			@Override
			public void run() {
				reloadList();
			}
		});
	}

	/**
	 * Loads a task into the panel, or prepares an empty one for id -1. If the task can't be found,
	 * the list stays showing.
	 */
	private void openEditor(long id) {
		editId = id;
		editDue = Calendar.getInstance();
		String title = "", desc = "";
		if (id != -1) {
			ContentValues task = TodoTaskStore.getRecordById(id, activity, dbHelper);
			if (task == null)
				return;
			title = task.getAsString(getString(R.string.tc_todotask_title));
			desc = task.getAsString(getString(R.string.tc_todotask_desc));
			// A task without a due date (-1) opens with the current time as its due value, so
			// saving it gives it one.
			if (task.getAsLong(getString(R.string.tc_todotask_due_ts)) != -1)
				editDue.setTimeInMillis(task.getAsLong(getString(R.string.tc_todotask_due_ts)));
			((TextView) findViewById(R.id.tdl_edit_rsv_tv)).setText(
					reservationText(task.getAsLong(getString(R.string.tc_todotask_rsv_id))));
		} else {
			((TextView) findViewById(R.id.tdl_edit_rsv_tv)).setText("");
			// A new task starts at the current time rounded down to five minutes, e.g. 14:37
			// becomes 14:35.
			editDue.set(Calendar.MINUTE, editDue.get(Calendar.MINUTE) / 5 * 5);
		}
		// Seconds and milliseconds are cleared in both cases, so the stored due time is a whole
		// minute.
		editDue.set(Calendar.SECOND, 0);
		editDue.set(Calendar.MILLISECOND, 0);
		((EditText) findViewById(R.id.tdl_edit_title_et)).setText(title);
		((EditText) findViewById(R.id.tdl_edit_desc_et)).setText(desc);
		// A new task has nothing to delete yet.
		findViewById(R.id.tdl_edit_delete_btn).setVisibility(id == -1 ? View.GONE : View.VISIBLE);
		showDue();
		findViewById(R.id.tdl_list_sv).setVisibility(View.GONE);
		findViewById(R.id.tdl_edit_ll).setVisibility(View.VISIBLE);
	}

	private void closeEditor() {
		findViewById(R.id.tdl_edit_ll).setVisibility(View.GONE);
		findViewById(R.id.tdl_list_sv).setVisibility(View.VISIBLE);
		reloadList();
	}

	private void showDue() {
		((TextView) findViewById(R.id.tdl_edit_date_btn)).setText(DateTimeFormats.formatDate(activity, editDue));
		((TextView) findViewById(R.id.tdl_edit_time_btn)).setText(TimePickerDlgAct.formatTime(activity, editDue));
	}

	/**
	 * Saving needs a non-empty trimmed title; otherwise a toast is shown and the panel stays open.
	 */
	private void saveTask() {
		String title = ((EditText) findViewById(R.id.tdl_edit_title_et)).getText().toString().trim();
		if (title.isEmpty()) {
			ThemeUtils.showToast(activity, getString(R.string.tdl_text_title_required));
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put(getString(R.string.tc_todotask_title), title);
		cv.put(getString(R.string.tc_todotask_desc), ((EditText) findViewById(R.id.tdl_edit_desc_et)).getText().toString().trim());
		// The editor always stores a real due timestamp, never -1.
		cv.put(getString(R.string.tc_todotask_due_ts), editDue.getTimeInMillis());
		if (editId == -1) {
			// The creation time is set only on insert, so editing keeps the original.
			cv.put(getString(R.string.tc_create_ts), System.currentTimeMillis());
			TodoTaskStore.insertRecord(cv, activity, dbHelper);
		} else {
			TodoTaskStore.updateById(editId, cv, activity, dbHelper);
		}
		closeEditor();
	}

	/**
	 * Deletes the task open in the editor once the dialog reports the OK button in arg1. Any other
	 * button returns false and leaves the task in place.
	 */
	private final Handler.Callback deleteCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.arg1 != R.id.ok_btn)
				return false;
			TodoTaskStore.deleteById(editId, activity, dbHelper);
			closeEditor();
			return true;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The comment dialog's result is not checked; the list is reloaded whatever it returns.
		if (requestCode == REQ_COMMENT) {
			reloadList();
			return;
		}
		if (resultCode != RESULT_OK || data == null)
			return;
		// Both pickers answer with an "m" extra: a month from the date picker and minutes from the
		// time picker, kept apart by the request code. Values below 0 mean the picker sent nothing
		// usable.
		if (requestCode == REQ_DATE && data.getIntExtra("y", -1) > -1) {
			editDue.set(data.getIntExtra("y", -1), data.getIntExtra("m", -1), data.getIntExtra("d", -1));
			showDue();
		}
		if (requestCode == REQ_TIME && data.getIntExtra("h", -1) > -1 && data.getIntExtra("m", -1) > -1) {
			editDue.set(Calendar.HOUR_OF_DAY, data.getIntExtra("h", -1));
			editDue.set(Calendar.MINUTE, data.getIntExtra("m", -1));
			showDue();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tdl_todo_tasks);

		// Created before the first reloadList, which needs it.
		dbHelper = new DatabaseHelper(getApplicationContext());

		findViewById(R.id.tdl_add_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openEditor(-1);
			}
		});
		findViewById(R.id.tdl_history_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, ActHistoryLog.class);
				// 2: history entries without a reservation start, i.e. finished to-do tasks
				intent.putExtra("md", 2);
				startActivity(intent);
			}
		});
		findViewById(R.id.tdl_edit_date_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent it = new Intent(activity, DatePickerAct.class);
				it.putExtra("svi", R.id.tdl_edit_date_btn);
				it.putExtra("y", editDue.get(Calendar.YEAR));
				it.putExtra("m", editDue.get(Calendar.MONTH));
				it.putExtra("d", editDue.get(Calendar.DAY_OF_MONTH));
				startActivityForResult(it, REQ_DATE);
			}
		});
		findViewById(R.id.tdl_edit_time_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent it = new Intent(activity, TimePickerDlgAct.class);
				it.putExtra("svi", R.id.tdl_edit_time_btn);
				it.putExtra("h", editDue.get(Calendar.HOUR_OF_DAY));
				it.putExtra("m", editDue.get(Calendar.MINUTE));
				it.putExtra("tt", getString(R.string.tdl_text_due));
				startActivityForResult(it, REQ_TIME);
			}
		});
		findViewById(R.id.tdl_edit_ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveTask();
			}
		});
		findViewById(R.id.tdl_edit_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeEditor();
			}
		});
		findViewById(R.id.tdl_edit_delete_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DeleteDialog.showDeleteDialog(view, "?", deleteCallback, false);
			}
		});

		findViewById(R.id.tdl_edit_ll).setVisibility(View.GONE);
		// Expired tasks are removed before the first load, so they never appear in the list.
		TodoTaskStore.deleteExpired(activity, dbHelper);
		reloadList();

		new ActivityHelper().init(activity);
	}

	@Override
	public void onBackPressed() {
		// The first back press closes an open edit panel without saving; only a second one leaves
		// the activity.
		if (findViewById(R.id.tdl_edit_ll).getVisibility() == View.VISIBLE) {
			closeEditor();
			return;
		}
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Closes the helper opened in onCreate; it is null if onCreate never reached that point.
		if (dbHelper != null)
			dbHelper.close();
		super.onDestroy();
	}
}
