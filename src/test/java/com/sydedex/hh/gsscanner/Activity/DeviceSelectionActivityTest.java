/*
 * Tests DeviceSelectionActivity over classic Bluetooth with a ClassicHandheld. Each test signs in
 * without a device and turns the shadow adapter on, and tearDown drops the driver and closes the
 * handheld. A successful pairing must leave the device bonded, the driver calibrated and the
 * handheld's name and address on the screen; a pairing that cannot start or is refused must be
 * reported.
 */
package com.sydedex.hh.gsscanner.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.sydedex.hh.handhelddriver.HandheldDriver;
import com.sydedex.hh.handhelddriver.HandheldInterpreter;
import com.sydedex.hh.stubs.ClassicHandheld;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceSelectionActivityTest {

    static final String NAME = "HH0042A", ADDRESS = "00:11:22:33:44:55";
    Context context;
    ClassicHandheld handheld;

    @Before
    public void setUp() {
        context = Screens.signIn("tester", "", "");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        handheld = new ClassicHandheld(context, NAME, ADDRESS);
    }

    @After
    public void tearDown() throws InterruptedException {
        Screens.dropDriver();
        handheld.close();
    }

    @Test
    public void discoversPairsConnectsAndClosesCalibrated() throws InterruptedException {
        // Opened for a result from a caller, the way the app starts it, so the screen gets the
        // caller's intent.
        Activity caller = Robolectric.setupActivity(Activity.class);
        DeviceSelectionActivity.show(null, caller);
        DeviceSelectionActivity screen = Robolectric.buildActivity(DeviceSelectionActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        // A stray CORR_FILES message arriving before any pairing must not stop the pairing that
        // follows.
        screen.onCommandReceived(Screens.message(HandheldInterpreter.HandheldMessageType.CORR_FILES)); // from an earlier attempt

        Screens.pairFoundDevice(screen, NAME);

        assertTrue(BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(handheld.device));
        assertTrue(HandheldDriver.instance.isCalibrated());
        assertEquals(NAME, screen.getDeviceName());
        assertEquals(ADDRESS, screen.getDeviceAddress());
    }

    @Test
    public void aPairingThatCannotStartOrIsTurnedDownIsReported() throws InterruptedException {
        // This screen is built without the caller's intent, and the shared helper checks that each
        // failing pairing is reported.
        Screens.pairFoundDeviceFails(Robolectric.buildActivity(DeviceSelectionActivity.class).setup().get(), handheld);
    }
}
