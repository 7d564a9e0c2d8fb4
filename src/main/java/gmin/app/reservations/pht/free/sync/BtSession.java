package gmin.app.reservations.pht.free.sync;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import app.common.BackupFile;
import app.common.DatabaseHelper;
import app.common.DbInitializer;
import app.common.ThemeUtils;
import gmin.app.reservations.pht.free.R;
import protocol.MessageEncoder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * One Bluetooth RFCOMM link between two devices running the app. Messages are 9 bytes (see
 * MessageEncoder). Command 2 asks the peer for a mirror of its data: the peer exports its
 * database as backup lines (BackupFile.exportBackup) and answers with command 3 carrying the
 * byte count, followed by the lines; the asking side replaces its data with them
 * (BackupFile.importBackup).
 */
public class BtSession {
	static final UUID SYNC_UUID = UUID.fromString("5d3e7a42-9c1b-4e6f-8a20-3b7c1d9e4f65");
	static final String SERVICE_NAME = "pht-sync";
	static final byte CMD_MIRROR_REQ = 2;
	static final byte CMD_MIRROR_DATA = 3;

	public BluetoothAdapter adapter;
	private final Activity activity;
	private final DatabaseHelper dbHelper;
	private volatile BluetoothServerSocket serverSocket;
	private volatile BluetoothSocket socket;
	private volatile OutputStream out;

	public BtSession(Activity activity, DatabaseHelper dbHelper, DbInitializer repository) {
		this.activity = activity;
		this.dbHelper = dbHelper;
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Turning Bluetooth on is left to the system dialog, which also makes this device visible.
		if (adapter != null && (!adapter.isEnabled() || adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)) {
			activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE));
		}
	}

	public BluetoothAdapter getAdapter() {
		return adapter;
	}

	/** Waits for the paired device to connect. */
	public void connect(Activity activity) {
		new Thread(new Runnable() {
			public void run() {
				try {
					serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SYNC_UUID);
					BluetoothSocket s = serverSocket.accept();
					serverSocket.close();
					serverSocket = null;
					attach(s);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public boolean isConnected() {
		return socket != null && socket.isConnected();
	}

	/** Connects to the first paired device that answers on the sync service. */
	public void requestConnection() {
		new Thread(new Runnable() {
			public void run() {
				for (BluetoothDevice device : adapter.getBondedDevices()) {
					BluetoothSocket s = null;
					try {
						s = device.createRfcommSocketToServiceRecord(SYNC_UUID);
						s.connect();
						attach(s);
						return;
					} catch (Exception e) {
						e.printStackTrace();
						try {
							if (s != null) s.close();
						} catch (Exception e2) {
						}
					}
				}
			}
		}).start();
	}

	public synchronized void send(byte[] message) {
		try {
			out.write(message);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			showMessage(R.string.text_failed);
		}
	}

	/** Closes the link; with disableAdapter also turns Bluetooth off. */
	public void stop(Activity activity, boolean disableAdapter) {
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (Exception e) {
		}
		try {
			if (socket != null) socket.close();
		} catch (Exception e) {
		}
		serverSocket = null;
		socket = null;
		out = null;
		if (disableAdapter && adapter != null) {
			adapter.disable();
		}
	}

	private void attach(final BluetoothSocket s) throws Exception {
		socket = s;
		out = s.getOutputStream();
		final DataInputStream in = new DataInputStream(s.getInputStream());
		new Thread(new Runnable() {
			public void run() {
				boolean transferring = false;
				try {
					byte[] msg = new byte[9];
					while (true) {
						in.readFully(msg);
						long value = 0;
						for (int i = 1; i <= 8; i++) {
							value = (value << 8) | (msg[i] & 0xFF);
						}
						transferring = true;
						if (msg[0] == CMD_MIRROR_REQ) {
							sendData();
						} else if (msg[0] == CMD_MIRROR_DATA) {
							receiveData(in, value);
						}
						transferring = false;
					}
				} catch (Exception e) {
					// link closed, or the transfer failed
					if (socket == s) {
						if (transferring)
							showMessage(R.string.text_failed);
						try {
							s.close();
						} catch (Exception e2) {
						}
					}
				}
			}
		}).start();
	}

	/** Exports this device's data and sends it as plain backup lines. */
	private void sendData() throws Exception {
		File dir = new File(activity.getCacheDir(), "bt");
		dir.mkdirs();
		String path = BackupFile.exportBackup(dir.getPath(), activity, dbHelper);
		File file = new File(path);
		// The file is encrypted with this device's backup password; the peer may use another,
		// so the lines travel decrypted.
		File plain = new File(dir, "out.txt");
		copy(new CipherInputStream(new FileInputStream(file), BackupFile.createCipher(activity, Cipher.DECRYPT_MODE)),
				new FileOutputStream(plain));
		file.delete();
		byte[] header = new byte[9];
		MessageEncoder.putCommand(CMD_MIRROR_DATA, header);
		MessageEncoder.putLong(plain.length(), header);
		try {
			synchronized (this) {
				out.write(header);
				InputStream fin = new FileInputStream(plain);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = fin.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					fin.close();
				}
				out.flush();
			}
		} finally {
			plain.delete();
		}
	}

	/** Reads the peer's backup lines and replaces this device's data with them. */
	private void receiveData(InputStream in, long length) throws Exception {
		showMessage(R.string.text_restore_waitMsg);
		File dir = new File(activity.getCacheDir(), "bt");
		dir.mkdirs();
		File file = new File(dir, "in.phb");
		OutputStream fout = new CipherOutputStream(new FileOutputStream(file), BackupFile.createCipher(activity, Cipher.ENCRYPT_MODE));
		byte[] buf = new byte[8192];
		long left = length;
		while (left > 0) {
			int n = in.read(buf, 0, (int) Math.min(buf.length, left));
			if (n < 0) throw new java.io.EOFException();
			fout.write(buf, 0, n);
			left -= n;
		}
		fout.close();
		boolean ok = BackupFile.importBackup(true, BackupFile.formatVersion, file.getPath(), activity, dbHelper);
		file.delete();
		if (!ok) {
			showMessage(R.string.text_failed);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		out.close();
	}

	private void showMessage(final int resId) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				ThemeUtils.showMessage(activity, activity.getString(resId));
			}
		});
	}
}
