/*
 * Opens SettingsActivity and LoginActivity through open, which sets up the activity, runs the main
 * looper until idle, and checks that a view from the expected layout exists and that the activity
 * has not finished. The settings test checks the last-sync label and that a failed sync shows the
 * upload error and keeps the sync time at 0. The login test checks that a missing user name gives
 * a warning toast and starts nothing.
 */
package com.sydedex.hh.gsscanner.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddriver.HandheldMessageBuffer;
import com.sydedex.hh.utils.LogUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens that no other test opens, each with its own layout. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    @Before
    public void startUp() {
        // Granted on the shadow application before each test, so any permission check the screens
        // make finds these granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // as the launcher does on every start, so files land in the app's folder
        LogUtil.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Idling the main looper runs work the activity posted during setup, so the checks below see
     * its settled state.
     */
    static <T extends Activity> T open(Class<T> type, int idInLayout) {
        T activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(type.getSimpleName() + " shows its layout", activity.findViewById(idInLayout));
        assertFalse(type.getSimpleName() + " stays open", activity.isFinishing());
        return activity;
    }

    @Test
    public void settingsShowsTheLastSyncTime() throws Exception {
        SettingsActivity activity = open(SettingsActivity.class, R.id.btnChangePassword);
        String shown = ((TextView) activity.findViewById(R.id.txtLastSyncTime)).getText().toString();
        // The label must read "Last sync: " followed by something starting with a digit.
        assertTrue(shown, shown.matches("Last sync: \\d.*"));

        // no log service here: the sync fails and says so
        String id = "1KEA100001S15-labdry-202501011230";
        // Logs are packaged for one scan id before the screen is reopened, so the sync started
        // below has logs to handle.
        HandheldMessageBuffer.packageLogs("u1", 1, 7, "GS Scanner", "GS", id, "GS-A", "S", "topsoil", "labdry", id, null, null, 3, 1.5, 20, 30, "", null);
        activity = open(SettingsActivity.class, R.id.btnStartSync);
        activity.findViewById(R.id.btnStartSync).performClick();
        // The sync is done once the latest dialog is no longer the progress dialog.
        Screens.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(shown, shown.startsWith(activity.getString(R.string.message_ftp_upload_error)));
        // A failed sync records no sync time, leaving it at 0.
        assertEquals(0, activity.getLastSyncTime());
    }

    @Test
    public void loginRefusesEmptyUserName() {
        LoginActivity activity = open(LoginActivity.class, R.id.btnDoLogin);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText("secret123");
        activity.findViewById(R.id.btnDoLogin).performClick();
        assertEquals(activity.getString(R.string.warn_username_password_required), ShadowToast.getTextOfLatestToast());
        // No activity was started, so login stopped at the empty-name check.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
