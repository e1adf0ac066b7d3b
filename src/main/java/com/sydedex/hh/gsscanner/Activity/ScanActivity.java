/*
 * Runs one scanning session with a handheld spectrometer: first a background ("w") scan, then a
 * standard ("b") scan when one is due, then sample ("s") scans for the barcode passed in the
 * launching intent. onResume attaches this activity to the shared HandheldDriver as its
 * connection, data and command listener and connects if needed. updateScanUI then picks a request
 * code from whichever scan is still missing and sends it two seconds later. Each received
 * interferogram goes through validation in onInterferogramReceived and ordering checks in
 * processScan. Accepted samples feed runSimilarityCheck, whose picked indices and averaged
 * spectrum saveScanLogs packages when the session is completed or cancelled.
 */
package com.sydedex.hh.gsscanner.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddriver.EcProcessor;
import com.sydedex.hh.handhelddriver.HandheldDriver;
import com.sydedex.hh.handhelddriver.HandheldInterpreter;
import com.sydedex.hh.handhelddriver.HandheldMessageBuffer;
import com.sydedex.hh.handhelddriver.HardBobValidator;
import com.sydedex.hh.handhelddriver.IBluetoothDriver;
import com.sydedex.hh.handhelddriver.SpectrumData;
import com.sydedex.hh.handhelddriver.data.EcData;
import com.sydedex.hh.handhelddriver.data.SensorData;
import com.sydedex.hh.utils.AlertDialogUtil;
import com.sydedex.hh.utils.ArrayUtil;
import com.sydedex.hh.utils.AsyncTaskUtil;
import com.sydedex.hh.utils.LocationUtil;
import com.sydedex.hh.utils.LogUtil;
import com.sydedex.hh.utils.NotificationsUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScanActivity extends GssBaseActivity
        implements IBluetoothDriver.IConnectedListener,
        IBluetoothDriver.IDataReceivedListener,
        HandheldDriver.ICommandReceivedListener {
    /**
     * Equals 64,800,000 ms, compared in onCreate against the milliseconds elapsed since the stored
     * time of the last standard scan.
     */
    final long TIMEOUT_STANDARD_EXPIRE = 18 * 60 * 60 * 1000; //18 hours
    private Handler handler = new Handler();
    /**
     * SharedPreferences key holding the System.currentTimeMillis() value written when a standard
     * scan is accepted in processScan.
     */
    private static final String LAST_STD_SCAN_TIME = "lastScanTime";
    private static final String WHITE_LIST_KEY = "whiteList";
    private static final String SAMPLE_LIST_KEY = "sampleList";
    private static boolean reuseBackgroundScans;
    private String barcodeText;
    private String sampleTypeCode, sampleType, sampleSubType, sampleState, nutrecoBestMixId;
    TextView txtSimilarScans, txtWhiteScan, txtStandardScan, txtMinScanCount,
            txtExpectedScanCount;
    /**
     * Each holds the single accepted scan of its kind; processScan rejects any later scan of the
     * same kind, because once one is set the expected reading type moves on.
     */
    SpectrumData whiteScan, stdScan;
    SpectrumData averagedSpectrum;
    /**
     * Accepted sample scans in arrival order; EC and sensor messages annotate the last entry, and
     * similarity indices refer to positions in this list.
     */
    private List<SpectrumData> sampleList = new ArrayList<>();
    /**
     * Zero-based positions in sampleList picked by the last successful similarity run; emptied
     * when there are under two samples or the run fails.
     */
    int[] similarScanIndices = new int[0];
    /**
     * Counts interferograms received, including rejected ones, and is passed to
     * HandheldDriver.logMessage with each command.
     */
    int scanLogCount = 0;
    int expectedScanCount = 0, minScanCount = 0;
    boolean isStandardScanRequired = false;
    static boolean standardScanComplete;
    Button btnCompleteScan;
    TextView txtPairedDevice, txtScanProgress;
    /**
     * Reconnect presses since the last forced disconnect; on the third press the driver is
     * disconnected first and the count restarts.
     */
    int reconnectTryCount = 0;
    /**
     * Number of accepted sample scans, shown against the seek bar maximum (the expected scan
     * count).
     */
    int progressCounter = 0;
    SeekBar scanSeekBar;
    static final int SIMILARITY_ALERT_DUPLICATE_TIMEOUT = 5000;
    /**
     * Time in ms when the "extra scans needed" alert was last shown; 0 means never.
     */
    long similarityAlertShowTime = 0;
    private String environment = null;
    private String description;
    private String tmrData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the session parameters from the intent, decides whether a standard scan is due,
        // and loads the scan-count targets; if those targets cannot be loaded the user is told and
        // the activity finishes.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan);

        reuseBackgroundScans = true;
        barcodeText = getIntent().getStringExtra("barcodeText");
        sampleType = getIntent().getStringExtra("sampleType");
        sampleTypeCode = getIntent().getStringExtra("sampleTypeCode");
        sampleSubType = getIntent().getStringExtra("sampleSubType");
        sampleState = getIntent().getStringExtra("sampleState");
        environment = getIntent().getStringExtra("environment");
        description = getIntent().getStringExtra("description");
        tmrData = getIntent().getStringExtra("tmrData");
        nutrecoBestMixId = getIntent().getStringExtra("bestMixId");

        ((TextView) findViewById(R.id.txtBarcodeCode)).setText(barcodeText);

        // A missing preference defaults to 0, so a first run always exceeds the 18-hour window and
        // requires a standard scan.
        long lastScanTime = getSharedPreferences().getLong(LAST_STD_SCAN_TIME, 0);
        //Standard scans will be done once in every 18 hours
        long timeNow = System.currentTimeMillis();
        if (timeNow - lastScanTime > TIMEOUT_STANDARD_EXPIRE)
            isStandardScanRequired = true;
        else {
            // Even inside 18 hours a new standard scan is required when the day of the week
            // differs, e.g. last scan at 22:00 and now 07:00 the next day is only 9 hours but a
            // different day.
            Date dateLast = new Date(lastScanTime);
            Date today = new Date(System.currentTimeMillis());
            if (today.getDay() != dateLast.getDay())
                isStandardScanRequired = true;
        }
        txtExpectedScanCount = findViewById(R.id.txtExpectedScanCount);
        txtSimilarScans = findViewById(R.id.txtSimilarScans);
        txtWhiteScan = findViewById(R.id.txtWhiteScan);
        txtStandardScan = findViewById(R.id.txtStandardScan);
        btnCompleteScan = findViewById(R.id.btnCompleteScan);
        txtScanProgress = findViewById(R.id.txtScanProgress);
        txtMinScanCount = findViewById(R.id.txtMinScanCount);
        txtPairedDevice = findViewById(R.id.txtPairedDevice);
        scanSeekBar =  findViewById(R.id.scanSeekBar);
        // Returning true consumes every touch, so the bar only shows progress and the user cannot
        // drag it.
        scanSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });


        try {
            // Both counts come from the sample type, sub-type, state and mix id; any exception
            // here sends the user to the dialog below, which finishes the activity.
            expectedScanCount = getRequiredScanCount(sampleType, sampleSubType, sampleState, nutrecoBestMixId);
            txtExpectedScanCount.setText(expectedScanCount + "");
            minScanCount = getMinScanCount(sampleType, sampleSubType, sampleState, nutrecoBestMixId);
            txtMinScanCount.setText(minScanCount + "");
            txtPairedDevice.setText(getString(R.string.label_no_paired_device));

            // The bar's maximum is the expected sample count, so progress reads as accepted
            // samples out of expected.
            scanSeekBar.setMax(expectedScanCount);
            txtScanProgress.setText(String.format(getString(R.string.scan_process), progressCounter, scanSeekBar.getMax()));

            Log.d(GssBaseActivity.class.getSimpleName(),
                    String.format("ExpectedScanCount for device=%s, sampleType=%s, sampleSubType=%s, sampleState=%s is %d",
                            getDeviceName(), sampleType, sampleSubType, sampleState, expectedScanCount));
        } catch (Exception e) {
            e.printStackTrace();
            AlertDialogUtil.showMessage(ScanActivity.this,
                    getString(R.string.message_scan_requirements_not_set), "", new AlertDialogUtil.IAlertDialogAction() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
        }

        findViewById(R.id.btnReconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press tries to connect again; every third press also forces a disconnect
                // first, e.g. presses 1 and 2 only reconnect, press 3 disconnects, resets the
                // count and reconnects.
                reconnectTryCount++;
                //disconnect and reconnect
                if(reconnectTryCount >= 3) {
                    HandheldDriver.instance.disconnect();
                    reconnectTryCount = 0;
                }
                connect();

                // connect() works on a background thread, so this check usually sees the state
                // from before the new attempt; onConnected updates the UI once the link comes up.
                if(HandheldDriver.instance.isConnected())
                    updateScanUI();
            }
        });

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogUtil.showDialog(ScanActivity.this, getString(R.string.question_cancel_scan_question), "",
                        new AlertDialogUtil.IAlertDialogAction() {
                            @Override
                            public void run() {
                                try
                                {
                                    // Cancelling still packages the logs, but under a partial
                                    // order id and without averaged results.
                                    saveScanLogs(false);
                                }
                                catch (Exception ex){
                                    Log.d(getClass().getName(), "Error occured when deleting local batches from database!");
                                }
                                finish();
                            }
                        }, null);
            }
        });

        // The "b" type code turns on the validator mode used for that type.
        HardBobValidator.init("b".equalsIgnoreCase(sampleTypeCode));

        LinearLayout layoutMock = (LinearLayout) findViewById(R.id.layout_mockScan);
        if (layoutMock != null) {
            // Only certain test accounts see the mock-scan buttons, the similarity panel and the
            // manual UI refresh button.
            if ("testuser1".equals(getUserName())
                    || "qa.tester".equals(getUserName())
                    || getUserName().startsWith("devtest")) {
                layoutMock.setVisibility(View.VISIBLE);
                findViewById(R.id.layoutSimilarity).setVisibility(View.VISIBLE);
                findViewById(R.id.btnUpdateUi).setVisibility(View.VISIBLE);
            }
        }

        // Starts fetching a location; onResume finishes the activity if no last location is
        // available.
        LocationUtil.startGetLocation(this, 1, null);
        Log.d(getClass().getName(), "onCreate ended");
    }

    /**
     * Runs the blocking driver connect on the thread pool, and only when the driver is not already
     * connected.
     */
    protected void connect() {
        AsyncTaskUtil.runAsyncTask(AsyncTask.THREAD_POOL_EXECUTOR, new AsyncTaskUtil.IAsyncTaskJob() {
            @Override
            public void preWork() {

            }

            @Override
            public void doWork() {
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
     * Refreshes the indicators and, two seconds later, asks the device for the next scan: code 51
     * while no background scan exists, 52 while a standard scan is due and missing, otherwise 53.
     */
    protected void updateScanUI() {

        handler.post(new Runnable() {
            public void run() {
                    // doUpdateScanUI posts its drawable changes to the same handler, so they run
                    // after this runnable finishes.
                    doUpdateScanUI();

                    int request = 0;
                    if (whiteScan == null)
                    {
                        request = 51;

                        handler.post(new Runnable() {
                            public void run() {
                                txtWhiteScan.setBackground(getDrawable(R.drawable.curved_orange_custom_layout));

                            }
                        });
                    } else if (isStandardScanRequired && stdScan == null) {
                        request = 52;
                        handler.post(new Runnable() {
                            public void run() {
                                txtStandardScan.setBackground(getDrawable(R.drawable.curved_orange_custom_layout));

                            }
                        });
                    } else {
                        request = 53;
                    }

                    //Wait for while before requesting scan
                    if (request > 0) {
                        final int finalRequest = request;
                        handler.postDelayed( new Runnable() {
                            public void run() {

                                // The sample state goes along with the request code. The value is
                                // captured when the delayed runnable fires, two seconds after the
                                // code was chosen.
                                HandheldDriver.instance.setRequest((byte) finalRequest, sampleState);

                            }
                        }
                                , 2000);
                    }
                }
            });
    }

    @Override
    public void onScanLedOn() {

    }

    @Override
    public void onConnectFailed(Exception e) {

    }

    @Override
    public void onDataReceived(byte[] scannedData) {

    }

    @Override
    public void onProgress(int readCount, int totalExpected) {

    }

    @Override
    public void onCommandReceived(HandheldInterpreter.HandheldMessage message) {
        // Every command reaching this listener is logged with the current interferogram count
        // before it is handled.
        HandheldDriver.logMessage(message, scanLogCount);

        // While connected but not calibrated, code 48 is sent again on every incoming command, so
        // calibration is requested until the driver reports success.
        if(HandheldDriver.instance.isConnected() && !HandheldDriver.instance.isCalibrated()) {
            HandheldDriver.instance.setRequest((byte) 48);
        }

        // After correction files arrive, the next scan request waits one second so the device can
        // settle.
        if (message.messageType == HandheldInterpreter.HandheldMessageType.CORR_FILES) {
            //Correction files received, update the UI
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateScanUI();
                }
            }, 1000);
        }

        try {
            // EC readings only apply to the newest sample, and only once: a sample whose
            // conductivity is still 0 gets the standardized median EC and the average temperature,
            // otherwise the reading is logged and dropped.
            if(sampleList.size() > 0 && message.messageType == HandheldInterpreter.HandheldMessageType.EC_DATA) {
                SpectrumData lastSpectrum = sampleList.get(sampleList.size() - 1);

                if (lastSpectrum.isSample() && lastSpectrum.getConductivity() == 0) {
                    List<EcData> dataList = (List<EcData>) message.processedData;
                    double medianEc = new EcProcessor().getStandardizedMedian(dataList);
                    double avgTemp = new EcProcessor().getAverageTemperature(dataList);
                    lastSpectrum.setConductivity(medianEc);
                    lastSpectrum.setTemperature(avgTemp);
                } else {
                    Log.wtf("GssBaseActivity", "EC Conductivity was already set!");
                }

            } else if(message.messageType == HandheldInterpreter.HandheldMessageType.SENSOR_DATA) {
                // Humidity is the plain mean over the readings; an empty list gives 0/0, which is
                // NaN for a float, and that NaN is stored on the last sample if one exists.
                List<SensorData> sensorList = (List<SensorData>) message.processedData;
                float avgHumidity = 0;
                for (int k = 0; k < sensorList.size(); k++) {
                    avgHumidity += sensorList.get(k).getHumidity();
                }
                avgHumidity /= sensorList.size();

                if(sampleList.size() > 0) {
                    sampleList.get(sampleList.size() - 1).setHumidity(avgHumidity);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUnrecognizedMessageReceived() {

    }

    @Override
    public void onInterferogramReceived(SpectrumData data) {

        Log.d(getClass().getName(), "Data received: ");
        NotificationsUtil.vibrate(this, 1);
        scanLogCount++;

        //Check if interferogram failed to process - hardbob issue
        if (!data.isCorrection()) {

            HardBobValidator.ValidationResult validationResult = data.getValidationResult();

            // A scan with no validation result is rejected, and a new scan is requested right
            // away.
            if(validationResult == null) {
                showMessage(getString(R.string.message_invalid_scan_no_validation));
                updateScanUI();
                return;
            }

            //Check for known issue
            if (!validationResult.isValid()) {
                // For the "b" type code, error codes listed in the ignored_hardbobs resource are
                // blanked before the second isValid check; other type codes ignore nothing.
                String[] ignoredHardbobs;
                if("b".equalsIgnoreCase(sampleTypeCode))
                    ignoredHardbobs = getResources().getStringArray(R.array.ignored_hardbobs);
                else
                    ignoredHardbobs = new String[0];

                for(String hbError : ignoredHardbobs)
                    if(validationResult.errorCode.equals(hbError)) {
                        validationResult.errorCode = "";
                        break;
                    }
            }

            if (!validationResult.isValid()) {
                showMessage(HardBobValidator.getHardbobMessage(validationResult.errorCode));
                updateScanUI();
                return;
            }

            processScan(data);
        }
    }

    /**
     * Posts to the handler so it can be called from driver callbacks on any thread; a dialog that
     * fails to show is printed, not thrown.
     */
    protected void showMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialogUtil.showMessage(ScanActivity.this, message, "");
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onConnected(String deviceName) {
        // Waits three seconds after connecting before showing the device name and requesting the
        // next scan.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                txtPairedDevice.setText( getDeviceName());
                updateScanUI();
            }
        }, 3000);
    }

    @Override
    public void onDisconnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                txtPairedDevice.setText(getString(R.string.label_no_paired_device));
                updateScanUI();
            }
        });
    }

    /**
     * Bound from the layout; only visible once doUpdateScanUI decides enough similar samples
     * exist, and it asks for confirmation before close().
     */
    public void btnCompleteScan_click(View view) {


        AlertDialogUtil.showDialog(ScanActivity.this, getString(R.string.question_complete_scan), "", new AlertDialogUtil.IAlertDialogAction() {
            @Override
            public void run() {

                close();
            }
        }, null);
    }


    @Override
    protected void onResume() {
        // Without a last known location the scan cannot proceed, so the activity finishes before
        // touching the driver.
        super.onResume();

        try {
            if(LocationUtil.getLastLocation() == null) {
                Toast.makeText(this, getString(R.string.dialog_location_not_available), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // The lines below read HandheldDriver.instance right after this construction, so the
            // constructor is expected to set it.
            if (HandheldDriver.instance == null)
                new HandheldDriver(this, isBleModeEnabled());

            // Rebinding the listeners on each resume routes driver callbacks and handler posts to
            // this activity instance.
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
        catch(Exception e)
        {
            // Any failure while setting up the driver is reported as location service trouble and
            // ends the activity.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.message_location_service_not_accessible, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Packages one log entry for the session. With success=true it uses the barcode, appends
     * sample state and a timestamp to the order id, and averages EC, temperature and humidity over
     * the similar samples; otherwise it uses a partial order id and zeros.
     */
    private void saveScanLogs(boolean success) {

        String orderId = success ? barcodeText : HandheldMessageBuffer.newPartialOrderId();

        int scanCount = getCompletedSampleCount();

        double temp = 0;
        double humi = 0;
        double ec = 0;

        double[] absArr = null;
        if (success) {
            try {
                List<double[]> absArrs = new ArrayList<>();
                for (int i = 0; i < similarScanIndices.length; i++) {
                    // The offset getCompletedSampleCount() - sampleList.size() is 0 while
                    // getCompletedSampleCount returns sampleList.size(); a subclass override would
                    // shift which sample each picked index reads.
                    SpectrumData item = sampleList.get(similarScanIndices[i] + (getCompletedSampleCount() - sampleList.size()));
                    absArrs.add(item.getAbsorbanceArr());
                    temp += item.getTemperature();
                    humi += item.getHumidity();
                    ec += item.getConductivity();
                }

                // With no similar indices these divide 0.0 by 0 and yield NaN rather than
                // throwing.
                temp /= similarScanIndices.length;
                humi /= similarScanIndices.length;
                ec /= similarScanIndices.length;

                if(averagedSpectrum != null)
                    absArr = averagedSpectrum.getAbsorbanceArr();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (success) {

            // E.g. barcode ABC with state X becomes "ABC-X-<timestamp>"; the same string is passed
            // twice to packageLogs.
            orderId = String.format("%s-%s-%s", orderId, sampleState, LogUtil.getTimeStampString());
        }

        HandheldMessageBuffer.packageLogs(getStoredUserId(),
                getAppVersionCode(), getPartnerId(), getString(R.string.app_name), environment, orderId, getDeviceName(), sampleTypeCode, sampleSubType, sampleState, orderId,
                absArr, null, scanCount,
                ec, temp, humi, description, tmrData);

        if(success) {
            // Reads the newest packaged entry, which is the one just created above, and writes its
            // text as "<orderId>.txt" under "blobs".
            List<HandheldMessageBuffer.LogPackage> logs = HandheldMessageBuffer.getPackagedLogs();
            HandheldMessageBuffer.LogPackage log = logs.get(logs.size() - 1);
            LogUtil.logText("blobs", String.format("%s.txt", orderId), log.logText);
        }


    }

    /**
     * Saves the successful session, returns to HomeActivity with CLEAR_TOP and NEW_TASK so the
     * scan screens above it are removed, and finishes. All of this runs in postWork; the method
     * itself returns true right away.
     */
    protected boolean close()
    {
        AsyncTaskUtil.runAsyncTask(AsyncTask.SERIAL_EXECUTOR, new AsyncTaskUtil.IAsyncTaskJob() {

            @Override
            public void preWork() {

            }

            @Override
            public void doWork() {

        }

            @Override
            public void postWork() {



                saveScanLogs(true);
                Intent intent = new Intent(ScanActivity.this, HomeActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

        }
        });

        return true;

    }

    /**
     * Protected so subclasses can count completed samples differently; saveScanLogs and the
     * similarity checks all read it.
     */
    protected int getCompletedSampleCount(){
        return sampleList.size();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key acts like the on-screen back button: after confirmation it saves
        // partial logs and finishes, and returning true stops the default back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            //ask for cancelling the scan session
            AlertDialogUtil.showDialog(this, getString(R.string.question_cancel_scan_question), "", new AlertDialogUtil.IAlertDialogAction() {
                @Override
                public void run() {

                    try
                    {
                        saveScanLogs(false);
                    }
                    catch (Exception ex){
                        Log.d(getClass().getName(), "Error occured when deleting local batches from database!");
                    }
                    finish();

                }
            }, null);
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Applies the session order. Nothing is accepted before a background scan, samples are refused
     * once the list already exceeds expectedScanCount, and the reading type must match the step
     * due next. Accepted scans are stored and the next request goes out.
     */
    private void processScan(final SpectrumData scanData) {
        if (!scanData.isWhite() && whiteScan == null) {
            showMessage(getString(R.string.backgroundscan_missing));
            updateScanUI();
            return;
        }
        //Limit the number of sample scans
        else if ((scanData.isSample()) && sampleList.size() > expectedScanCount) {
            showMessage(getString(R.string.message_sample_limit));
            updateScanUI();
            return;
        }
        Log.d(getClass().getName(), "Data received: " + scanData.getReadingType());
        if(TextUtils.isEmpty(scanData.getReadingType())) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    showMessage(getString(R.string.message_invalid_scan));
                }
            });

            Log.d(ScanSampleActivity.class.getName(), "Invalid scan reading type");
            updateScanUI();
            return;
        }
        else {
            final String expectedReadingType;

            // The same order as updateScanUI's request codes: background, then standard if due,
            // then samples.
            if (whiteScan == null) {
                expectedReadingType = "w";
            } else if (isStandardScanRequired && stdScan == null) {
                expectedReadingType = "b";
            } else {
                expectedReadingType = "s";
            }

            Log.d(GssBaseActivity.class.getSimpleName(),
                    String.format("onInterferogramReceived: Expected scan: %s, Received scan: %s",
                            expectedReadingType, scanData.getReadingType()));

            //scan is wrong type, show warning
            if (!expectedReadingType.equals(scanData.getReadingType().toLowerCase())) {
                Log.d(ScanSampleActivity.class.getName(), "Wrong scan, expecting " + expectedReadingType + ", received " + scanData.getReadingType());
                String message = String.format(
                        getString(R.string.message_wrong_scan_type),
                        expectedReadingType,
                        scanData.getReadingType());

                showMessage(message);

                updateScanUI();
                return;
            }
        }

        //We only handle white and standard scans separately
        //since only 1 white scan is needed and 1 standard scan
        if (scanData.isWhite()) {
            whiteScan = scanData;

            handler.post(new Runnable() {
                @Override
                public void run() {

                    txtScanProgress.setText(String.format(getString(R.string.scan_process), progressCounter, scanSeekBar.getMax()));
                    Log.d(ScanSampleActivity.class.getName(), "Scan progress %" + progressCounter);
                }
            });

        } else if (scanData.isStandard()) {
            stdScan = scanData;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    txtScanProgress.setText(String.format(getString(R.string.scan_process), progressCounter, scanSeekBar.getMax()));
                    Log.d(ScanSampleActivity.class.getName(), "Scan progress %" + progressCounter);
                }
            });

        } else if (scanData.isSample()) {
            // Only samples move the progress counter; background and standard scans just refresh
            // the progress text.
            sampleList.add(scanData);

            progressCounter++;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    scanSeekBar.setProgress(progressCounter);
                    txtScanProgress.setText(String.format(getString(R.string.scan_process), progressCounter, scanSeekBar.getMax()));
                    Log.d(ScanSampleActivity.class.getName(), "Scan progress %" + progressCounter);
                }
            });
        }

        if (scanData.isStandard()) {
            // Storing the current time restarts the 18-hour and same-day window checked in
            // onCreate.
            isStandardScanRequired = false;
            getSharedPreferences().edit().putLong(LAST_STD_SCAN_TIME, System.currentTimeMillis()).apply();
        }

        if (scanData.isSample()) {
            runSimilarityCheck();
        }

        updateScanUI();
    }

    /**
     * Picks the mutually similar samples out of the collected ones and keeps their indices and
     * averaged spectrum. When enough samples exist but too few are similar, it warns that more
     * scans are needed, at most once per 5 seconds.
     */
    protected void runSimilarityCheck() {
        try {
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

            // The similarity calculation works on an array copy of the list.
            List<SpectrumData> clonedList = new ArrayList<>(sampleList);
            SpectrumData[] samples = new SpectrumData[clonedList.size()];
            clonedList.toArray(samples);

            if (sampleList.size() >= 2) {
                // The number to pick is capped by what has been collected, e.g. 5 expected with 3
                // samples asks for 3.
                HardBobValidator.SimilarityResult similarityResult =
                        HardBobValidator.calculateSimilarity(samples, Math.min(expectedScanCount, clonedList.size()));

                if (similarityResult.isSuccess()) {
                    similarScanIndices = similarityResult.getPickedIndices();
                    averagedSpectrum = similarityResult.getAveragedSpectrum();

                    //Show the 1-based indices of the list to the user:
                    final int[] tempArr = new int[similarScanIndices.length];

                    for (int i = 0; i < tempArr.length; i++)
                        tempArr[i] = similarScanIndices[i] + 1;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            txtSimilarScans.setText(ArrayUtil.arrayToString(tempArr,0,tempArr.length));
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

            // E.g. 5 expected with 5 samples but only 3 similar triggers the alert; scanning
            // continues and each new sample reruns this check.
            if (getCompletedSampleCount() >= expectedScanCount &&
                    similarScanIndices.length < expectedScanCount) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A second alert within 5000 ms of the last one is skipped, so fast
                        // repeated checks do not stack dialogs.
                        if (similarityAlertShowTime > 0 && (System.currentTimeMillis() - similarityAlertShowTime) <
                                SIMILARITY_ALERT_DUPLICATE_TIMEOUT)
                            return;

                        similarityAlertShowTime = System.currentTimeMillis();
                        AlertDialogUtil.showMessage(ScanActivity.this,
                                getString(R.string.extra_scans_needed), "");
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void show(Context context) {
        context.startActivity(new Intent(context, ScanActivity.class));
    }

    /**
     * Colours the background and standard indicators and, when the sample count reaches
     * expectedScanCount with at least minScanCount similar samples, fills the bar and shows the
     * complete button.
     */
    protected void doUpdateScanUI() {

        handler.post(new Runnable() {
            public void run() {
                txtWhiteScan.setBackground(whiteScan == null ? getDrawable(R.drawable.curved_gray_custom_layout)
                        : getDrawable(R.drawable.curved_custom_layout));

                // The standard indicator stays gray while a standard scan is still due and turns
                // to the done style once processScan clears the flag.
                txtStandardScan.setBackground(isStandardScanRequired ? getDrawable(R.drawable.curved_gray_custom_layout)
                        : getDrawable(R.drawable.curved_custom_layout));
            }
        });

        if (getCompletedSampleCount() >= expectedScanCount &&
                similarScanIndices.length >= minScanCount) {
            scanSeekBar.setProgress(scanSeekBar.getMax());
            Log.d(ScanSampleActivity.class.getName(), "Scan progress %" + progressCounter);
            btnCompleteScan.setVisibility(View.VISIBLE);
            return;
        }
    }

    /**
     * Layout-bound from the test panel; reruns the similarity check by hand and then requests the
     * next scan.
     */
    public void btnRecalculate_click(View view) {
        runSimilarityCheck();
        updateScanUI();
    }

    public void btnMockWhiteScan_click(View view) {
        sendMockScan(1);
    }

    public void btnMockSampleScan_click(View view) {
        // The sample button sends a standard mock while a standard scan is due and missing,
        // otherwise a sample mock.
        sendMockScan(isStandardScanRequired && stdScan == null ? 2 : 3);
    }
    /**
     * Codes 1, 2 and 3 map to "back", "std" and "sample" reading types. The driver builds a test
     * scan under a test device name, with validations turned off only around a standard mock.
     */
    protected void sendMockScan(final int scanType) {

        handler.post(new Runnable() {
            @Override
            public void run() {

                setDeviceName("SC_000X", "", "");
                String readingType = scanType == 1 ? "back" : (scanType == 2 ? "std" : "sample");
                String applicationType = isFeedApp() ? "feed" : "soil";

                if (scanType == 2) {
                    HardBobValidator.VALIDATIONS_ENABLED = false;
                }
                HandheldDriver.instance.createTestScan(readingType, applicationType);

                if (scanType == 2) {
                    HardBobValidator.VALIDATIONS_ENABLED = true;
                }
            }
        });
    }
}
