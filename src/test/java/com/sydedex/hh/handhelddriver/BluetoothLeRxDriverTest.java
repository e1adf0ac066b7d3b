/*
 * Runs BluetoothLeRxDriver against a BleHandheld on the shadow BLE stack. Before each test the
 * adapter is enabled and the scan, connect and location permissions are granted. Results are
 * checked through the connected-listener list and the driver's own state. await() advances both
 * real time and main-looper time, so callbacks posted to the main thread are delivered. tearDown
 * disconnects the driver before closing the handheld.
 */
package com.sydedex.hh.handhelddriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sydedex.hh.stubs.BleHandheld;

import io.reactivex.disposables.Disposable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The BLE transport (RxAndroidBle) against the handheld stand-in on shadow Bluetooth LE. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeRxDriverTest {

    static final String NAME = "HH0042A", ADDRESS = "00:11:22:33:44:55";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * await() reads this list between looper runs while the driver reports into it.
     */
    private final List<String> connected = Collections.synchronizedList(new ArrayList<>());
    private BluetoothLeRxDriver driver;
    private BleHandheld handheld;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((Application) context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        driver = new BluetoothLeRxDriver(context);
        // Only connection reports are recorded; these tests ignore disconnects and failures.
        driver.setConnectedListener(new IBluetoothDriver.IConnectedListener() {
            public void onConnected(String name) { connected.add(name); }
            public void onDisconnected() { }
            public void onConnectFailed(Exception exception) { }
        });
    }

    @After
    public void tearDown() throws InterruptedException {
        driver.disconnect();
        // Only tests that create a handheld set this field, so the others have nothing to close.
        if (handheld != null) {
            handheld.close();
        }
    }

    /** Runs the main looper until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of a 20 ms sleep plus 100 ms of looper time, about 2 s of wall clock
        // and 10 s of looper clock, before the assertion below fails with "timed out".
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void aReconnectReportsTheNewLinkOnce() throws Exception {
        handheld = new BleHandheld(context, NAME, ADDRESS);
        assertTrue(driver.connect(NAME, ADDRESS));
        // The first connection, torn down here, must not add a report of its own after the second
        // connect.
        driver.disconnect();
        assertTrue(driver.connect(NAME, ADDRESS));
        await(() -> connected.size() >= 2);
        Thread.sleep(200); // a report of a stale subscription would have come by now
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two reports: one per connect, none from the link that was disconnected.
        assertEquals(2, connected.size());
    }

    @Test
    public void aDeviceFoundByDiscoveryReplacesAConnectStillPending() throws Exception {
        handheld = new BleHandheld(context, NAME, ADDRESS);
        // No handheld answers at this address, so the connect by address cannot complete.
        String nobody = "00:11:22:33:44:66";
        assertFalse(driver.connect(NAME, nobody)); // the auto-connect keeps waiting
        // Kept so the test can check at the end that this pending connect was disposed once
        // discovery found NAME and the link was made and dropped.
        Disposable pending = driver.connectionDisposable;
        // Discovery finds the handheld by NAME even though the given address matches nothing.
        assertTrue(driver.connectWithDiscovery(NAME, nobody));
        await(driver::isConnected);
        driver.disconnect();
        assertTrue(pending.isDisposed());
    }

    @Test
    public void aDiscoveryThatFailsEnds() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        driver.startDiscovery();
        // With the adapter off, the scan fails at once and the driver must not stay in the
        // discovering state.
        assertFalse(driver.isDiscovering());
    }

    @Test
    public void onlyTheLatestPairAttemptThatStartedReportsItsBondOrItsFailure() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setCreatedBond(true);
        List<String> paired = new ArrayList<>();
        IBluetoothDriver.IPairDeviceListener listener = BluetoothDriverTest.pairedInto(paired);
        // The same scenario as the classic driver's pairing test, here with the address given; the
        // broadcasts go straight through the context and a single idle delivers them.
        driver.pair(NAME, ADDRESS, listener);
        driver.pair(NAME, ADDRESS, listener);
        context.sendBroadcast(BluetoothDriverTest.bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED));
        context.sendBroadcast(BluetoothDriverTest.bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE)); // as when turned down
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(NAME, "unpaired"), paired);

        shadowOf(device).setCreatedBond(false);
        // The failed createBond means this attempt never starts, so the later bonded broadcast is
        // not reported.
        assertFalse(driver.pair(NAME, ADDRESS, listener));
        context.sendBroadcast(BluetoothDriverTest.bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(NAME, "unpaired"), paired);
    }
}
