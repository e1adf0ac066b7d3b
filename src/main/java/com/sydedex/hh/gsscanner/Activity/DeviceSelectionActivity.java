/*
 * Lets the user pick a handheld Bluetooth device from a list of bonded and discovered devices,
 * connect to it, wait for its calibration and correction files, then disconnect and close the
 * screen. Row clicks start the work: bonded devices go straight to selectDevice, other devices go
 * through pairDevice first. Connecting runs on a thread-pool thread. Every user-visible change
 * goes through updateDialog, which posts to the UI-thread handler. The file flags, messageList and
 * lastMessageReceiveTime are written by onCommandReceived and read by the waiting loops in
 * selectDevice. The progress dialog has to be created by the row click before any connect path
 * runs, because each one reads it.
 */
package com.sydedex.hh.gsscanner.Activity;

import static com.sydedex.hh.utils.AsyncTaskUtil.runAsyncTask;
import static com.sydedex.hh.utils.AsyncTaskUtil.safeThreadSleep;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddriver.HandheldDriver;
import com.sydedex.hh.handhelddriver.HandheldDriver.ICommandReceivedListener;
import com.sydedex.hh.handhelddriver.HandheldInterpreter.HandheldMessage;
import com.sydedex.hh.handhelddriver.HandheldInterpreter.HandheldMessageType;
import com.sydedex.hh.handhelddriver.IBluetoothDriver.IBluetoothStatusChangedListener;
import com.sydedex.hh.handhelddriver.IBluetoothDriver.IConnectedListener;
import com.sydedex.hh.handhelddriver.IBluetoothDriver.IDeviceFoundListener;
import com.sydedex.hh.handhelddriver.IBluetoothDriver.IPairDeviceListener;
import com.sydedex.hh.handhelddriver.SpectrumData;
import com.sydedex.hh.utils.AlertDialogUtil;
import com.sydedex.hh.utils.AlertDialogUtil.IAlertDialogAction;
import com.sydedex.hh.utils.AsyncTaskUtil.IAsyncTaskSimpleJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import rallaro.spectrometerdsp.DSPActivity;

/**
 * Registers itself with the shared driver as the listener for device discovery, Bluetooth status
 * and incoming commands, so every callback below arrives on this activity.
 */
public class DeviceSelectionActivity extends GssBaseActivity implements
        IConnectedListener, IDeviceFoundListener, IBluetoothStatusChangedListener, ICommandReceivedListener {
    /**
     * Passed by show to startActivityForResult; callers compare their result code against it.
     */
    public static final int REQUEST_CODE = 316;
    /**
     * Longest time in milliseconds that selectDevice waits after it has explicitly asked for the
     * calibration files.
     */
    static final int CALIBRATION_TIMEOUT = 30000; //30 sec
    public static final String TAG = "DeviceSelectionActivity";
    /**
     * Bonded devices. loadDeviceList replaces the whole list, and the adapter reads it on every
     * call, so a new list is picked up after notifyDataSetChanged.
     */
    List<BtDevice> availableDeviceList = new ArrayList<BtDevice>();
    /**
     * Devices found by discovery. It is only ever appended to here, in onDeviceFound.
     */
    List<BtDevice> discoveredDeviceList = new ArrayList<BtDevice>();
    Button btnStartDiscovery;
    ListView list;
    ProgressDialog progressDialog;
    /**
     * Maps a device name to its address for both bonded and discovered devices. Because names are
     * the keys, a discovered device whose name is already present is ignored.
     */
    HashMap<String, String> deviceMap = new HashMap<String, String>();
    /**
     * Controls whether the adapter shows the second header row and its spinner.
     */
    boolean isDiscovering = false;
    HandheldDriver driver;
    DeviceListAdapter adapter;
    /**
     * The list row whose text equals this value shows the icon.
     */
    String currentDeviceName;
    Dialog calibDialog;

    /**
     * Set once the request byte has been sent; every connect path clears it.
     */
    boolean hasSentCalibRequest = false;
    /**
     * Set by onCommandReceived. The waiting loops in selectDevice poll this flag, and selectDevice
     * clears it after connecting.
     */
    boolean receivedCalFiles = false;
    boolean receivedCorrFiles = false;
    /**
     * Message types received since the last connect. Both connect paths replace it;
     * onCommandReceived creates it if a message arrives first.
     */
    List<HandheldMessageType> messageList;
    /**
     * Updated on every incoming message. The passive wait in selectDevice is measured from this
     * time, so each new message extends the wait.
     */
    long lastMessageReceiveTime = 0;

    /**
     * Extras are copied onto the intent only when they are non-null.
     */
    public static void show(Bundle extras, Activity activity) {
        Intent intent = new Intent(activity, DeviceSelectionActivity.class);
        if (extras != null)
            intent.putExtras(extras);

        activity.startActivityForResult(intent, REQUEST_CODE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_device_selection);

        // Created on the UI thread, so every runnable posted to it runs there; background work
        // uses it to reach the views.
        handler = new Handler();

        //Prepare the driver
        prepareHandheldDriver();


        //Get references for widgets
        btnStartDiscovery = findViewById(R.id.btnStartDiscovery);
        list = findViewById(R.id.list_device);
        adapter = new DeviceListAdapter();
        list.setAdapter(adapter);

        // A debug button is shown only for certain user names. It takes the first bonded device as
        // the selection without connecting, then finishes.
        if(getUserName().equals("j.doe") || getUserName().startsWith("testuser")) {
            findViewById(R.id.btnDbgSelectDevice).setVisibility(View.VISIBLE);
            findViewById(R.id.btnDbgSelectDevice).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no bonded devices, the debug click does nothing.
                    if (availableDeviceList.size() > 0) {
                        String name = availableDeviceList.get(0).deviceName + "";
                        setDeviceName(name, "", null);
                        finish();
                    }
                }
            });
        }


        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getItem returns null for both header rows, so clicks on headers are ignored.
                String item = (String) adapter.getItem(i);
                //Header item clicked
                if(item == null)
                    return;

                // Must exist before selectDevice or pairDevice runs: both read progressDialog, and
                // updateDialog drops every message while no dialog is showing.
                progressDialog = AlertDialogUtil.getProgressDialog(DeviceSelectionActivity.this, "", "", false);
                progressDialog.show();

                Log.v(TAG, "Progress dialog shown");

                //First, check if it is a paired device
                String deviceAddress = "";
                boolean isPaired = false;
                // The name is matched against bonded devices only; the first match supplies the
                // address.
                for (BtDevice btDevice : availableDeviceList) {
                    if (item.equals(btDevice.deviceName)) {
                        isPaired = true;
                        deviceAddress = btDevice.deviceAddress;
                        break;
                    }
                }

                // A bonded device is connected right away. Any other device is paired first, and
                // its onPaired callback then calls selectDevice.
                if (isPaired) {
                    selectDevice(item, deviceAddress);
                }
                else {
                    // The address discovery found (deviceMap): BLE pairs by it, and once paired
                    // it is used for the connection.
                    pairDevice(item, deviceMap.get(item));
                }
                Log.v(TAG, "progressBar.isShowing(): " + progressDialog.isShowing());
            }
        });
    }

    /**
     * Posts loadDeviceList to the UI thread so it can be called from updateDialog and from
     * onResume.
     */
    private void loadDeviceListHnd() {
        handler.post(new Runnable(){
            @Override
            public void run() {
                loadDeviceList();
            }
        });
    }

    /**
     * Rebuilds the bonded list from the driver and adds each entry to deviceMap. This makes
     * onDeviceFound skip those names, so a bonded device is not listed twice.
     */
    private void loadDeviceList() {
        availableDeviceList = new ArrayList<BtDevice>();
        HashMap<String, String> pairedDevices = driver.getBondedDevices();
        Set<String> keys = pairedDevices.keySet();

        for (String deviceName : keys) {
            availableDeviceList.add(new BtDevice(deviceName, pairedDevices.get(deviceName)));
            deviceMap.put(deviceName, pairedDevices.get(deviceName));
        }

        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Holds one row's name and address pair.
     */
    class BtDevice {

        public BtDevice(String deviceName, String deviceAddress) {
            this.deviceName = deviceName;
            this.deviceAddress = deviceAddress;
        }

        String deviceName;
        String deviceAddress;
    }


    /**
     * Reuses the shared driver instance when one exists and creates a new one otherwise.
     */
    public void prepareHandheldDriver() {
        if (driver == null)
            driver = HandheldDriver.instance;

        if (driver == null)
            driver = new HandheldDriver(this.getApplicationContext(), isBleModeEnabled());

        // Callbacks are cleared first; after that this activity receives the discovery, status and
        // command events.
        driver.clearCallbacks();


        driver.getBluetoothDriver().setDeviceFoundListener(this);
        driver.getBluetoothDriver().setStatusChangedListener(this);
        driver.setCommandReceivedListener(this);

        // If Bluetooth is off, this asks to turn it on; the discovery button makes the same check.
        if (!HandheldDriver.instance.getBluetoothDriver().isBluetoothOn()) {
            HandheldDriver.instance.getBluetoothDriver().turnBluetoothOn();
        }
    }

    @Override
    public void onCommandReceived(HandheldMessage msg) {
        // A message can arrive before either connect path has created the list.
        if (messageList == null)
            messageList = new ArrayList<>();
        messageList.add(msg.messageType);
        lastMessageReceiveTime = System.currentTimeMillis();

        if (msg.messageType == HandheldMessageType.CALIB_FILES) {
            receivedCalFiles = true;
        }
        else if (msg.messageType == HandheldMessageType.CORR_FILES) {
            receivedCorrFiles = true;
        }

        // Once both kinds of file have arrived, no further request is scheduled.
        if (receivedCalFiles && receivedCorrFiles) {

        }
        else {
            if (msg.messageType == HandheldMessageType.SEND_MEMORY_INFO) {
                Log.v(TAG, "SEND_MEMORY_INFO received, so requesting calib files now");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        driver.setRequest((byte) 48);
                        hasSentCalibRequest = true;
                    }
                }, 1500);
            }
        }

        // Completion is judged from the message history of this connection, not from the two
        // flags. The flags are reset only by selectDevice, while both connect paths reset
        // messageList.
        if (messageList.contains(HandheldMessageType.CALIB_FILES) && messageList.contains(HandheldMessageType.CORR_FILES)) {
            // The connectToDevice path depends on this to finish, because it has no polling loop
            // of its own. The activity closes one second after the success message.
            driver.disconnect();
            Log.d(TAG, "Calibration completed, disconnecting...");
            updateDialog(getString(R.string.message_device_finished), true, true, 1000);
        }
    }


    /**
     * Connects on a pool thread and retries once. On success it waits for messages, and ten
     * seconds later it offers the manual calibration popup. Completion is detected by
     * onCommandReceived, not here.
     */
    private void connectToDevice(final String deviceName, final String deviceAddress) {
        Log.v(TAG, "connectToDevice started, progressDialog.isShowing:" + progressDialog.isShowing());
        updateDialog(getString(R.string.message_connecting), false, false, 0);


        runAsyncTask(AsyncTask.THREAD_POOL_EXECUTOR, new IAsyncTaskSimpleJob() {
            @Override
            public void doWork() {
                // The device name is stored before connecting; it is cleared to empty if both
                // attempts fail.
                setDeviceName(deviceName, deviceAddress, null);

                Log.d(TAG, "Connecting to device " + deviceName);
                // Replaced before connecting so that messages from an earlier connection do not
                // count toward completion.
                messageList = new ArrayList<>();
                boolean isConnected = driver.connect(deviceName, deviceAddress);

                hasSentCalibRequest = false;

                //Try connecting 2 times!
                if (!isConnected || !driver.isConnected()) {
                    Log.d(TAG, "Connection attempt failed");

                    updateDialog(getString(R.string.message_connection_failed_trying), false, false, 0);
                    // The single retry comes four seconds later, so at most two attempts are made.
                    safeThreadSleep(3000 + 1000);
                    isConnected = driver.connect(deviceName, deviceAddress);
                    if (!isConnected || !driver.isConnected()) {
                        //Connection failed, give up
                        setDeviceName("", "", null);
                        updateDialog(getString(R.string.message_connection_failed), true, false, -1);
                        return;
                    }
                }
                {
                    DSPActivity.instance.resetFiles();

                    updateDialog(getString(R.string.message_connected_waiting_response), false, false, 0);
                    // The popup checks isConnected first, so it does nothing if onCommandReceived
                    // has already finished and disconnected.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showManualCalibrationPopup(deviceName);
                        }
                    }, 10000);
                }
                return;
            }
        });
    }

    /**
     * Runs on a pool thread in three phases: connect with one retry; wait passively while files
     * arrive; then send an explicit request and wait up to CALIBRATION_TIMEOUT. It always
     * disconnects at the end and judges the result by driver.isCalibrated.
     */
    private void selectDevice(final String deviceName, final String deviceAddress) {
        Log.v(TAG, "selectDevice started" + progressDialog.isShowing());
        updateDialog(getString(R.string.message_connecting), false, false, 0);

        runAsyncTask(AsyncTask.THREAD_POOL_EXECUTOR, new IAsyncTaskSimpleJob() {
            @Override
            public void doWork() {
                setDeviceName(deviceName, deviceAddress, null);

                Log.d(TAG, "Connecting to device");
                messageList = new ArrayList<>();
                boolean isConnected = driver.connect(deviceName, deviceAddress);

                //Try connecting 2 times!
                if (!isConnected || !driver.isConnected()) {
                    Log.d(TAG, "Connection attempt failed");
                    updateDialog(getString(R.string.message_connection_failed_trying), false, false, 0);
                    safeThreadSleep(3000 + 1000);
                    isConnected = driver.connect(deviceName, deviceAddress);
                    if (!isConnected || !driver.isConnected()) {
                        //Connection failed, give up
                        setDeviceName("", "", null);
                        updateDialog(getString(R.string.message_connection_failed), true, false, -1);
                        return;
                    }
                }
                //Just connected! Wait for calibration!
                lastMessageReceiveTime = System.currentTimeMillis();
                receivedCalFiles = false;
                receivedCorrFiles = false;
                hasSentCalibRequest = false;

                DSPActivity.instance.resetFiles();


                updateDialog(getString(R.string.message_waiting_calibration), false, false, 0);
                Log.v(TAG, "Waiting calib files");

                long connTime = System.currentTimeMillis();

                // An older message time is moved up to the connection time. Example: if the last
                // message was 20 seconds ago, the window ends 16 seconds from now; a message 10
                // seconds in moves the end to 26 seconds from now.
                if (lastMessageReceiveTime < connTime)
                    lastMessageReceiveTime = connTime;

                //Wait for maximum 16 second
                while (System.currentTimeMillis() < lastMessageReceiveTime + 16000) {
                    //If all calibration files have been received as expected
                    if (receivedCalFiles && receivedCorrFiles) {
                        Log.d(TAG, "Calibration completed, disconnecting...");
                        updateDialog(getString(R.string.message_device_finished), true, true, 1000);
                        driver.disconnect();
                        return;
                    }
                    safeThreadSleep(1000);
                }

                Log.v(TAG, "Manually request calib files");
                updateDialog(getString(R.string.message_waiting_calibration), false, false, 0);
                // Reached only when the passive window closed without both file sets having
                // arrived.
                driver.setRequest((byte) 48);

                Log.v(TAG, "Requested calib files");
                //Wait for maximum 30 sec
                long reqTime = System.currentTimeMillis();
                // Each pass sleeps two seconds, so the 30-second limit allows about 15 checks.
                while ((System.currentTimeMillis() - reqTime) <= CALIBRATION_TIMEOUT) {

                    if ((!receivedCalFiles || !receivedCorrFiles)) {
                        safeThreadSleep(2000);
                    }
                    else {
                        break;
                    }

                    //Stop waiting if the device dropped, the dialog was closed or all files arrived
                    if (!driver.isConnected() || !progressDialog.isShowing() || (receivedCalFiles && receivedCorrFiles))
                        break;
                }

                driver.disconnect();

                //Dead-line reached
                if(!driver.isCalibrated()) {
                    Log.d(TAG, "Device calibration timed out.");
                    setDeviceName("", "", null);
                    updateDialog(getString(R.string.message_calibration_timeout), true, false, -1);
                    return;
                }

                Log.d(TAG, "Calibration completed, disconnecting...");
                updateDialog(getString(R.string.message_device_finished), true, true, 1000);
            }
        });
    }


    /**
     * Pairs using the address found by discovery. Pairing failure, or a pair call that returns
     * false, ends the dialog with an alert. Success continues into selectDevice with the address
     * looked up from deviceMap.
     */
    private void pairDevice(final String deviceName, String deviceAddress) {
        Log.d(TAG, "pairDevice started");
        updateDialog(getString(R.string.message_device_pairing), false, false, 0);

        boolean pairing = driver.getBluetoothDriver().pair(deviceName, deviceAddress, new IPairDeviceListener() {

            @Override
            public void onUnpaired() {
                updateDialog(getString(R.string.message_device_pairing_failed), true, false, -1);
            }

            @Override
            public void onPaired(String pairedName) {
                Log.d(TAG, "onPaired -> " + deviceName);
                updateDialog(getString(R.string.message_device_pairing_done), false, false, 0);
                selectDevice(deviceName, deviceMap.get(deviceName));
            }
        });
        // A pairing that cannot start ends the dialog as a failed one does.
        if (!pairing) {
            updateDialog(getString(R.string.message_device_pairing_failed), true, false, -1);
        }
    }

    /**
     * Posts to the UI thread so worker threads can call it. A positive timeout dismisses the
     * dialog after that many milliseconds and may finish the activity; zero does the same
     * immediately; a negative value dismisses the dialog and shows the message as an alert,
     * ignoring closeActivity. For example, the failure paths pass -1, while success passes 1000
     * with closeActivity set.
     */
    private void updateDialog(final String message, final boolean closeDialog, final boolean closeActivity, final int timeoutBeforeCloseDialog) {
        handler.post(new Runnable(){
            @Override
            public void run() {
                // Also ignores any update that arrives after the dialog has been dismissed or
                // cancelled.
                if(progressDialog == null || !progressDialog.isShowing())
                    return;

                progressDialog.setMessage(message);
                if (closeDialog) {
                    // Each closing update reloads the bonded list, which picks up a newly paired
                    // device.
                    loadDeviceListHnd();
                    if (timeoutBeforeCloseDialog > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                if(closeActivity)
                                    finish();
                            }
                        }, timeoutBeforeCloseDialog);
                    } else if (timeoutBeforeCloseDialog == 0) {
                        progressDialog.dismiss();
                        if(closeActivity)
                            finish();
                    } else {
                        progressDialog.dismiss();
                        AlertDialogUtil.showMessage(DeviceSelectionActivity.this, message, "");
                    }
                }
            }
        });
    }

    /**
     * Works only while connected. After half a second it shows a dialog: accepting it requests the
     * files unless the driver already has them for this device, then shows the popup again five
     * seconds later; declining it reports failure, closes the dialog after one second and clears
     * the device name.
     */
    protected void showManualCalibrationPopup(final String deviceName) {
        if (!driver.isConnected()) return;

        updateDialog(getString(R.string.message_waiting_manual_calibration), false, false, 0);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                AlertDialogUtil.showDialog(DeviceSelectionActivity.this, getString(R.string.dialog_calibration_failed_try_manual), getString(R.string.dialog_title_calibration), new IAlertDialogAction() {
                    @Override
                    public void run() {
                        if (!driver.isConnected()) return;

                        if (driver.hasCalibFiles(deviceName)) {
                            return;
                        }
                        else {
                            driver.setRequest((byte) 48);
                            updateDialog(getString(R.string.message_waiting_calibration), false, false, 0);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showManualCalibrationPopup(deviceName);
                                }
                            }, 5000);
                        }
                    }
                }, new IAlertDialogAction() {
                    @Override
                    public void run() {
                        updateDialog(getString(R.string.message_calibration_failed), true, false, 1000);
                        setDeviceName("", "", null);
                    }
                });
            }
        }, 500);
    }

    /**
     * When Bluetooth is off, the first tap only turns it on, and a second tap is needed to search.
     * The button otherwise toggles discovery; starting it reloads the bonded list first.
     */
    public void btnStartDiscovery_click(View v) {
        if (!driver.getBluetoothDriver().isBluetoothOn()) {
            driver.getBluetoothDriver().turnBluetoothOn();
            return;
        }

        if (driver.getBluetoothDriver().isDiscovering()) {
            driver.getBluetoothDriver().cancelDiscovery();
            isDiscovering = false;
            adapter.notifyDataSetChanged();
            btnStartDiscovery.setText(getString(R.string.device_search_start));
        } else {
            loadDeviceList();
            driver.getBluetoothDriver().startDiscovery();
            isDiscovering = true;
            adapter.notifyDataSetChanged();
            btnStartDiscovery.setText(getString(R.string.device_search_stop));
        }
    }



    // IBluetoothStatusChangedListener methods
    @Override
    public void onStateChanged(int newState) {

    }




    // IConnectedListener

    @Override
    public void onConnected(String deviceName) {

    }


    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnectFailed(Exception exception) {
        Toast.makeText(this, getString(R.string.message_device_connection_failed) + exception.getMessage(), Toast.LENGTH_SHORT).show();
    }




    // IDeviceFoundListener

    @Override
    public void onDeviceFound(BluetoothDevice device) {
        // Nameless devices and names already in deviceMap are skipped, so each name is listed
        // once. The list refresh is posted to the handler.
        String deviceName = device.getName();
        if (!TextUtils.isEmpty(deviceName) && !deviceMap.containsKey(deviceName)) {
            discoveredDeviceList.add(new BtDevice(deviceName, device.getAddress()));
            deviceMap.put(deviceName, device.getAddress());
            handler.post(()-> adapter.notifyDataSetChanged());
        }
    }

    @Override
    public void onDiscoveryComplete() {
        // The second header stays visible after discovery ends only if something was found; its
        // spinner hides.
        btnStartDiscovery.setText(getString(R.string.device_search_start));
        isDiscovering = false;
        adapter.notifyDataSetChanged();
    }




    @Override
    public void onInterferogramReceived(SpectrumData spectrumData) {

    }

    @Override
    public void onScanLedOn() {

    }

    @Override
    public void onProgress(int current, int total) {

    }

    @Override
    public void onUnrecognizedMessageReceived() {

    }

    /**
     * Row layout: row 0 is the paired header, rows 1 to n are bonded devices, row n+1 is the
     * available header, and the discovered devices follow. Example: 2 bonded and 3 discovered give
     * 7 rows, with the discovered devices at rows 4 to 6.
     */
    private class DeviceListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The extra one is the paired-devices header.
            int c = availableDeviceList.size() + 1;

            // The second header counts only while discovering or once something has been found;
            // otherwise row n+1 is never requested.
            if(isDiscovering || discoveredDeviceList.size() > 0) {
                c++;
            }
            c += discoveredDeviceList.size();
            return c;
        }

        @Override
        public Object getItem(int i) {
            // Both header rows return null, which the click listener uses to ignore them.
            if (i == 0 || i == availableDeviceList.size() + 1) {
                return null;
            }

            if (i <= availableDeviceList.size()) {
                return availableDeviceList.get(i - 1).deviceName;
            }

            // Subtracting size plus two skips both headers. Example: with 2 bonded devices, row 4
            // maps to discovered index 0.
            return discoveredDeviceList.get(i - availableDeviceList.size() - 2).deviceName;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            LayoutInflater inf = LayoutInflater.from(DeviceSelectionActivity.this);
            View v = null;
            // A recycled row is reused, so every visibility is set again below for both row kinds.
            if (convertView != null)
                v = convertView;
            else
                v = inf.inflate(R.layout.device_list_item, null);

            ImageView imgItem = v.findViewById(R.id.imgIcon);
            TextView txtItemText = v.findViewById(R.id.txtItemText);
            TextView txtHeaderText = v.findViewById(R.id.txtHeaderText);
            ProgressBar progressBar = v.findViewById(R.id.progressBar);

            if (i == 0 || i == (availableDeviceList.size() + 1)) {
                imgItem.setVisibility(View.GONE);
                txtItemText.setVisibility(View.GONE);
                txtHeaderText.setVisibility(View.VISIBLE);
                // The spinner appears only on the second header, and only while discovering.
                progressBar.setVisibility(isDiscovering && i > 0 ? View.VISIBLE : View.GONE);
                txtHeaderText.setText(i == 0 ? getString(R.string.label_paired_devices) : getString(R.string.label_available_devices));
                return v;
            }

            // INVISIBLE rather than GONE keeps the icon's space, so the names stay aligned.
            imgItem.setVisibility(View.INVISIBLE);
            txtItemText.setVisibility(View.VISIBLE);
            txtHeaderText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            String item = (String)getItem(i);
            if(item != null && item.equals(currentDeviceName)) {
                imgItem.setVisibility(View.VISIBLE);
            }

            txtItemText.setText(item);
            return v;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the bonded list each time the screen becomes visible, so devices bonded while
        // away appear.
        loadDeviceListHnd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects the shared driver so a connection does not outlast this screen.
        if (HandheldDriver.instance.isConnected())
            HandheldDriver.instance.disconnect();
    }


}
