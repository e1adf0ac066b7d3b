/*
 * Lets a user pick a sample type, subtype and state from chained pickers, enter or scan a sample
 * barcode, and then opens ScanActivity with those values. Picker replies arrive in
 * onActivityResult. Each reply resets the later levels and opens the next picker, and the chosen
 * state looks up a bestMixId in sampleTypeMap. btnGotoScans_click is the way out: it checks the
 * device name, location, barcode format and, for the TMR subtype, the composition rows in
 * adapterList, and it may confirm the barcode online. goToScans then saves the selection to shared
 * preferences, and onCreate restores it on a fresh start.
 */
package com.sydedex.hh.gsscanner.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddata.model.dto.SampleScanRequirementsDto;
import com.sydedex.hh.handhelddata.net.AuthServiceClient;
import com.sydedex.hh.handhelddriver.HandheldDriver;
import com.sydedex.hh.utils.AlertDialogUtil;
import com.sydedex.hh.utils.LocationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ScanBarcodeActivity extends GssBaseActivity {
    public static final String TAG = "ScanBarcodeActivity";

    /**
     * Scanner app packages in order of preference: findTargetAppPackage returns the first one
     * installed, and the store page of the first entry opens when none is installed.
     */
    public static final String[] TARGET_APPLICATIONS = new String[] {
            "com.google.zxing.client.android", // ZXing
            "com.srowen.bs.android", // Barcode Scanner+
            "com.srowen.bs.android.simple"  // Barcode Scanner (simple version of Barcode Scanner+)
    };
    /**
     * Subtype that shows the composition list and makes validateTmr and goToScans handle
     * composition rows.
     */
    private static final String TMR_SUBTYPE = "TMR-AgroCares";
    LinearLayout layout_Compositions;
    ListView listView_Composition;
    private static final int REQUEST_CODE_SAMPLE_TYPE = 2134;
    private static final int REQUEST_CODE_SAMPLE_SUBTYPE = 2135;
    private static final int REQUEST_CODE_SAMPLE_STATE = 2136;
    /**
     * Base of an open range: the picker for composition row n uses this plus n, and
     * onActivityResult treats every code at or above it as a composition reply.
     */
    private static final int REQUEST_CODE_SAMPLE_COMPOSITION = 2137;
    /**
     * Maps type to subtype to a list of (state, bestMixId) pairs; getSampleStateArr reads the
     * first elements and getBestMixId maps a state to its second element.
     */
    HashMap<String, HashMap<String, List<Pair<String,String>>>>sampleTypeMap;
    /**
     * Composition rows shown by compositionAdapter; a row's position is the index used in its
     * request code and view tag.
     */
    List<CompositionDto> adapterList;
    CompositionAdapter compositionAdapter;
    EditText txtDescription;
    TextView txtSampleId, txtSampleType, txtSampleSubType, txtSampleState;
    private final static String KEY_SAMPLE_TYPE = "KEY_SAMPLE_TYPE";
    private final static String KEY_SAMPLE_SUBTYPE = "KEY_SAMPLE_SUBTYPE";
    private final static String KEY_SAMPLE_STATE = "KEY_SAMPLE_STATE";
    private final static String KEY_STANDARD_ID = "KEY_STANDARD_ID";
    private SharedPreferences.Editor editor = null;
    /**
     * Current selection; an empty subtype or state stops the later pickers from opening, and an
     * empty state blocks the move to scans.
     */
    String sampleType, sampleSubType, sampleState, bestMixId, composition;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    /**
     * Preference file written by goToScans and read in onCreate to restore the last selection.
     */
    private final static String prefName = "GSSPREF";
    private SharedPreferences pref = null;
    /**
     * Composition choices built by setCompositionViews and offered by each row's picker.
     */
    String[] compositionArr;
    private TypedArray navMenuIcons;
    private String[] navMenuTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_barcode);
        txtSampleId = (TextView)findViewById(R.id.txtSampleId);
        txtSampleId.requestFocus();
        // The demo account starts with a prefilled sample barcode.
        if (getUserName().equals("demo.user")) {
            txtSampleId.setText("1KEA100000A15");
        }
        txtSampleType = (TextView)findViewById(R.id.txtSampleType);
        txtSampleSubType = (TextView)findViewById(R.id.txtSampleSubType);
        txtSampleState = (TextView)findViewById(R.id.txtSampleState);
        txtDescription = (EditText)findViewById(R.id.txtDescription);
        txtSampleType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GenericSelectActivity.show(ScanBarcodeActivity.this, REQUEST_CODE_SAMPLE_TYPE, getString(R.string.title_select_sampletype), getSampleTypeArray());
            }
        });
        txtSampleSubType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The subtype picker needs a type, since its choices come from that type's entry
                // in sampleTypeMap.
                if (TextUtils.isEmpty(sampleType))
                    return;
                GenericSelectActivity.show(ScanBarcodeActivity.this, REQUEST_CODE_SAMPLE_SUBTYPE, getString(R.string.title_select_samplesubtype), getSampleSubTypeArr(sampleType));
            }
        });
        txtSampleState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(sampleType) || TextUtils.isEmpty(sampleSubType))
                    return;
                GenericSelectActivity.show(ScanBarcodeActivity.this, REQUEST_CODE_SAMPLE_STATE, getString(R.string.title_select_samplestate), getSampleStateArr(sampleType, sampleSubType));
            }
        });
        // If loading fails the error is only logged and sampleTypeMap keeps its null value.
        try {
            sampleTypeMap = getSampleTypeMap(getDeviceFamily());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Without a device name, the action passed with the message finishes the activity.
        if (TextUtils.isEmpty(getDeviceName())) {
            AlertDialogUtil.showMessage(this, getString(R.string.message_select_device_first), "", new AlertDialogUtil.IAlertDialogAction() {
                @Override
                public void run() {
                    finish();
                }
            });

        }

        // With no scan requirements, the action passed with the message finishes the activity.
        final List<SampleScanRequirementsDto> sampleScanRequirements = getSampleScanRequirements(false);
        if (sampleScanRequirements.size() <= 0) {
            AlertDialogUtil.showMessage(this, getString(R.string.message_scan_requirements_not_set), "", new AlertDialogUtil.IAlertDialogAction() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
        setCompositionViews();

        // The last saved selection is restored only on a fresh start; bestMixId is recomputed from
        // the map because goToScans does not store it.
        if (savedInstanceState == null) {
            try {
                pref = getSharedPreferences(prefName, MODE_PRIVATE);
                sampleType = pref.getString(KEY_SAMPLE_TYPE, null);
                sampleSubType = pref.getString(KEY_SAMPLE_SUBTYPE, null);
                sampleState = pref.getString(KEY_SAMPLE_STATE, null);
                txtSampleType.setText(sampleType);
                txtSampleSubType.setText(sampleSubType);
                txtSampleState.setText(sampleState);
                try {
                    bestMixId = getBestMixId(sampleType, sampleSubType, sampleState);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Starts a location fetch when none is cached; btnGotoScans_click repeats this check
        // before leaving.
        if (LocationUtil.getLastLocation() == null) {
            LocationUtil.startGetLocation(getApplicationContext(), 1, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A connected handheld device is disconnected each time this screen resumes; with no
        // driver instance there is nothing to do.
        if (HandheldDriver.instance == null) {
            return;
        }
        if (HandheldDriver.instance.isConnected()) {
            HandheldDriver.instance.disconnect();
        }

    }
    public void setCompositionViews(){
        try {
            layout_Compositions = (LinearLayout)findViewById(R.id.layout_Compositions);
            listView_Composition = (ListView)findViewById(R.id.listView_Composition);
            List<String> validComps = new ArrayList<>();
            // Composition choices are the subtypes of the feed type, minus feed itself, any
            // subtype starting with TMR, and repeats; e.g. subtypes feed, Grass and TMR-AgroCares
            // give just Grass.
            final String[] allCompositionsArr = getSampleSubTypeArr("feed");
            if(allCompositionsArr != null)
            {
                for(String sub : allCompositionsArr)
                {
                    if(sub != null && !"feed".equals(sub) && !sub.startsWith("TMR") && !validComps.contains(sub))
                        validComps.add(sub);
                }
            }
            compositionArr = new String[validComps.size()];
            compositionArr = validComps.toArray(compositionArr);

            adapterList = new ArrayList<>();
            compositionAdapter = new CompositionAdapter();
            listView_Composition.setAdapter(compositionAdapter);
        }
        catch (Throwable ex){
            ex.printStackTrace();
        }
    }

    //region sampleType helper methods
    protected String[] getSampleTypeArray(){
        // Order follows the HashMap key set, so the picker order is not guaranteed to match
        // insertion order.
        List<String> resSt = new ArrayList<String>(sampleTypeMap.keySet());
        String[] strArr = new String[resSt.size()];
        return resSt.toArray(strArr);
    }

    /**
     * Returns the code of the first scan requirement with this type; an unknown type gives an
     * empty code, which then fails the index-10 comparison in isValidBarcode.
     */
    protected String getSampleTypeCode(String sampleType){
        List<SampleScanRequirementsDto> dtos = getSampleScanRequirements(false);
        for(SampleScanRequirementsDto dr : dtos) {
            if (dr.getSampleType().equals(sampleType))
                return dr.getSampleTypeCode();
        }
        return "";
    }

    protected String[] getSampleSubTypeArr(String selectedSample){
        // An unknown type gives an empty array, so the picker opens with no choices.
        HashMap<String, List<Pair<String,String>>>subMap = sampleTypeMap.get(selectedSample);
        if(subMap == null)
        {
            Log.wtf(TAG, "getSampleSubTypeArr: subMap is NULL!!");
            return new String[0];
        }
        List<String> resSt = new ArrayList<String>(subMap.keySet());
        String[] strArr = new String[resSt.size()];
        return resSt.toArray(strArr);
    }

    protected String[] getSampleStateArr(String sampleType, String sampleSubType){
        HashMap<String, List<Pair<String,String>>>subMap = sampleTypeMap.get(sampleType);
        if(subMap == null)
        {
            Log.wtf(TAG, "getSampleSubTypeArr: subMap is NULL!!");
            return new String[0];
        }
        // States are the first elements of the pairs, in list order.
        List<Pair<String,String>> resSt =  subMap.get(sampleSubType);
        String[] strArr = new String[resSt.size()];
        for (int i = 0, sz = strArr.length; i < sz; i++) {
            strArr[i] = resSt.get(i).first;
        }
        return strArr;
    }
    protected String getBestMixId(String sampleType, String sampleSubType, String sampleState){
        HashMap<String, List<Pair<String,String>>>subMap = sampleTypeMap.get(sampleType);
        if(subMap == null)
        {
            Log.wtf(TAG, "getSampleSubTypeArr: subMap is NULL!!");
            return null;
        }
        List<Pair<String,String>> listT = subMap.get(sampleSubType);
        // The first pair whose state matches wins; with no match, or an unknown type, the result
        // is null, so isValidBarcode uses the pattern check instead of the length check.
        for (int i = 0; i < listT.size(); i++) {
            Pair<String, String> pr = listT.get(i);
            if(pr.first.equals(sampleState))
                return pr.second;
        }
        return null;
    }

    //endregion

    public void scanBarcode(View view) {
        try {
            // Implicit scan action, limited below to one listed package; request code 0 sends the
            // reply to the barcode branch of onActivityResult.
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            String targetAppPackage = findTargetAppPackage(intent);
            Log.d(TAG, "scanBarcode: packageName="+targetAppPackage);
            // With no listed scanner installed, the store page of the first listed app opens
            // instead of a scan.
            if (TextUtils.isEmpty(targetAppPackage)) {
                Log.d(TAG, "scanBarcode: redirecting to play store");
                Intent marketIntent = new Intent();
                marketIntent.setAction(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id="+TARGET_APPLICATIONS[0]));
                startActivity(marketIntent);
                return;
            }
            intent.setPackage(targetAppPackage);
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String  findTargetAppPackage(Intent intent) {
        PackageManager pm = getPackageManager();
        // Only activities that handle the intent in the default category count; the listed order
        // decides the pick, not the order of the returned list.
        List<ResolveInfo> availableApps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (availableApps != null) {
            for (String targetApp : TARGET_APPLICATIONS) {
                if (containsPackage(availableApps, targetApp)) {
                    return targetApp;
                }
            }
        }
        return null;
    }

    private boolean containsPackage(List<ResolveInfo> availableApps, String packageName) {
        for (ResolveInfo availableApp : availableApps) {
            if (availableApp.activityInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Three rules, tried in order: an empty barcode fails; when a bestMixId is set, only a length
     * of 6 to 12 is required; otherwise the barcode must match the pattern and its character at
     * index 10 must equal the sample type code.
     */
    protected boolean isValidBarcode(final String barcode, String sampleTypeCode, String bestMixId, boolean showWarning) {
        String warning = "";
        if (TextUtils.isEmpty(barcode)) {
            warning = getString(R.string.gssbarcode_scan_warning);
        }
        else  if(!TextUtils.isEmpty(bestMixId)) {
            if(barcode.length() < 6 || barcode.length() > 12)
                warning = "Invalid barcode length!";
        }
        else if (!Pattern.matches("[1|A-Z][A-Z]{3}[\\d|A-Z]\\d{5}[A-Z]\\d{2}", barcode)) {
            warning = getString(R.string.gssbarcode_scan_warning_invalid);
        } else {
            // Index 10 is the single letter after the five digits; e.g. in 1KEA100000A15 it is A,
            // so the barcode passes only when the type code is A.
            if (barcode.length() == 13 && !sampleTypeCode.equals(barcode.substring(10, 11))) {
                warning = getString(R.string.gssbarcode_scan_warning_invalid);
            }
        }
        // A warning is shown only when asked, as a toast posted through handler; any warning makes
        // the result false.
        if (!TextUtils.isEmpty(warning)) {
            if (showWarning) {
                final String warningFinal = warning;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ScanBarcodeActivity.this, warningFinal, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return false;
        }
        return true;
    }

    public void btnGotoScans_click(View view) {
        try {
            String deviceName = getDeviceName();
            if (TextUtils.isEmpty(deviceName)) {
                AlertDialogUtil.showMessage(this, getString(R.string.dialog_device_name_not_set), getTitle().toString());
                return;
            }
            // When location services are off, the user is sent to turn them on and must tap again
            // afterwards.
            if (!LocationUtil.isLocationServicesEnabled(this)) {
                LocationUtil.enableLocationServices(this);
                return;
            }

            if (LocationUtil.getLastLocation() == null) {
                LocationUtil.startGetLocation(getApplicationContext(), 1, null);
            }


            final String barcode = txtSampleId.getText().toString();
            // The state is checked first because bestMixId and the environment both depend on it;
            // an empty barcode returns without a message.
            if(TextUtils.isEmpty(sampleState))
            {
                Toast.makeText(this, getString(R.string.gssbarcode_scan_sample_state_warning), Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(barcode))
            {
                return;
            }

            if (isValidBarcode(barcode, getSampleTypeCode(sampleType), bestMixId, true)) {
                if(!validateTmr())
                    return;
                // Only GSProd with a network connection gets the online check; every other case
                // opens the scan screen directly.
                final String env = getEnvironment(barcode, sampleState);
                if(env == "GSProd"
                        && isNetworkAvailable())
                {
                    AlertDialogUtil.runInProgressDialog(ScanBarcodeActivity.this, "", getString(R.string.message_please_wait), ()->{
                        try {
                            AuthServiceClient authService = new AuthServiceClient(getString(R.string.url_log_service));
                            // The service decides whether the barcode belongs to this partner. On
                            // success the toast and the move to scans are posted through handler,
                            // and on failure an error dialog is. An exception is only logged and
                            // leaves the user on this screen.
                            if(authService.getIsGsProdBarcode(new String[]{barcode}, getPartnerId()).isSuccess()){
                                handler.post(()->{
                                    Toast.makeText(this, getString(R.string.message_barcode_isvalidated_gsprod), Toast.LENGTH_SHORT).show();
                                    goToScans(barcode, env);
                                });
                            }
                            else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialogUtil.showMessage(ScanBarcodeActivity.this, getString(R.string.message_barcode_doesnot_belong_liab), getString(R.string.dialog_title_error));
                                    }
                                });
                            }
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }, ()-> {}, error -> {});

                }
                else
                    goToScans(barcode, env);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only for the TMR subtype. An empty list fails at once. Otherwise three passes check for
     * repeated compositions, empty compositions and weights outside (0, 1000000]. Each pass can
     * overwrite an earlier pass's message, so the last failing pass is the one shown: rows (A, 0)
     * and (A, 5) report the weight, not the repeat.
     */
    private boolean validateTmr(){
        if(sampleSubType.equals(TMR_SUBTYPE)) {
            String message = "";
            if(adapterList.size() != 0) {
                List<String> uniqueList = new ArrayList<>();
                for(CompositionDto cd : adapterList)
                {
                    if(uniqueList.contains(cd.composition)){
                        message = "Composition subtypes must be unique!";
                        break;
                    }
                    uniqueList.add(cd.composition);
                }
                for(CompositionDto cd : adapterList)
                {
                    if(TextUtils.isEmpty(cd.composition)){
                        message = "Composition can not be empty.";
                        break;
                    }
                }

                for(CompositionDto cd : adapterList)
                {
                    if(cd.percent <= 0){
                        message = "Weight must be higher than \"0\" ";
                        break;
                    }

                    if(cd.percent > 1000000){
                        message = "Weight can not be higher than \"1000000\" ";
                        break;
                    }
                }
            }
            else
                message = "Please enter the composition of the sample";

            if(!TextUtils.isEmpty(message))
            {
                AlertDialogUtil.showMessage(this, message, getString(R.string.dialog_title_error));
                return false;
            }
        }
        return true;
    }

    /**
     * GSProd only when the barcode starts with a non-digit and the state is field in any letter
     * case; e.g. 1KEA100000A15 with state Field gives GS. The caller has already checked that the
     * barcode and state are not empty, which substring and toLowerCase need.
     */
    private String getEnvironment(String barcode, String sampleState){
        String env = "GS";
        if(!Pattern.matches("\\d", barcode.substring(0, 1))
                && "field".equals(sampleState.toLowerCase()))
            env = "GSProd";
        return env;
    }

    protected void goToScans(String barcode, String env) {
        Intent newIntent = new Intent(this, ScanActivity.class);
        newIntent.putExtra("barcodeText", barcode);
        newIntent.putExtra("sampleType", sampleType);
        newIntent.putExtra("sampleTypeCode", getSampleTypeCode(sampleType));
        newIntent.putExtra("sampleSubType", sampleSubType);
        newIntent.putExtra("sampleState", sampleState);
        newIntent.putExtra("environment", env);
        newIntent.putExtra("description", txtDescription.getText().toString());
        newIntent.putExtra("bestMixId", bestMixId);
        // Saving the selection here is what lets onCreate restore it on the next visit; apply
        // writes it in the background.
        editor = getSharedPreferences(prefName, MODE_PRIVATE).edit();
        editor.putString(KEY_SAMPLE_TYPE, sampleType).putString(KEY_SAMPLE_SUBTYPE, sampleSubType).putString(KEY_SAMPLE_STATE, sampleState).apply();

        // Composition rows become a JSON object from composition to weight, keeping the first row
        // for each name; e.g. Grass 40 and Maize 60 give {"Grass":40.0,"Maize":60.0}, in the map's
        // own key order.
        if(sampleSubType.equals(TMR_SUBTYPE) && adapterList.size() > 0){
            Map<String, Double> tmr = new HashMap<>();
            for(CompositionDto cd : adapterList){
                if(!tmr.containsKey(cd.composition)){
                    tmr.put(cd.composition, cd.percent);
                }
            }
            String tmrData = (new GsonBuilder().create()).toJson(tmr);
            newIntent.putExtra("tmrData", tmrData);
        }

        startActivity(newIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled picker changes nothing; an exception in any branch below is logged with no
        // details.
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == 0) {
                    String contents = intent.getStringExtra("SCAN_RESULT");
                    this.txtSampleId.setText(contents);
                    TextView txtScannedBarcodeNumber = (TextView) findViewById(R.id.txtScannedBarcodeNumber);
                    txtScannedBarcodeNumber.setText(contents);
                }
                else if(requestCode == REQUEST_CODE_SAMPLE_TYPE )
                {
                    sampleType = intent.getStringExtra("selected");
                    txtSampleType.setText(sampleType);
                    // A new type clears the subtype, state and bestMixId, and the subtype picker
                    // opens at once, chaining the selection.
                    sampleSubType = ""; sampleState = ""; bestMixId = "";
                    txtSampleSubType.setText(sampleSubType);
                    txtSampleState.setText(sampleState);
                    txtSampleSubType.callOnClick();
                }
                else if( requestCode == REQUEST_CODE_SAMPLE_SUBTYPE )
                {
                    sampleSubType = intent.getStringExtra("selected");
                    txtSampleSubType.setText(sampleSubType);
                    sampleState = ""; bestMixId = "";
                    txtSampleState.setText(sampleState);
                    // Only the TMR subtype makes the composition list visible.
                    if(!TextUtils.isEmpty(sampleSubType) && sampleSubType.equals(TMR_SUBTYPE))
                    {
                        layout_Compositions.setVisibility(View.VISIBLE);
                    }
                    // Opens the state picker next; that click handler returns early if the subtype
                    // is empty.
                    txtSampleState.callOnClick();
                }
                else if( requestCode == REQUEST_CODE_SAMPLE_STATE )
                {
                    sampleState = intent.getStringExtra("selected");
                    txtSampleState.setText(sampleState);
                    // bestMixId is set only here and in onCreate; a non-empty value switches
                    // isValidBarcode to its length-only rule.
                    bestMixId = getBestMixId(sampleType, sampleSubType, sampleState);
                }
                else if(requestCode >= REQUEST_CODE_SAMPLE_COMPOSITION){
                    composition = intent.getStringExtra("selected");
                    if(!TextUtils.isEmpty(composition)) {
                        // request code carries the row index of the composition list
                        int ind = requestCode - REQUEST_CODE_SAMPLE_COMPOSITION;
                        // The index is checked against the current list before that row is
                        // changed.
                        if(adapterList.size() > ind && ind >= 0) {
                            adapterList.get(ind).composition = composition;
                            compositionAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            catch (Exception ex){
                Log.e("SCAN ERROR :","");
            }
        }
    }

    /**
     * Returns UTF-8 when any character is above 0xFF, and null otherwise; e.g. an all-ASCII string
     * gives null.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * One composition row: a subtype name and its weight, edited in place by the adapter's
     * listeners.
     */
    public class CompositionDto{
        String composition;
        double percent;
    }
    /**
     * Adapter over adapterList; each position also serves as that row's request-code offset for
     * the composition picker.
     */
    public class CompositionAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return adapterList.size();
        }

        @Override
        public Object getItem(int position) {
            return adapterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            CompositionDto dto = adapterList.get(position);
            TextView txtComposition = null;
            EditText txtPercentage = null;
            View vi = convertView;
            if (convertView == null) {

                vi = getLayoutInflater().inflate(R.layout.composition_list_item, null);
                final View row = vi;
                txtComposition = (TextView)vi.findViewById(R.id.txtComposition);
                // The listeners are set only when the row view is first inflated, so they read the
                // row's current position from its tag: a recycled view shows another position.
                txtComposition.setOnClickListener(v -> GenericSelectActivity.show(ScanBarcodeActivity.this, REQUEST_CODE_SAMPLE_COMPOSITION + (int) row.getTag(), getString(R.string.title_select_composition), compositionArr));
                txtPercentage = (EditText) vi.findViewById(R.id.txtPercentage);
                txtPercentage.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        try{
                            // Each text change parses the field into the row's weight; text that
                            // is not a number keeps the old weight and is only logged.
                            adapterList.get((int) row.getTag()).percent = Double.parseDouble(s.toString());
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start,int before, int count) {}
                    @Override
                    public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
                });

                vi.findViewById(R.id.txtRemove).setOnClickListener(v -> {
                    // The int cast selects remove(int index), not remove(Object), so the row at
                    // the tag's position is the one removed.
                    adapterList.remove((int) row.getTag());
                    compositionAdapter.notifyDataSetChanged();
                    setListviewHeight();
                });
            }

            // The tag must be set before the text below. Setting the percentage text fires the
            // watcher, which writes the parsed value into the row named by the tag, so a stale tag
            // would copy this row's weight into another row.
            vi.setTag(position);
            if(txtComposition == null)
                txtComposition = (TextView)vi.findViewById(R.id.txtComposition);
            if(txtPercentage == null)
                txtPercentage = (EditText)vi.findViewById(R.id.txtPercentage);
            txtComposition.setText(dto.composition);
            // A new row's weight of 0 shows as 0.0.
            txtPercentage.setText(dto.percent+"");

            return vi;
        }
    }

    /**
     * New rows start with an empty composition and a weight of 0, so validateTmr rejects them
     * until both are filled in.
     */
    public void btnAddComposition_click(View view){
        CompositionDto item = new CompositionDto();
        item.composition = "";
        item.percent = 0;
        adapterList.add(item);
        compositionAdapter.notifyDataSetChanged();
        setListviewHeight();
    }

    /**
     * Sizes the list to the sum of its measured rows plus the dividers between them, so all rows
     * are laid out at once; e.g. three 48-pixel rows with 2-pixel dividers give 144 + 2 × 2 = 148.
     */
    public void setListviewHeight(){
        ListAdapter listAdapter = listView_Composition.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                View listItem = listAdapter.getView(i, null, listView_Composition);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView_Composition.getLayoutParams();
            params.height = totalHeight	+ (listView_Composition.getDividerHeight() * (listAdapter.getCount() - 1));
            listView_Composition.setLayoutParams(params);
            listView_Composition.requestLayout();
        }
    }

    /**
     * Starts this screen from any context.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, ScanBarcodeActivity.class);
        context.startActivity(intent);
    }
}
