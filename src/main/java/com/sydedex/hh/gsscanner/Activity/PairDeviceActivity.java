/*
 * Lists bonded and discovered Bluetooth handhelds, connects to the one the user taps, and waits
 * until the device has sent both its calibration and correction files. A tap on an unpaired entry
 * goes through pairDevice, whose onPaired callback continues into selectDevice. selectDevice runs
 * on a pool thread: it connects with one retry, then polls flags that onCommandReceived sets as
 * driver messages arrive, and requests the files itself if they are late. Worker threads change
 * the UI only through updateDialog, which posts to the main handler and does nothing once the
 * progress dialog is no longer showing. The list rows come from availableDeviceList and
 * discoveredDeviceList, with a header row before each group.
 */
package com.sydedex.hh.gsscanner.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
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
import com.sydedex.hh.handhelddriver.HandheldInterpreter;
import com.sydedex.hh.handhelddriver.IBluetoothDriver;
import com.sydedex.hh.handhelddriver.SpectrumData;
import com.sydedex.hh.utils.AlertDialogUtil;
import com.sydedex.hh.utils.AsyncTaskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import rallaro.spectrometerdsp.DSPActivity;

/**
 * In prepareHandheldDriver, registers itself as the shared driver's device-found, status-change
 * and command listener.
 */
public class PairDeviceActivity extends GssBaseActivity
        implements IBluetoothDriver.IConnectedListener,
        IBluetoothDriver.IDeviceFoundListener,
        IBluetoothDriver.IBluetoothStatusChangedListener,
        HandheldDriver.ICommandReceivedListener
{

    /**
     * Request code that show(Bundle, Activity) passes to startActivityForResult, so the caller's
     * onActivityResult can recognise the result.
     */
    public static final int REQUEST_CODE = 316;

    /**
     * Launches DeviceSelectionActivity for a result under REQUEST_CODE and copies any extras from
     * bundle into it; a null bundle adds no extras.
     */
    public static void show(Bundle bundle, Activity activity)
    {
        Intent intent = new Intent(activity, DeviceSelectionActivity.class);

        if(bundle != null)
            intent.putExtras(bundle);

        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static final String TAG = "PairDeviceActivity";
    /**
     * Milliseconds (30 s) that selectDevice waits after it has requested the files explicitly.
     */
    static final int CALIBRATION_TIMEOUT = 30000;

    Button btnStartDiscovery;
    ListView list;
    ProgressDialog progressDialog;
    DeviceListAdapter adapter;
    /**
     * Bonded devices as name/address pairs; loadDeviceList replaces this list with a new one
     * rather than clearing it.
     */
    List<BtDevice> availableDeviceList = new ArrayList<>();
    /**
     * Devices found by discovery whose names were not yet in deviceMap; entries are only ever
     * added, so it grows across discovery runs.
     */
    List<BtDevice> discoveredDeviceList = new ArrayList<>();
    String currentDeviceName;
    HandheldDriver driver;
    /**
     * Name-to-address map for bonded and discovered devices. Because it is keyed by name, a second
     * discovered device with an already known name is ignored.
     */
    HashMap<String, String> deviceMap = new HashMap<>();
    boolean isDiscovering = false;
    /**
     * The three flags are written by the worker thread in selectDevice and by onCommandReceived;
     * the two file flags are reset before each wait in selectDevice.
     */
    boolean hasSentCalibRequest = false;
    boolean receivedCalFiles = false;
    boolean receivedCorrFiles = false;
    /**
     * Message types received since the last connect attempt; the completion check in
     * onCommandReceived reads this list rather than the flags.
     */
    List<HandheldInterpreter.HandheldMessageType> messageList;
    /**
     * Time of the most recent driver message. The first wait loop in selectDevice measures its 16
     * s window from this value, so each new message extends that wait.
     */
    long lastMessageReceiveTime = 0;
    Dialog calibDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_device);

        // Created on the main thread, so every runnable posted to it from the worker thread or
        // driver callbacks runs on the UI thread.
        handler = new Handler();

        // Must come before any list load, because loadDeviceList reads from driver.
        prepareHandheldDriver();

        btnStartDiscovery = findViewById(R.id.btnStartDiscovery);
        list = findViewById(R.id.list_device);
        adapter = new DeviceListAdapter();
        list.setAdapter(adapter);

        // Debug shortcut for specific users: pick the first paired device without connecting
        if(getUserName().equals("a.tester") || getUserName().startsWith("qauser"))
        {
            findViewById(R.id.btnDbgSelectDevice).setVisibility(View.VISIBLE);
            findViewById(R.id.btnDbgSelectDevice).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Depends on the list that onResume loads; with no bonded devices the button
                    // does nothing.
                    if(availableDeviceList.size() > 0)
                    {
                        BtDevice dev = availableDeviceList.get(0);
                        setDeviceName(dev.deviceName, dev.deviceAddress, "");
                        finish();
                    }
                }
            });
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String deviceName;
                String address = "";
                boolean paired = false;
                // getItem returns null for both header rows, so tapping a header opens no dialog.
                deviceName = (String)adapter.getItem(i);
                if (deviceName == null)
                    return;

                // The dialog must be showing before selectDevice or pairDevice runs, because
                // updateDialog drops every update while it is hidden, and the second wait loop in
                // selectDevice stops once it closes.
                progressDialog = AlertDialogUtil.getProgressDialog(PairDeviceActivity.this, "", "", false);
                progressDialog.show();
                Log.v(TAG, "Progress dialog shown");

                // A name found in availableDeviceList means the device is bonded, and its bonded
                // address is then used for the connection.
                for (BtDevice btDevice : availableDeviceList) {
                    if (deviceName.equals(btDevice.deviceName)) {
                        paired = true;
                        address = btDevice.deviceAddress;
                        break;
                    }
                }

                if (paired) {
                    selectDevice(deviceName, address);
                }
                else {
                    // The address discovery found (deviceMap): BLE pairs by it, and once paired
                    // it is used for the connection.
                    pairDevice(deviceName, deviceMap.get(deviceName));
                }

                Log.v(TAG, "progressBar.isShowing(): " + progressDialog.isShowing());
            }
        });

        findViewById(R.id.txtNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.txtNote).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Help dialog: OK dismisses it, and the link inside opens the general
                        // settings screen.
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PairDeviceActivity.this);
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.layout_dialog_having_issues, null);
                        dialogBuilder.setView(dialogView);
                        dialogBuilder.setTitle("");
                        dialogBuilder.setCancelable(true);

                        dialogBuilder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        TextView btnSendtoGeneralSettings = dialogView.findViewById(R.id.btnSendtoGeneralSettings);
                        btnSendtoGeneralSettings.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GeneralSettingsActivity.show(null, PairDeviceActivity.this);
                            }
                        });

                        dialogBuilder.show();
                    }
                });

            }
        });

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
    }

    /**
     * Posts loadDeviceList to the main handler, so the list the adapter reads is replaced only on
     * the UI thread.
     */
    private void loadDeviceListHnd()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                loadDeviceList();
            }
        });
    }

    private void loadDeviceList()
    {
        // Keys come from a HashMap, so bonded rows appear in no fixed order. deviceMap entries are
        // added or overwritten here but never removed.
        availableDeviceList = new ArrayList<>();

        HashMap<String, String> pairedDevices = driver.getBondedDevices();
        Set<String> deviceNameSet = pairedDevices.keySet();
        for(String deviceName: deviceNameSet)
        {
            availableDeviceList.add(new BtDevice(deviceName, pairedDevices.get(deviceName)));

            this.deviceMap.put(deviceName, pairedDevices.get(deviceName));
        }
        // The adapter does not exist yet if this runs before that point in onCreate.
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Reuses the shared HandheldDriver.instance when it exists, and otherwise creates a driver in
     * the BLE mode taken from settings. clearCallbacks runs first, so only this activity's
     * listeners stay registered.
     */
    public void prepareHandheldDriver()
    {
        if(driver == null)
            driver = HandheldDriver.instance;

        if(driver == null)
            driver = new HandheldDriver(getApplicationContext(), isBleModeEnabled());

        driver.clearCallbacks();
        driver.getBluetoothDriver().setDeviceFoundListener(this);
        driver.getBluetoothDriver().setStatusChangedListener(this);
        driver.setCommandReceivedListener(this);

        // If Bluetooth is off, only asks for it to be turned on; the discovery button performs the
        // same check again later.
        if(!HandheldDriver.instance.getBluetoothDriver().isBluetoothOn())
            HandheldDriver.instance.getBluetoothDriver().turnBluetoothOn();
    }

    /**
     * If the stored device name is no longer among the driver's paired handhelds, tells the user
     * and clears the stored name and address.
     */
    protected void checkIfCurrentDeviceIsPaired()
    {
        currentDeviceName = this.getDeviceName();
        if(!TextUtils.isEmpty(currentDeviceName)) {
            if (!HandheldDriver.instance.getPairedHhDevices().contains(currentDeviceName)) {
                AlertDialogUtil.showMessage( this, String.format(getString(R.string.dialog_device_unpaired), currentDeviceName), "");
                currentDeviceName = "";
                setDeviceName("", "", null);

            }
        }
    }

    /**
     * Connects the same way selectDevice does: the device name is stored first, the attempt is
     * retried once after 4 s, and the name is cleared if both attempts fail. Instead of polling,
     * it opens the manual-calibration prompt 10 s later and leaves completion to
     * onCommandReceived.
     */
    private void connectToDevice(final String deviceName, final String deviceAddress)
    {
        Log.v(TAG, "connectToDevice started, progressDialog.isShowing:" + progressDialog.isShowing());
        updateDialog(getString(R.string.message_connecting), false, false, 0);
        AsyncTaskUtil.runAsyncTask(AsyncTask.THREAD_POOL_EXECUTOR, new AsyncTaskUtil.IAsyncTaskSimpleJob()
        {
            @Override
            public void doWork()
            {
                setDeviceName(deviceName, deviceAddress, null);
                Log.d(TAG, "Connecting to device " + deviceName);

                messageList = new ArrayList<>();

                boolean result = driver.connect(deviceName, deviceAddress);

                hasSentCalibRequest = false;

                if (!result || !driver.isConnected()) {
                    Log.d(TAG, "Connection attempt failed");

                    updateDialog(getString(R.string.message_connection_failed_trying), false, false, 0);
                    AsyncTaskUtil.safeThreadSleep(4000);
                    if( !driver.connect(deviceName, deviceAddress) || !driver.isConnected()) {
                        setDeviceName("", "", null);
                        updateDialog(getString(R.string.message_connection_failed), true, false, -1);
                        return;
                    }
                }


                // Reached only after a successful connection, so a failed attempt leaves the
                // earlier files untouched.
                DSPActivity.instance.resetFiles();

                updateDialog(getString(R.string.message_connected_waiting_response), false, false, 0);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showManualCalibrationPopup(deviceName);
                    }
                }, 10000);
            }
        });
    }

    /**
     * Runs in three phases on a pool thread: connect with one retry after 4 s, wait passively for
     * both file types, then request them and wait up to CALIBRATION_TIMEOUT. The device name is
     * stored before connecting and cleared on every failure path.
     */
    private void selectDevice(final String deviceName, final String deviceAddress)
    {
        Log.v(TAG, "selectDevice started" + progressDialog.isShowing());
        updateDialog(getString(R.string.message_connecting), false, false, 0);
        AsyncTaskUtil.runAsyncTask(AsyncTask.THREAD_POOL_EXECUTOR, new AsyncTaskUtil.IAsyncTaskSimpleJob()
        {
            @Override
            public void doWork()
            {
                setDeviceName(deviceName, deviceAddress, null);
                Log.d(TAG, "Connecting to device");

                messageList = new ArrayList<>();
                boolean result = driver.connect(deviceName, deviceAddress);

                if (!result || !driver.isConnected()) {
                    Log.d(TAG, "Connection attempt failed");
                    updateDialog(getString(R.string.message_connection_failed_trying), false, false, 0);

                    AsyncTaskUtil.safeThreadSleep(4000);

                    if(!driver.connect(deviceName, deviceAddress) || !driver.isConnected()) {

                        setDeviceName("", "", null);

                        updateDialog(getString(R.string.message_connection_failed), true, false, -1);
                        return;
                    }
                }

                // Stamped before the flags are reset, so the passive window starts from a
                // successful connection even if no message arrives.
                lastMessageReceiveTime = System.currentTimeMillis();

                receivedCalFiles = false;
                receivedCorrFiles = false;
                hasSentCalibRequest = false;
                DSPActivity.instance.resetFiles();

                updateDialog(getString(R.string.message_waiting_calibration), false, false, 0);
                Log.v(TAG, "Waiting calib files");

                // Moves the window start to now if it is earlier. Example: stamped at T,
                // resetFiles finishes at T+2 s, so the start becomes T+2 s and the loop runs until
                // T+18 s unless a new message pushes the deadline later.
                long timeOutMarginTime = System.currentTimeMillis();
                if(lastMessageReceiveTime < timeOutMarginTime)
                    lastMessageReceiveTime = timeOutMarginTime;

                // The deadline is read again on every pass, so the loop keeps running for as long
                // as messages arrive less than 16 s apart.
                while(System.currentTimeMillis() < lastMessageReceiveTime + 16000)
                {
                    if (receivedCalFiles && receivedCorrFiles)
                    {
                        Log.d(TAG, "Calibration completed, disconnecting...");
                        updateDialog(getString(R.string.message_device_finished), true, true, 1000);
                        driver.disconnect();

                        return;
                    }

                    AsyncTaskUtil.safeThreadSleep(1000);
                }

                // Reaching this point means both file types did not arrive during the passive
                // window.
                Log.v(TAG, "Manually request calib files");
                updateDialog(getString(R.string.message_waiting_calibration), false, false, 0);
                driver.setRequest((byte) 48);
                Log.v(TAG, "Requested calib files");

                long startTime = System.currentTimeMillis();

                // Stops on timeout, on both files arriving, on a lost connection, or when the
                // dialog closes. Because it checks only between 2 s sleeps, it can run up to about
                // 2 s past CALIBRATION_TIMEOUT.
                while (true)
                {
                    if (System.currentTimeMillis() - startTime > CALIBRATION_TIMEOUT || (receivedCalFiles && receivedCorrFiles))
                        break;

                    AsyncTaskUtil.safeThreadSleep(2000);

                    if(!driver.isConnected())
                        break;

                    if(!progressDialog.isShowing())
                        break;

                    if (receivedCalFiles && receivedCorrFiles)
                        break;
                }

                driver.disconnect();

                // Success is judged by the driver's isCalibrated state after disconnecting, not by
                // the two flags. If onCommandReceived has already dismissed the dialog,
                // updateDialog drops these final messages.
                if (! driver.isCalibrated())
                {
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
     * deviceAddress comes from deviceMap. On success, onPaired looks the address up again by the
     * tapped name rather than by pairedName, then continues with the same flow as a tap on a
     * bonded device.
     */
    private void pairDevice(final String deviceName, final String deviceAddress)
    {
        Log.d(TAG, "pairDevice started");
        updateDialog(getString(R.string.message_device_pairing), false, false, 0);
        boolean pairing = driver.getBluetoothDriver().pair(deviceName, deviceAddress, new IBluetoothDriver.IPairDeviceListener()
        {
            @Override
            public void onPaired(String pairedName)
            {
                Log.d(TAG, "onPaired -> " + deviceName);
                updateDialog(getString(R.string.message_device_pairing_done), false, false, 0);
                selectDevice(deviceName, deviceMap.get(deviceName));
            }

            @Override
            public void onUnpaired()
            {
                updateDialog(getString(R.string.message_device_pairing_failed), true, false, -1);
            }
        });
        // A pairing that cannot start ends the dialog as a failed one does.
        if (!pairing)
            updateDialog(getString(R.string.message_device_pairing_failed), true, false, -1);
    }

    /**
     * timeoutBeforeCloseDialog controls closing. A value above 0 dismisses the dialog (and
     * finishes the activity if closeActivity is set) after that many milliseconds, 0 does so at
     * once, and a negative value dismisses the dialog and repeats msg in a separate alert,
     * ignoring closeActivity. Example: (true, true, 1000) shows the message, reloads the list, and
     * closes both 1 s later.
     */
    private void updateDialog(final String msg, final boolean closeDialog, final boolean closeActivity, final int timeoutBeforeCloseDialog)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Once the user cancels the dialog or an earlier close dismisses it, later calls
                // are dropped entirely, including any close or finish action they carry.
                if (progressDialog == null || !progressDialog.isShowing())
                    return;

                progressDialog.setMessage(msg);

                if (closeDialog)
                {
                    // Every close path reloads the bonded list, so a newly paired device appears
                    // with the paired group.
                    loadDeviceListHnd();
                    if (timeoutBeforeCloseDialog > 0)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progressDialog.dismiss();
                                if (closeActivity)
                                    finish();
                            }
                        }, timeoutBeforeCloseDialog);
                    }
                    else if (timeoutBeforeCloseDialog == 0)
                    {
                        progressDialog.dismiss();
                        if (closeActivity)
                            finish();
                    }
                    else
                    {
                        progressDialog.dismiss();
                        AlertDialogUtil.showMessage( PairDeviceActivity.this, msg, "");
                    }
                }
            }
        });
    }

    /**
     * If still connected, offers manual calibration 0.5 s later. Accepting sends the file request
     * unless the driver already holds the device's files, then shows this prompt again after 5 s.
     * Declining closes the dialog after 1 s and clears the stored device.
     */
    protected void showManualCalibrationPopup(final String deviceName)
    {
        if(!driver.isConnected())
            return;

        updateDialog(getString(R.string.message_waiting_manual_calibration), false, false, 0);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertDialogUtil.showDialog(PairDeviceActivity.this,
                                getString(R.string.dialog_calibration_failed_try_manual),
                                getString(R.string.dialog_title_calibration),
                                new AlertDialogUtil.IAlertDialogAction()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if(!driver.isConnected())
                                            return;

                                        if(driver.hasCalibFiles(deviceName))
                                            return;

                                        driver.setRequest((byte) 48);

                                        updateDialog(getString(R.string.message_waiting_calibration), false, false, 0);

                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showManualCalibrationPopup(deviceName);
                                            }
                                        }, 5000);
                                    }
                                },
                                new AlertDialogUtil.IAlertDialogAction()
                                {
                                    @Override
                                    public void run()
                                    {
                                        updateDialog(getString(R.string.message_calibration_failed), true, false, 1000);
                                        setDeviceName("", "", null);
                                    }
                                });
            }
        }, 500);
    }

    /**
     * When Bluetooth is off, the first press only asks to turn it on, so the user must press again
     * to search. Starting a search reloads the bonded list first, so deviceMap already holds
     * bonded names and onDeviceFound skips them.
     */
    public void btnStartDiscovery_click(View v)
    {
        if(!driver.getBluetoothDriver().isBluetoothOn())
        {
            driver.getBluetoothDriver().turnBluetoothOn();
            return;
        }

        if(driver.getBluetoothDriver().isDiscovering())
        {
            driver.getBluetoothDriver().cancelDiscovery();
            isDiscovering = false;
            adapter.notifyDataSetChanged();
            btnStartDiscovery.setText(getString(R.string.device_search_start));
        }
        else
        {
            loadDeviceList();
            driver.getBluetoothDriver().startDiscovery();
            isDiscovering = true;
            adapter.notifyDataSetChanged();
            btnStartDiscovery.setText(getString(R.string.device_search_stop));
        }
    }

    @Override
    public void onConnected(String serialNumber)
    {
    }

    @Override
    public void onConnectFailed(Exception ex)
    {
        // The exception message is appended directly after the localized text.
        Toast.makeText(PairDeviceActivity.this, getString(R.string.message_device_connection_failed) + ex.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Skips unnamed devices and any name already in deviceMap, whether it is bonded or was found
     * earlier. The adapter refresh is posted to the handler.
     */
    @Override
    public void onDeviceFound(BluetoothDevice btDev)
    {
        String name = btDev.getName();
        if(TextUtils.isEmpty(name))
            return;
        if(deviceMap.containsKey(name))
            return;

        discoveredDeviceList.add(new BtDevice(name, btDev.getAddress()));
        deviceMap.put(name, btDev.getAddress());

        handler.post(()->adapter.notifyDataSetChanged());
    }

    @Override
    public void onDiscoveryComplete()
    {
        // Clearing isDiscovering hides the spinner that getView shows on the second header.
        btnStartDiscovery.setText(getString(R.string.device_search_start));
        isDiscovering = false;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStateChanged(int state)
    {}

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloads the bonded list each time the screen returns to the front, for example after a
        // system pairing prompt or the settings screen.
        loadDeviceListHnd();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Disconnects the shared driver if it is still connected, so a cancelled flow does not
        // leave a live connection behind.
        if (HandheldDriver.instance.isConnected())
            HandheldDriver.instance.disconnect();
    }

    /**
     * Name and address pair used for both list groups.
     */
    class BtDevice
    {
        String deviceName;
        String deviceAddress;

        BtDevice(String deviceName, String deviceAddress)
        {
            this.deviceName = deviceName;
            this.deviceAddress = deviceAddress;
        }
    }

    private class DeviceListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // Example: 2 bonded devices while discovering with none found gives 1 + 2 + 1 + 0 = 4
            // rows, with row 0 as a header, rows 1–2 as bonded devices and row 3 as the second
            // header. The second header is omitted when not discovering and nothing has been
            // found.
            return 1 //header
                   + availableDeviceList.size() // items
                   + (isDiscovering || discoveredDeviceList.size() > 0 ? 1 : 0) // second header
                   + discoveredDeviceList.size(); // items
        }

        @Override
        public Object getItem(int position) {
            // Example: with 2 bonded and 3 discovered devices, position 3 is the second header and
            // positions 4–6 map to discovered indexes 4−2−2 = 0 through 2.
            if(position == 0 || position == 1 + availableDeviceList.size() /*second header*/)
                return null;

            if(position <= availableDeviceList.size())
                return availableDeviceList.get(position- 1/*header*/).deviceName;

            return discoveredDeviceList.get(position
                                           - availableDeviceList.size() //pos - available size
                                           - 2 // both headers
                                           ).deviceName;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled views may have been headers before, so each branch sets the visibility of
            // all four child views.
            LayoutInflater inflater = LayoutInflater.from(PairDeviceActivity.this);
            if(convertView == null)
                convertView = inflater.inflate(R.layout.device_list_item, null);

            ImageView imgIcon = convertView.findViewById(R.id.imgIcon);
            TextView txtItemText = convertView.findViewById(R.id.txtItemText);
            TextView txtHeaderText = convertView.findViewById(R.id.txtHeaderText);
            ProgressBar progressBar = convertView.findViewById(R.id.progressBar);

            if(position == 0 || position == 1 + availableDeviceList.size())
            {
                imgIcon.setVisibility(View.GONE);
                txtItemText.setVisibility(View.GONE);
                txtHeaderText.setVisibility(View.VISIBLE);
                // The spinner appears only on the second header, and only while discovering.
                progressBar.setVisibility(isDiscovering && position > 0 ? View.VISIBLE : View.GONE);

                String text = position == 0 ? getString(R.string.label_paired_devices) : getString(R.string.label_available_devices);
                txtHeaderText.setText(text);
            }
            else
            {
                // INVISIBLE rather than GONE keeps the icon's space, so device names stay aligned.
                // The icon becomes visible only for currentDeviceName, which is set in
                // checkIfCurrentDeviceIsPaired.
                imgIcon.setVisibility(View.INVISIBLE);
                txtItemText.setVisibility(View.VISIBLE);
                txtHeaderText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                String deviceName = (String)getItem(position);
                if(deviceName != null && deviceName.equals(currentDeviceName))
                    imgIcon.setVisibility(View.VISIBLE);

                txtItemText.setText(deviceName);

            }

            return convertView;
        }
    }

    /**
     * Records each message, refreshes the timestamp that extends the passive wait in selectDevice,
     * and sets the file flags those loops poll.
     */
    @Override
    public void onCommandReceived(HandheldInterpreter.HandheldMessage msg)
    {

        if (messageList == null)
            messageList = new ArrayList<>();

        messageList.add(msg.messageType);

        lastMessageReceiveTime = System.currentTimeMillis();

        if (msg.messageType == HandheldInterpreter.HandheldMessageType.CALIB_FILES)
            receivedCalFiles = true;
        else if (msg.messageType == HandheldInterpreter.HandheldMessageType.CORR_FILES)
            receivedCorrFiles = true;

        if (!receivedCalFiles || !receivedCorrFiles)
        {
            // Each SEND_MEMORY_INFO that arrives before both files schedules its own file request
            // 1.5 s later.
            if (msg.messageType == HandheldInterpreter.HandheldMessageType.SEND_MEMORY_INFO)
            {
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

        // Because messageList is reset before each connect, both file types must arrive during the
        // current connection. The wait loops in selectDevice may see the same flags and issue
        // their own close as well.
        if (messageList.contains(HandheldInterpreter.HandheldMessageType.CALIB_FILES) && messageList.contains(HandheldInterpreter.HandheldMessageType.CORR_FILES))
        {
            driver.disconnect();

            Log.d(TAG, "Calibration completed, disconnecting...");
            updateDialog(getString(R.string.message_device_finished), true, true, 1000);
        }

    }

    @Override
    public void onInterferogramReceived(SpectrumData spec) {
    }

    @Override
    public void onProgress(int done, int total) {
    }

    @Override
    public void onScanLedOn() {
    }

    @Override
    public void onUnrecognizedMessageReceived() {
    }

    /**
     * Opens this activity directly, without waiting for a result.
     */
    public static void show(Context context){
        Intent intent = new Intent(context, PairDeviceActivity.class);
        context.startActivity(intent);
    }

}
