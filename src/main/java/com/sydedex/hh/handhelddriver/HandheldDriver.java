/*
 * Connects to a handheld spectrometer over Bluetooth Classic or BLE, sends it framed one-byte
 * requests, and turns its reply stream back into decoded messages. Bytes from the Bluetooth driver
 * go through onDataReceived to one single-thread executor, where processReceivedData collects them
 * in inputBuffer, frames them, checks both checksums and hands each frame to HandheldInterpreter.
 * It then updates shared state (memory info, device info, calibration files, soil temperature),
 * records the message in HandheldMessageBuffer, answers with a status byte and notifies the
 * listeners. Interferogram parts are joined in incompleteSpectrum on the shared pool until the
 * last part arrives; processInterferogram then runs DSP and computes absorbance against the stored
 * background scan. The static instance always points at the newest driver, and the test methods
 * push mock scans through the same processing path.
 */
package com.sydedex.hh.handhelddriver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.sydedex.hh.handhelddriver.data.DeviceInfo;
import com.sydedex.hh.handhelddriver.data.EcData;
import com.sydedex.hh.handhelddriver.data.MemoryInfo;
import com.sydedex.hh.handhelddriver.data.SensorData;
import com.sydedex.hh.utils.ArrayUtil;
import com.sydedex.hh.utils.AsyncTaskUtil;
import com.sydedex.hh.utils.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import rallaro.spectrometerdsp.DSPActivity;
import rallaro.spectrometerdsp.DSPFileNameEnum;
import rallaro.spectrometerdsp.DSPFileParser;

public class HandheldDriver implements IBluetoothDriver.IConnectedListener, IBluetoothDriver.IDataReceivedListener {

    private static final String TAG = "HandheldDriver";

    /**
     * Monitor held while setRequest's background task sends a request and then updates
     * lastRequestTime and pendingScanRequest, so two requests queued close together cannot
     * interleave their send and their bookkeeping.
     */
    final Object lockSetRequestObject = new Object();


    //region Initialization

    Handler handler;
    /**
     * Newest driver; the constructor cancels, disconnects and clears the previous one before
     * replacing it. resetDeviceName and generateMetadataText read it statically, and
     * generateMetadataText dereferences it without a null check.
     */
    public static HandheldDriver instance;
    final int CONNECTION_TIMEOUT = 8000;
    /**
     * Used three ways: the pause between attempts in the tryConnect retry loop, the delay before a
     * reconnect after a failed connect, and the first delay of the receive watchdog for message
     * type 73.
     */
    final int RECONNECT_INTERVAL = 10000;
    /**
     * A frame that is still incomplete this many milliseconds after its first byte arrived is
     * dropped and answered with the single byte 0x15.
     */
    final int MESSAGE_TIMEOUT = 60000;
    /**
     * Number of samples in one full interferogram; parts are written one after another into an
     * array of this size, and mock spectra are read into arrays of this size before being trimmed.
     */
    final int INTERFEROGRAM_LENGTH = 8192;

    public String deviceName;
    String deviceAddress;
    Context context;
    /**
     * Time the first byte of the frame now being assembled arrived; 0 means no frame is in
     * progress. It is reset to 0 each time a frame completes or is dropped.
     */
    long messageStartTime = 0;
    /**
     * While set, the retry loop in tryConnect(String, String) keeps going and onConnectFailed
     * schedules another attempt; cancelConnect clears it.
     */
    boolean tryConnect = false;
    /**
     * When set, onDisconnected starts a new connection attempt through tryConnect().
     */
    boolean stayConnected = false;
    boolean isConnected = false;
    int inputBufferHeaderChecksum = 0;
    int inputBufferMessageBodyLength = 0;
    HandheldInterpreter interpreter = new HandheldInterpreter();
    long lastMessageReceptionTime = 0;
    long lastDataReceptionTime = 0;
    /**
     * Last request byte given to setRequest. It returns to RESPONSE_OK once a reply of the type
     * getExpectedMessageType maps it to arrives, and resendStatus repeats it while it is still
     * above RESPONSE_OK.
     */
    private byte statusResponse = HandheldInterpreter.RESPONSE_OK;
    /**
     * Picks the mock scan built by createTestInterferogram(): 87 gives index 1, 66 gives index 2,
     * any other value gives index 3.
     */
    public byte DEFAULT_SCAN_TYPE = 83;
    private boolean receivedDeviceSettings;
    private long scanRequestTime;
    /**
     * Set right after a request is sent and cleared on connect, disconnect, memory info and a
     * consumed ACK. While it is set, a leading 0x06 byte in the buffer counts as an ACK instead of
     * being purged as unrecognized data.
     */
    private boolean pendingScanRequest;
    /**
     * Received bytes not yet consumed by a complete frame. After each frame it is replaced by a
     * new stream holding only the bytes that follow that frame.
     */
    ByteArrayOutputStream inputBuffer;

    private MemoryInfo memoryInfo;
    private DeviceInfo deviceInfo;

    IBluetoothDriver btDriver;
    IBluetoothDriver.IConnectedListener connectionStatusChangedListener;
    IBluetoothDriver.IDataReceivedListener dataReceivedListener;
    ICommandReceivedListener commandReceivedListener;
    ICommandSentListener commandSentListener;

    /**
     * In this class onProgress reports stage 0 when a status message mentions preheating lights,
     * stage 1 with the count of body bytes received so far for a partial frame, and stage 2 with 0
     * when an interferogram part begins processing.
     */
    public interface ICommandReceivedListener {
        void onCommandReceived(HandheldInterpreter.HandheldMessage message);

        void onInterferogramReceived(SpectrumData spectrumData);

        void onUnrecognizedMessageReceived();

        void onScanLedOn();

        void onProgress(int stage, int amount);
    }

    /**
     * Called only after the Bluetooth driver reports that the bytes were sent.
     */
    public interface ICommandSentListener {
        void onCommandSent(byte[] data);
    }

    /**
     * Clears the static references to this driver and to DSPActivity; it does not disconnect or
     * remove listeners, which cancelConnect and clearCallbacks do.
     */
    public static void destroy() {
        instance = null;
        DSPActivity.destroy();
    }

    //endregion

    public HandheldDriver(Context context, boolean useBleMode) {
        // A previous driver is torn down first: its retry loop is stopped, its link closed and its
        // listeners dropped, so callbacks from its Bluetooth driver no longer reach any app
        // listener.
        if (instance != null) {
            instance.cancelConnect();
            instance.disconnect();
            instance.clearCallbacks();

            if (useBleMode && instance.mGattUpdateReceiver != null) {
                this.context.unregisterReceiver(instance.mGattUpdateReceiver);
            }

            instance = null;
        }

        this.useBleMode = useBleMode;

        instance = this;

        // DSP must exist before any scan is processed; it is created once here and recreated
        // lazily elsewhere when missing.
        if(DSPActivity.instance == null){
            new DSPActivity(context);
        }

        this.context = context;

        handler = new Handler(context.getMainLooper());

        HandheldMessageBuffer.context = context;

        // This driver registers itself as both the data and the connection listener of whichever
        // Bluetooth driver is chosen, so all traffic passes through onDataReceived and the
        // IConnectedListener methods below.
        if (useBleMode) {
            Log.d(TAG, "Starting Handheld Driver in BLE mode");
            BluetoothLeRxDriver ble = new BluetoothLeRxDriver(context);
            ble.setDataReceivedListener(this);
            ble.setConnectedListener(this);
            btDriver = ble;
        } else {
            Log.d(TAG, "Starting Handheld Driver in BT Classic mode");
            BluetoothDriver bt = new BluetoothDriver(context);
            bt.setConnectedListener(this);
            bt.setDataReceivedListener(this);
            btDriver = bt;
        }

        inputBuffer = new ByteArrayOutputStream();
    }

    /**
     * Makes one attempt with the stored name and address; setting the flag first lets
     * onConnectFailed schedule a retry if that attempt fails.
     */
    public void tryConnect() {
        tryConnect = true;
        this.connect(deviceName, deviceAddress);
    }

    /**
     * Starts a background loop that calls connect and then waits RECONNECT_INTERVAL, until a link
     * is up, cancelConnect clears the flag, or Bluetooth is off. Nothing starts when the handler
     * has been cleared by clearCallbacks.
     */
    public void tryConnect(final String deviceName, final String deviceAddress) {
        this.tryConnect = true;
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;

        if (handler == null) {
            return;
        }
        AsyncTaskUtil.runAsyncTask(AsyncTaskUtil.THREAD_POOL_EXECUTOR, new AsyncTaskUtil.IAsyncTaskJob() {
            @Override
            public void preWork() {

            }

            @Override
            public void doWork() {
                while (tryConnect && !isConnected() && isBluetoothOn()) {
                    connect(deviceName, deviceAddress);

                    try {
                        Thread.sleep(RECONNECT_INTERVAL, 0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void postWork() {

            }
        });
    }

    /**
     * Stops both the retry loop and the delayed retries from onConnectFailed, since both check the
     * flag before each attempt, then closes any open link.
     */
    public void cancelConnect() {
        tryConnect = false;

        if (isConnected()) {
            disconnect();
        }
    }

    public boolean isConnected() {
        return btDriver != null && btDriver.isConnected();
    }

    /**
     * True only while connect or connectWithDiscovery is running.
     */
    private boolean _isConnecting = false;

    public boolean isConnecting() {
        return _isConnecting;
    }

    /**
     * Requires a non-empty device name and DSP calibration files stored under that name; an empty
     * name, as left by resetDeviceName, always gives false.
     */
    public boolean isCalibrated() {

        return !TextUtils.isEmpty(deviceName) && hasCalibFiles(deviceName);
    }

    public void setPendingScanRequest(boolean pendingScanRequest) {
        this.pendingScanRequest = pendingScanRequest;
    }

    public boolean isPendingScanRequest() {
        return pendingScanRequest;
    }

    /**
     * DSP is recreated when it is missing or lost its context, so the lookup below never runs on a
     * null DSP object.
     */
    public boolean hasCalibFiles(String deviceName) {
        if(DSPActivity.instance == null || DSPActivity.instance.getContext()==null){
            new DSPActivity(context);
        }

        return DSPActivity.instance.hasCalibFiles(deviceName);
    }

    /**
     * Disconnects and empties the stored name, so isCalibrated reports false until a later connect
     * stores a name again.
     */
    public static void resetDeviceName() {

        if (HandheldDriver.instance != null) {
            if (HandheldDriver.instance.isConnected()) {
                HandheldDriver.instance.disconnect();
            }

            HandheldDriver.instance.deviceName = "";
        }
    }

    /**
     * The handler is cleared too; getHandler rebuilds it from the context on demand, while
     * tryConnect(String, String) does nothing as long as it stays null.
     */
    public void clearCallbacks() {
        this.dataReceivedListener = null;
        this.commandReceivedListener = null;
        this.connectionStatusChangedListener = null;
        this.handler = null;
    }

    //region Connection Management

    public boolean connect(String deviceName, String deviceAddress) {
        // A new link starts with no outstanding request, so no ACK is awaited from the previous
        // one.
        pendingScanRequest = false;

        if (isConnected()) {
            disconnect();
        }

        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;

        _isConnecting = true;

        // BLE needs an address; without one false is returned and the Bluetooth driver is not
        // called.
        if (useBleMode && TextUtils.isEmpty(deviceAddress)) {
            return false;
        } else {
            boolean connected = btDriver.connect(deviceName, deviceAddress);
            _isConnecting = false;
            return connected;
        }
    }

    /**
     * Same steps as connect, but the Bluetooth driver is asked to discover the device;
     * synchronized so two discovery connects cannot overlap.
     */
    public synchronized void connectWithDiscovery(final String deviceName, final String deviceAddress) {
        pendingScanRequest = false;

        if (isConnected()) {
            disconnect();
        }

        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;

        _isConnecting = true;

        if (useBleMode && TextUtils.isEmpty(deviceAddress)) {
            return;
        } else {
            btDriver.connectWithDiscovery(deviceName, deviceAddress);
        }

        _isConnecting = false;
    }

    public void disconnect() {
        btDriver.disconnect();
        _isConnecting = false;
        isConnected = false;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    //endregion

    //region Message sending

    public void sendStatus(byte command) throws IOException {
        // Sends one raw byte with no frame header or checksum, such as 0x15 after a checksum error
        // or a message's response byte after it was handled.
        Log.d(TAG, "sendStatus->" + command);
        byte[] data = new byte[]{command};
        sendData(data);
    }

    /**
     * Logs the first 20 bytes, and logs a calibration request or command when the bytes read as
     * text start with 0 or *; these checks change only the log, not what is sent.
     */
    public void sendData(byte[] data) throws IOException {
        Log.v(TAG, "sendData->" + ArrayUtil.arrayToString(data, 0, Math.min(data.length, 20)));

        String asStr = new String(data);
        Log.v(TAG, "asStr->" + asStr);

        if (asStr.startsWith("0")) {
            Log.i(TAG, "Sending calib request");
        } else if(asStr.startsWith("*")){
            Log.i(TAG, "Sending command: "+ asStr);
        }

        boolean success = btDriver.sendData(data);

        if (commandSentListener != null && success) {
            commandSentListener.onCommandSent(data);
        }

        // A failed send in BLE mode clears the isConnected field; isConnected() itself asks the
        // Bluetooth driver, so this does not change its result.
        if (!success && useBleMode) {
            isConnected = false;
        }
    }

    //endregion

    public long getInactiveTimeMillis() {

        // Integer.MIN_VALUE when not connected, otherwise milliseconds since the last complete
        // frame set latestAliveTime; before any frame this equals the current epoch time.
        if (!isConnected()) {
            return Integer.MIN_VALUE;
        } else {
            return System.currentTimeMillis() - latestAliveTime;
        }
    }

    public void createTestInterferogram() {
        int configIndex = DEFAULT_SCAN_TYPE==87?1:
                        DEFAULT_SCAN_TYPE==66?2:
                                3;

        // Sample and standard absorbance need a background, so without one the background mock
        // (index 1) is generated instead.
        if(getBackgroundSpectrum() == null){
            configIndex = 1;
        }

        createTestInterferogram( configIndex );
    }

    public void createTestInterferogram(int msgIndex) {
        createTestInterferogram(msgIndex, msgIndex);
    }

    /**
     * Builds a mock scan from the source for scanIndex and passes it through DSP, the message
     * buffer and the listeners as if it had been received. A background request (msgIndex 1) first
     * generates a correction scan (0, 0), so correction data is processed before the background.
     */
    public void createTestInterferogram(int msgIndex, int scanIndex) {

        if(msgIndex == 1){
            createTestInterferogram(0, 0);
        }

        Log.d(TAG, String.format("Generating mock scan %d-%d", msgIndex, scanIndex));

        double[] scanData = getTestScanSource(scanIndex);
        String scanType = "s";

        // Reading types by index: 0 gives c, 1 gives w, 2 gives b, any other gives s. For example,
        // createTestInterferogram(3) gives an s scan from scan3.txt or mock_sample1.
        if (msgIndex == 0) {
            scanType = "c";
        } else if (msgIndex == 1) {
            scanType = "w";
        } else if (msgIndex == 2) {
            scanType = "b";
        }

        SpectrumData data = new SpectrumData();
        data.setReadingType(scanType);

        // The background or standard is stored before DSP runs; processInterferogram works on this
        // same object, so it later holds the wavelength and spectrum it computes.
        if (msgIndex == 1) {
            setBackgroundSpectrum(data);
        } else if (msgIndex == 2) {
            setStandardSpectrum(data);
        }

        data.setInterferogramArr(scanData);

        // The return value is not used: DSP output is written into data itself, so if DSP fails
        // the listener still gets data, just without a wavelength or spectrum array.
        processInterferogram(data);

        HandheldInterpreter.HandheldMessage msg = interpreter.createUnrecognizedMessage(data);
        msg.messageType = HandheldInterpreter.HandheldMessageType.INTERFEROGRAM;
        msg.response = HandheldInterpreter.RESPONSE_OK;

        HandheldMessageBuffer.addMessage(msg);

        if (this.commandReceivedListener != null) {
            this.commandReceivedListener.onInterferogramReceived(data);
            this.commandReceivedListener.onCommandReceived(msg);
        }
    }

    /**
     * Same path as above with samples the caller supplies; unlike the index version, no correction
     * scan is generated before a background.
     */
    public void createTestInterferogram(int msgIndex, double[] scanData) {

        String scanType = "s";

        if (msgIndex == 0) {
            scanType = "c";
        } else if (msgIndex == 1) {
            scanType = "w";
        } else if (msgIndex == 2) {
            scanType = "b";
        }

        SpectrumData data = new SpectrumData();
        data.setReadingType(scanType);

        if (msgIndex == 1) {
            setBackgroundSpectrum(data);
        } else if (msgIndex == 2) {
            setStandardSpectrum(data);
        }

        data.setInterferogramArr(scanData);

        processInterferogram(data);

        HandheldInterpreter.HandheldMessage msg = interpreter.createUnrecognizedMessage(data);
        msg.messageType = HandheldInterpreter.HandheldMessageType.INTERFEROGRAM;
        msg.response = HandheldInterpreter.RESPONSE_OK;

        HandheldMessageBuffer.addMessage(msg);

        if (this.commandReceivedListener != null) {
            this.commandReceivedListener.onInterferogramReceived(data);
            this.commandReceivedListener.onCommandReceived(msg);
        }
    }

    /**
     * Replays a complete mock scan with its companion messages, in this order: the interferogram,
     * EC data, sensor data and device info. Each is added to HandheldMessageBuffer and passed to
     * the command listener. Returns the sample, or null if reading the resource fails.
     */
    public SpectrumData createTestScan(String sampleType, String sampleKind) {

        try {

            SpectrumData sample = getTestSample(sampleType, sampleKind);

            HandheldInterpreter.HandheldMessage msg = interpreter.createUnrecognizedMessage(sample);
            msg.messageType = HandheldInterpreter.HandheldMessageType.INTERFEROGRAM;
            msg.response = HandheldInterpreter.RESPONSE_OK;

            if (this.commandReceivedListener != null) {
                this.commandReceivedListener.onInterferogramReceived(sample);
                this.commandReceivedListener.onCommandReceived(msg);
            }

            HandheldMessageBuffer.addMessage(msg);

            HandheldInterpreter ih = new HandheldInterpreter();
            List<EcData> ecDataList = EcData.getTestEcDataList();
            msg = ih.createMessage(HandheldInterpreter.HandheldMessageType.EC_DATA, ecDataList, HandheldInterpreter.RESPONSE_OK);

            HandheldMessageBuffer.addMessage(msg);

            if (this.commandReceivedListener != null) {
                this.commandReceivedListener.onCommandReceived(msg);
            }

            List<SensorData> sensorDataList = SensorData.getTestSensorDataList();
            msg = ih.createMessage(HandheldInterpreter.HandheldMessageType.SENSOR_DATA, sensorDataList, HandheldInterpreter.RESPONSE_OK);

            HandheldMessageBuffer.addMessage(msg);

            if (this.commandReceivedListener != null) {
                this.commandReceivedListener.onCommandReceived(msg);
            }

            DeviceInfo deviceInfo = DeviceInfo.getTestDeviceInfo();
            msg = ih.createMessage(HandheldInterpreter.HandheldMessageType.SEND_DEVICE_INFO, deviceInfo, HandheldInterpreter.RESPONSE_OK);

            HandheldMessageBuffer.addMessage(msg);

            if (this.commandReceivedListener != null) {
                this.commandReceivedListener.onCommandReceived(msg);
            }

            return sample;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads a ready-made spectrum for kind soil, feed or feed_barley and type back, std or other.
     * Each line holds a wavelength and a value. A back scan becomes the stored background; any
     * other scan gets absorbance against that background, so a back scan must be loaded first.
     */
    protected SpectrumData getTestSample(String sampleType, String sampleKind) throws IOException {
        int resId = 0;

        if (sampleKind.equals("soil")) {

            if (sampleType.equals("back")) {
                resId = R.raw.soil_back;
            } else if (sampleType.equals("std")) {
                resId = R.raw.soil_back;
            } else {
                resId = R.raw.soil_sample;
            }

        } else if (sampleKind.equals("feed")) {
            if (sampleType.equals("back")) {
                resId = R.raw.feed_back;
            } else if (sampleType.equals("std")) {
                resId = R.raw.feed_std;
            } else {
                resId = R.raw.feed_sample;
            }
        } else if (sampleKind.equals("feed_barley")) {

            if (sampleType.equals("back")) {
                resId = R.raw.feed_back_barley;
            } else if (sampleType.equals("std")) {
                resId = R.raw.feed_std;
            } else {
                resId = R.raw.feed_sample_barley;
            }
        }

        // back maps to reading type w, std to b and anything else to s, matching the letters used
        // by createTestInterferogram.
        String type = sampleType.equals("back") ? "w" : sampleType.equals("std") ? "b" : "s";

        InputStream stream = context.getResources().openRawResource(resId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        List<Double> lines = new ArrayList<>();
        String line;

        double[] interferogram = new double[INTERFEROGRAM_LENGTH];
        double[] wavelength = new double[INTERFEROGRAM_LENGTH];
        double[] spectrum = new double[INTERFEROGRAM_LENGTH];

        int index = 0;

        while ((line = reader.readLine()) != null) {

            if (TextUtils.isEmpty(line)) {
                break;
            }

            String[] w = line.replace(",", ".").split("\\s");

            double waveLen = Double.parseDouble(w[0]);
            double spec = Double.parseDouble(w[1]);

            wavelength[index] = waveLen;
            spectrum[index] = spec;

            index++;
        }

        reader.close();

        // The arrays are cut to the number of lines read, e.g. 600 lines give 600 points. A file
        // with more than INTERFEROGRAM_LENGTH lines throws ArrayIndexOutOfBoundsException, which
        // the IOException handler in createTestScan does not catch.
        wavelength = Arrays.copyOf(wavelength, index);
        spectrum = Arrays.copyOf(spectrum, index);

        SpectrumData specData = new SpectrumData();
        specData.setReadingType(type);
        specData.setInterferogramArr(interferogram);
        specData.setWavelengthArr(wavelength);
        specData.setSpectrumArr(spectrum);

        // Absorbance at point i uses the background's spectrum at the same index, so the
        // background must have at least as many points as this scan.
        if (!specData.isWhite()) {
            int len = wavelength.length;
            double[] abs = new double[len];

            for (int i = 0; i < len; i++) {
                abs[i] = SpectrumData.getAbsorbance(backgroundSpectrum.getSpectrumArr()[i], specData.getSpectrumArr()[i]);
            }

            specData.setAbsorbanceArr(abs);

        } else {
            backgroundSpectrum = specData;
        }

        HardBobValidator.validate(specData);

        return specData;
    }

    /**
     * Reads one number per line, trimmed, until the first empty line. A file scan<N>.txt in the
     * LogUtil input folder takes priority when it is longer than 4 bytes. Otherwise the raw mock
     * resource for indexes 0 to 7 is used. Any failure, including an index with no resource,
     * returns null.
     */
    protected double[] getTestScanSource(int scanIndex) {

        try {
            File file = LogUtil.getFile("input", "scan"+scanIndex+".txt");

            InputStream stream;

            if(file != null && file.exists() && file.length()>4){
                stream = new FileInputStream(file);
            } else{
                int resId = 0;
                switch(scanIndex){
                    case 0:
                        resId = R.raw.mock_correction;
                        break;
                    case 1:
                        resId = R.raw.mock_background;
                        break;
                    case 2:
                        resId = R.raw.mock_standard;
                        break;
                    case 3:
                        resId = R.raw.mock_sample1;
                        break;
                    case 4:
                        resId = R.raw.mock_sample2;
                        break;
                    case 5:
                        resId = R.raw.mock_sample3;
                        break;
                    case 6:
                        resId = R.raw.mock_sample4;
                        break;
                    case 7:
                        resId = R.raw.mock_sample5;
                        break;
                }

                stream = context.getResources().openRawResource(resId);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            List<Double> lines = new ArrayList<>();
            String line;

            while ((line = reader.readLine()) != null) {

                if (TextUtils.isEmpty(line)) {
                    break;
                }

                lines.add(Double.parseDouble(line.trim()));
            }

            reader.close();

            double[] data = new double[lines.size()];

            for (int i = 0; i < lines.size(); i++) {
                data[i] = lines.get(i);
            }

            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //region Command handling

    public byte getRequest() {
        // Returns the last request still awaiting its reply, or RESPONSE_OK once the matching
        // reply has arrived.
        return statusResponse;
    }

    /**
     * Request 52 always sets sample state labdry; any other request takes the given state, or
     * field when it is empty. parseInterferogram tags the next interferogram with this state.
     */
    public synchronized void setRequest(byte request, String sampleState) {

        if (request == 52) {
            this.sampleState = "labdry";
        } else {

            if (TextUtils.isEmpty(sampleState)) {
                this.sampleState = "field";
            } else {
                this.sampleState = sampleState;
            }
        }

        Log.d(TAG, "Setting sample state as " + this.sampleState);

        setRequest(request);
    }

    /**
     * The request is recorded in statusResponse even when not connected, so resendStatus can
     * repeat it later. Bytes with no command letter below are recorded but nothing is sent.
     */
    public synchronized void setRequest(byte request) {
        Log.d(TAG, "Requested " + request);

        // Only fills an empty state; otherwise the state from the last setRequest(byte, String)
        // call is kept.
        if (TextUtils.isEmpty(this.sampleState)) {
            this.sampleState = request == 52 ? "labdry" : "field";
        }

        this.statusResponse = request;

        if (!isConnected()) {
            Log.wtf(TAG, "Not connected while trying to send a request!");
            return;
        }

        String command = null;

        // Request bytes 48, 51, 52, 53, 55 and 56 map to the one-letter commands C, W, R, S, D and
        // N.
        switch (request) {
            case 48:
                command = "C";
                break;
            case 51:
                command = "W";
                break;
            case 52:
                command = "R";
                break;
            case 53:
                command = "S";
                break;
            case 55:
                command = "D";
                break;
            case 56:
                command = "N";
        }

        Log.d(TAG, "setRequest: sending command " + command);

        if (command != null) {
            final byte commandByte = command.getBytes()[0];
            // Frame in the layout processReceivedData parses: start byte 42, type 68, body length
            // 0x0001 as two big-endian bytes, header checksum 69 = 68 ^ 0 ^ 1, one body byte, then
            // the body checksum, which for a single byte is that byte itself.
            final byte data[] = {42, 68, 0, 1, 69, commandByte, commandByte};

            AsyncTaskUtil.runAsyncTask(AsyncTask.THREAD_POOL_EXECUTOR, new AsyncTaskUtil.IAsyncTaskJob() {

                @Override
                public void preWork() {

                }

                @Override
                public void doWork() {
                    try {

                        long start = System.currentTimeMillis();
                        // Polls every 100 ms while the receive buffer holds a partial frame, so
                        // the request does not cut into an incoming message. After about 500 ms it
                        // sends anyway.
                        while (inputBuffer.size() > 0) {
                            Log.v(TAG, "setRequest: inputBuffer is busy");
                            AsyncTaskUtil.safeThreadSleep(100);

                            long timeSpent = System.currentTimeMillis() - start;

                            if (timeSpent > 500) {
                                break;
                            }
                        }

                        synchronized (lockSetRequestObject) {
                            Log.v(TAG, "setRequest: actually sending the request. PendingRequest="+pendingScanRequest+
                                    ". Time since last request is " + (System.currentTimeMillis() - lastRequestTime));
                            sendData(data);

                            lastRequestTime = System.currentTimeMillis();

                            // Set after sending so that the 0x06 ACK that follows is consumed by
                            // processReceivedData instead of being purged as an unrecognized byte.
                            pendingScanRequest = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void postWork() {

                }
            });
        }
    }

    /**
     * Repeats the last request while its reply has not arrived, that is while statusResponse is
     * still above RESPONSE_OK; once the reply has cleared it, nothing is sent.
     */
    public void resendStatus() {

        if (statusResponse > HandheldInterpreter.RESPONSE_OK) {
            setRequest(statusResponse);
        }
    }

    //endregion

    //region IConnectedListener
    @Override
    public void onConnected(String name) {
        // A fresh link has no outstanding request.
        pendingScanRequest = false;

        if (connectionStatusChangedListener != null) {
            connectionStatusChangedListener.onConnected(name);
        }
    }

    @Override
    public void onDisconnected() {
        // Cached device and memory info belong to the lost link; after this getDeviceInfo and
        // getMemoryInfo return empty objects until new messages arrive.
        deviceInfo = null;
        memoryInfo = null;
        pendingScanRequest = false;

        if (stayConnected) {
            tryConnect();
        }

        if (connectionStatusChangedListener != null) {
            connectionStatusChangedListener.onDisconnected();
        }
    }

    @Override
    public void onConnectFailed(Exception exception) {

        // While retrying is on and no link is up, one reconnect is scheduled RECONNECT_INTERVAL
        // later on the handler. If that attempt also fails and the Bluetooth driver reports it
        // here, another one is scheduled.
        if (tryConnect && !isConnected()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The retry loop may have connected meanwhile; that link is kept.
                    if (!isConnected()) {
                        connect(deviceName, deviceAddress);
                    }
                }
            }, RECONNECT_INTERVAL);
        }

        if (connectionStatusChangedListener != null) {
            connectionStatusChangedListener.onConnectFailed(exception);
        }
    }
    //endregion

    //region IDataReceivedListener
    final static Executor dataReceivedTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Each chunk, or null when leftover bytes must be framed again, is queued on the single
     * receive executor; the Bluetooth callback returns without waiting for parsing.
     */
    @Override
    public synchronized void onDataReceived(final byte[] data) {
        AsyncTaskUtil.runAsyncTask(dataReceivedTaskExecutor, () -> processReceivedData(data));
    }

    /**
     * Time the last request frame was sent; 0 until the first one.
     */
    private long lastRequestTime;

    /**
     * Appends the chunk and frames at most one message. Frame layout: byte 0 is 42, byte 1 the
     * type, bytes 2-3 the unsigned big-endian body length, byte 4 the XOR of bytes 1-3. Then come
     * the body and, when the length is above 0, one XOR byte over the body. Bytes after the frame
     * are requeued through onDataReceived(null).
     */
    private void processReceivedData(byte[] data) {

        long start = System.currentTimeMillis();

        // Static switch, off by default, that adds a 200 ms pause before each chunk is processed.
        if (useDelay) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A null or empty chunk adds nothing and only frames what is already buffered, as the
        // requeue at the end of this method relies on.
        if (data != null && data.length > 0) {
            lastDataReceptionTime = System.currentTimeMillis();

            try {
                inputBuffer.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.v(TAG, "onDataReceived-> null");
        }

        if (inputBuffer.size() <= 0) {
            return;
        }

        byte[] currentMessageArray = inputBuffer.toByteArray();

        // A buffer not starting with 42 is either a run of ACK bytes awaited after a request or
        // junk. An ACK run is reported as a HANDHELD_STATUS message plus onScanLedOn and framing
        // goes on with the rest; anything else clears the whole buffer.
        if (currentMessageArray[0] != 42) {
            boolean dataConsumed = false;

            // Check for ACK coming as an unhandled message
            if (pendingScanRequest && currentMessageArray[0] == 0x06) {
                Log.v(TAG, "Picking up and consuming ACK (6) from the left of "+currentMessageArray.length+" bytes.");

                if(currentMessageArray.length>1){
                    Log.v(TAG, "The next byte was "+currentMessageArray[1]);
                }

                pendingScanRequest = false;

                // Consume all incoming ACKs
                int index = 1;

                // Skips the whole run of ACK bytes. For example, 06 06 2A ... gives index 2, and
                // framing goes on from the 42.
                while (currentMessageArray.length > index && currentMessageArray[index] == 0x06) {
                    index++;
                }

                inputBuffer.reset();
                inputBuffer.write(currentMessageArray, index, currentMessageArray.length - index);
                currentMessageArray = inputBuffer.toByteArray();

                Log.v(TAG, "Consumed "+index+" ACK bytes from the stream.");
                HandheldInterpreter.HandheldMessage ackMessage = interpreter.createMessage(HandheldInterpreter.HandheldMessageType.HANDHELD_STATUS, (byte) 0x06, HandheldInterpreter.RESPONSE_OK);
                Log.d(TAG, String.format("onCommandReceived(%d): %s", ackMessage.id, ackMessage.messageType));

                if (commandReceivedListener != null) {
                    commandReceivedListener.onCommandReceived(ackMessage);
                }

                dataConsumed = true;

                if (commandReceivedListener != null) {
                    commandReceivedListener.onScanLedOn();
                }
            } else {
                Log.wtf(TAG, "Unrecognized message!");
                Log.wtf(TAG, ArrayUtil.arrayToString(currentMessageArray, 0, 10));

                if (commandReceivedListener != null) {
                    commandReceivedListener.onUnrecognizedMessageReceived();
                }
            }

            if (!dataConsumed) {
                // Purge the buffer
                inputBuffer.reset();
                return;
            }
        }

        // Marks the first byte of a new frame; the timeout checks below measure from here.
        if (messageStartTime <= 0) {
            messageStartTime = System.currentTimeMillis();
        }

        // If not enough bytes yet for a single command don't do anything
        if (currentMessageArray.length < 5) {
            return;
        }

        // Check header checksum
        byte headerChecksum = calculateChecksum(currentMessageArray, 1, 3);

        if (headerChecksum != currentMessageArray[4]) {
            Log.v(TAG, String.format("onDataReceived-> Message header checksum error: calculated=%d received=%d", headerChecksum, currentMessageArray[4]));
            inputBuffer.reset();

            messageStartTime = 0;

            try {
                sendStatus((byte) 0x15);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return;
        }

        // Gives 0 to 65535, e.g. length bytes 0x01 0x00 give 256. Only a failed read returns a
        // negative value, Short.MIN_VALUE, which the check below catches.
        int messageBodyLength = readUnsignedIntFromBytes(currentMessageArray, 2);

        if (messageBodyLength < 0) {
            messageStartTime = 0;
            Log.wtf(TAG, "messageBodyLength is negative!: " + messageBodyLength);
            String str = String.format("messageSoFar = %d %d %d %d %d",
                    currentMessageArray[0], currentMessageArray[1], currentMessageArray[2], currentMessageArray[3], currentMessageArray[4]);
            Log.wtf(TAG, str);
            str = String.format("messageSoFar in hex = %02X %02X %02X %02X %02X",
                    currentMessageArray[0], currentMessageArray[1], currentMessageArray[2], currentMessageArray[3], currentMessageArray[4]);
            Log.wtf(TAG, str);
            return;
        }

        // For type 73 each chunk posts a watchdog to the main handler, first run after
        // RECONNECT_INTERVAL. While bytes stay buffered it checks again every 500 ms, and once the
        // frame is older than MESSAGE_TIMEOUT it sends 0x15 and clears the buffer. runnableId only
        // numbers the log lines.
        if (currentMessageArray[1] == 73) {

            Runnable timeoutCheckerRunnable = new Runnable() {

                int runnableId = ++timeoutRunnableId;

                @Override
                public void run() {

                    if (!isConnected()) {
                        return;
                    }

                    if (inputBuffer.size() == 0 || messageStartTime == 0) {
                        return;
                    }

                    if (messageStartTime > 0 && System.currentTimeMillis() > messageStartTime + MESSAGE_TIMEOUT) {
                        Log.v(TAG, String.format("timeoutCheckerRunnable #%d: Message timed out. Trying to send NACK", runnableId));
                        try {
                            sendStatus((byte) 0x15);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        inputBuffer.reset();
                        messageStartTime = 0;
                    } else if (inputBuffer.size() > 0) {
                        getHandler().postDelayed(this, 500);
                    }
                }
            };

            getHandler().postDelayed(timeoutCheckerRunnable, RECONNECT_INTERVAL);
        }

        // A body of length n needs 5 + n + 1 bytes. For example, with n = 100, 106 bytes are
        // needed; with 60 buffered, progress reports 55 body bytes. The timeout is checked only
        // here and in the type 73 watchdog, so a stalled frame of another type waits for the next
        // chunk.
        if (messageBodyLength > 0 && currentMessageArray.length < 5 + messageBodyLength + 1) {

            if (messageStartTime > 0 && System.currentTimeMillis() > messageStartTime + MESSAGE_TIMEOUT) {
                inputBuffer.reset();

                try {
                    sendStatus((byte) 0x15);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                StringBuilder sb = new StringBuilder();

                for (int i = 5; i < currentMessageArray.length; i++) {
                    sb.append(String.format("%02X\n", currentMessageArray[i]));
                }

                Log.e(TAG, String.format("onDataReceived-> Message %c timed out after %d ms. (%d/%d bytes)",
                        currentMessageArray[1], (System.currentTimeMillis() - messageStartTime),
                        currentMessageArray.length - 5, messageBodyLength));
                messageStartTime = 0;

                if (commandReceivedListener != null) {
                    HandheldInterpreter.HandheldMessage msg = interpreter.createUnrecognizedMessage(String.format("Timeout occured after %d/%d bytes", currentMessageArray.length - 5, messageBodyLength));
                    commandReceivedListener.onCommandReceived(msg);
                    Log.d(TAG, String.format("onCommandReceived(%d): %s", msg.id, msg.messageType));
                }
            } else {

                if (commandReceivedListener != null) {
                    commandReceivedListener.onProgress(1, currentMessageArray.length - 5);
                }
            }

            return;
        }

        // XOR over the body bytes, compared with the byte right after the body. A mismatch drops
        // the buffer, sends 0x15 and reports an unrecognized message giving both values.
        if (messageBodyLength > 0) {
            byte bodyChecksum = calculateChecksum(currentMessageArray, 5, messageBodyLength);

            if (bodyChecksum != currentMessageArray[5 + messageBodyLength]) {
                Log.e(TAG, String.format("onDataReceived-> Message body checksum error: calculated=%d received=%d", bodyChecksum, currentMessageArray[5 + messageBodyLength]));
                inputBuffer.reset();

                messageStartTime = 0;

                try {
                    sendStatus((byte) 0x15);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (commandReceivedListener != null) {
                    HandheldInterpreter.HandheldMessage msg = interpreter.createUnrecognizedMessage(String.format("checksum error: calc: %d rec: %d",
                            bodyChecksum, currentMessageArray[5 + messageBodyLength]));
                    commandReceivedListener.onCommandReceived(msg);
                    Log.d(TAG, String.format("onCommandReceived(%d): %s", msg.id, msg.messageType));
                }

                return;
            }
        }

        lastMessageReceptionTime = System.currentTimeMillis();

        byte messageType = currentMessageArray[1];
        // A zero-length frame gives an empty body array.
        byte[] asArray = messageBodyLength > 0 ? Arrays.copyOfRange(currentMessageArray, 5, 5 + messageBodyLength) : new byte[]{};

        Log.v(TAG, String.format("onDataReceived-> Full Message: {command: %c, length: %d, body: %s}", messageType, messageBodyLength, new String(asArray)));
        messageStartTime = 0;

        byte[] remainingBytes = new byte[0];

        try {
            // Bytes after the checksum belong to the next frame. Example: 20 bytes with a 10-byte
            // body gives a start index of 16, leaving 4 carried-over bytes. A zero-length frame
            // has no checksum byte, so the next frame starts right after its header.
            int remainingBytesStartIndex = 5 + messageBodyLength + (messageBodyLength > 0 ? 1 : 0);
            remainingBytes = remainingBytesStartIndex < currentMessageArray.length ?
                    Arrays.copyOfRange(currentMessageArray, remainingBytesStartIndex, currentMessageArray.length) :
                    new byte[0];
        } catch (Exception e) {
            e.printStackTrace();
        }

        inputBuffer = new ByteArrayOutputStream();

        if (remainingBytes.length > 0) {
            try {
                inputBuffer.write(remainingBytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The interpreter picks the message type and the reply byte; the switch below can replace
        // both processedData and response.
        HandheldInterpreter.HandheldMessage message = interpreter.processMessage(messageType, asArray);

        Log.d(TAG, String.format("onDataReceived-> interpreted message={type=%s, processedData=%s, response=%d}", message.messageType, message.processedData, message.response));

        // A message of any other type drops a partly joined interferogram, so parts of an
        // interrupted scan are not merged with the parts of the next one.
        if (message.messageType != HandheldInterpreter.HandheldMessageType.INTERFEROGRAM) {
            incompleteSpectrum = null;
        }

        // Every complete frame counts as a sign of life; getInactiveTimeMillis measures from
        // latestAliveTime.
        isAlive = true;
        latestAliveTime = System.currentTimeMillis();

        Log.d(TAG, "onCommandReceived(): Received command " + message.messageType.name());

        switch (message.messageType) {
            case GET_STATUS:
                Log.w(TAG, "Received status check.");
                // A status check is always answered with RESPONSE_OK.
                message.response = HandheldInterpreter.RESPONSE_OK;

                break;
            case DEVICE_NAME:
                Log.w(TAG, "Received device name: " + message.processedData.toString());
                break;
            // Calibration files are saved under the connected device's name in the resolution
            // folder. The response becomes statusResponse, so the sendStatus step below sends the
            // current request byte, if positive, instead of the interpreter's reply.
            case CALIB_FILES:
                Log.w(TAG, "Received calibration files: " + message.processedData.toString());
                saveCalibrationFiles(context, deviceName, DSPFileParser.DSPFileFolder.DSP_FILE_FOLDER_RESOLUTION, (byte[]) message.processedData);
                message.response = this.statusResponse;
                break;
            // Correction files go to the correction folder; the interpreter's response is kept.
            case CORR_FILES:
                Log.w(TAG, "Received correction files: " + message.processedData.toString());
                saveCalibrationFiles(context, deviceName, DSPFileParser.DSPFileFolder.DSP_FILE_FOLDER_CORRECTION, (byte[]) message.processedData);
                break;
            case INTERFEROGRAM:
                Log.w(TAG, "Received interferogram: " + message.processedData.toString());

                if (commandReceivedListener != null) {
                    commandReceivedListener.onProgress(2, 0);
                }

                // The body is parsed on the shared pool, not on the single receive executor, so
                // the next parts can still be framed while DSP runs. parseInterferogram returns
                // null until the last part has arrived, and when DSP cannot process the scan.
                final byte[] f_intData = (byte[]) message.processedData;

                AsyncTaskUtil.runAsyncTask(AsyncTaskUtil.THREAD_POOL_EXECUTOR, new AsyncTaskUtil.IAsyncTaskJob() {
                    @Override
                    public void preWork() {

                    }

                    @Override
                    public void doWork() {
                        SpectrumData intObj = parseInterferogram(f_intData);
                        message.processedData = intObj;

                        if (intObj != null) {

                            if (commandReceivedListener != null) {
                                commandReceivedListener.onInterferogramReceived(intObj);
                            }
                        }
                    }

                    @Override
                    public void postWork() {

                    }
                });

                break;
            // The P2 serial number is passed to DSP, which stores it with the calibration files,
            // and the static firmwareVersion becomes mainboard/lightbulb.
            case SEND_MEMORY_INFO:
                Log.w(TAG, "Received memory info: " + message.processedData.toString());
                memoryInfo = (MemoryInfo) message.processedData;

                if(DSPActivity.instance == null){
                    new DSPActivity(context);
                }

                DSPActivity.instance.setP2ModuleId(memoryInfo.getP2SerialNumber());

                firmwareVersion = String.format("%s/%s",
                        memoryInfo.getFirmwareVersionMainboard(),
                        memoryInfo.getFirmwareVersionLightbulb());

                pendingScanRequest = false;
                break;
            case HANDHELD_STATUS:

                // A status whose text contains preheating lights is reported as progress stage 0.
                if(message.processedData.toString().contains("preheating lights")){

                    if(commandReceivedListener != null){
                        commandReceivedListener.onProgress(0, 0);
                    }
                }

                Log.w(TAG, "Received handheld status: " + message.processedData.toString());
                break;
            case EC_DATA:
                Log.w(TAG, "Received E/C data: " + message.processedData.toString());

                // The average EC temperature is stored with the time it arrived and read back by
                // getTemperature.
                List<EcData> ecDataList = (List<EcData>) message.processedData;
                soilTemperature = (float) new EcProcessor().getAverageTemperature(ecDataList);
                soilTempTime = System.currentTimeMillis();
                break;
            case SEND_DEVICE_SETTINGS:
                Log.w(TAG, "Received SEND_DEVICE_SETTINGS: " + message.processedData.toString());
                break;
            case RECEIVE_DEVICE_SETTINGS:

                // The device asks for settings and gets the fixed bytes from createDeviceSettings,
                // sent raw with no frame header.
                byte[] settings = createDeviceSettings();

                try {
                    sendData(settings);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Log.w(TAG, "Received RECEIVE_DEVICE_SETTINGS: " + message.processedData.toString());
                break;
            case SEND_DEVICE_INFO:
                Log.w(TAG, "Received SEND_DEVICE_INFO: " + message.processedData.toString());
                deviceInfo = (DeviceInfo) message.processedData;
                break;
            case SENSOR_DATA:
                Log.w(TAG, "Received SENSOR_DATA: " + message.processedData.toString());
                break;
            default:
                Log.e(TAG, "Unrecognized command: " + message.messageType);

                break;
        }

        // For an interferogram, processedData still holds the raw body here; the pool task
        // replaces it with the parsed SpectrumData, or null, whenever it finishes.
        HandheldMessageBuffer.addMessage(message);

        // Clears the request once its reply arrives: 48 expects CALIB_FILES, 51-53 INTERFEROGRAM,
        // 55 SEND_DEVICE_SETTINGS and 56 DEVICE_NAME. Other bytes map to GET_STATUS, which is
        // excluded, so a status check never clears them. For example, after 53 the first OK
        // interferogram part clears it.
        if (message.messageType != HandheldInterpreter.HandheldMessageType.GET_STATUS &&
                message.response == HandheldInterpreter.RESPONSE_OK &&
                getExpectedMessageType(statusResponse) == message.messageType) {
            statusResponse = HandheldInterpreter.RESPONSE_OK;
        }

        // A positive response is sent back as one raw byte; 0 or below sends nothing.
        if (message.response > 0) {
            try {
                sendStatus(message.response);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.v(TAG, "Message processed in " + (System.currentTimeMillis() - start));

        // The raw chunk is passed on; when this call re-framed leftover bytes, the chunk is null.
        if (dataReceivedListener != null) {
            dataReceivedListener.onDataReceived(data);
        }

        if (commandReceivedListener != null) {
            commandReceivedListener.onCommandReceived(message);
            Log.d(TAG, String.format("onCommandReceived(%d): %s", message.id, message.messageType));
        }

        // Process any bytes left over from the next message
        if (inputBuffer.size() > 0) {
            onDataReceived(null);
        }
    }

    //endregion

    //region Utilities

    public static boolean isHandheldDeviceName(String deviceName) {
        return true;
    }

    /**
     * Reads two bytes at off as a signed big-endian short, or Short.MIN_VALUE when fewer than two
     * are left.
     */
    private static short readIntFromBytes(byte[] arr, int off) {
        ByteArrayInputStream in = new ByteArrayInputStream(arr, off, 2);
        DataInputStream dataIs = new DataInputStream(in);

        try {
            return dataIs.readShort();
        } catch (IOException e) {
            e.printStackTrace();
            return Short.MIN_VALUE;
        }
    }

    /**
     * Same two bytes read as unsigned, 0 to 65535; the failure value, Short.MIN_VALUE (-32768), is
     * the only negative result.
     */
    private static int readUnsignedIntFromBytes(byte[] arr, int off) {
        ByteArrayInputStream in = new ByteArrayInputStream(arr, off, 2);
        DataInputStream dataIs = new DataInputStream(in);

        try {
            return dataIs.readUnsignedShort();
        } catch (IOException e) {
            e.printStackTrace();
            return Short.MIN_VALUE;
        }
    }

    public void listDevices() {

    }

    /**
     * Maps a request byte to the reply type that answers it; any unlisted byte maps to GET_STATUS.
     */
    protected static HandheldInterpreter.HandheldMessageType getExpectedMessageType(byte command) {

        HandheldInterpreter.HandheldMessageType expectedType = HandheldInterpreter.HandheldMessageType.GET_STATUS;

        if (command == 56) {
            expectedType = HandheldInterpreter.HandheldMessageType.DEVICE_NAME;
        } else if (command == 48) {
            expectedType = HandheldInterpreter.HandheldMessageType.CALIB_FILES;
        } else if (command == 51 || command == 52 || command == 53) {
            expectedType = HandheldInterpreter.HandheldMessageType.INTERFEROGRAM;
        } else if (command == 55) {
            expectedType = HandheldInterpreter.HandheldMessageType.SEND_DEVICE_SETTINGS;
        }

        return expectedType;
    }

    /**
     * XOR of messageLength bytes starting at start; for the request header, 68 ^ 0 ^ 1 = 69. A
     * length of 0 gives 0.
     */
    private static byte calculateChecksum(byte[] data, int start, int messageLength) {
        byte checksum = 0;

        for (int i = start; i < start + messageLength; i++) {
            checksum = (byte) (checksum ^ data[i]);
        }

        return checksum;
    }

    /**
     * The body holds five arrays and an optional sixth, each preceded by a signed 16-bit count:
     * floats first, then doubles. Everything is read before anything is saved, so a short or bad
     * body returns false with no file written.
     */
    private static boolean saveCalibrationFiles(Context context, String deviceName, DSPFileParser.DSPFileFolder dspFileFolder, byte[] data) {

        try {

            Log.d(TAG, "saveCalibrationFiles: data.length=" + data.length);

            DataInputStream dataIs = new DataInputStream(new ByteArrayInputStream(data));

            float[] c2Arr = readBinaryFileAsFloats(dataIs);
            double[] corrArr = readBinaryFileAsDoubles(dataIs);
            double[] paramConfArr = readBinaryFileAsDoubles(dataIs);
            double[] wavelengthCorrArr = readBinaryFileAsDoubles(dataIs);
            double[] wlCorrArr = readBinaryFileAsDoubles(dataIs);
            double[] saEnvelopeArr = null;

            try {
                // The sixth array is read only when bytes remain, and a failure reading it is
                // swallowed so the other five are still saved.
                if (dataIs.available() >= 1) {
                    saEnvelopeArr = readBinaryFileAsDoubles(dataIs);
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            Log.d(TAG, String.format("Received calib arrays: c2Arr: %d, corrArr: %d, paramConfArr: %d, wavelengthCorrArr: %d, wlCorrArr: %d, saEnvelopeArr: %d",
                    c2Arr.length, corrArr.length, paramConfArr.length, wavelengthCorrArr.length, wlCorrArr.length, (saEnvelopeArr!=null?saEnvelopeArr.length:0)));

            if(DSPActivity.instance == null){
                new DSPActivity(context);
            }

            // The device name is stored before the files, so the files are filed under the device
            // that sent them. The module ID its memory info gave is kept, since DSP needs it.
            DSPActivity.instance.saveDeviceName(deviceName, DSPActivity.instance.getP2ModuleId());
            DSPActivity.instance.saveCalibFile(dspFileFolder, DSPFileNameEnum.C2X, c2Arr);
            DSPActivity.instance.saveCalibFile(dspFileFolder, DSPFileNameEnum.CORR, corrArr);
            DSPActivity.instance.saveCalibFile(dspFileFolder, DSPFileNameEnum.PARAM_CONF, paramConfArr);
            DSPActivity.instance.saveCalibFile(dspFileFolder, DSPFileNameEnum.WAVE_LENGTH_CORR, wavelengthCorrArr);
            DSPActivity.instance.saveCalibFile(dspFileFolder, DSPFileNameEnum.WL_CORR, wlCorrArr);

            if(saEnvelopeArr != null && saEnvelopeArr.length>0){
                DSPActivity.instance.saveCalibFile(dspFileFolder, DSPFileNameEnum.SELF_APODIZATION_ENVELOPE, saEnvelopeArr);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads a signed 16-bit count, then that many 4-byte floats. A count above 32767 reads as
     * negative and the array allocation throws, which saveCalibrationFiles catches.
     */
    private static float[] readBinaryFileAsFloats(DataInputStream dataIs) throws IOException {
        short numberOfFloats = dataIs.readShort();
        float[] arr = new float[numberOfFloats];

        for (int i = 0; i < numberOfFloats; i++) {
            arr[i] = dataIs.readFloat();
        }

        return arr;
    }

    /**
     * Same layout with 8-byte doubles; a count of 3 uses 2 + 24 bytes.
     */
    private static double[] readBinaryFileAsDoubles(DataInputStream dataIs) throws IOException {
        short numberOfDoubles = dataIs.readShort();
        double[] arr = new double[numberOfDoubles];

        for (int i = 0; i < numberOfDoubles; i++) {
            arr[i] = dataIs.readDouble();
        }

        return arr;
    }

    /**
     * Counter shared by all watchdog runnables, used only to number their log lines.
     */
    static int timeoutRunnableId = 0;
    static boolean useDelay = false;

    // fields related to receiver data
    private volatile SpectrumData incompleteSpectrum;
    private volatile String sampleState;

    /**
     * The latest processed background (w) scan, or one set by the test methods; absorbance for
     * standards and samples is computed against it.
     */
    private SpectrumData backgroundSpectrum;
    private SpectrumData standardSpectrum;
    public long latestAliveTime;
    public boolean isAlive = false;
    /**
     * Average EC temperature from the last EC_DATA message; 0 until one arrives.
     */
    private float soilTemperature;
    private long soilTempTime;
    final int SCAN_REQUEST_ACK_TIMEOUT = 3000;
    private long scanRequestType = 49;
    private long scanAckTime = 0;
    private boolean isScanning = false;
    public static String firmwareVersion = "";
    final int REQUEST_MIN_INTERVAL = 3000;
    private boolean useBleMode = false;
    private BroadcastReceiver mGattUpdateReceiver = null;

    /**
     * Each part's body holds a scan-type byte, the part count, the part number counting from 0,
     * then 4-byte ints appended at the current write index. The first part creates the spectrum.
     * Later parts must give the same count, or joining restarts from this part. A part out of
     * sequence moves the write index to (INTERFEROGRAM_LENGTH / count) * number; with 4 parts,
     * part 2 after part 0 writes from 4096.
     */
    private SpectrumData parseInterferogram(byte[] data) {

        // Holds the same monitor as the synchronized methods of this object, so parse tasks posted
        // to the pool run one at a time and two parts never write the array together.
        synchronized (this) {

            try {
                long start = System.currentTimeMillis();
                DataInputStream dataIs = new DataInputStream(new ByteArrayInputStream(data));

                // Scan type, number of parts, current part number
                byte scanType = dataIs.readByte();
                byte numParts = dataIs.readByte();
                byte partNumber = dataIs.readByte();

                if (incompleteSpectrum == null) {
                    incompleteSpectrum = new SpectrumData();

                    incompleteSpectrum.setNumParts(numParts);
                    incompleteSpectrum.setCompletedParts(partNumber);
                    incompleteSpectrum.setReadingType(new String(new byte[]{scanType}));

                    incompleteSpectrum.setInterferogramArr(new double[INTERFEROGRAM_LENGTH]);
                    incompleteSpectrum.setCurrentInterferogramIndex(0);
                    incompleteSpectrum.setSampleState(sampleState);
                    Log.d(TAG, "receiving interferogram type: " + incompleteSpectrum.getReadingType());
                } else {
                    // A different scan type is only logged; the part is still joined to the
                    // current spectrum.
                    if (!incompleteSpectrum.getReadingType().toLowerCase().equals(new String(new char[]{(char) scanType}))) {
                        Log.wtf(TAG, String.format("Interferogram scan types do not match! Expecting %s, received %c", incompleteSpectrum.getReadingType(), scanType));
                    }

                    boolean error = false;

                    if (numParts != incompleteSpectrum.getNumParts()) {
                        Log.wtf(TAG, String.format("Interferogram part count do not match! Expecting %d, received %d", numParts, incompleteSpectrum.getNumParts()));
                        error = true;
                    }

                    if (partNumber != incompleteSpectrum.getCompletedParts() + 1) {
                        Log.wtf(TAG, String.format("Interferogram part numbers do not match! Expecting %d, received %d", partNumber, incompleteSpectrum.getCompletedParts()));
                        Log.wtf(TAG, "Interferogram Index is reset to " + (INTERFEROGRAM_LENGTH / numParts) * partNumber);
                        incompleteSpectrum.setCurrentInterferogramIndex((INTERFEROGRAM_LENGTH / numParts) * partNumber);
                    }

                    // After the part is discarded, the call runs again with no spectrum in
                    // progress, so it takes the first-part branch and recurses at most once.
                    if (error) {
                        incompleteSpectrum = null;

                        return parseInterferogram(data);
                    }

                    incompleteSpectrum.setCompletedParts(partNumber);
                }

                Log.d(TAG, String.format("part %d / %d", incompleteSpectrum.getCompletedParts() + 1, incompleteSpectrum.getNumParts()));

                if (incompleteSpectrum.getCompletedParts() == 3) {
                    incompleteSpectrum.getCompletedParts();
                }

                Log.v(TAG, String.format("Current interferogram index: %d", incompleteSpectrum.getCurrentInterferogramIndex()));
                int index = incompleteSpectrum.getCurrentInterferogramIndex();

                // Each sample is a signed 4-byte big-endian int stored as a double, written one
                // after another from index.
                while (dataIs.available() > 0) {
                    try {
                        if (incompleteSpectrum == null) {
                            Log.wtf(TAG, "incompleteSpectrum is NULL!!");
                        }

                        incompleteSpectrum.getInterferogramArr()[index++] = dataIs.readInt();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                dataIs.close();

                Log.v(TAG, String.format("Copied %d numbers to the interferogram array", index - incompleteSpectrum.getCurrentInterferogramIndex()));
                Log.v(TAG, String.format("Setting current index to %d", index));
                incompleteSpectrum.setCurrentInterferogramIndex(index);

                Log.v(TAG, String.format("processInterferogram numbers are read in %d ms.", (System.currentTimeMillis() - start)));

                // Part numbers count from 0, so with 4 parts the scan completes when part 3
                // arrives.
                if (incompleteSpectrum.getNumParts() == incompleteSpectrum.getCompletedParts() + 1) {
                    // A scan that DSP could not process (no calibration files, a DSP error) is no
                    // scan: null is returned, as for an incomplete one.
                    SpectrumData spectrumData = processInterferogram(incompleteSpectrum);
                    incompleteSpectrum = null;

                    return spectrumData;
                } else {
                    return null;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }


    /**
     * Runs DSP on a full interferogram and fills wavelength and spectrum into the same object.
     * Correction scans are returned without absorbance or validation. Standards and samples get
     * absorbance when a background exists, and a w scan becomes the new background. Returns null
     * when calibration files are missing, DSP fails or anything throws.
     */
    private synchronized SpectrumData processInterferogram(SpectrumData spectrumData) {

        try {
            long start = System.currentTimeMillis();

            Log.d(TAG, String.format("processInterferogram: processing a %s scan, background scan %s", spectrumData.getReadingType(), this.backgroundSpectrum == null ? "does not exist" : "exists"));

            if(DSPActivity.instance == null || DSPActivity.instance.getContext()==null){
                new DSPActivity(context);
            }

            if (!DSPActivity.instance.hasCalibFiles(deviceName)) {

                // The toast is posted to the handler because this method runs on background
                // threads.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "DSP calibration files are missing!", Toast.LENGTH_LONG).show();
                    }
                });

                return null;
            }

            double wl[] = new double[spectrumData.getInterferogramArr().length];
            double spr[] = new double[spectrumData.getInterferogramArr().length];

            // DSP gets a copy, so whatever it does to its input leaves the stored interferogram
            // unchanged.
            double[] intArr = Arrays.copyOf(spectrumData.getInterferogramArr(), spectrumData.getInterferogramArr().length);

            boolean isCsReset = spectrumData.isSample() || spectrumData.isStandard();

            if(!DSPActivity.instance.execute(spectrumData.isCorrection(), isCsReset, intArr, wl, spr)){
                Log.wtf(TAG, "Error in DSP!");
                return null;
            }

            int maxNonZeroValIndex = 0;

            // DSP fills wl and spr only partly; the arrays are cut after the last nonzero
            // wavelength. If index 900 is the last nonzero one, both get 901 points; if all are
            // zero, one point is kept.
            for(int i=0;i<wl.length;i++){
                if(wl[i] != 0){
                    maxNonZeroValIndex = i;
                }
            }

            Log.d(TAG, "processInterferogram: maxNonzeroIndex="+maxNonZeroValIndex);

            wl = Arrays.copyOf(wl, maxNonZeroValIndex+1);
            spr = Arrays.copyOf(spr, maxNonZeroValIndex+1);

            spectrumData.setWavelengthArr(wl);
            spectrumData.setSpectrumArr(spr);

            Log.d(TAG, String.format("DSP completed in %d ms.", (System.currentTimeMillis() - start)));

            if (spectrumData.isCorrection()) {
                Log.w(TAG, "Correction interferogram is received and processed");
                return spectrumData;
            } else if (this.backgroundSpectrum != null && (spectrumData.isStandard() || spectrumData.isSample())) {
                if (spectrumData.isStandard()) {
                    setStandardSpectrum(spectrumData);
                }

                int len = spectrumData.getWavelengthArray().length;
                double abs[] = new double[len];

                // Uses the background's spectrum at the same index, so a background with fewer
                // points throws ArrayIndexOutOfBoundsException, which the catch below turns into
                // null.
                for (int i = 0; i < len; i++) {
                    abs[i] = SpectrumData.getAbsorbance(backgroundSpectrum.getSpectrumArr()[i], spectrumData.getSpectrumArr()[i]);
                }

                spectrumData.setAbsorbanceArr(Arrays.copyOf(abs, maxNonZeroValIndex+1));

                Log.d(getClass().getName(), "Absorbance is set. First absorbance value is " + abs[0]);


                Log.d(TAG, String.format("processInterferogram completed in %d ms.", (System.currentTimeMillis() - start)));
            } else if (spectrumData.getReadingType().equals("w")) {
                this.backgroundSpectrum = spectrumData;
            }

            Log.d(TAG, String.format("processInterferogram completed in %d ms.", (System.currentTimeMillis() - start)));

            if(!spectrumData.isCorrection()){
                HardBobValidator.validate(spectrumData);
            }

            Log.d(TAG, String.format("Validation completed in %d ms.", (System.currentTimeMillis() - start)));

            return spectrumData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fixed 16-byte settings payload sent as the reply to RECEIVE_DEVICE_SETTINGS, with no frame
     * header or checksum.
     */
    public static byte[] createDeviceSettings() {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        new DataOutputStream(stream);

        stream.write(0x00);
        stream.write(0x40);
        stream.write(0x00);
        stream.write(0x00);
        stream.write(0x00);
        stream.write(0x08);

        stream.write(0x00);
        stream.write(0x0A);

        stream.write(0x00);
        stream.write(0x00);
        stream.write(0x00);
        stream.write(0x00);
        stream.write(0x00);
        stream.write(0x0A);
        stream.write(0x00);
        stream.write(0x00);

        return stream.toByteArray();
    }

    //endregion

    public boolean isBluetoothOn() {
        return btDriver.isBluetoothOn();
    }

    /**
     * Integer.MAX_VALUE until the first request has been sent, otherwise milliseconds since it was
     * sent.
     */
    public long getTimeSinceLastRequest() {

        if (lastRequestTime == 0) {
            return Integer.MAX_VALUE;
        } else {
            return System.currentTimeMillis() - lastRequestTime;
        }
    }

    /**
     * Needs both cached device info and a positive battery voltage, so info reporting 0 V counts
     * as none.
     */
    public boolean hasDeviceInfo() {
        return this.deviceInfo != null && this.deviceInfo.getBatteryVoltage() > 0;
    }

    public void resetBatteryLevel() {
        this.deviceInfo = null;
    }

    /**
     * 0 when no device info is cached, for example after a disconnect or resetBatteryLevel.
     */
    public int getBatteryPercentage() {

        if (this.deviceInfo != null) {
            return this.deviceInfo.getBatteryPercentage();
        }

        return 0;
    }

    /**
     * Truncates toward zero and reports 0 for any value of 0 or below, e.g. 23.7 gives 23.
     */
    public int getTemperature() {
        return soilTemperature>0?(int)soilTemperature:0;
    }

    /**
     * Never returns null: with nothing cached, a new empty DeviceInfo comes back each call, and
     * changes made to it are not kept.
     */
    public DeviceInfo getDeviceInfo() {
        if (this.deviceInfo == null) {
            return new DeviceInfo();
        } else {
            return this.deviceInfo;
        }
    }

    /**
     * Same rule as getDeviceInfo: a new empty MemoryInfo whenever nothing is cached.
     */
    public MemoryInfo getMemoryInfo() {
        if (this.memoryInfo == null) {
            return new MemoryInfo();
        } else {
            return memoryInfo;
        }
    }

    public static String generateMetadataText(String deviceSerialNumber,
                                              String sampleId,
                                              String standardSampleId,
                                              String sampleType,
                                              String sampleScanState,
                                              String environment,
                                              double latitude,
                                              double longitude,
                                              float ecValue,
                                              float soilTemperature
                                              ) {
        // Returns null without a sample id. The other values are filled from the arguments and the
        // static driver's memory info, so a null instance throws NullPointerException.
        if (sampleId == null) {
            return null;
        }

        // Locale.ENGLISH fixes the number format. The doubles and floats are turned into text
        // first, with any comma replaced by a dot, so they stay dotted for %s. IsStandard is
        // always false.
        String metaDataText = String.format(Locale.ENGLISH, "SampleId,%s" + "\n" +
                        "IsStandard,%s" + "\n" +
                        "Standard SampleId,%s" + "\n" +
                        "SensorName,rallaro" + "\n" +
                        "SampleType,%s" + "\n" +
                        "SampleScanState,%s" + "\n" +
                        "Environment,%s" + "\n" +
                        "InstrumentId,%s" + "\n" +
                        "Lat,%s" + "\n" +
                        "Long,%s" + "\n" +
                        "DeviceSerialNumber,%s" + "\n" +
                        "NumberOfScans,%d" + "\n" +
                        "Load_cycles,%d" + "\n" +
                        "FirmwareLightSource,%s" + "\n" +
                        "FirmwareMainBoard,%s" + "\n" +
                        "BurnTimeLightbulbs,%d" + "\n" +
                        "EcValue,%s" + "\n" +
                        "SoilTemperature,%s"
                , sampleId,
                "false",
                standardSampleId,
                sampleType,
                sampleScanState,
                environment,
                HandheldDriver.instance.getMemoryInfo().getSerialNumber(),
                ("" + latitude).replace(",", "."),
                ("" + longitude).replace(",", "."),
                deviceSerialNumber,
                HandheldDriver.instance.getMemoryInfo().getNumberOfScans(),
                HandheldDriver.instance.getMemoryInfo().getLoadCycles(),
                HandheldDriver.instance.getMemoryInfo().getFirmwareVersionLightbulb(),
                HandheldDriver.instance.getMemoryInfo().getFirmwareVersionMainboard(),
                HandheldDriver.instance.getMemoryInfo().getBurningTimeLightbulbs(),
                ("" + ecValue).replace(",", "."),
                ("" + soilTemperature).replace(",", "."));

        Log.d(TAG, "createMetadataText: \n" + metaDataText);

        return metaDataText;
    }

    /**
     * Writes CSV logs to log/neworder named after prefix, e.g. prefix 12 gives 12_ec.csv. Only EC
     * data (when the list is not empty), sensor data and device info are logged; device info
     * writes two files, the second holding its temperature.
     */
    public static void logMessage(HandheldInterpreter.HandheldMessage msg, int prefix){

        if(msg.messageType == HandheldInterpreter.HandheldMessageType.EC_DATA){

            if(msg.processedData != null && msg.processedData instanceof List){
                List<EcData> ecDataList = (List<EcData>) msg.processedData;
                String filename = String.format("%d_ec.csv", prefix);
                String text;

                if(ecDataList.size() > 0){
                    text = EcData.toLogString(ecDataList);
                    LogUtil.logText("log/neworder", filename, text);
                }
            }
        } else if(msg.messageType == HandheldInterpreter.HandheldMessageType.SENSOR_DATA){
            List<SensorData> ecDataList = (List<SensorData>) msg.processedData;
            String filename = String.format("%d_templb.csv", prefix);
            String text = SensorData.toLogString(ecDataList);
            LogUtil.logText("log/neworder", filename, text);
        } else if(msg.messageType == HandheldInterpreter.HandheldMessageType.SEND_DEVICE_INFO){

            DeviceInfo deviceInfo = (DeviceInfo) msg.processedData;
            String text = deviceInfo.toLogString();
            String filename = String.format("%d_device.csv", prefix);

            LogUtil.logText("log/neworder", filename, text);

            filename = String.format("%d_tempsw.csv", prefix);
            text = String.format("temp_sws,%d\n", deviceInfo.getTemperature());

            LogUtil.logText("log/neworder", filename, text);
        }
    }

    //region Helpers

    public HashMap<String, String> getBondedDevices() {

        return btDriver.getPairedDeviceList();
    }

    /**
     * Keys of the paired-device map that pass isHandheldDeviceName, in the map's own iteration
     * order.
     */
    public List<String> getPairedHhDevices() {

        HashMap<String, String> deviceMap = btDriver.getPairedDeviceList();

        List<String> list = new ArrayList<>();

        for (String deviceName : deviceMap.keySet()) {

            if (isHandheldDeviceName(deviceName)) {
                list.add(deviceName);
            }
        }

        return list;
    }

    //endregion

    //region Property Accessors and Modifiers

    public boolean isStayConnected() {
        return this.stayConnected;
    }

    public void setStayConnected(boolean stayConnected) {
        this.stayConnected = stayConnected;
    }

    public IBluetoothDriver getBluetoothDriver() {
        return btDriver;
    }

    public void setConnectionStatusChangedListener(IBluetoothDriver.IConnectedListener connectionStatusChangedListener) {
        this.connectionStatusChangedListener = connectionStatusChangedListener;
    }

    public void setDataReceivedListener(IBluetoothDriver.IDataReceivedListener dataReceivedListener) {
        this.dataReceivedListener = dataReceivedListener;
    }

    public ICommandReceivedListener getCommandReceivedListener() {
        return commandReceivedListener;
    }

    public void setCommandReceivedListener(ICommandReceivedListener commandReceivedListener) {
        this.commandReceivedListener = commandReceivedListener;
    }

    /**
     * Rebuilds the main-looper handler after clearCallbacks, so the receive watchdog can still
     * post even after the handler field was cleared.
     */
    public Handler getHandler() {

        if (handler == null && context != null) {
            handler = new Handler(context.getMainLooper());
        }

        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public boolean isBleMode() {
        return useBleMode;
    }

    public SpectrumData getBackgroundSpectrum() {
        return backgroundSpectrum;
    }

    public SpectrumData getStandardSpectrum() {
        return standardSpectrum;
    }

    public void setBackgroundSpectrum(SpectrumData spectrumData) {
        backgroundSpectrum = spectrumData;
    }

    public void setStandardSpectrum(SpectrumData spectrumData) {
        standardSpectrum = spectrumData;
    }

    //endregion
}
