/*
 * Drives BluetoothDriver on Robolectric's shadow Bluetooth, where system broadcasts go through the
 * application context and the main looper is idled so the driver's receivers run before each
 * assertion. The pairing test lets a discovery broadcast report the device, calls pair by name and
 * then feeds bond-state changes. The connect test runs against a ClassicHandheld on the same
 * address. The last test feeds scCommLib through a shadow socket's input feeder in 1000-byte
 * chunks.
 */
package com.sydedex.hh.handhelddriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sydedex.hh.handhelddriver.HandheldInterpreter.HandheldMessageType;
import com.sydedex.hh.stubs.ClassicHandheld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The classic Bluetooth transport: its broadcast receivers and its reader (scCommLib in BtTask). */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDriverTest {

    static final String NAME = "HH0042A", ADDRESS = "00:11:22:33:44:55";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast sent by broadcast() carries this device as EXTRA_DEVICE; each test sets its
     * name and bond result on its shadow.
     */
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper delivers the broadcast to the registered receivers now, so the
        // next line already sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAclDisconnectAndAFinishedDiscoveryNeedNoListeners() {
        BluetoothDriver driver = new BluetoothDriver(context);
        driver.startDiscovery();
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    /** A pair listener that notes the names reported paired, and "unpaired" for each unpairing. */
    static IBluetoothDriver.IPairDeviceListener pairedInto(List<String> paired) {
        return new IBluetoothDriver.IPairDeviceListener() {
            public void onPaired(String deviceName) { paired.add(deviceName); }
            public void onUnpaired() { paired.add("unpaired"); }
        };
    }

    /** The phone's word that the device's bond went from one state to the other. */
    public static Intent bond(int from, int to) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, to)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, from);
    }

    @Test
    public void onlyTheLatestPairAttemptThatStartedReportsItsBondOrItsFailure() {
        shadowOf(device).setName(NAME);
        shadowOf(device).setCreatedBond(true);
        BluetoothDriver driver = new BluetoothDriver(context);
        driver.startDiscovery();
        // Discovery reports the device named NAME before pair() is called with that name.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND));

        List<String> paired = new ArrayList<>();
        IBluetoothDriver.IPairDeviceListener listener = pairedInto(paired);
        driver.pair(NAME, null, listener);
        // The second call supersedes the first; the expected list below holds NAME once, so the
        // bond is reported once, not once per call.
        driver.pair(NAME, null, listener);
        broadcast(bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED));
        broadcast(bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE)); // as when turned down
        assertEquals(Arrays.asList(NAME, "unpaired"), paired);

        shadowOf(device).setCreatedBond(false);
        // With createBond failing, pair() returns false and that attempt never starts, so the
        // bonded broadcast after it must add nothing to the list.
        assertFalse(driver.pair(NAME, null, listener));
        broadcast(bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED));
        assertEquals(Arrays.asList(NAME, "unpaired"), paired);
    }

    @Test
    public void dataFromTheHandheldCountsForTheIdlePeriod() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
        BluetoothDriver driver = new BluetoothDriver(context);
        // received is a synchronized list because waitFor polls it while the driver adds to it.
        driver.setDataReceivedListener(received::add);
        try (ClassicHandheld handheld = new ClassicHandheld(context, NAME, ADDRESS).bonded()) {
            assertTrue(driver.connect(NAME, null));
            HandheldDriverTest.waitFor(() -> received.size() == 2); // the memory and device info
            // The two received messages count as activity, so the idle period reads below 60000.
            assertTrue(driver.idlePeriod() < 60000);
        } finally {
            // The try-with-resources block closes the handheld first, and disconnect() in finally
            // then runs even when an assertion fails.
            driver.disconnect();
        }
    }

    @Test
    public void aFrameTooLongForTheReadBufferIsSkippedAndTheNextOneRead() throws Exception {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Bytes written to this feeder become what the socket's input stream returns to scCommLib.
        OutputStream fromDevice = shadowOf(socket).getInputStreamFeeder();
        scCommLib lib = new scCommLib();
        lib.initCommsLib(socket);

        byte[] name = HandheldDriverTest.frame(HandheldMessageType.DEVICE_NAME, "HH-0001".getBytes());
        // The 40000-byte body makes a 40006-byte frame (5 header bytes, the body, 1 checksum
        // byte), too long for the read buffer; the 13-byte name frame follows it.
        byte[] stream = HandheldDriverTest.concat(HandheldDriverTest.frame(HandheldMessageType.INTERFEROGRAM, new byte[40000]), name);
        byte result = scCommLib.COMM_NOTHING;
        // Each try writes up to 1000 bytes and polls once. The 40019 bytes need 41 writes, the
        // last of 19 bytes, well within the 100 tries, and the loop stops at the first
        // COMM_HAVE_MSG.
        for (int off = 0, tries = 0; result != scCommLib.COMM_HAVE_MSG && tries < 100; tries++) {
            int n = Math.min(1000, stream.length - off);
            fromDevice.write(stream, off, n);
            off += n;
            result = lib.handleIncomingData();
        }
        assertEquals(scCommLib.COMM_HAVE_MSG, result);
        // The read buffer holds the whole name frame, header and checksum included, from index 0
        // to fReadBufferPosition; nothing of the skipped frame is left before it.
        assertArrayEquals(name, Arrays.copyOf(lib.fReadBuffer, lib.fReadBufferPosition));
    }
}
