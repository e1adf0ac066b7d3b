/*
 * Checks how ScanBarcodeActivity validates a typed sample id and picks the sample type, subtype
 * and state through GenericSelectActivity. It then checks that the screen starts ScanActivity with
 * those choices as extras. The before-method stores partner 7, a device name and earlier choices
 * in preferences, and clears the cached sample type list. It lets Home fetch the requirements and
 * only then builds the screen. goToScans types the id, calls the click handler directly and waits
 * until either a dialog other than a progress dialog shows or a start is queued. pick answers one
 * selection screen by hand and feeds its result back into the screen.
 */
package com.sydedex.hh.gsscanner.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.stubs.ServiceStubsRule;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanBarcodeActivityTest {
    @Rule
    public final ServiceStubsRule stubs = new ServiceStubsRule();

    ScanBarcodeActivity screen;

    /** Logged in as a user of partner 7, a device paired, soil / topsoil / field chosen before. */
    @Before
    public void openScreen() throws Exception {
        Screens.grantPermissions();
        Application app = RuntimeEnvironment.getApplication();
        // Barcodes are checked against partner 7, which is stored here along with the device name.
        app.getSharedPreferences("gsl_user_pref", Context.MODE_PRIVATE).edit().putString("deviceName", "GS-A").putInt("partnerId", 7).commit();
        app.getSharedPreferences("GSSPREF", Context.MODE_PRIVATE).edit().putString("KEY_SAMPLE_TYPE", "soil")
                .putString("KEY_SAMPLE_SUBTYPE", "topsoil").putString("KEY_SAMPLE_STATE", "field").commit();
        // The cache is cleared so Home fetches the requirements again, and the screen is built
        // only once they are in.
        ReflectionHelpers.setStaticField(GssBaseActivity.class, "_sampleTypeList", new ArrayList<>());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screens.await(() -> home.getSampleScanRequirements(false).size() > 0);
        screen = Robolectric.buildActivity(ScanBarcodeActivity.class).setup().get();
    }

    void goToScans(String barcode) throws Exception {
        ((TextView) screen.findViewById(R.id.txtSampleId)).setText(barcode);
        screen.btnGotoScans_click(null);
        // peekNextStartedActivity leaves the intent queued, so the tests can still take it
        // afterwards with getNextStartedActivity.
        Screens.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) || shadowOf(screen).peekNextStartedActivity() != null);
    }

    @Test
    public void gsProdBarcodeOfThePartnerGoesOnToTheScans() throws Exception {
        // This barcode is accepted and leads to the GSProd environment, together with a validation
        // toast.
        goToScans("AKEA100000S15");
        Intent scans = shadowOf(screen).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scans.getComponent().getClassName());
        assertEquals("GSProd", scans.getStringExtra("environment"));
        assertEquals(screen.getString(R.string.message_barcode_isvalidated_gsprod), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void barcodeNotOfThePartnerIsRefused() throws Exception {
        // This barcode differs from the accepted one only in its first character; it is refused
        // with a dialog and starts nothing.
        goToScans("BKEA100000S15");
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.message_barcode_doesnot_belong_liab), shadowOf(refused).getMessage().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void typedSampleAndPickedChoicesGoOnToTheScansAndAreRemembered() throws Exception {
        ((TextView) screen.findViewById(R.id.txtDescription)).setText("north pit");
        // Clicking the type field opens the first selection screen, and each pick's result opens
        // the next. That is why three picks follow a single click.
        screen.findViewById(R.id.txtSampleType).performClick();
        pick("feed");
        pick("maize silage");
        pick("labwet");
        // A barcode of this form is accepted with the environment GS, unlike the GSProd one above.
        goToScans("FD20931");

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("FD20931", started.getStringExtra("barcodeText"));
        assertEquals("feed", started.getStringExtra("sampleType"));
        assertEquals("F", started.getStringExtra("sampleTypeCode"));
        assertEquals("maize silage", started.getStringExtra("sampleSubType"));
        assertEquals("labwet", started.getStringExtra("sampleState"));
        assertEquals("GS", started.getStringExtra("environment"));
        assertEquals("north pit", started.getStringExtra("description"));
        assertEquals("BM-101", started.getStringExtra("bestMixId"));

        // A fresh screen shows all three picks again, so they were stored and not only passed on
        // as extras.
        ScanBarcodeActivity next = Robolectric.buildActivity(ScanBarcodeActivity.class).setup().get();
        assertEquals("feed", ((TextView) next.findViewById(R.id.txtSampleType)).getText().toString());
        assertEquals("maize silage", ((TextView) next.findViewById(R.id.txtSampleSubType)).getText().toString());
        assertEquals("labwet", ((TextView) next.findViewById(R.id.txtSampleState)).getText().toString());
    }

    @Test
    public void barcodeOfAnotherSampleTypeOrFormIsRefused() throws Exception {
        // Compared with the barcode the scan tests use, the first has another letter before its
        // last two digits and the second has one digit fewer; each must be refused with a toast.
        for (String barcode : new String[]{"1KEA100000F15", "1KEA10000S15"}) {
            goToScans(barcode);
            // The toast is posted through the main looper, so the looper is idled before the toast
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(screen).getNextStartedActivity());
            assertEquals(screen.getString(R.string.gssbarcode_scan_warning_invalid), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aRecycledCompositionRowEditsAndRemovesTheRowItShows() {
        for (int i = 0; i < 3; i++) {
            // Three rows are added and named c0 to c2 directly in adapterList, so row i shows
            // composition ci.
            screen.btnAddComposition_click(null);
            screen.adapterList.get(i).composition = "c" + i;
        }
        ListView list = screen.findViewById(R.id.listView_Composition);
        View row = list.getAdapter().getView(2, null, list);
        // Binding position 0 into the view made for position 2 mimics a scrolling list; the row
        // must then act for item 0 alone.
        list.getAdapter().getView(0, row, list); // the list recycles the third row's view for the first

        ((EditText) row.findViewById(R.id.txtPercentage)).setText("40");
        // Typing 40 updates item 0 and leaves item 2 at 0, so the text listener follows the view's
        // current binding.
        assertEquals(40, screen.adapterList.get(0).percent, 0);
        assertEquals(0, screen.adapterList.get(2).percent, 0);
        row.findViewById(R.id.txtRemove).performClick();
        assertEquals(2, screen.adapterList.size());
        // Remove also acts on item 0, so two rows remain and c1 moves to the front.
        assertEquals("c1", screen.adapterList.get(0).composition);
    }

    /** Answers the GenericSelectActivity the screen opened with the given entry. */
    private void pick(String entry) {
        // The screen started the selection for a result, and this intent carries the dataArr list
        // that the entry is looked up in.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        GenericSelectActivity select = Robolectric.buildActivity(GenericSelectActivity.class, request).setup().get();
        ListView list = select.findViewById(R.id.listView);
        // The clicked position is the entry's index in dataArr; an entry missing from that list
        // gives index -1.
        list.performItemClick(null, Arrays.asList(request.getStringArrayExtra("dataArr")).indexOf(entry), 0);
        // The queue is cleared before the result is delivered. Only starts made by the result
        // handler, such as the next selection or ScanActivity, then remain for later checks.
        shadowOf(screen).clearNextStartedActivities();
        shadowOf(screen).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }
}
