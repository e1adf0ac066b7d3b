/*
 * Tests BLE mode, where the bleEnabled preference makes HandheldDriver.instance use a
 * BluetoothLeRxDriver, against a BleHandheld on shadow Bluetooth LE. setUp signs in without a
 * device, turns the shadow adapter on, grants the scan and connect permissions and sets the
 * preference. tearDown drops the driver and closes the handheld if a test made one, so no driver
 * or device is carried into the next test. The tests cover switching modes in
 * GeneralSettingsActivity, pairing through PairDeviceActivity and DeviceSelectionActivity, and a
 * white scan in ScanActivity.
 */
package com.sydedex.hh.gsscanner.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddriver.BluetoothDriver;
import com.sydedex.hh.handhelddriver.BluetoothLeRxDriver;
import com.sydedex.hh.handhelddriver.HandheldDriver;
import com.sydedex.hh.stubs.BleHandheld;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** BLE mode: the app's own BluetoothLeRxDriver (RxAndroidBle) against the handheld stand-in on shadow Bluetooth LE. */
@RunWith(RobolectricTestRunner.class)
public class BleModeTest {

    /**
     * The tests compare these with what the screens report after pairing.
     */
    static final String NAME = "HH0042A", ADDRESS = "00:11:22:33:44:55";
    Context context;
    BleHandheld handheld;

    /** Signed in, with Bluetooth on and the scan and connect permissions granted as the user would. */
    @Before
    public void setUp() {
        // Signed in with an empty device name and address, so no handheld is known yet.
        context = Screens.signIn("tester", "", "");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // commit writes synchronously, so the preference is in place before any activity reads it.
        context.getSharedPreferences("gsl_user_pref", Context.MODE_PRIVATE).edit().putBoolean("bleEnabled", true).commit();
    }

    @After
    public void tearDown() throws InterruptedException {
        Screens.dropDriver();
        if (handheld != null) {
            handheld.close();
        }
    }

    @Test
    public void generalSettingsSwitchesToBleAndBackRecreatingTheDriver() {
        // Starting in classic mode makes the click on row 2 a real switch.
        context.getSharedPreferences("gsl_user_pref", Context.MODE_PRIVATE).edit().putBoolean("bleEnabled", false).commit();
        GeneralSettingsActivity settings = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.item_list);

        // Row 2 turns BLE mode on and row 1 turns it off, as the checks below show.
        list.performItemClick(null, 2, 2);
        // Kept to prove that switching back builds a new driver instead of reusing this one.
        HandheldDriver ble = HandheldDriver.instance;
        assertTrue(settings.isBleModeEnabled());
        assertTrue(ble.getBluetoothDriver() instanceof BluetoothLeRxDriver);

        list.performItemClick(null, 1, 1);
        assertFalse(settings.isBleModeEnabled());
        assertTrue(HandheldDriver.instance.getBluetoothDriver() instanceof BluetoothDriver);
        assertNotSame(ble, HandheldDriver.instance);
    }

    @Test
    public void pairDeviceFindsPairsConnectsAndCalibrates() throws Exception {
        handheld = new BleHandheld(context, NAME, ADDRESS);
        PairDeviceActivity pair = Robolectric.buildActivity(PairDeviceActivity.class).setup().get();
        // The driver is BLE already, because setUp set the preference.
        assertTrue(HandheldDriver.instance.getBluetoothDriver() instanceof BluetoothLeRxDriver);

        Screens.pairFoundDevice(pair, NAME);
        // The handheld's device is among the adapter's bonded devices, so pairing reached the
        // shadow adapter.
        assertTrue(BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(handheld.device));
        assertEquals(ADDRESS, pair.getDeviceAddress());
        // Calibrated means the handheld's calibration arrived over the BLE connection.
        assertTrue(HandheldDriver.instance.isCalibrated());
    }

    @Test
    public void deviceSelectionFindsPairsConnectsAndCalibrates() throws Exception {
        handheld = new BleHandheld(context, NAME, ADDRESS);
        // show starts the screen for a result from caller, and the screen is then built from that
        // captured intent so it gets the same extras.
        Activity caller = Robolectric.setupActivity(Activity.class);
        DeviceSelectionActivity.show(null, caller);
        DeviceSelectionActivity screen = Robolectric.buildActivity(DeviceSelectionActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();

        Screens.pairFoundDevice(screen, NAME);
        assertTrue(HandheldDriver.instance.getBluetoothDriver() instanceof BluetoothLeRxDriver);
        assertEquals(ADDRESS, screen.getDeviceAddress());
        assertTrue(HandheldDriver.instance.isCalibrated());
    }

    @Test
    public void aScanReachesScanActivity() throws Exception {
        handheld = new BleHandheld(context, NAME, ADDRESS);
        // Signing in again with the handheld's name and address gives ScanActivity a device to
        // use.
        context = Screens.signIn("tester", NAME, ADDRESS);
        Intent intent = new Intent(context, ScanActivity.class).putExtra("barcodeText", "1KEA100000S15")
                .putExtra("sampleType", "soil").putExtra("sampleTypeCode", "S").putExtra("sampleSubType", "topsoil")
                .putExtra("sampleState", "field").putExtra("environment", "GS");
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();

        // whiteScan is set only once the white scan has finished.
        Screens.await(() -> scan.whiteScan != null);
        assertTrue(HandheldDriver.instance.getBluetoothDriver() instanceof BluetoothLeRxDriver);
        // The white scan received over BLE must pass validation.
        assertTrue(scan.whiteScan.getValidationResult().isValid());
    }
}
