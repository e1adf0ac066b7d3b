package com.sydedex.hh.gsscanner.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddriver.HandheldDriver;
import com.sydedex.hh.utils.LogUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Each screen opens with its own layout when started with the extras it reads. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    @Before
    public void startUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // as the launcher does on every start, so files land in the app's folder
        LogUtil.init(RuntimeEnvironment.getApplication());
    }

    static <T extends Activity> T open(Class<T> type, Intent extras, int idInLayout) {
        Intent intent = extras == null ? new Intent() : extras;
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(type.getSimpleName() + " shows its layout", activity.findViewById(idInLayout));
        assertFalse(type.getSimpleName() + " stays open", activity.isFinishing());
        return activity;
    }

    static Intent scanExtras() {
        return new Intent().putExtra("barcodeText", "1KEA100000A15").putExtra("sampleType", "feed")
                .putExtra("sampleTypeCode", "A").putExtra("sampleSubType", "grass")
                .putExtra("sampleState", "fresh").putExtra("environment", "GS");
    }

    @Test public void login() { open(LoginActivity.class, null, R.id.btnDoLogin); }
    @Test public void home() { open(HomeActivity.class, null, R.id.btnSync); }
    @Test public void settings() { open(SettingsActivity.class, null, R.id.btnChangePassword); }
    @Test public void generalSettings() { open(GeneralSettingsActivity.class, null, R.id.item_list); }
    @Test public void changePassword() { open(ChangePasswordActiviy.class, null, R.id.txtOldPasswordLayout); }
    @Test public void pairDevice() { open(PairDeviceActivity.class, null, R.id.list_device); }
    @Test public void deviceSelection() { open(DeviceSelectionActivity.class, null, R.id.list_device); }

    @Test
    public void deviceSettings() {
        // nothing starts this screen; it expects the driver that other screens create
        new HandheldDriver(RuntimeEnvironment.getApplication(), false);
        open(DeviceSettingsActivity.class, null, R.id.list);
    }

    @Test public void scanBarcode() { open(ScanBarcodeActivity.class, null, R.id.txtSampleId); }
    @Test public void scan() { open(ScanActivity.class, scanExtras(), R.id.scanSeekBar); }
    @Test public void scanSample() { open(ScanSampleActivity.class, scanExtras(), R.id.tblResult); }
    @Test public void synchronize() { open(SynchronizeActivity.class, null, R.id.btnSynchronize); }

    @Test
    public void genericSelect() {
        Intent extras = new Intent().putExtra("requestCode", 2134).putExtra("title", "Sample type")
                .putExtra("dataArr", new String[]{"feed", "soil"});
        GenericSelectActivity activity = open(GenericSelectActivity.class, extras, R.id.listView);
        assertEquals(2, activity.listView.getCount());
    }

    @Test
    public void loginRefusesEmptyUserName() {
        LoginActivity activity = open(LoginActivity.class, null, R.id.btnDoLogin);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText("secret123");
        activity.findViewById(R.id.btnDoLogin).performClick();
        assertEquals(activity.getString(R.string.warn_username_password_required), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
