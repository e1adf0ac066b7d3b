/*
 * Drives HomeActivity under Robolectric against the service stubs that ServiceStubsRule provides.
 * It checks that Home fetches the scan requirements and that its sync button uploads what finished
 * scans left behind. Each sync test first writes log packages through HandheldMessageBuffer and
 * zip files into LogUtil's zipFolder. It then builds Home, clicks sync, waits for the progress
 * dialog to give way to a result dialog, and reads back what reached the stubbed log service and
 * FTP folder. The before-method resets the cached sample type list so that Home fetches the
 * requirements anew in each test.
 */
package com.sydedex.hh.gsscanner.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddriver.HandheldMessageBuffer;
import com.sydedex.hh.stubs.ServiceStubsRule;
import com.sydedex.hh.utils.LogUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule
    public final ServiceStubsRule stubs = new ServiceStubsRule();

    @Before
    public void afterLogin() {
        // LogUtil is initialised with the application before any folder lookup, since the tests
        // below create zipFolder and blob files through it.
        Screens.grantPermissions();
        LogUtil.init(RuntimeEnvironment.getApplication());
        // the requirements are cached for the process; start as a new process does
        ReflectionHelpers.setStaticField(GssBaseActivity.class, "_sampleTypeList", new ArrayList<>());
    }

    @Test
    public void fetchesTheScanRequirements() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The requirements arrive asynchronously, so the test polls until all three stubbed
        // entries are there before it reads single fields.
        Screens.await(() -> home.getSampleScanRequirements(false).size() == 3);
        assertEquals(5, home.getSampleScanRequirements(false).get(1).getExpectedScanCount());
        assertEquals("BM-101", home.getSampleScanRequirements(false).get(2).getNutrecoBestMixId());
    }

    @Test
    public void syncSendsEachLogAndZipAndClearsThePendingCount() throws Exception {
        // what a finished scan leaves behind (ScanSampleActivity): a log package, its blob, a zip
        File zipFolder = LogUtil.getOrCreateFolder("zipFolder");
        // Two orders are staged; the pending-sync label and the later size checks both expect that
        // count of two.
        for (String id : new String[]{"AKEA100000S15-field-202501011200", "1KEA100001S15-dried-202501011230"}) {
            HandheldMessageBuffer.packageLogs("u1", 1, 7, "GS Scanner", "GS", id, "GS-A", "S", "topsoil", "field", id, null, null, 3, 1.5, 20, 30, "", null);
            LogUtil.logText("blobs", id + ".txt", "blob");
            // The zip name is the first 13 characters of the id, then _3_, then the id's last 12
            // characters. For the second id that gives 1KEA100001S15_3_ followed by its
            // 12-character tail, which is the file read back from the FTP folder below.
            Files.write(new File(zipFolder, id.substring(0, 13) + "_3_" + id.substring(id.length() - 12) + ".zip").toPath(), id.getBytes());
        }
        // The list is taken before sync so each package's text can be compared afterwards with
        // what the log service received.
        List<HandheldMessageBuffer.LogPackage> logs = HandheldMessageBuffer.getPackagedLogs();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView waiting = home.findViewById(R.id.txtWaitingOrder);
        assertEquals(String.format(home.getString(R.string.samples_to_sync), 2), waiting.getText().toString());
        home.findViewById(R.id.btnSync).performClick();
        // Sync shows a progress dialog first; once the latest dialog is of another type, the final
        // message has replaced it.
        Screens.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.message_transfer_complete), shadowOf(done).getMessage().toString());

        assertEquals(2, logs.size());
        for (HandheldMessageBuffer.LogPackage lp : logs) {
            assertEquals(lp.logText, stubs.stubs.data.log("com.sydedex.hh.gsscanner", lp.orderId));
        }
        assertEquals("1KEA100001S15-dried-202501011230", new String(Files.readAllBytes(new File(stubs.stubs.ftp.folder, "1KEA100001S15_3_202501011230.zip").toPath())));
        // Two zips were uploaded and none is left locally, so a successful upload moves each zip
        // out of zipFolder.
        assertEquals(2, stubs.stubs.ftp.folder.list().length);
        assertEquals(0, zipFolder.list().length);

        // Confirming the completion dialog makes Home start a new intent. The Home rebuilt from it
        // must show the no-synchronization label, because the pending count is now zero.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = shadowOf(home).getNextStartedActivity();
        HomeActivity after = Robolectric.buildActivity(HomeActivity.class, again).setup().get();
        assertEquals(home.getString(R.string.label_no_synchronization), ((TextView) after.findViewById(R.id.txtWaitingOrder)).getText().toString());
    }

    /** Clicks sync on Home and returns the dialog that follows the progress dialog. */
    static AlertDialog sync(HomeActivity home) throws Exception {
        home.findViewById(R.id.btnSync).performClick();
        Screens.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void syncLeavesOutRejectedBarcodesAndNeedsNoBlobFolder() throws Exception {
        // The partner id is stored before Home is built. Only the kept id gets a zip, and no blob
        // is written for either id, unlike the first sync test.
        RuntimeEnvironment.getApplication().getSharedPreferences("gsl_user_pref", Context.MODE_PRIVATE).edit().putInt("partnerId", 7).commit();
        String rejected = "partial_ZZ999-labdry-202501011200", kept = "1KEA100001S15-labdry-202501011230";
        for (String id : new String[]{rejected, kept}) {
            HandheldMessageBuffer.packageLogs("u1", 1, 7, "GS Scanner", "GS", id, "GS-A", "S", "topsoil", "labdry", id, null, null, 3, 1.5, 20, 30, "", null);
        }
        Files.write(new File(LogUtil.getOrCreateFolder("zipFolder"), "1KEA100001S15_3_202501011230.zip").toPath(), kept.getBytes());

        sync(Robolectric.buildActivity(HomeActivity.class).setup().get());
        // The rejected order never reaches the log service, yet the buffer check below shows its
        // package is cleared along with the sent one.
        assertNull(stubs.stubs.data.log("com.sydedex.hh.gsscanner", rejected));
        assertEquals(1, stubs.stubs.ftp.folder.list().length);
        assertEquals(0, HandheldMessageBuffer.getPackagedLogs().size());
    }

    @Test
    public void aFailedUploadIsReportedAndKeepsTheZipsAndTheSyncTime() throws Exception {
        String id = "1KEA100001S15-labdry-202501011230";
        HandheldMessageBuffer.packageLogs("u1", 1, 7, "GS Scanner", "GS", id, "GS-A", "S", "topsoil", "labdry", id, null, null, 3, 1.5, 20, 30, "", null);
        File zip = new File(LogUtil.getOrCreateFolder("zipFolder"), "1KEA100001S15_3_202501011230.zip");
        Files.write(zip.toPath(), id.getBytes());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Only the FTP stub is stopped, so the log service still answers while the zip upload
        // fails.
        stubs.stubs.ftp.stop();
        AlertDialog failed = sync(home);
        assertTrue(shadowOf(failed).getMessage().toString().startsWith(home.getString(R.string.message_ftp_upload_error)));
        // A failed upload keeps the zip for the next try and leaves the last sync time at zero.
        assertTrue(zip.exists());
        assertEquals(0, home.getLastSyncTime());

        // the log service down too: the logs stay
        HandheldMessageBuffer.packageLogs("u1", 1, 7, "GS Scanner", "GS", id, "GS-A", "S", "topsoil", "labdry", id, null, null, 3, 1.5, 20, 30, "", null);
        // Stopping the whole stub set takes down the log service as well; the error text still
        // begins with the FTP upload message.
        stubs.stubs.stop();
        failed = sync(home);
        assertTrue(shadowOf(failed).getMessage().toString().startsWith(home.getString(R.string.message_ftp_upload_error)));
        // Exactly one package is expected to remain after this failed sync.
        assertEquals(1, HandheldMessageBuffer.getPackagedLogs().size());
        assertEquals(0, home.getLastSyncTime());
    }
}
