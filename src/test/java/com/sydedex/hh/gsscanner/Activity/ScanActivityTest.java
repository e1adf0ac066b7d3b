/*
 * Runs ScanActivity with a bonded simulated handheld, and for a test user through its mock-scan
 * buttons. The signedIn helper stores the chosen handheld at sign-in, enables Bluetooth and lets
 * Home fetch the requirements. It then returns the ScanActivity intent for one soil topsoil
 * sample. The first test follows a whole session: the white scan, a wrongly timed trigger, the
 * standard and sample scans, completion, and the package Home then counts. tearDown drops the
 * driver and closes the handheld only if a test created one.
 */
package com.sydedex.hh.gsscanner.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddriver.HandheldMessageBuffer;
import com.sydedex.hh.stubs.ClassicHandheld;
import com.sydedex.hh.stubs.ServiceStubsRule;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    static final String NAME = "HH0042A", ADDRESS = "00:11:22:33:44:55";
    @Rule
    public ServiceStubsRule services = new ServiceStubsRule();
    Context context;
    ClassicHandheld handheld;

    @After
    public void tearDown() throws InterruptedException {
        Screens.dropDriver();
        // The mock-scan test never creates a handheld, so the field can still be null here.
        if (handheld != null) {
            handheld.close();
        }
    }

    /** Signed in with the handheld chosen, the requirements fetched by Home, a soil topsoil sample typed in. */
    private Intent signedIn(String userName) throws InterruptedException {
        context = Screens.signIn(userName, NAME, ADDRESS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screens.await(() -> home.getSampleScanRequirements(false).size() > 0);
        return new Intent(context, ScanActivity.class).putExtra("barcodeText", "1KEA100000S15")
                .putExtra("sampleType", "soil").putExtra("sampleTypeCode", "S").putExtra("sampleSubType", "topsoil")
                .putExtra("sampleState", "field").putExtra("environment", "GS").putExtra("description", "north pit");
    }

    @Test
    public void takesTheScansFromTheHandheldAndCompletesAPackageHomeCounts() throws Exception {
        handheld = new ClassicHandheld(RuntimeEnvironment.getApplication(), NAME, ADDRESS).bonded(); // paired, not calibrated yet
        Intent intent = signedIn("tester");
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        // For this user the mock-scan row is hidden and a standard scan is due.
        assertEquals(View.GONE, scan.findViewById(R.id.layout_mockScan).getVisibility());
        assertTrue(scan.isStandardScanRequired);

        // The white scan arrives asynchronously once the screen has connected to the handheld.
        Screens.await(() -> scan.whiteScan != null);
        assertTrue(scan.whiteScan.getValidationResult().isValid());

        handheld.handheld.scan('S'); // the handheld's trigger pressed while the standard is due
        // The expected text is the wrong-scan-type message formatted with "b" and "s". Every shown
        // dialog is searched, because other dialogs may have come after this one.
        String wrongType = String.format(context.getString(R.string.message_wrong_scan_type), "b", "s");
        Screens.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> wrongType.equals(shadowOf((AlertDialog) d).getMessage().toString())));

        // The complete button becomes visible only once the standard and enough similar sample
        // scans are in.
        Screens.await(() -> scan.btnCompleteScan.getVisibility() == View.VISIBLE);
        assertTrue(scan.stdScan.getValidationResult().isValid());
        int similar = scan.similarScanIndices.length;
        assertTrue(similar >= scan.minScanCount);
        // The similar-scans label ends with the count in the form "(len: n)", for example "(len:
        // 3)" when three scans match.
        assertTrue(((TextView) scan.findViewById(R.id.txtSimilarScans)).getText().toString().endsWith("(len: " + similar + ")"));

        scan.btnCompleteScan.performClick();
        // The positive button of the confirmation dialog carries out the completion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.await(scan::isFinishing);
        List<HandheldMessageBuffer.LogPackage> logs = HandheldMessageBuffer.getPackagedLogs();
        // The newest package's order id begins with the barcode and the sample state joined by
        // dashes, followed by a further suffix.
        assertTrue(logs.get(logs.size() - 1).orderId.startsWith("1KEA100000S15-field-"));
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // The new package makes Home's pending count exactly 1.
        assertEquals(String.format(context.getString(R.string.samples_to_sync), 1),
                ((TextView) home.findViewById(R.id.txtWaitingOrder)).getText().toString());

        // the standard just taken holds for the next sample
        assertFalse(Robolectric.buildActivity(ScanActivity.class, intent).create().get().isStandardScanRequired);
    }

    @Test
    public void theMockScanButtonsOfATestUserMakeTestScans() throws Exception {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, signedIn("testuser1")).setup().get();
        ViewGroup mock = scan.findViewById(R.id.layout_mockScan);
        assertEquals(View.VISIBLE, mock.getVisibility());

        // The first child of the mock row makes the white scan and the second makes the standard;
        // each scan is awaited before the next click.
        mock.getChildAt(0).performClick();
        Screens.await(() -> scan.whiteScan != null);
        mock.getChildAt(1).performClick();
        Screens.await(() -> scan.stdScan != null);
        try (BufferedReader soilBack = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(com.sydedex.hh.handhelddriver.R.raw.soil_back)))) {
            // The mock white scan's first spectrum value must equal the second
            // whitespace-separated field on the first line of the soil_back resource.
            assertEquals(Double.parseDouble(soilBack.readLine().split("\\s")[1]), scan.whiteScan.getSpectrumArr()[0], 0);
        }
        assertEquals(0, scan.stdScan.getAbsorbanceArr()[0], 0); // the soil mock takes soil_back for its standard too
    }
}
