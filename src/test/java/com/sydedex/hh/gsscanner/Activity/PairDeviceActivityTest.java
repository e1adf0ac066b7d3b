/*
 * Runs the Bluetooth pairing flow from Home against a simulated classic handheld, using the shared
 * Screens helpers to find, bond, connect and calibrate it. Each test signs in with no stored
 * device, enables the shadow Bluetooth adapter and creates the handheld. tearDown drops the driver
 * instance and closes the handheld. The last test also checks that a later scan session reconnects
 * to the device paired here after the driver is dropped.
 */
package com.sydedex.hh.gsscanner.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddriver.HandheldDriver;
import com.sydedex.hh.handhelddriver.HandheldInterpreter;
import com.sydedex.hh.stubs.ClassicHandheld;
import com.sydedex.hh.stubs.ServiceStubsRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PairDeviceActivityTest {

    static final String NAME = "HH0042A", ADDRESS = "00:11:22:33:44:55";
    @Rule
    public ServiceStubsRule services = new ServiceStubsRule();
    Context context;
    ClassicHandheld handheld;

    @Before
    public void setUp() {
        // An empty device name and address mean no handheld is chosen yet, which is the state
        // pairing starts from.
        context = Screens.signIn("tester", "", "");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        handheld = new ClassicHandheld(context, NAME, ADDRESS);
    }

    @After
    public void tearDown() throws InterruptedException {
        // The driver is dropped before the handheld closes, so the next test begins with no driver
        // instance.
        Screens.dropDriver();
        handheld.close();
    }

    @Test
    public void findsPairsConnectsAndEndsCalibratedAndHomeShowsTheDevice() throws InterruptedException {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.imgPairDevice).performClick();
        // The intent is consumed here and passed on to build the pair screen, so the screen gets
        // whatever Home put in it.
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(PairDeviceActivity.class.getName(), started.getComponent().getClassName());
        PairDeviceActivity pair = Robolectric.buildActivity(PairDeviceActivity.class, started).setup().get();
        pair.onCommandReceived(Screens.message(HandheldInterpreter.HandheldMessageType.CORR_FILES)); // from an earlier attempt

        Screens.pairFoundDevice(pair, NAME);

        // Success is judged on three counts: the device is bonded in the adapter, the driver
        // reports calibration, and the screen holds the handheld's address.
        assertTrue(BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(handheld.device));
        assertTrue(HandheldDriver.instance.isCalibrated());
        assertEquals(ADDRESS, pair.getDeviceAddress());
        // Pausing and resuming makes Home refresh its label, which joins the label text and the
        // device name with two spaces.
        home.pause().resume();
        TextView paired = home.get().findViewById(R.id.txtPairedDevice);
        assertEquals(context.getString(R.string.label_paired_device) + "  " + NAME, paired.getText().toString());
    }

    @Test
    public void aPairingThatCannotStartOrIsTurnedDownIsReported() throws InterruptedException {
        Screens.pairFoundDeviceFails(Robolectric.buildActivity(PairDeviceActivity.class).setup().get(), handheld);
    }

    @Test
    public void aHandheldPairedHereConnectsAgainAndAfterANewStartTakesTheScans() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home fetches the requirements before pairing, because the scan screen later in this test
        // needs them.
        Screens.await(() -> home.getSampleScanRequirements(false).size() > 0);
        home.findViewById(R.id.imgPairDevice).performClick();
        Screens.pairFoundDevice(Robolectric.buildActivity(PairDeviceActivity.class, shadowOf(home).getNextStartedActivity()).setup().get(), NAME);
        for (int i = 0; i < 3; i++) { // as the scan screens' Reconnect does
            // Each reconnect must succeed after a disconnect, three times in a row.
            assertTrue(HandheldDriver.instance.connect(NAME, ADDRESS));
            HandheldDriver.instance.disconnect();
        }

        Screens.dropDriver(); // a new start
        Intent intent = new Intent(context, ScanSampleActivity.class).putExtra("barcodeText", "1KEA100000S15")
                .putExtra("sampleType", "soil").putExtra("sampleTypeCode", "S").putExtra("sampleSubType", "topsoil")
                .putExtra("sampleState", "field").putExtra("environment", "GS");
        ScanSampleActivity scan = Robolectric.buildActivity(ScanSampleActivity.class, intent).setup().get();
        // Three similar scans taken through the new driver show that the pairing survived the
        // restart.
        Screens.await(() -> scan.similarScanIndices.length >= 3);
        scan.onKeyDown(KeyEvent.KEYCODE_BACK, null); // the session is left, so the next one starts anew
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.await(scan::isFinishing);
    }
}
