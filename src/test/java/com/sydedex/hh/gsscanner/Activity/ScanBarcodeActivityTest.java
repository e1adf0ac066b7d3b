package com.sydedex.hh.gsscanner.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.stubs.ServiceStubsRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanBarcodeActivityTest {

    @Rule
    public ServiceStubsRule services = new ServiceStubsRule();
    Context context;

    @Before
    public void setUp() throws InterruptedException {
        context = Screens.signIn("tester", "HH0042A", "00:11:22:33:44:55");
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screens.until("the scan requirements", () -> home.getSampleScanRequirements(false).size() > 0);
    }

    @Test
    public void startsTheScanScreenWithTheTypedSampleAndThePickedChoices() {
        ScanBarcodeActivity scan = Robolectric.buildActivity(ScanBarcodeActivity.class).setup().get();
        ((TextView) scan.findViewById(R.id.txtSampleId)).setText("FD20931");
        ((TextView) scan.findViewById(R.id.txtDescription)).setText("north pit");
        scan.findViewById(R.id.txtSampleType).performClick();
        pick(scan, "feed");
        pick(scan, "maize silage");
        pick(scan, "fresh");

        scan.btnGotoScans_click(null); // the "Go to scans" button

        Intent started = shadowOf(scan).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("FD20931", started.getStringExtra("barcodeText"));
        assertEquals("feed", started.getStringExtra("sampleType"));
        assertEquals("F", started.getStringExtra("sampleTypeCode"));
        assertEquals("maize silage", started.getStringExtra("sampleSubType"));
        assertEquals("fresh", started.getStringExtra("sampleState"));
        assertEquals("GS", started.getStringExtra("environment"));
        assertEquals("north pit", started.getStringExtra("description"));
        assertEquals("BM-101", started.getStringExtra("bestMixId"));

        // the next barcode screen starts from the last choices
        ScanBarcodeActivity next = Robolectric.buildActivity(ScanBarcodeActivity.class).setup().get();
        assertEquals("feed", ((TextView) next.findViewById(R.id.txtSampleType)).getText().toString());
        assertEquals("maize silage", ((TextView) next.findViewById(R.id.txtSampleSubType)).getText().toString());
        assertEquals("fresh", ((TextView) next.findViewById(R.id.txtSampleState)).getText().toString());
    }

    @Test
    public void refusesABarcodeOfAnotherSampleTypeOrForm() {
        ScanBarcodeActivity scan = Robolectric.buildActivity(ScanBarcodeActivity.class).setup().get();
        scan.findViewById(R.id.txtSampleType).performClick();
        pick(scan, "soil");
        pick(scan, "topsoil");
        pick(scan, "field");

        for (String barcode : new String[]{"1KEA100000F15", "1KEA10000S15"}) {
            ((TextView) scan.findViewById(R.id.txtSampleId)).setText(barcode);
            scan.btnGotoScans_click(null); // the "Go to scans" button
            shadowOf(scan.getMainLooper()).idle();
            assertNull(shadowOf(scan).getNextStartedActivity());
            assertEquals(context.getString(R.string.gssbarcode_scan_warning_invalid), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Answers the GenericSelectActivity the screen opened with the given entry. */
    private static void pick(Activity caller, String entry) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        GenericSelectActivity select = Robolectric.buildActivity(GenericSelectActivity.class, request).setup().get();
        ListView list = select.findViewById(R.id.listView);
        list.performItemClick(null, Arrays.asList(request.getStringArrayExtra("dataArr")).indexOf(entry), 0);
        shadowOf(caller).clearNextStartedActivities();
        shadowOf(caller).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }
}
