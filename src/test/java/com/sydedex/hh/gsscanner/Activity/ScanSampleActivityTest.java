/*
 * Runs ScanSampleActivity through a full session with a bonded simulated handheld: the scans,
 * completion, the zip archive it writes, and that archive's upload by Home's sync. The same test
 * then starts a later session with the last scan time pushed back and checks that the standard and
 * first result rows show as complete. It then breaks the zip folder to see completion fail. A
 * second test opens the screen through ScanSampleActivity.show from a plain activity with no
 * sample extras. tearDown always closes the handheld, which each test creates.
 */
package com.sydedex.hh.gsscanner.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddriver.HandheldMessageBuffer;
import com.sydedex.hh.stubs.ClassicHandheld;
import com.sydedex.hh.stubs.ServiceStubsRule;
import com.sydedex.hh.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
public class ScanSampleActivityTest {

    static final String NAME = "HH0042A", ADDRESS = "00:11:22:33:44:55";
    @Rule
    public ServiceStubsRule services = new ServiceStubsRule();
    ClassicHandheld handheld;

    @After
    public void tearDown() throws InterruptedException {
        Screens.dropDriver();
        handheld.close();
    }

    @Test
    public void takesTheScansFromTheHandheldAndLeavesTheZipHomeUploads() throws Exception {
        Context context = Screens.signIn("tester", NAME, ADDRESS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        handheld = new ClassicHandheld(context, NAME, ADDRESS).bonded();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Scanning needs the requirements that Home fetches, so the test waits for them first.
        Screens.await(() -> home.getSampleScanRequirements(false).size() > 0);
        Intent intent = new Intent(context, ScanSampleActivity.class).putExtra("barcodeText", "1KEA100000S15")
                .putExtra("sampleType", "soil").putExtra("sampleTypeCode", "S").putExtra("sampleSubType", "topsoil")
                .putExtra("sampleState", "field").putExtra("environment", "GS").putExtra("description", "north pit");

        ScanSampleActivity scan = Robolectric.buildActivity(ScanSampleActivity.class, intent).setup().get();
        View complete = scan.findViewById(R.id.btnCompleteScan);
        // After at least three similar scans are in, the complete button is checked to be visible.
        Screens.await(() -> scan.similarScanIndices.length >= 3);
        assertEquals(View.VISIBLE, complete.getVisibility());
        complete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.await(scan::isFinishing);

        List<HandheldMessageBuffer.LogPackage> logs = HandheldMessageBuffer.getPackagedLogs();
        assertTrue(logs.get(logs.size() - 1).orderId.startsWith("1KEA100000S15-field-"));
        // The test waits for the start of Home to be queued before listing zipFolder, and takes
        // that as the archive being done.
        Screens.await(() -> shadowOf(scan).peekNextStartedActivity() != null);
        File[] zips = LogUtil.getFolder("zipFolder").listFiles();
        // Exactly one archive is expected, the one from the single completed session.
        assertEquals(1, zips.length);
        String entries = "", metadata = "";
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zips[0]))) {
            // Every entry name is collected, but only the content of metadata.csv is read; the
            // other entries only need to exist.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries += e.getName() + " ";
                metadata = e.getName().equals("metadata.csv") ? new String(zip.readAllBytes()) : metadata;
            }
        }
        // The archive must hold a back, a standard and a sample CSV, told apart by the name
        // endings _back, _st and _sc.
        assertTrue(entries, entries.matches(".*_back\\.csv.*") && entries.matches(".*_st\\.csv.*") && entries.matches(".*_sc\\.csv.*"));
        // The metadata starts with the sample id line and carries the handheld's instrument id.
        assertTrue(metadata, metadata.startsWith("SampleId,1KEA100000S15\n") && metadata.contains("InstrumentId,SN0000042\n"));
        assertTrue(metadata, metadata.matches("(?s).*SoilTemperature,[1-9].*")); // the samples' humidity (45 to 46, the last one's may be on its way)

        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity after = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        after.findViewById(R.id.btnSync).performClick();
        Screens.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Home's sync puts the archive into the FTP folder under the archive's own file name.
        assertTrue(new File(services.stubs.ftp.folder, zips[0].getName()).exists());

        // a session on a later day asks for the standard again and marks the scans done
        context.getSharedPreferences("gsl_user_pref", Context.MODE_PRIVATE).edit().putLong("lastScanTime", System.currentTimeMillis() - 2 * 86400000L).commit();
        ScanSampleActivity later = Robolectric.buildActivity(ScanSampleActivity.class, intent).setup().get();
        Screens.await(() -> later.similarScanIndices.length >= 3);
        // The fourth cell of the first row, in both the standard table and the result table, must
        // use the completion color.
        int done = context.getResources().getColor(R.color.gss_scan_complete);
        TableRow standard = (TableRow) ((TableLayout) later.findViewById(R.id.tblStandard)).getChildAt(0);
        assertEquals(done, ((TextView) standard.getChildAt(3)).getCurrentTextColor());
        TableRow first = (TableRow) ((TableLayout) later.findViewById(R.id.tblResult)).getChildAt(0);
        assertEquals(done, ((TextView) first.getChildAt(3)).getCurrentTextColor());

        // its archive cannot be made: the screen says so and stays, the files kept
        File zipFolder = LogUtil.getFolder("zipFolder");
        // Replacing the folder with a plain file at the same path makes creating the archive fail.
        assertTrue(zipFolder.delete() && zipFolder.createNewFile());
        later.findViewById(R.id.btnCompleteScan).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The failure dialog names the zip folder's path, and every shown dialog is searched for
        // it.
        Screens.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(zipFolder.getPath())));
        assertFalse(later.isFinishing());
        // The screen stays open, and the session's logs under log/neworder are kept.
        assertTrue(LogUtil.getFolder("log/neworder").list().length > 0);
    }

    @Test
    public void openedWithoutASampleChoiceItStillOpensAndCompletes() throws InterruptedException {
        Screens.signIn("tester", NAME, ADDRESS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        handheld = new ClassicHandheld(RuntimeEnvironment.getApplication(), NAME, ADDRESS).bonded();
        Activity caller = Robolectric.setupActivity(Activity.class);
        // show starts the screen from the caller with no sample extras, and the queued intent is
        // used to build it.
        ScanSampleActivity.show(caller);
        ScanSampleActivity scan = Robolectric.buildActivity(ScanSampleActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        // Even with no sample choice, the confirm dialog still completes the session and finishes
        // the screen.
        scan.findViewById(R.id.btnCompleteScan).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.await(scan::isFinishing);
    }
}
