/*
 * Tests DeviceSettingsActivity over classic Bluetooth with a ClassicHandheld. A bonded handheld is
 * listed when the screen opens, and a discovered one after the discovery button. Picking either
 * connects, waits for the calibration files and closes the screen. A handheld that does not
 * answer, or that turns the bond down, must end the connecting dialog. setUp signs in without a
 * device and creates a HandheldDriver, and tearDown drops the driver and closes the handheld.
 */
package com.sydedex.hh.gsscanner.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddriver.HandheldDriver;
import com.sydedex.hh.stubs.ClassicHandheld;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsActivityTest {

    static final String NAME = "HH0042A", ADDRESS = "00:11:22:33:44:55";
    Context context;
    ClassicHandheld handheld;

    @Before
    public void setUp() {
        context = Screens.signIn("tester", "", "");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        handheld = new ClassicHandheld(context, NAME, ADDRESS);
        // The screen expects a driver to exist when it opens, as it does after the screens that
        // lead to it.
        new HandheldDriver(context, false); // as the screens before it leave it
    }

    @After
    public void tearDown() throws InterruptedException {
        Screens.dropDriver();
        handheld.close();
    }

    @Test
    public void listsThePairedHandheldConnectsAndClosesWhenTheCalibrationHasArrived() throws InterruptedException {
        // Bonded before the screen opens, so the list already holds it.
        handheld.bonded();
        DeviceSettingsActivity screen = Robolectric.buildActivity(DeviceSettingsActivity.class,
                new Intent(context, DeviceSettingsActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(NAME, list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        // The connection is up right after the pick, before any calibration has arrived.
        assertTrue(HandheldDriver.instance.isConnected());
        Screens.await(screen::isFinishing);

        assertTrue(HandheldDriver.instance.hasCalibFiles(NAME));
        // Once the calibration files for NAME are stored, the screen finishes and the connection
        // is dropped.
        assertFalse(HandheldDriver.instance.isConnected());
    }

    @Test
    public void listsADiscoveredHandheldAndPickingItPairsCalibratesAndCloses() throws InterruptedException {
        DeviceSettingsActivity screen = Robolectric.buildActivity(DeviceSettingsActivity.class,
                new Intent(context, DeviceSettingsActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.list);
        // Nothing is bonded in this test, so the list starts empty.
        assertEquals(0, list.getAdapter().getCount());

        screen.findViewById(R.id.btnStartDiscovery).performClick();
        // Discovery runs asynchronously, so the test waits until the handheld appears.
        Screens.await(() -> list.getAdapter().getCount() == 1);
        assertEquals(NAME, list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        Screens.await(screen::isFinishing);

        assertTrue(BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(handheld.device));
        assertTrue(HandheldDriver.instance.hasCalibFiles(NAME));
    }

    @Test
    public void aPairedHandheldThatDoesNotAnswerEndsTheConnectingDialog() throws InterruptedException {
        // Bonded, so it is listed, but closed, so connecting to it fails.
        handheld.bonded().close(); // switched off
        DeviceSettingsActivity screen = Robolectric.buildActivity(DeviceSettingsActivity.class,
                new Intent(context, DeviceSettingsActivity.class)).setup().get();
        ((ListView) screen.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // Idling runs the failed connection's posted work before the dialog and toast are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.dialog.isShowing());
        assertEquals(context.getString(R.string.message_connection_failed) + ": " + NAME, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPairingTheHandheldTurnsDownEndsTheConnectingDialog() throws InterruptedException {
        DeviceSettingsActivity screen = Robolectric.buildActivity(DeviceSettingsActivity.class,
                new Intent(context, DeviceSettingsActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.list);
        screen.findViewById(R.id.btnStartDiscovery).performClick();
        Screens.await(() -> list.getAdapter().getCount() == 1);
        // Closed after discovery, so it stays listed but the bond cannot complete.
        handheld.close(); // reports no bond from here on
        list.performItemClick(null, 0, 0);
        // The dialog stays up while the bond is pending, and the failed bond reported next must
        // close it.
        assertTrue(screen.dialog.isShowing());
        Screens.bondFailed(handheld.device);
        assertFalse(screen.dialog.isShowing());
    }
}
