/*
 * Drives SynchronizeActivity as a signed-in user would. Each test opens it through its own show()
 * call from a blank caller activity, then clicks through a sync, the navigation drawer, or failed
 * uploads. Logs are queued with HandheldMessageBuffer and zip files are written to zipFolder
 * before the screen opens. Results are checked on the rule's log service and in its FTP folder.
 * afterLogin must run before start() so prefs and permissions are in place, and the driver
 * singletons the screen creates are dropped after each test.
 */
package com.sydedex.hh.gsscanner.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddriver.HandheldMessageBuffer;
import com.sydedex.hh.stubs.ServiceStubsRule;
import com.sydedex.hh.utils.LogUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SynchronizeActivityTest {
    @Rule
    public final ServiceStubsRule stubs = new ServiceStubsRule();

    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void afterLogin() {
        Screens.grantPermissions();
        LogUtil.init(app);
        // keepMeLoggedIn starts true so the drawer test can see getKeepLoggedIn() turn false.
        app.getSharedPreferences("gsl_user_pref", Context.MODE_PRIVATE).edit().putString("userName", "u.one").putBoolean("keepMeLoggedIn", true).commit();
    }

    @After
    public void dropDriver() {
        Screens.dropDriver(); // the screen makes the driver and DSP singletons
    }

    /**
     * Goes through show() so the intent carries what the screen expects; the caller's next started
     * intent is built into a fully set-up screen.
     */
    SynchronizeActivity start() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        SynchronizeActivity.show(caller);
        return Robolectric.buildActivity(SynchronizeActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    static String text(SynchronizeActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void synchronizeSendsTheLogAndZipThenShowsNoneWaitingAndTheSyncTime() throws Exception {
        // The same id names the log's sample, the blob file and the zip's content, so each upload
        // can be matched back afterwards.
        String id = "1KEA100001S15-dried-202501011230";
        HandheldMessageBuffer.packageLogs("u1", 1, 7, "GS Scanner", "GS", id, "GS-A", "S", "topsoil", "dried", id, null, null, 3, 1.5, 20, 30, "", null);
        // Keeps the packaged text so the log service's copy can be compared exactly.
        String logText = HandheldMessageBuffer.getPackagedLogs().get(0).logText;
        LogUtil.logText("blobs", id + ".txt", "blob");
        Files.write(new File(LogUtil.getOrCreateFolder("zipFolder"), "1KEA100001S15_3_202501011230.zip").toPath(), id.getBytes());

        SynchronizeActivity screen = start();
        // One packaged log means one sample waiting; no sync has run yet, so the sync time is
        // blank.
        assertEquals("1", text(screen, R.id.txtSampleNumber));
        assertEquals("", text(screen, R.id.txtDateTime));
        screen.findViewById(R.id.btnSynchronize).performClick();
        // While the sync runs on a background thread, the latest dialog is a ProgressDialog; the
        // wait ends when the result alert replaces it.
        Screens.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.message_transfer_complete), shadowOf(done).getMessage().toString());
        assertEquals(logText, stubs.stubs.data.log("com.sydedex.hh.gsscanner", id));
        // The zip reaches the FTP folder under the same name with its bytes unchanged.
        assertEquals(id, new String(Files.readAllBytes(new File(stubs.stubs.ftp.folder, "1KEA100001S15_3_202501011230.zip").toPath())));

        // Confirming the alert makes the screen start a new SynchronizeActivity; that intent is
        // built into a second screen so the state after the sync can be read.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SynchronizeActivity after = Robolectric.buildActivity(SynchronizeActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Nothing is left to send: the count is 0, the sync button is disabled and the sync time
        // is now set.
        assertEquals("0", text(after, R.id.txtSampleNumber));
        assertFalse(after.findViewById(R.id.btnSynchronize).isEnabled());
        assertFalse(text(after, R.id.txtDateTime).isEmpty());
    }

    @Test
    public void drawerOpensAndItsEntriesStartTheirScreens() {
        SynchronizeActivity screen = start();
        ListView drawer = screen.findViewById(R.id.lstDrawer);
        ((DrawerLayout) screen.findViewById(R.id.lstDrawer).getParent()).openDrawer(Gravity.START, false);
        assertTrue(((DrawerLayout) drawer.getParent()).isDrawerOpen(drawer));
        // Seven rows: a first row, five entries and a last row; row 0 shows the userName from
        // prefs.
        assertEquals(1 + 5 + 1, drawer.getAdapter().getCount());
        assertEquals("u.one", ((TextView) drawer.getAdapter().getView(0, null, drawer)).getText().toString());
        assertNotNull(((ImageView) drawer.getAdapter().getView(3, null, drawer).findViewById(R.id.icon)).getDrawable());

        Class<?>[] opens = {ScanBarcodeActivity.class, DeviceSelectionActivity.class, GeneralSettingsActivity.class, LoginActivity.class};
        // Positions 2 to 5 open the four classes in opens, in that order; each click's started
        // intent is checked by class name.
        for (int position = 2; position <= 5; position++) {
            drawer.performItemClick(null, position, position);
            assertEquals(opens[position - 2].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        // After the clicks the screen is finishing and keep-logged-in has been cleared.
        assertTrue(screen.isFinishing());
        assertFalse(screen.getKeepLoggedIn());

        // The start-scan handler is public and is called directly with a null view.
        screen.btnStartScan_click(null);
        assertEquals(ScanBarcodeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedUploadIsReportedAndKeepsTheSyncTime() throws Exception {
        String id = "1KEA100001S15-labdry-202501011230";
        // Each of the two rounds uses a fresh screen: round 0 stops only FTP, round 1 stops all of
        // the rule's services. A log and a zip are queued again each round so there is something
        // to send.
        for (int step = 0; step < 2; step++) {
            HandheldMessageBuffer.packageLogs("u1", 1, 7, "GS Scanner", "GS", id, "GS-A", "S", "topsoil", "labdry", id, null, null, 3, 1.5, 20, 30, "", null);
            Files.write(new File(LogUtil.getOrCreateFolder("zipFolder"), "1KEA100001S15_3_202501011230.zip").toPath(), id.getBytes());
            // first the FTP server is down, then the log service too
            if (step == 0) stubs.stubs.ftp.stop(); else stubs.stubs.stop();

            SynchronizeActivity screen = start();
            screen.findViewById(R.id.btnSynchronize).performClick();
            Screens.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            // Both rounds expect the upload-error text, checked with startsWith so the alert may
            // carry more after it.
            assertTrue(shown, shown.startsWith(screen.getString(R.string.message_ftp_upload_error)));
            // A failed sync leaves the last sync time at 0, as it was before any sync.
            assertEquals(0, screen.getLastSyncTime());
        }
    }
}
