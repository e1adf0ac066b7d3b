/*
 * Lists handheld Bluetooth devices, starting with the paired ones and adding any found by
 * discovery. A tapped device is paired first if needed, then connected. After connecting, the
 * activity waits for the device to send calibration and correction files, then disconnects and
 * closes. onCreate registers this activity as the driver's listener before any Bluetooth calls, so
 * state, discovery and command callbacks all arrive here. deviceList and the adapter must hold the
 * same names in the same order, because a click looks up the name by its position. deviceMap links
 * the names seen in discovery to their addresses.
 */
package com.sydedex.hh.gsscanner.Activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddriver.HandheldDriver;
import com.sydedex.hh.handhelddriver.HandheldInterpreter;
import com.sydedex.hh.handhelddriver.IBluetoothDriver;
import com.sydedex.hh.handhelddriver.SpectrumData;
import com.sydedex.hh.utils.AlertDialogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceSettingsActivity extends GssBaseActivity implements IBluetoothDriver.IConnectedListener,
        IBluetoothDriver.IDeviceFoundListener,
        IBluetoothDriver.IBluetoothStatusChangedListener, HandheldDriver.ICommandReceivedListener {
    final static String TAG = "DeviceSettingsActivity";
    ListView list;
    Button btnStartDiscovery;
    String currentDeviceName;

    ArrayAdapter<String> adapter;
    List<String> deviceList;

    ProgressDialog dialog;

    /**
     * Holds a discovered device's name and address as reported by BluetoothDevice.
     */
    class BtDevice {
        public BtDevice(String n, String a) {
            this.deviceName = n;
            this.deviceAddress = a;
        }
        String deviceName;
        String deviceAddress;
    }
    List<BtDevice> availableDeviceList = new ArrayList<>();
    List<BtDevice> discoveredDeviceList = new ArrayList<>();
    /**
     * Maps device name to address for devices seen in discovery. It is keyed by name, so if two
     * devices share a name, the first address is kept. A paired device that was never discovered
     * has no entry, so get returns null and connectToDevice receives a null address.
     */
    HashMap<String, String> deviceMap = new HashMap<>();

    /**
     * Both flags are reset on each successful connect and set by onCommandReceived; the screen
     * closes once both are true.
     */
    boolean calibOk = false;
    boolean corrOk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);

        // A single dialog is created here and reused: it is shown on each tap and dismissed on a
        // pairing result, a failed connect or a disconnect.
        dialog = AlertDialogUtil.getProgressDialog(this, "", getString(R.string.message_connecting), true);

        currentDeviceName = getDeviceName();

        // Runs before the list is filled and Bluetooth is enabled, so the state-change and
        // device-found callbacks reach this activity.
        prepareHandheldDriver();

        deviceList = HandheldDriver.instance.getPairedHhDevices();
        list = (ListView) findViewById(R.id.list);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        adapter.addAll(deviceList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes deviceList, which relies on deviceList mirroring the
                // adapter's order.
                String deviceName = deviceList.get(position);
                dialog.show();
                if (deviceMap.containsKey(deviceName)) {
                    String addr = deviceMap.get(deviceName);
                }
                List<String> pairedDevices = HandheldDriver.instance.getPairedHhDevices();
                // An unpaired device is paired first; the connect then happens in onPaired.
                if (!pairedDevices.contains(deviceName)) {
                    boolean pairing = HandheldDriver.instance.getBluetoothDriver().pair(deviceName, deviceMap.get(deviceName), new IBluetoothDriver.IPairDeviceListener() {
                        @Override
                        public void onPaired(String pairedName) {
                            connectToDevice(deviceName, deviceMap.get(deviceName));
                            dialog.dismiss();
                        }

                        @Override
                        public void onUnpaired() {
                            dialog.dismiss();
                        }
                    });
                    // A pairing that cannot start, or fails (onUnpaired), ends the connecting dialog.
                    if (!pairing) {
                        dialog.dismiss();
                    }
                } else {
                    // For an already paired device, the dialog stays up until connectToDevice
                    // fails or onDisconnected runs.
                    connectToDevice(deviceName, deviceMap.get(deviceName));
                }
            }
        });

        btnStartDiscovery = (Button) findViewById(R.id.btnStartDiscovery);
        btnStartDiscovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If Bluetooth is off, this press only asks to turn it on, and the user must press
                // again to discover. While discovery runs, the button stays disabled until
                // onDiscoveryComplete.
                final boolean on = HandheldDriver.instance.getBluetoothDriver().isBluetoothOn();
                if (!on) {
                    HandheldDriver.instance.getBluetoothDriver().turnBluetoothOn();
                } else {
                    HandheldDriver.instance.getBluetoothDriver().startDiscovery();
                    btnStartDiscovery.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_action_bluetooth_searching, 0, 0, 0);
                    btnStartDiscovery.setEnabled(false);
                }
            }
        });

        // When Bluetooth is already on, no state-change callback will come, so the STATE_ON path
        // runs directly.
        final boolean bluetoothOn = HandheldDriver.instance.getBluetoothDriver().isBluetoothOn();
        if (!bluetoothOn) {
            HandheldDriver.instance.getBluetoothDriver().turnBluetoothOn();
        } else {
            onStateChanged(BluetoothAdapter.STATE_ON);
        }

        handler = new Handler();
    }

    public void prepareHandheldDriver() {
        HandheldDriver.instance.clearCallbacks();

        HandheldDriver.instance.getBluetoothDriver().setDeviceFoundListener(this);
        HandheldDriver.instance.getBluetoothDriver().setStatusChangedListener(this);

        HandheldDriver.instance.setCommandReceivedListener(this);

        if(!HandheldDriver.instance.getBluetoothDriver().isBluetoothOn())
            HandheldDriver.instance.getBluetoothDriver().turnBluetoothOn();
    }

    /**
     * Cancels discovery and drops any existing connection before connecting. The outcome is read
     * from isConnected straight after connect returns.
     */
    public void connectToDevice(final String deviceName, String deviceMac){
        HandheldDriver.instance.getBluetoothDriver().cancelDiscovery();
        HandheldDriver.instance.disconnect();
        HandheldDriver.instance.connect(deviceName, deviceMac);
        final boolean connected = HandheldDriver.instance.isConnected();
        if (connected) {
            calibOk = false;
            corrOk = false;
            // Request the calibration and correction files after a delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The request goes out 8000 ms after a successful connect; onCommandReceived
                    // then watches the incoming messages for CALIB_FILES and CORR_FILES.
                    HandheldDriver.instance.setRequest((byte) 48);
                }
            }, 8000);
        }
        else { //Connection couldn't be established.
            // Posted to the handler so the toast is shown on the thread that created it; the
            // connecting dialog ends with it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    Toast.makeText(DeviceSettingsActivity.this, getString(R.string.message_connection_failed) + ": " + deviceName, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onConnected(String deviceName) {
        // The device list can be tapped only while a connection is up.
        list.setEnabled(true);
    }

    @Override
    public void onDisconnected() {
        list.setEnabled(false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });
    }

    @Override
    public void onConnectFailed(Exception e) {

    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
        // Devices with a null or empty name are ignored. A name already in deviceMap is skipped,
        // so repeated discovery reports add nothing.
        final String deviceName = device.getName();
        if (!TextUtils.isEmpty(deviceName)) {
            if (!deviceMap.containsKey(deviceName)) {
                discoveredDeviceList.add(new BtDevice(deviceName, device.getAddress()));
                deviceMap.put(deviceName, device.getAddress());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Listed beside the paired ones, so onItemClick finds it by position.
                        if (!deviceList.contains(deviceName)) {
                            deviceList.add(deviceName);
                            adapter.add(deviceName);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public void onDiscoveryComplete() {
        // Discovery has ended, so the button is re-enabled and its searching icon removed.
        btnStartDiscovery.setEnabled(true);
        btnStartDiscovery.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
    }

    @Override
    public void onStateChanged(int state) {
        if (state == BluetoothAdapter.STATE_ON) {
            // The list is refilled only when empty, so a repeated STATE_ON does not duplicate the
            // paired entries. Any other state empties the adapter.
            if (adapter.isEmpty()) {
                deviceList = new ArrayList<String>();

                for(String dev : HandheldDriver.instance.getPairedHhDevices())
                    deviceList.add(dev);

                adapter.addAll(deviceList);
                adapter.notifyDataSetChanged();
            }
        } else {
            // Posted: a disconnect from the driver's thread (onCommandReceived) reports here.
            handler.post(adapter::clear);
        }
    }

    @Override
    public void onInterferogramReceived(SpectrumData spectrumData) {

    }

    @Override
    public void onProgress(int start, int progress) {

    }

    @Override
    public void onScanLedOn() {

    }

    @Override
    public void onCommandReceived(HandheldInterpreter.HandheldMessage message) {
        // The two file messages may arrive in either order. For example, CORR_FILES sets corrOk; a
        // later CALIB_FILES sets calibOk, and that second message disconnects and finishes.
        if(message.messageType == HandheldInterpreter.HandheldMessageType.CALIB_FILES)
            calibOk = true;
        else if(message.messageType == HandheldInterpreter.HandheldMessageType.CORR_FILES)
            corrOk = true;

        if(calibOk && corrOk) {
            HandheldDriver.instance.disconnect();
            finish();
        }
    }

    @Override
    public void onUnrecognizedMessageReceived() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a connection left open when the activity is destroyed without receiving both
        // files.
        if(HandheldDriver.instance.isConnected())
            HandheldDriver.instance.disconnect();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
