package gmin.app.reservations.pht.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import app.common.DatabaseHelper;
import gmin.app.reservations.pht.free.sync.BTmainActivity;

/**
 * Job 27: a mirror request over the host's Bluetooth shadow. One process holds one database, so this
 * device plays both ends in turn over the shadow socket's connected pipes: first it serves a mirror
 * request (its own data goes out), then, with its data changed, it asks for a mirror and gets that data back.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSyncTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dumpAll() {
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder sb = new StringBuilder();
        DatabaseHelper db = new DatabaseHelper(app);
        for (String table : new String[] { "resource", "servant", "user", "pet", "reservation", "service" }) {
            try (Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM " + table + " ORDER BY 1", null)) {
                sb.append(table).append(':').append(c.getCount()).append('\n');
                while (c.moveToNext()) {
                    for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getString(i)).append('|');
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }

    @Test
    public void mirrorRequestBringsThePeersDataOver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppConfigActivity cfg = SettingsTest.openSettings(AppStart.mainScreen());
        cfg.findViewById(R.id.sync_btn).performClick();
        IntentForResult start = shadowOf(cfg).getNextStartedActivityForResult();
        assertEquals(119, start.requestCode);
        BTmainActivity bt = Robolectric.buildActivity(BTmainActivity.class, start.intent).setup().get();

        // the radio: on, visible, paired with the other device
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        BluetoothDevice peer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
        // the shadow hands every RFCOMM client the same socket; its pipes are the link to the peer
        BluetoothSocket link = peer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket shadowLink = shadowOf(link);
        OutputStream toDevice = shadowLink.getInputStreamFeeder();
        DataInputStream fromDevice = new DataInputStream(shadowLink.getOutputStreamSink());

        bt.findViewById(R.id.connect_btn).performClick();
        bt.findViewById(R.id.req_mirror_btn).performClick(); // not linked yet: it connects to the paired device
        for (int i = 0; i < 100 && !link.isConnected(); i++) Thread.sleep(50);
        assertTrue(link.isConnected());

        // the device serves a mirror request: command 3, the byte count, then its data
        String sender = dumpAll();
        toDevice.write(new byte[] { 2, 0, 0, 0, 0, 0, 0, 0, 0 });
        toDevice.flush();
        byte[] header = new byte[9];
        fromDevice.readFully(header);
        assertEquals(3, header[0]);
        long length = 0;
        for (int i = 1; i <= 8; i++) length = (length << 8) | (header[i] & 0xFF);
        byte[] data = new byte[(int) length];
        fromDevice.readFully(data);

        // its data changes; the mirror button asks for the peer's data, which comes back and replaces it
        DatabaseHelper db = new DatabaseHelper(app);
        db.getWritableDatabase().delete("resource", "res_shortname = ?", new String[] { "C2" });
        db.getWritableDatabase().delete("servant", null, null);
        assertNotEquals(sender, dumpAll());
        bt.findViewById(R.id.req_mirror_btn).performClick();
        byte[] request = new byte[9];
        fromDevice.readFully(request);
        assertEquals(2, request[0]);
        toDevice.write(header);
        toDevice.write(data);
        toDevice.flush();
        // the pipe holds 1 KB, so by now the device is reading the data into its file; it is deleted once imported
        assertTrue(data.length > 1024);
        File incoming = new File(new File(bt.getCacheDir(), "bt"), "in.phb");
        for (int i = 0; i < 400 && incoming.exists(); i++) Thread.sleep(50);
        idle();
        assertEquals(sender, dumpAll());

        // it serves the mirror again, and the user presses mirror while its data is still going out:
        // the data arrives whole, and the request after it
        toDevice.write(new byte[] { 2, 0, 0, 0, 0, 0, 0, 0, 0 });
        toDevice.flush();
        fromDevice.readFully(header);
        assertEquals(3, header[0]);
        byte[] rest = new byte[data.length + 9];
        Thread peerReads = new Thread(() -> {
            try {
                Thread.sleep(300);
                fromDevice.readFully(rest);
            } catch (Exception e) {
            }
        });
        peerReads.start();
        bt.findViewById(R.id.req_mirror_btn).performClick();
        peerReads.join();
        assertArrayEquals(data, Arrays.copyOf(rest, data.length));
        assertEquals(2, rest[data.length]);
    }

    @Test
    public void connectOnADeviceWithoutBluetoothSaysSo() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        AppConfigActivity cfg = SettingsTest.openSettings(AppStart.mainScreen());
        cfg.findViewById(R.id.sync_btn).performClick();
        BTmainActivity bt = Robolectric.buildActivity(BTmainActivity.class,
                shadowOf(cfg).getNextStartedActivityForResult().intent).setup().get();
        bt.findViewById(R.id.connect_btn).performClick();
        idle();
        assertEquals(bt.getString(R.string.text_BluetoothInitFailedEx), ShadowToast.getTextOfLatestToast());
    }
}
