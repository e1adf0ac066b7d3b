/*
 * Runs one sampling session with a handheld spectrometer through the HandheldDriver singleton: a
 * background (white) scan, then a standard if the last one is older than 18 hours or from another
 * day, then sample scans until enough of them are similar. Driver callbacks deliver each scan to
 * onInterferogramReceived, which logs and validates it and hands it to processScan. processScan
 * checks the scan is the expected type, appends it to the static whiteList or sampleList, saves
 * both lists to shared preferences and reruns the similarity check. updateScanUI redraws the
 * tables on the handler and, while connected, sends the device its next request two seconds later.
 * Completing writes metadata and logs, zips log/neworder and returns Home; backing out deletes
 * those files and empties the lists.
 */
package com.sydedex.hh.gsscanner.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddriver.EcProcessor;
import com.sydedex.hh.handhelddriver.HandheldDriver;
import com.sydedex.hh.handhelddriver.HandheldInterpreter;
import com.sydedex.hh.handhelddriver.HandheldMessageBuffer;
import com.sydedex.hh.handhelddriver.HardBobValidator;
import com.sydedex.hh.handhelddriver.IBluetoothDriver;
import com.sydedex.hh.handhelddriver.SpectrumData;
import com.sydedex.hh.handhelddriver.data.SensorData;
import com.sydedex.hh.utils.AlertDialogUtil;
import com.sydedex.hh.utils.ArrayUtil;
import com.sydedex.hh.utils.AsyncTaskUtil;
import com.sydedex.hh.utils.LocationUtil;
import com.sydedex.hh.utils.LogUtil;
import com.sydedex.hh.utils.NotificationsUtil;
import com.sydedex.hh.utils.ZipFileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Screen for a single sample session; it registers itself as connection, data and command listener
 * on the driver in onResume and removes those callbacks in onPause.
 */
public class ScanSampleActivity extends GssBaseActivity implements IBluetoothDriver.IConnectedListener, IBluetoothDriver.IDataReceivedListener, HandheldDriver.ICommandReceivedListener {

    // Whether the latest background scan is reused for the following scans.
    private static boolean reuseBackgroundScans;

    /**
     * Shared-preference key for the time in milliseconds of the last accepted standard scan;
     * onCreate reads it to decide whether a new standard is needed.
     */
    private static final String LAST_STD_SCAN_TIME = "lastScanTime";
    /**
     * Shared-preference keys under which whiteList and sampleList are stored as JSON by
     * saveSpectrumData and read back by readSpectrumData.
     */
    private static final String WHITE_LIST_KEY = "whiteList";
    private static final String SAMPLE_LIST_KEY = "sampleList";

    /**
     * Static, so the scans outlive a recreated activity while the process lives; whiteList holds
     * background scans, and sampleList holds the standard (at index 0 when taken) followed by the
     * sample scans.
     */
    private static List<SpectrumData> whiteList;
    private static List<SpectrumData> sampleList;

    static final int SIMILARITY_ALERT_DUPLICATE_TIMEOUT = 5000; // only show similarity alert every 5 seconds
    private String environment = null;
    private String barcodeText = null;
    private String sampleType;
    private String sampleTypeCode;
    private String sampleSubType;
    private String sampleState;
    private String description;
    private String tmrData;
    /**
     * Shows expectedScanCount; set once in onCreate.
     */
    TextView txtExpectedScanCount;
    /**
     * Shows the 1-based numbers of the scans picked as similar, written on the handler by
     * runSimilarityCheck.
     */
    TextView txtSimilarScans;

    /**
     * 18 × 3600 × 1000 = 64,800,000 ms.
     */
    final long TIMEOUT_STANDARD_EXPIRE = 18L * 3600L * 1000L; // Standard expires in 18 hours

    /**
     * Created on the UI thread in field initialisation, so every Runnable posted to it runs on the
     * main thread; background code reaches the views only through it.
     */
    private Handler handler = new Handler();
    /**
     * Zero-based positions of the picked similar scans in the sample list with the standard left
     * out; empty until runSimilarityCheck succeeds.
     */
    int[] similarScanIndices = new int[0];
    /**
     * Number of samples needed for this sample type, subtype and state; 0 when the lookup in
     * onCreate fails.
     */
    int expectedScanCount = 0;
    boolean isStandardScanRequired = false;
    /**
     * Counter behind the numbered scan log file names in saveToFile; also passed to
     * HandheldDriver.logMessage.
     */
    int scanLogCount = 0;
    String lastValidationError = "";
    /**
     * Average spectrum of the picked similar scans, taken from the last successful similarity
     * result and logged by saveScanLogs on completion.
     */
    SpectrumData averagedSpectrum;
    /**
     * Counts Reconnect taps; the third tap forces a disconnect first and resets it.
     */
    int reconnectTryCount = 0;
    /**
     * Time in milliseconds when the extra-scans alert was last shown; 0 means not yet shown in
     * this activity.
     */
    long similarityAlertShowTime = 0L;
    /**
     * Set once this session has taken its standard; a new session starts without it, and
     * isStandardScanRequired decides whether it asks for one.
     */
    boolean standardScanComplete = false;
    private String nutrecoBestMixId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        // With this true, one background scan is reused for every following sample instead of a
        // new one being required before each sample.
        reuseBackgroundScans = true;            // initialize reuse background scan flag

        // All session parameters come from the launching intent; any that are missing stay null.
        barcodeText = getIntent().getStringExtra("barcodeText");

        sampleType = getIntent().getStringExtra("sampleType");
        sampleTypeCode = getIntent().getStringExtra("sampleTypeCode");
        sampleSubType = getIntent().getStringExtra("sampleSubType");
        sampleState = getIntent().getStringExtra("sampleState");
        environment = getIntent().getStringExtra("environment");
        description = getIntent().getStringExtra("description");
        tmrData = getIntent().getStringExtra("tmrData");
        TextView txtBarcodes = (TextView) findViewById(R.id.txtBarcodeCode);
        txtBarcodes.setText(barcodeText);

        // Check if standard is expired
        long lastStdScanTime = getSharedPreferences().getLong(LAST_STD_SCAN_TIME, 0);
        // Milliseconds since the last standard; with no stored time the default 0 makes this the
        // full epoch time, so a standard is required.
        long timePassedSinceHBob = System.currentTimeMillis() - lastStdScanTime;

        if (timePassedSinceHBob > TIMEOUT_STANDARD_EXPIRE) {
            isStandardScanRequired = true;
        } else {
            Date lastHBob = new Date(lastStdScanTime);
            // getDay is the day of the week in local time; because this branch only runs within 18
            // hours, a different weekday means a different calendar day, e.g. a standard at 23:00
            // and a session at 08:00 the next morning is only 9 hours old but still requires a new
            // standard.
            int dayNo = new Date(System.currentTimeMillis()).getDay();

            if (dayNo != lastHBob.getDay()) {
                isStandardScanRequired = true;
            } else {
                isStandardScanRequired = false;
            }
        }

        txtExpectedScanCount = (TextView) findViewById(R.id.txtExpectedScanCount);
        txtSimilarScans = (TextView) findViewById(R.id.txtSimilarScans);
        // The shared layout hides it for ScanActivity; here the click itself checks readiness.
        findViewById(R.id.btnCompleteScan).setVisibility(View.VISIBLE);

        // If the required count cannot be found for this combination of sample settings, the user
        // is told and the screen closes once the message is dismissed.
        try {
            expectedScanCount = getRequiredScanCount(sampleType, sampleSubType, sampleState, nutrecoBestMixId);
            txtExpectedScanCount.setText("" + expectedScanCount);
            Log.d(GssBaseActivity.class.getSimpleName(), String.format("ExpectedScanCount for device=%s, sampleType=%s, sampleSubType=%s, sampleState=%s is %d", getDeviceName(), sampleType, sampleSubType, sampleState, expectedScanCount));
        } catch (Exception e) {
            e.printStackTrace();
            AlertDialogUtil.showMessage(this, getString(R.string.message_scan_requirements_not_set), "", new AlertDialogUtil.IAlertDialogAction() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

        View btnReconnect = findViewById(R.id.btnReconnect);
        btnReconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: taps one and two only call connect; tap three disconnects, resets the
                // counter to 0 and then connects again.
                reconnectTryCount++;

                if (reconnectTryCount >= 3) {
                    HandheldDriver.instance.disconnect();
                    reconnectTryCount = 0;
                }
                // try to reconnect
                connect();

                // Redraws and re-sends the next request only if the driver already reports a
                // connection at this point; otherwise onConnected triggers the redraw later.
                if(HandheldDriver.instance.isConnected()) {
                    updateScanUI();
                }
            }
        });

        View btnBack = findViewById(R.id.backButton);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // run hardbob validator init
        HardBobValidator.init("b".equalsIgnoreCase(sampleTypeCode));

        LinearLayout mockButtons = (LinearLayout) findViewById(R.id.layout_mockScan);
        // The mock scan buttons, similarity panel and Update UI button are shown only for certain
        // test accounts; for everyone else they stay as the layout defines them.
        if (mockButtons != null && ("tester.one".equals(getUserName()) || "tester.two".equals(getUserName()) || getUserName().startsWith("qatester"))) {
            mockButtons.setVisibility(View.VISIBLE);
            findViewById(R.id.layoutSimilarity).setVisibility(View.VISIBLE);
            findViewById(R.id.btnUpdateUi).setVisibility(View.VISIBLE);
        }
        // Starts the location lookup; onResume finishes the screen and closeScan refuses to
        // complete while getLastLocation returns null.
        LocationUtil.startGetLocation(this, 1, null);
        Log.d(getClass().getName(), "onCreate ended");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        
        Log.d(getClass().getName(), "onPostResume");

        // Load scan data
        if (whiteList == null || sampleList == null) {
            whiteList = new ArrayList<SpectrumData>();
            sampleList = new ArrayList<SpectrumData>();

            File f = LogUtil.getFolder("log/neworder");
            if(f.isDirectory() && f.exists() && f.list().length > 0) {
                    cancelSession();
            }
        }
        super.onPostResume();
    }

    /**
     * Number of sample scans taken, not counting a standard at index 0; e.g. [standard, s1, s2]
     * gives 2 and [s1, s2] gives 2.
     */
    protected int getCompletedSampleCount() {
        if(sampleList.size() > 0 && sampleList.get(0).isStandard()) {
            return sampleList.size() - 1;
        } else {
            return sampleList.size();
        }
    }

    /**
     * Number of sample rows to show: normally expectedScanCount, but once that many samples exist
     * without enough of them being similar, one more row is opened; e.g. expected 3, completed 3,
     * similar 2 gives 4 rows.
     */
    protected int getUiScanCount() {
        int extraScanCount = expectedScanCount;
        int completedSampleCount = getCompletedSampleCount();

        if (completedSampleCount >= expectedScanCount && similarScanIndices.length < expectedScanCount) {
            extraScanCount = completedSampleCount + 1;
        }

        return extraScanCount;
    }

    /**
     * Connects on the thread pool, since the driver's connect blocks; nothing is done if a
     * connection is already up.
     */
    protected void connect() {
        AsyncTaskUtil.runAsyncTask(AsyncTask.THREAD_POOL_EXECUTOR, new AsyncTaskUtil.IAsyncTaskJob() {
            @Override
            public void preWork() {

            }

            @Override
            public void doWork() {
                // check if connection exists
                // if nav button pressed after successfully connecting
                if (!HandheldDriver.instance.isConnected()) {
                    HandheldDriver.instance.connect(getDeviceName(), getDeviceAddress());
                }
            }

            @Override
            public void postWork() {

            }
        });

    }

    /**
     * Writes metadata.csv into log/neworder so closeScan zips it with the scans, then writes the
     * final log package.
     */
    protected void createMetadata() {
        float totalEc = 0;
        int ecCount = 0;

        // EC average counts only scans whose conductivity is above 0; e.g. 1.2, 0 and 1.8 give 3.0
        // / 2 = 1.5, and with no such scan the float division 0/0 gives NaN.
        for (SpectrumData d : sampleList) {
            if (d.getConductivity() > 0) {
                totalEc += d.getConductivity();
                ecCount++;
            }
        }

        float totalHumid = 0;
        for (SpectrumData d : sampleList) {
            if (!d.isStandard()) {
                totalHumid += d.getHumidity();
            }
        }
        // The average over the completed samples; NaN when there are none.
        float averageHumid = totalHumid / getCompletedSampleCount();

        // closeScan checks getLastLocation for null before calling this method.
        double latitude = LocationUtil.getLastLocation().getLatitude();
        double longitude = LocationUtil.getLastLocation().getLongitude();

        // A null sample state is passed on as null rather than lowercased.
        String metadataText = HandheldDriver.generateMetadataText(getDeviceName(), barcodeText, "1", sampleTypeCode, sampleState == null ? null : sampleState.toLowerCase(), "GS", latitude, longitude, totalEc / ecCount, averageHumid);
        LogUtil.logText("log/neworder", String.format("metadata.csv"), metadataText);
        Toast.makeText(ScanSampleActivity.this, R.string.message_metadata_created, Toast.LENGTH_SHORT).show();

        // save logs
        saveScanLogs(true);
    }

    /**
     * Packages the session logs through HandheldMessageBuffer; the final package is named after
     * the barcode, state and time, and is also written to the blobs folder, while a non-final one
     * gets a new partial order id and carries no averages.
     */
    private void saveScanLogs(boolean isFinal) {
        // Save to log folder (save blobs)
        String partialOrderId;

        if (isFinal) {
            partialOrderId = barcodeText;
        } else {
            partialOrderId = HandheldMessageBuffer.newPartialOrderId();
        }

        int validScanCount = getCompletedSampleCount();

        double averageConductivity = 0, averageTemperature = 0, averageHumidity = 0;
        double[] averagedAbsorbanceToLog = null;

        if (isFinal) {
            try {
                List<double[]> list2d = new ArrayList<>();

                // Sums temperature, humidity and conductivity over the picked similar scans only,
                // then divides by how many were picked.
                for (int i = 0; i < similarScanIndices.length; i++) {
                    // similar indices do not include the standard scan, shift them back to sample list positions
                    int index = similarScanIndices[i] + (sampleList.size() - getCompletedSampleCount());
                    SpectrumData scan = sampleList.get(index);

                    list2d.add(scan.getAbsorbanceArr());
                    averageTemperature += scan.getTemperature();
                    averageHumidity += scan.getHumidity();
                    averageConductivity += scan.getConductivity();
                }

                averageTemperature /= similarScanIndices.length;
                averageHumidity /= similarScanIndices.length;
                averageConductivity /= similarScanIndices.length;

                if (averagedSpectrum != null) {
                    averagedAbsorbanceToLog = averagedSpectrum.getAbsorbanceArr();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String orderIdToSave = partialOrderId;

        if (isFinal) {
            String timeStamp = LogUtil.getTimeStampString();
            // Example: barcode ABC and state dry give ABC-dry-<timestamp>; a null state is
            // formatted as the text null.
            orderIdToSave = String.format("%s-%s-%s", partialOrderId, sampleState, timeStamp);
        }

        HandheldMessageBuffer.packageLogs(getStoredUserId(), getAppVersionCode(), getPartnerId(), getString(R.string.app_name), environment, orderIdToSave, getDeviceName(), sampleTypeCode, sampleSubType, sampleState, orderIdToSave, averagedAbsorbanceToLog, null, validScanCount, averageConductivity, averageTemperature, averageHumidity, description,tmrData);

        // save blob to separate folder
        if (isFinal) {
            // The last packaged entry is taken as the one just built above and is saved as <order
            // id>.txt.
            List<HandheldMessageBuffer.LogPackage> packages = HandheldMessageBuffer.getPackagedLogs();
            HandheldMessageBuffer.LogPackage lastLog = packages.get(packages.size() - 1);
            LogUtil.logText("blobs", String.format("%s.txt", orderIdToSave), lastLog.logText);
        }
    }

    /**
     * Restores the scan lists from shared preferences when either is missing or empty while
     * log/neworder exists, trims the backgrounds to fit the driver's state, then reruns the
     * similarity check and the UI.
     */
    protected void loadScanFolderData() {
        // check current scans

        File f = LogUtil.getFolder("log/neworder");

        if(f.exists() && f.isDirectory()) {
            if (whiteList == null || whiteList.size() <= 0 || sampleList == null || sampleList.size() <= 0) {
                // Files stored in memory not found
                // load scans from file

                if (whiteList == null) whiteList = new ArrayList<SpectrumData>();
                if (sampleList == null) sampleList = new ArrayList<SpectrumData>();

                readSpectrumData(whiteList, WHITE_LIST_KEY);
                readSpectrumData(sampleList, SAMPLE_LIST_KEY);
            }

            // When the driver holds no background spectrum but backgrounds are reused, the stored
            // whites are dropped so a new background scan is taken from the device.
            if (HandheldDriver.instance.getBackgroundSpectrum() == null && reuseBackgroundScans == true) {
                // clear white list if there is not any background scan received to be used.
                // this is because of app killed but background returned. Background scan should be got from bt.
                whiteList.clear();
            } else {
                // When backgrounds are not reused, whites beyond one per sample are removed, e.g.
                // 3 whites and 2 samples leave 2 whites.
                if (HandheldDriver.instance.getBackgroundSpectrum() == null && reuseBackgroundScans == false) {
                    // clear extra whites added to list

                    if (whiteList.size() > sampleList.size()) {
                        while (whiteList.size() > sampleList.size()) {
                            whiteList.remove(whiteList.size() - 1);
                        }
                    }
                }
            }

            runSimilarityCheck();
            updateScanUI();
        }
    }

    private void readSpectrumData(List<SpectrumData> list, String preferenceName) {
        String data = getSharedPreferences().getString(preferenceName, "");
        GsonBuilder builder = new GsonBuilder();

        // serializeSpecialFloatingPointValues lets NaN and infinite values, such as a NaN
        // humidity, be written and read; Gson otherwise refuses them.
        Gson gson = builder.serializeNulls().serializeSpecialFloatingPointValues().create();

        java.lang.reflect.Type spectrumListType = new TypeToken<ArrayList<SpectrumData>>() {
        }.getType();

        // When nothing was stored Gson returns null, and the list is left unchanged.
        List<SpectrumData> readList = gson.fromJson(data, spectrumListType);

        if (readList != null) {
            list.addAll(readList);
        }
    }

    private void saveSpectrumData(List<SpectrumData> list, String preferenceName) {

        GsonBuilder builder = new GsonBuilder();

        Gson gson = builder.serializeNulls().serializeSpecialFloatingPointValues().create();
        String text = gson.toJson(list);

        getSharedPreferences().edit().putString(preferenceName, text).apply();
    }

    /**
     * Persists both counts and both lists so loadScanFolderData can rebuild the session, then
     * redraws; processScan calls it after each accepted scan.
     */
    protected void saveScanCounts() {
        int whiteCount = whiteList != null ? whiteList.size() : 0;
        int sampleCount = sampleList != null ? sampleList.size() : 0;

        getSharedPreferences().edit().putInt("whiteCount", whiteCount).apply();
        getSharedPreferences().edit().putInt("sampleCount", sampleCount).apply();

        saveSpectrumData(whiteList, WHITE_LIST_KEY);
        saveSpectrumData(sampleList, SAMPLE_LIST_KEY);

        updateScanUI();
    }

    /**
     * Empties the lists in place, so every holder of the static lists sees them cleared.
     */
    protected void clearScanCounts() {
        if (whiteList != null) {
            whiteList.clear();
        }

        if (sampleList != null) {
            sampleList.clear();
        }
    }

    /**
     * Deletes the scan files in log/neworder, empties both lists and writes a non-final log
     * package; if the folder cannot be listed it returns before clearing anything.
     */
    protected void cancelSession() {
        File f = LogUtil.getFolder("log/neworder");
        File[] fList = f.listFiles();

        if (fList == null) {
            return;
        }

        // delete scan logs
        for (File file : fList) {
            if (file.exists()) {
                file.delete();
            }
        }

        clearScanCounts();

        // save new logs without files
        saveScanLogs(false);
    }

    /**
     * Returns false when there is no location fix. Otherwise it writes the metadata, zips the log
     * folder into zipFolder, empties the folder and, once the archive is made, goes back to Home.
     */
    protected boolean closeScan() {
        if (LocationUtil.getLastLocation() == null) {
            AlertDialogUtil.showMessage(this, getString(R.string.message_gps_position_not_found), getString(R.string.app_name));
            return false;
        }

        // The metadata file must exist before the folder is listed below so that it is included in
        // the archive.
        createMetadata();

        // An archive error is handed from doWork to postWork.
        final IOException[] zipError = new IOException[1];
        // The serial executor queues this job behind any other serial task; the result reaches the
        // user in postWork.
        AsyncTaskUtil.runAsyncTask(AsyncTask.SERIAL_EXECUTOR, new AsyncTaskUtil.IAsyncTaskJob() {

            @Override
            public void preWork() {

            }

            @Override
            public void doWork() {
                try {
                    File folder = LogUtil.getFolder("log/neworder");
                    File[] files = folder.listFiles();

                    ZipFileUtil zipFileUtil = new ZipFileUtil();
                    File zipFolder = LogUtil.getOrCreateFolder("zipFolder");
                    // Example: barcode ABC with 5 files in the folder gives ABC_5_<timestamp>.zip
                    // inside zipFolder.
                    String zipFileName = String.format("%s_%d_%s.zip", barcodeText, files.length, LogUtil.getTimeStampString());
                    File targetFile = new File(zipFolder, zipFileName);
                    zipFileUtil.createZipArchive(targetFile, files);

                    // The scan files are deleted only after createZipArchive returns without an
                    // IOException.
                    for (File file : files) {
                        file.delete();
                    }

                    clearScanCounts();
                } catch (IOException e) {
                    e.printStackTrace();
                    zipError[0] = e;
                }
            }

            @Override
            public void postWork() {
                // Without the archive the session is not complete: the user is told and stays, and
                // the files stay in log/neworder.
                if (zipError[0] != null) {
                    AlertDialogUtil.showMessage(ScanSampleActivity.this, zipError[0].getMessage(), getString(R.string.dialog_title_error));
                    return;
                }
                // CLEAR_TOP removes the screens stacked above Home, so back from Home does not
                // return to this finished session.
                Intent homeActivity = new Intent(ScanSampleActivity.this, HomeActivity.class);
                homeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeActivity);
                finish();
            }
        });
        // True only means the archive job was started; whether it succeeded is decided in
        // postWork.
        return true;
    }

    public boolean isStandardScanRequired() {
        return isStandardScanRequired;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // clear activity to get events
        HandheldDriver.instance.clearCallbacks();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Scans cannot be completed without a location, so the screen closes at once when none
            // is known.
            if (LocationUtil.getLastLocation() == null) {
                Toast.makeText(this, getString(R.string.dialog_location_not_available), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // The new driver is not kept here; the code below reads it through
                // HandheldDriver.instance.
                if (HandheldDriver.instance == null) {
                    new HandheldDriver(this, isBleModeEnabled());
                }

                // Driver callbacks are delivered through this handler, so they run on the main
                // thread.
                HandheldDriver.instance.setHandler(handler);
                HandheldDriver.instance.setConnectionStatusChangedListener(this);
                HandheldDriver.instance.setDataReceivedListener(this);
                HandheldDriver.instance.setCommandReceivedListener(this);

                updateScanUI();

                if (!HandheldDriver.instance.isConnected()) {
                    // connect blocks, so it runs on the thread pool; updateScanUI posts to the handler.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            HandheldDriver.instance.connect(getDeviceName(), getDeviceAddress());

                            updateScanUI();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.message_location_service_not_accessible, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onProgress(int current, int total) {

    }

    @Override
    protected void onStop() {
        Log.d(getClass().getName(), "Stopped");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(GssBaseActivity.class.getSimpleName(), "Destroyed.");

        try {
            // Leaving the screen always drops the device link; any error during shutdown is only
            // printed.
            if (HandheldDriver.instance.isConnected()) {
                HandheldDriver.instance.disconnect();
            }
            HandheldDriver.instance.clearCallbacks();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void btnCompleteScan_click(View view) {

        // Ready needs both enough completed samples and enough similar ones; e.g. expected 3 with
        // 4 samples but only 2 similar is not ready.
        boolean isReady = getCompletedSampleCount() >= expectedScanCount && similarScanIndices.length >= expectedScanCount;

        if (!isReady) {
            AlertDialogUtil.showMessage(this, getString(R.string.dialog_scans_not_complete), getTitle().toString());
            return;
        } else {
            AlertDialogUtil.showDialog(this, getString(R.string.question_complete_scan), "", new AlertDialogUtil.IAlertDialogAction() {
                @Override
                public void run() {
                    // closeScan may still refuse when there is no location; it shows its own
                    // message then.
                    ScanSampleActivity.this.closeScan();
                }
            }, null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation; confirming deletes the session's scan files and lists before
        // closing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            AlertDialogUtil.showDialog(this, getString(R.string.question_cancel_scan_question), "", new AlertDialogUtil.IAlertDialogAction() {

                @Override
                public void run() {
                    try {
                        cancelSession();
                    } catch (Exception e) {
                        Log.d(getClass().getName(), "Error occured when deleting local batches from database!");
                    }

                    ScanSampleActivity.this.finish();
                }
            }, null);

            // Consuming the key keeps the default back handling from closing the screen before the
            // user answers.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setupDeviceConnection() {
        Log.d(getClass().getName(), "setupDeviceConnection");
        try {
            HandheldDriver.instance.connect(getDeviceName(), getDeviceAddress());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectFailed(Exception e) {

    }

    @Override
    public void onUnrecognizedMessageReceived() {
    }

    @Override
    public void onDataReceived(byte[] data) {

    }

    /**
     * Manual rerun of the similarity check and redraw.
     */
    public void btnRecalculate_click(View view) {
        runSimilarityCheck();
        updateScanUI();
    }

    /**
     * Update UI on Main thread as soon as possible
     */
    protected void doUpdateScanUI() {
        TableLayout resultTable = (TableLayout) findViewById(R.id.tblResult);
        TableLayout standardTable = (TableLayout) findViewById(R.id.tblStandard);
        // Row 0 of the standard table holds, in order, the white indicator image, the white label,
        // the standard indicator image and the standard label.
        TableRow whiteRow = (TableRow) standardTable.getChildAt(0);

        TextView txtWhite = ((TextView) whiteRow.getChildAt(1));
        TextView txtStandard = ((TextView) whiteRow.getChildAt(3));
        ImageView imgWhiteChecked = ((ImageView) whiteRow.getChildAt(0));
        ImageView imgStandardChecked = ((ImageView) whiteRow.getChildAt(2));

        boolean isWhiteDone = whiteList.size() > 0;
        boolean isStandardDone = sampleList.size() > 0 && sampleList.get(0).isStandard();
        boolean isStandardRequired = isStandardScanRequired();

        // Index of the sample row that takes the next scan, -1 before the white is done; e.g.
        // white done and sampleList [standard, s1] gives 1, while [s1, s2] without a standard
        // gives 2.
        int nextScanCount = -1;

        if (!isWhiteDone) {
            nextScanCount = -1;     // White scan not done
        } else if (isWhiteDone && !isStandardDone) {
            nextScanCount = sampleList.size();      // Standard not done
        } else {                    // Sample may be done
            nextScanCount = sampleList.size() - 1;
        }

        Resources r = getResources();

        txtWhite.setTextColor(isWhiteDone ? r.getColor(R.color.gss_scan_complete) : r.getColor(R.color.gss_scan_pending));

        // When not required paint-flags strikethrough
        if (!isStandardRequired) {
            txtStandard.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            txtStandard.setTextColor(isStandardDone ? r.getColor(R.color.gss_scan_complete) : r.getColor(R.color.gss_scan_pending));
        }

        imgWhiteChecked.setVisibility(isWhiteDone == false ? View.VISIBLE : View.INVISIBLE);
        // The standard indicator shows only while a required standard is the next scan.
        imgStandardChecked.setVisibility(isWhiteDone && !isStandardDone && isStandardRequired ? View.VISIBLE : View.INVISIBLE);

        // Each sample row holds a label at 1, an indicator image at 2 and a status label at 3;
        // rows before nextScanCount are coloured complete.
        for (int i = 0; i < resultTable.getChildCount(); i++) {
            TableRow row = (TableRow) resultTable.getChildAt(i);
            TextView txtSample = ((TextView) row.getChildAt(1));
            ImageView imgChecked = ((ImageView) row.getChildAt(2));
            TextView txtSamplePassed = ((TextView) row.getChildAt(3));
            txtSample.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);

            txtSamplePassed.setTextColor(i < nextScanCount ? r.getColor(R.color.gss_scan_complete) : r.getColor(R.color.gss_scan_pending));

            // If this row is next scan count, display "on" image if its.
            if (nextScanCount == i && !(isStandardRequired && !isStandardDone)) {
                imgChecked.setVisibility(View.VISIBLE);
            } else {
                imgChecked.setVisibility(View.INVISIBLE);
            }

            // Rows past getUiScanCount are hidden but keep their space.
            if (i >= getUiScanCount()) {
                row.setVisibility(View.INVISIBLE);
            } else {
                row.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Update scan counts, make next scan ready under tab bar
     * delay this to get updates produced with background work (such as setting EC after EC data processed etc)
     */
    protected void updateScanUI() {
        // Posted, so it can be called from any thread, e.g. the connect Runnable in onResume.
        handler.post(new Runnable() {
            @Override
            public void run() {
                doUpdateScanUI();

                if (HandheldDriver.instance.isConnected()) {
                    byte command = 0;

                    // The request depends on progress: 0x33 while no background exists, 0x34 while
                    // a required standard is still missing in this session, 0x35 otherwise.
                    if (whiteList.size() == 0) {
                        // Get background
                        command = 0x33;
                    } else {
                        if (isStandardScanRequired() && !standardScanComplete) {
                            command = 0x34;
                        } else {
                            command = 0x35;
                        }
                    }

                    if (command > 0) {
                        final byte finalCommand = command;

                        // Place request after 2 seconds
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HandheldDriver.instance.setRequest(finalCommand, sampleState);
                            }
                        }, 2000);

                    }
                }
            }
        });
    }

    /**
     * Returns the newest white when backgrounds are reused or when there are more whites than
     * samples; e.g. reuse off, 2 whites and 2 samples gives null.
     */
    protected SpectrumData getCurrentBackgroundData() {
        // return latest background scan only if background scan is new or background is carried out with every interferogram

        if (reuseBackgroundScans || whiteList.size() > sampleList.size()) {

            // Return the background with highest index, if background is reuseable or it is a new background

            if (whiteList.size() != 0) {
                return whiteList.get(whiteList.size() - 1);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    protected void saveToFile(SpectrumData data) {
        // Prefix checks run in order correction, white, standard; anything else is logged as a
        // sample.
        String prefix = data.isCorrection() ? "corr" : data.isWhite() ? "back" : data.isStandard() ? "st" : "sc";

        HardBobValidator.ValidationResult validation = data.getValidationResult();
        String errorPrefix = (validation != null && validation.isValid() == false) ? "_" + validation.errorCode : "";

        // The counter goes up before formatting, so the first file is 1_<prefix>.csv; an invalid
        // scan adds _ and its error code, e.g. 3_sc_<code>.csv.
        String fname = String.format("%d_%s%s.csv", (++scanLogCount), prefix, errorPrefix);

        LogUtil.logHhSpectrumData("neworder", fname, true, data.getInterferogramArr(), data.getWavelengthArray(), data.getSpectrumArr(), data.getAbsorbanceArr());
    }

    public void btnMockWhiteScan_click(View view) {
        sendMockScan(1);
    }

    public void btnMockSampleScan_click(View view) {
        // If there is no standard not background, create a standard.
        // If standard exists only create sample scans

        sendMockScan(sampleList.size() == 0 && isStandardScanRequired() ? 2 : 3);
    }

    /**
     * @param scanType 1:White, 2:Standard, 3:Sample
     */
    protected void sendMockScan(final int scanType) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Mock scans use a fixed device name.
                setDeviceName("SC_000X", "", "");

                String readingType = scanType == 1 ? "back" : (scanType == 2 ? "std" : "sample");
                String productType = isFeedApp() ? "feed" : "soil";

                // Disable validations for Standards so that its valid everytime
                if (scanType == 2)
                    HardBobValidator.VALIDATIONS_ENABLED = false;

                HandheldDriver.instance.createTestScan(readingType, productType);

                if (scanType == 2)
                    HardBobValidator.VALIDATIONS_ENABLED = true;
            }
        });
    }

    /**
     * Toast and alert helpers post to the handler so that they can be called from any thread.
     */
    protected void handlerToast(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ScanSampleActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void showMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialogUtil.showMessage(ScanSampleActivity.this, message, "");
            }
        });
    }

    @Override
    public void onConnected(String deviceName) {
        // Waits three seconds after the connection before redrawing and sending the next request.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateScanUI();
            }
        }, 3000);
    }

    @Override
    public void onScanLedOn() {

    }

    @Override
    public void onDisconnected() {
        // Redraw only; no request is sent while disconnected.
        updateScanUI();
    }

    @Override
    public void onCommandReceived(HandheldInterpreter.HandheldMessage message) {
        HandheldDriver.logMessage(message, scanLogCount);

        // Device not calibrated yet, send request '0'
        if (HandheldDriver.instance.isConnected() && !HandheldDriver.instance.isCalibrated()) {
            HandheldDriver.instance.setRequest((byte) '0');
        }

        // Give UI a second to update
        if (message.messageType == HandheldInterpreter.HandheldMessageType.CORR_FILES) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateScanUI();
                }
            }, 1000);
        }

        // Apply EC data to last sample
        try {
            // EC readings go to the last entry only if it is a sample whose conductivity is still
            // 0, so the first EC message after a sample is the one kept.
            if (sampleList.size() > 0 && message.messageType == HandheldInterpreter.HandheldMessageType.EC_DATA) {
                SpectrumData lastSample = sampleList.get(sampleList.size() - 1);

                if (lastSample.isSample() && lastSample.getConductivity() == 0) {
                    List ecList = (List) message.processedData;

                    // Get EC value
                    double conductivity = new EcProcessor().getStandardizedMedian(ecList);

                    // Average temperature
                    double temperature = new EcProcessor().getAverageTemperature(ecList);

                    lastSample.setConductivity(conductivity);
                    lastSample.setTemperature(temperature);
                } else {
                    Log.wtf(GssBaseActivity.class.getSimpleName(), "EC Conductivity was already set!");
                }
            } else if (message.messageType == HandheldInterpreter.HandheldMessageType.SENSOR_DATA) {
                // Humidity is the mean over the sensor readings and is set on the last entry,
                // which may be the standard; an empty list gives 0/0, which is NaN.
                List<SensorData> sensorList = (List<SensorData>) message.processedData;

                float averageHumidity = 0;

                for (int i = 0; i < sensorList.size(); i++) {
                    averageHumidity += sensorList.get(i).getHumidity();
                }

                averageHumidity = averageHumidity / sensorList.size();

                if (sampleList.size() > 0) {
                    sampleList.get(sampleList.size() - 1).setHumidity(averageHumidity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInterferogramReceived(SpectrumData data) {
        Log.d(getClass().getName(), "Data received: ");
        // Every scan is written to a log file before validation, so rejected scans also have a
        // file.
        NotificationsUtil.vibrate(this, 1);

        // create a log
        saveToFile(data);

        // Validation exists in black white and sampole scans
        if (!data.isCorrection()) {
            HardBobValidator.ValidationResult validation = data.getValidationResult();

            if (validation == null) {
                showMessage(getString(R.string.message_invalid_scan_no_validation));
                updateScanUI();
                return;
            }

            if (!validation.isValid()) {
                // if validation errors are ok even if it returns false
                String[] ignoreList = "b".equalsIgnoreCase(sampleTypeCode) ? getResources().getStringArray(R.array.ignored_hardbobs) : new String[0];

                for (String code : ignoreList) {
                    if (validation.errorCode.equals(code)) {
                        validation.errorCode = ""; // clear error code so passed validation
                        break;
                    }
                }
            }

            if (!validation.isValid()) {
                String message = HardBobValidator.getHardbobMessage(validation.errorCode);

                // When the device asks for a new background, the newest white is dropped only if
                // no sample has used it yet, i.e. there are more whites than samples.
                if (validation.repeatBackground && whiteList.size() > 0) {
                    if (whiteList.size() > sampleList.size()) {
                        // Remove last background and require new background
                        whiteList.remove(whiteList.size() - 1);
                    }
                }

                showMessage(message);
                updateScanUI();
                return;
            }

            lastValidationError = "";

            // get expected readingType (white, sample, standard)

            processScan(data);
        }
    }

    /**
     * Decides whether a validated scan is accepted: it rejects scans over the row limit, without a
     * reading type or of the wrong type, and otherwise stores it, persists the lists and updates
     * similarity and UI.
     */
    private void processScan(SpectrumData data) {
        // Ignore scans on the limit
        if (data.isWhite() && whiteList.size() >= getUiScanCount()) {
            showMessage(getString(R.string.message_white_limit));
            updateScanUI();
            return;
        }

        if (data.isSample() && getCompletedSampleCount() >= getUiScanCount()) {
            showMessage(getString(R.string.message_sample_limit));
            updateScanUI();
            return;
        }

        String expectedReadingType = "";

        Log.d(getClass().getName(), "Data received: " + data.getReadingType());

        if (TextUtils.isEmpty(data.getReadingType())) {
            handlerToast(getString(R.string.message_invalid_scan));
            Log.d(ScanSampleActivity.class.getName(), "Invalid scan reading type");
            updateScanUI();
            return;
        }

        // A background counts as done when one exists and backgrounds are reused, or when there
        // are more whites than samples; e.g. reuse off, 2 whites and 1 sample expects a sample.
        if ((reuseBackgroundScans == true && whiteList.size() > 0) || (whiteList.size() > sampleList.size())) {    // Black is done if
            if (sampleList.size() == 0) {
                // The standard is expected only as the first entry of the list; once a sample
                // exists a standard can no longer be added.
                if (!standardScanComplete && isStandardScanRequired()) {
                    // if no sample scan done, expect standard only
                    // Standard scan if no sample scan done today
                    expectedReadingType = "b";
                } else {
                    expectedReadingType = "s";
                }
            } else {
                expectedReadingType = "s";
            }
        } else {
            expectedReadingType = "w";      // expecting white
        }

        Log.d(GssBaseActivity.class.getSimpleName(), String.format("onInterferogramReceived: Expected scan: %s, Received scan: %s", expectedReadingType, data.getReadingType()));

        // Reading types are compared in lower case: w for white, b for standard, s for sample.
        if (!expectedReadingType.equals(data.getReadingType().toLowerCase())) {
            Log.d(ScanSampleActivity.class.getName(), "Wrong scan, expecting " + expectedReadingType + ", received " + data.getReadingType());
            // Wrong scan
            String message = String.format(getString(R.string.message_wrong_scan_type), expectedReadingType, data.getReadingType());
            handlerToast(message);

            updateScanUI();
            return;
        }

        // Add to scan lists
        if (data.isWhite()) {
            whiteList.add(data);
        } else if (data.isSample() || data.isStandard()) {
            sampleList.add(data);
        }

        // Storing the time means later sessions within 18 hours and on the same day do not ask for
        // a standard.
        if (data.isStandard()) {
            standardScanComplete = true;
            // set last hbob scan time to show HBOB not required for today
            getSharedPreferences().edit().putLong(LAST_STD_SCAN_TIME, System.currentTimeMillis()).apply();
        }

        saveScanCounts();

        if (data.isSample()) {
            runSimilarityCheck();
        }

        updateScanUI();
    }

    /**
     * Picks the most similar sample scans and shows them; also raises a throttled alert when
     * enough samples exist but too few are similar.
     */
    protected void runSimilarityCheck() {
        try {
            // With fewer than two entries there is nothing to compare, and the previous picks are
            // cleared.
            if (sampleList.size() < 2) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        txtSimilarScans.setText("");
                    }
                });

                similarScanIndices = new int[0];
                return;
            }

            List<SpectrumData> scans = new ArrayList<>(sampleList);

            // remove standard if in sample list
            if (scans.get(0).isStandard()) {
                scans.remove(0);
            }

            SpectrumData[] spectrumArray = new SpectrumData[scans.size()];
            scans.toArray(spectrumArray);

            // The size counts the standard too, so with exactly two entries no new picks are
            // computed and the earlier ones stay.
            if (sampleList.size() > 2) {

                // Asks for at most expectedScanCount picks, never more than the scans available.
                HardBobValidator.SimilarityResult result = HardBobValidator.calculateSimilarity(spectrumArray, Math.min(expectedScanCount, scans.size()));

                if (result.isSuccess()) {
                    similarScanIndices = result.getPickedIndices();
                    averagedSpectrum = result.getAveragedSpectrum();
                    final int[] tempArr = new int[similarScanIndices.length];

                    for (int i = 0; i < tempArr.length; i++) {
                        // Shown 1-based, matching the row numbers; e.g. picks [0, 2] show as 1 and
                        // 3.
                        tempArr[i] = similarScanIndices[i] + 1;
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            txtSimilarScans.setText(ArrayUtil.arrayToString(tempArr, 0, tempArr.length));
                        }
                    });
                } else {
                    similarScanIndices = new int[0];

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            txtSimilarScans.setText("");
                        }
                    });
                }
            }

            if (getCompletedSampleCount() >= expectedScanCount && similarScanIndices.length < expectedScanCount) {
                // Required scan count achieved but not similar ones.
                // show "Last Scan Required Message"
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shown at most once per 5000 ms; e.g. calls at 0 s and 3 s show one
                        // alert, and a call at 6 s shows a second one.
                        if (similarityAlertShowTime <= 0 || (System.currentTimeMillis() - similarityAlertShowTime) >= SIMILARITY_ALERT_DUPLICATE_TIMEOUT) {
                            similarityAlertShowTime = System.currentTimeMillis();
                            AlertDialogUtil.showMessage(ScanSampleActivity.this, getString(R.string.extra_scans_needed), "");
                        }
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void show(Context context) {
        // The intent carries no extras, so the screen opens without a sample type.
        Intent intent = new Intent(context, ScanSampleActivity.class);
        context.startActivity(intent);
    }

}
