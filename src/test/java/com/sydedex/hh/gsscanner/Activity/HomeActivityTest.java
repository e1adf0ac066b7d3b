package com.sydedex.hh.gsscanner.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
        Screens.grantPermissions();
        LogUtil.init(RuntimeEnvironment.getApplication());
        // the requirements are cached for the process; start as a new process does
        ReflectionHelpers.setStaticField(GssBaseActivity.class, "_sampleTypeList", new ArrayList<>());
    }

    @Test
    public void fetchesTheScanRequirements() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screens.await(() -> home.getSampleScanRequirements(false).size() == 3);
        assertEquals(5, home.getSampleScanRequirements(false).get(1).getExpectedScanCount());
        assertEquals("BM-101", home.getSampleScanRequirements(false).get(2).getNutrecoBestMixId());
    }

    @Test
    public void syncSendsEachLogAndZipAndClearsThePendingCount() throws Exception {
        // what a finished scan leaves behind (ScanSampleActivity): a log package, its blob, a zip
        File zipFolder = LogUtil.getOrCreateFolder("zipFolder");
        for (String id : new String[]{"AKEA100000S15-field-202501011200", "1KEA100001S15-dried-202501011230"}) {
            HandheldMessageBuffer.packageLogs("u1", 1, 7, "GS Scanner", "GS", id, "GS-A", "S", "topsoil", "field", id, null, null, 3, 1.5, 20, 30, "", null);
            LogUtil.logText("blobs", id + ".txt", "blob");
            Files.write(new File(zipFolder, id.substring(0, 13) + "_3_" + id.substring(id.length() - 12) + ".zip").toPath(), id.getBytes());
        }
        List<HandheldMessageBuffer.LogPackage> logs = HandheldMessageBuffer.getPackagedLogs();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView waiting = home.findViewById(R.id.txtWaitingOrder);
        assertEquals(String.format(home.getString(R.string.samples_to_sync), 2), waiting.getText().toString());
        home.findViewById(R.id.btnSync).performClick();
        Screens.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.message_transfer_complete), shadowOf(done).getMessage().toString());

        assertEquals(2, logs.size());
        for (HandheldMessageBuffer.LogPackage lp : logs) {
            assertEquals(lp.logText, stubs.stubs.data.log("com.sydedex.hh.gsscanner", lp.orderId));
        }
        assertEquals("1KEA100001S15-dried-202501011230", new String(Files.readAllBytes(new File(stubs.stubs.ftp.folder, "1KEA100001S15_3_202501011230.zip").toPath())));
        assertEquals(2, stubs.stubs.ftp.folder.list().length);
        assertEquals(0, zipFolder.list().length);

        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = shadowOf(home).getNextStartedActivity();
        HomeActivity after = Robolectric.buildActivity(HomeActivity.class, again).setup().get();
        assertEquals(home.getString(R.string.label_no_synchronization), ((TextView) after.findViewById(R.id.txtWaitingOrder)).getText().toString());
    }
}
