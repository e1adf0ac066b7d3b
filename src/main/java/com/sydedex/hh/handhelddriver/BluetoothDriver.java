/*
 * Drives a serial Bluetooth link to a handheld device on Android. It reports adapter on/off
 * changes, discovers and pairs nearby devices, opens an RFCOMM socket to a bonded device by name,
 * writes bytes to it and hands incoming messages to listeners. Broadcast receivers registered with
 * the given Context turn system events into calls on the listener fields, while the adapter,
 * socket, current device and failure count are static and so shared by every instance. Discovery
 * must run before pair, because pair only searches devices found by the latest discovery, and a
 * device must be bonded before connect can find it. After a successful connect, BtTask starts a
 * reader thread that passes incoming bytes through scCommLib, acknowledges each message and stops
 * once the socket is gone.
 */
package com.sydedex.hh.handhelddriver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothDriver implements IBluetoothDriver {
    public static final String LOG_TAG = "BluetoothDriver";

    /**
     * Static, so every BluetoothDriver instance shares one adapter, socket and current device;
     * constructing a second driver fetches the adapter again, and both drivers see the same
     * connection.
     */
    static BluetoothAdapter adapter;
    static BluetoothSocket socket;
    static BluetoothDevice currentDevice;
    /**
     * Counts consecutive socket.connect failures; a successful connect resets it to 0, and connect
     * checks it to fetch the adapter again after the fourth failure in a row.
     */
    static int connectionFailCount;
    /**
     * stateReceiver lives from the constructor until finalize; the pairing and discovery receivers
     * are replaced on each pair or startDiscovery call.
     */
    BroadcastReceiver stateReceiver;
    BroadcastReceiver pairDeviceReceiver;
    BroadcastReceiver discoveryReceiver;
    Context context;
    /**
     * Set when startDiscovery registers discoveryReceiver and not cleared when that receiver
     * unregisters itself on discovery finish, so a later unregister of it throws and is caught.
     */
    boolean isRegistered = false;
    IBluetoothStatusChangedListener statusChangedListener;
    IDeviceFoundListener deviceFoundListener;
    IConnectedListener connectedListener;
    IDataReceivedListener dataReceivedListener;
    IDataSentListener dataSentListener;
    int currentState = -1;
    /**
     * Named devices found by the latest discovery, each held once; pair looks devices up here by
     * name, so it fails until a discovery has reported something.
     */
    private List<BluetoothDevice> newDeviceList;
    /**
     * Reader task of the current connection; disconnect cancels it.
     */
    BtTask btTask;

    /**
     * Volatile because ListenAsyncTask lowers it from its background thread while callers set it
     * through setBytesExpected.
     */
    volatile int bytesExpected = 0;
    /**
     * Upper bound that setBytesExpected applies; no lower bound is applied.
     */
    final int MAX_BYTES_EXPECTED = 8192;
    /**
     * Epoch milliseconds of the last received message; it stays 0 until data arrives, so before
     * then idlePeriod returns the whole current epoch time.
     */
    long lastDataReceiveTime = 0;

    /**
     * Fetches the default adapter into the shared static field and registers stateReceiver at
     * once, so the driver reacts to adapter and link events from construction until finalize
     * unregisters it. The adapter is null on a device without Bluetooth, which
     * isBluetoothAvailable reports.
     */
    public BluetoothDriver(Context context) {
        newDeviceList = new ArrayList<>();
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();

        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v(LOG_TAG, "StateReceiver: intent.getAction()=>" + intent.getAction());

                // The disconnect on STATE_OFF sits inside the status listener check, so with no
                // status listener set, a live socket is not closed here.
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    Log.v(LOG_TAG, "StateReceiver: EXTRA_STATE=>" + IBluetoothDriver.btFlagToString(state));

                    if (statusChangedListener != null) {
                        statusChangedListener.onStateChanged(state);

                        // disconnect, after we know for sure, BT is off.
                        if (state == BluetoothAdapter.STATE_OFF && isConnected()) {
                            disconnect();
                        }
                    }

                    currentState = BluetoothAdapter.STATE_ON;
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                    Log.v(LOG_TAG, "OnOffReceiver: =>" + intent.getAction());

                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // The disconnected device is matched to the current one by name, not by
                    // address, so a device with a null name never triggers disconnect here.
                    if (device != null && device.getName() != null
                            && currentDevice != null && device.getName().equals(currentDevice.getName())) {
                        disconnect();
                    }

                    // The listener is notified on every ACL disconnect, even for devices other
                    // than the current one.
                    if (connectedListener != null) {
                        connectedListener.onDisconnected();
                    }
                    currentState = BluetoothAdapter.STATE_OFF;
                }
            }
        };

        // subscribe to system state changed event, e.g.: BT has been turned off/on.
        IntentFilter statusFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // ACL_CONNECTED and ACL_DISCONNECT_REQUESTED are delivered too, but they fall through both
        // branches of onReceive and are only logged.
        statusFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        statusFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        statusFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        context.registerReceiver(stateReceiver, statusFilter);
    }

    @Override
    public boolean isBluetoothOn() {
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public void turnBluetoothOn() {
        // Only asks the user through the system enable dialog; the adapter is not yet on when this
        // returns, and stateReceiver reports the change later. FLAG_ACTIVITY_NEW_TASK lets a
        // non-activity Context start the dialog.
        if (adapter != null && !adapter.isEnabled() && context != null) {
            Intent turnOnIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            turnOnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(turnOnIntent);
        }
    }

    @Override
    public HashMap<String, String> getPairedDeviceList() {
        // Keys are device names, so of two bonded devices with the same name only the last one
        // iterated remains, and a device with a null name is stored under a null key.
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        HashMap<String, String> deviceMap = new HashMap<>();
        for (BluetoothDevice device : pairedDevices) {
            deviceMap.put(device.getName(), device.getAddress());
        }
        return deviceMap;
    }

    /**
     * Starts device discovery.
     * It can take some time to complete.
     */
    @Override
    public void startDiscovery() {
        // A discovery already running is cancelled so that the new one starts fresh.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }

        // Old results and the old receiver are dropped only if an earlier call registered one; the
        // unregister throws if the receiver already removed itself on discovery finish, and that
        // exception is swallowed.
        if (isRegistered) {
            newDeviceList.clear();

            if (discoveryReceiver != null) {
                try {
                    context.unregisterReceiver(discoveryReceiver);
                    discoveryReceiver = null;
                } catch (Exception ignored) { }
            }

            isRegistered = false;
        }

        discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v(LOG_TAG, "DiscoveryReceiver: " + intent.getAction());

                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    //bluetooth device found
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.d(LOG_TAG, "Device found: " + device.getName());

                    // Devices without a name are left out, so pair, which matches by name, can
                    // never reach them; contains relies on BluetoothDevice.equals, so a device
                    // reported twice in one discovery is added and announced once.
                    if (device.getName() == null) {
                    }
                    else if (!newDeviceList.contains(device)) {
                        newDeviceList.add(device);

                        if (deviceFoundListener != null) {
                            deviceFoundListener.onDeviceFound(device);
                        }
                    }
                }
                else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    if (deviceFoundListener != null) {
                        deviceFoundListener.onDiscoveryComplete();
                    }
                    // The receiver removes itself after the finish callback, but discoveryReceiver
                    // and isRegistered keep their values.
                    context.unregisterReceiver(discoveryReceiver);
                      Log.d(LOG_TAG, "Discovery finished");
                }
                else {
                    Log.d(LOG_TAG, "Received action -> " + intent.getAction());
                }
            }
        };

        IntentFilter deviceFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        deviceFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryReceiver, deviceFilter);
        isRegistered = true;
        // Returns at once; results arrive through discoveryReceiver and end with
        // onDiscoveryComplete.
        adapter.startDiscovery();
    }

    @Override
    public boolean isDiscovering() {
        return adapter != null && adapter.isDiscovering();
    }

    @Override
    public void cancelDiscovery() {
        // Like startDiscovery, this needs a non-null adapter.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    @Override
    public boolean pair(String deviceName, String address, IPairDeviceListener listener) {
        // Pairing only works on devices from the latest discovery; address is not used, and the
        // first device with a matching name wins.
        if (newDeviceList == null || newDeviceList.size() == 0) {
            return false;
        }

        BluetoothDevice device = null;
        for(BluetoothDevice d : newDeviceList) {
            if (d.getName().equals(deviceName)) {
                device = d;
                break;
            }
        }

        if (device == null) {
            return false;
        }

        try {
            if (pairDeviceReceiver != null) {
                try {
                    context.unregisterReceiver(pairDeviceReceiver);
                } catch (Exception ignored) { }
            }

            pairDeviceReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.v(LOG_TAG, "PairDeviceReceiver: " + intent.getAction());

                    // Bond changes of every device arrive here, and the device in the intent is
                    // not compared with the one being paired.
                    if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                        return;
                    }

                    if (listener != null) {
                        int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                        int oldState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                        // Only BONDING to BONDED counts as paired. Any change to NONE counts as
                        // unpaired: a bond removed, or a failed attempt (BONDING to NONE).
                        if (newState == BluetoothDevice.BOND_BONDED && oldState == BluetoothDevice.BOND_BONDING) {
                            listener.onPaired(deviceName);
                        }
                        else if (newState == BluetoothDevice.BOND_NONE) {
                            listener.onUnpaired();
                        }
                    }
                }
            };

            IntentFilter statusFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // A new bond receiver is registered on each call, once the earlier one is
            // unregistered above. It goes when the pairing cannot start, or else in finalize.
            context.registerReceiver(pairDeviceReceiver, statusFilter);

            // createBond is invoked through reflection.
            Class<?> btClass = Class.forName("android.bluetooth.BluetoothDevice");
            Method createBondMethod = btClass.getMethod("createBond");
            // createBond returns true when bonding has started, not when it has finished; the
            // outcome arrives later through pairDeviceReceiver.
            Boolean returnValue = (Boolean) createBondMethod.invoke(device);
            if (returnValue.booleanValue()) {
                return true;
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // A pairing that could not start has no bond to report.
        context.unregisterReceiver(pairDeviceReceiver);
        pairDeviceReceiver = null;
        return false;
    }

    @Override
    public boolean isConnected() {
        // Reads the shared static socket, so it reports a connection made by any instance.
        return socket != null && socket.isConnected();
    }

    /**
     * Synchronized with disconnect and sendData, so a connect does not race a teardown or a write
     * on the shared socket. Returns false without calling any listener when a precondition fails
     * or no bonded device has the name.
     */
    @Override
    synchronized public boolean connect(String deviceName, String address) {
        if (adapter == null) {
            Log.e(LOG_TAG, "Adapter not ready");
            return false;
        }

        if (!isBluetoothOn()) {
            Log.e(LOG_TAG, "Bluetooth not enabled");
            return false;
        }

        if (isConnected()) {
            Log.e(LOG_TAG, "Already connected");
            return false;
        }

        if (TextUtils.isEmpty(deviceName)) {
            Log.e(LOG_TAG, "Invalid device name");
            return false;
        }

        // Only bonded devices are searched, so a device must be paired before connect succeeds.
        // The address argument is never used.
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        for (BluetoothDevice device : devices) {
            if (!TextUtils.isEmpty(device.getName())) {
                if (device.getName().equals(deviceName)) {
                    currentDevice = device;
                    UUID m_myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

                    try {
                        Log.d(LOG_TAG, "creating socket");

                        // Standart SerialPortService ID
                        // DO NOT CHANGE {00001101-0000-1000-8000-00805F9B34FB}
                        socket = currentDevice.createRfcommSocketToServiceRecord(m_myUUID);

                        try {
                            Log.v(LOG_TAG, "socket connecting.");
                            // Blocks the calling thread, here while it holds the driver's lock,
                            // until the link is up or the attempt fails.
                            socket.connect();
                            Log.d(LOG_TAG, "socket connected");
                            connectionFailCount = 0;

                        } catch (IOException e) {
                            Log.e(LOG_TAG, "socket.connect() failed with IOException.");
                            // On this path currentDevice and socket keep the values set above and
                            // onConnectFailed is not called; only the count and the log record the
                            // failure. Example: the fourth failure in a row makes the count 4,
                            // which passes the > 3 check and fetches the adapter again, and every
                            // later failure does the same until a success resets the count.
                            ++connectionFailCount;

                            // After repeated failures, fetch the default adapter again.
                            if (connectionFailCount > 3) {
                                adapter = null;
                                adapter = BluetoothAdapter.getDefaultAdapter();
                            }

                            return false;
                        }

                        try {
                            // Notify the listener about the connection.
                            if (connectedListener != null) {
                                // A listener that throws is reported through onConnectFailed, yet
                                // the connection stays open, the reader starts and connect still
                                // returns true.
                                connectedListener.onConnected(deviceName);
                            }

                        } catch (Exception ex) {
                            Log.e(LOG_TAG, "Error calling localListener.onConnected: ", ex);
                            ex.printStackTrace();

                            if (connectedListener != null) {
                                connectedListener.onConnectFailed(ex);
                            }
                        }

                        // Start reading incoming data in the background.
                        btTask = new BtTask(dataReceivedListener);
                        // The task takes dataReceivedListener as it is at this moment; a listener
                        // set later only reaches the next connection.
                        btTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        return true;
                    } catch (Exception e) {
                        // Reached when socket creation or starting the reader throws; the caller
                        // gets false and the listener gets onConnectFailed.
                        e.printStackTrace();
                        Log.e(LOG_TAG, "Can not connect to device: ", e);

                        // eğer socket açık kalmışsa kapatalım.
                        if (isConnected()) {
                            disconnect();
                        }

                        if (connectedListener != null) {
                            connectedListener.onConnectFailed(e);
                        }

                        return false;
                    }
                }
            }
        }

        Log.e(LOG_TAG, "Device not found: " + deviceName);
        return false;
    }

    @Override
    synchronized public boolean connectWithDiscovery(String deviceName, String address) {
        // Calling the synchronized connect from this synchronized method works because Java
        // monitors are reentrant.
        Log.wtf(LOG_TAG, "connectWithDiscovery NOT IMPLEMENTED");
        return connect(deviceName, address);
    }

    /**
     * Also called from the reader thread and from stateReceiver, so it can run with no connection
     * at all; every step checks for null first.
     */
    @Override
    synchronized public void disconnect() {
        if (btTask != null && !btTask.isCancelled()) {
            // cancel(false) does not interrupt; the reader thread stops because its loop tests
            // isConnected, which turns false once the socket is cleared below.
            btTask.cancel(false);
        }

        // A socket that is not connected is neither closed nor cleared here.
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                // Cleared even when close throws, so isConnected reports false afterwards.
                socket = null;
            }
        }

        currentDevice = null;

        if (statusChangedListener != null) {
            // STATE_DISCONNECTED goes through the same callback as adapter states, so listeners
            // see it beside STATE_ON and STATE_OFF.
            statusChangedListener.onStateChanged(BluetoothAdapter.STATE_DISCONNECTED);
        }
    }

    /**
     * Synchronized so that writes from callers and the reader thread's ACK do not interleave on
     * the socket stream. Returns false without writing when data is null or empty or when no
     * socket is connected.
     */
    @Override
    synchronized public boolean sendData(byte[] data) throws IOException {
        if (data == null || data.length == 0 || socket == null || !socket.isConnected()) {
            return false;
        }

        // sends one byte at a time

        // give some time to other party
        try {
            // An interrupt during this pause is logged and the send goes on.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            // A fresh DataOutputStream wraps the same socket stream for each byte; for data {1, 2,
            // 3} the loop makes three one-byte writes after the 10 ms pause.
            for (int i = 0; i < data.length; ++i) {
                new DataOutputStream(socket.getOutputStream()).write(data[i]);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Write errors are caught here, so the IOException declared by the method is never
            // thrown from this body, and the sent listener is skipped.
            return false;
        }

        if (dataSentListener != null) {
            // The listener gets the caller's own array, after all bytes are written.
            dataSentListener.onDataSent(data);
        }

        return true;
    }

    public IBluetoothStatusChangedListener getStatusChangedListener() {
        return statusChangedListener;
    }

    @Override
    public void setStatusChangedListener(IBluetoothStatusChangedListener listener) {
        statusChangedListener = listener;
    }

    public IDeviceFoundListener getDeviceFoundListener() {
        return deviceFoundListener;
    }

    @Override
    public void setDeviceFoundListener(IDeviceFoundListener deviceFoundListener) {
        this.deviceFoundListener = deviceFoundListener;
    }

    public IConnectedListener getConnectedListener() {
        return connectedListener;
    }

    public void setConnectedListener(IConnectedListener connectedListener) {
        this.connectedListener = connectedListener;
    }

    public IDataReceivedListener getDataReceivedListener() {
        return dataReceivedListener;
    }

    public void setDataReceivedListener(IDataReceivedListener dataReceivedListener) {
        this.dataReceivedListener = dataReceivedListener;
    }

    public IDataSentListener getDataSentListener() {
        return dataSentListener;
    }

    public void setDataSentListener(IDataSentListener dataSentListener) {
        this.dataSentListener = dataSentListener;
    }

    /**
     * Runs only when the garbage collector collects the driver, so the receivers stay registered
     * until then; each unregister is wrapped because a receiver may already be gone.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();

        // unregister broadcast receivers.

        // any receiver registered at all?
        if (adapter != null) {
            // discoveryReceiver is unregistered only while adapter is set and isRegistered is
            // true.
            if (discoveryReceiver != null && context != null && isRegistered) {
                try {
                    context.unregisterReceiver(discoveryReceiver);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (stateReceiver != null && context != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        if (pairDeviceReceiver != null && context != null) {
            try {
                context.unregisterReceiver(pairDeviceReceiver);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    public int getBytesExpected() {
        return bytesExpected;
    }

    public void setBytesExpected(int bytesExpected) {
        // Clamps only from above: 10000 becomes 8192, 500 stays 500, and a negative value passes
        // through unchanged.
        this.bytesExpected = Math.min(bytesExpected, MAX_BYTES_EXPECTED);
    }

    /**
     * How long has it been, since we recieved the last data chunk?
     * @return Idle period in milliseconds.
     */
    public long idlePeriod() {
        // Example: with data last received at 1000 and the clock at 4500, this returns 3500.
        return System.currentTimeMillis() - lastDataReceiveTime;
    }

    // We need to parse incoming messages in a seperate thread.
    public class BtTask extends AsyncTask<Void, byte[], Void> {
        scCommLib lib;

        /**
         * Set by onCancelled and tested on each pass of the reader loop.
         */
        boolean fStopWorker;
        IDataReceivedListener dataReceivedListener;

        /**
         * BtTask is an inner class, so it uses the driver's socket, isConnected, sendData and
         * disconnect directly. doInBackground only initializes scCommLib and starts a plain
         * thread, then returns; the reading itself happens on that thread.
         */
        public BtTask(IDataReceivedListener listener) {
            lib = new scCommLib();
            dataReceivedListener = listener;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            fStopWorker = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // scCommLib gets the shared socket as it is when this runs; an exception here or
                // while starting the thread is only logged, and no reader runs.
                lib.initCommsLib(socket);
                beginListenForData();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        void beginListenForData() {
            fStopWorker = false;

            // Spawn a new thread to avoid blocking the GUI one
            new Thread(new Runnable() {
                // Each pass asks scCommLib for one status byte and acts on it; the loop ends on
                // the stop flag, an interrupt, a COMM_EXCEPTION status or a lost socket.
                public void run() {
                    // To receive data from server, while connection is open.
                    while (isConnected() && !Thread.currentThread().isInterrupted() && !fStopWorker) {
                        final byte nextbyte = lib.handleIncomingData();
                        if (nextbyte == scCommLib.COMM_CMD_REPLY_SEEN)
                        {
                            // Command reply. Read the command.
                            byte cmd = lib.getCmdReply();
                            handleCmdReply(cmd);
                        }
                        else if (nextbyte == scCommLib.COMM_HAVE_MSG)
                        {
                            // Data received. Read the packet.
                            parseMessage();
                        }
                        else if (nextbyte == scCommLib.COMM_EXCEPTION)
                        {
                            // Reading failed.
                            disconnect();
                            break;
                        }

                        // Checked after every status, so a socket cleared by another thread's
                        // disconnect ends the loop; calling disconnect again does no harm because
                        // its steps check for null.
                        if (socket == null || !socket.isConnected()) {
                            disconnect();
                            break;
                        }
                    }
                }
            }).start();
        }

        /**
         * Command replies are only logged.
         */
        void handleCmdReply(byte cmd) {
            Log.v(LOG_TAG, "handleCmdReply(): " + cmd);
        }

        /**
         * Runs on the reader thread. It copies the first fReadBufferPosition bytes of scCommLib's
         * buffer, sends an ACK, hands the copy to the listener and then sets the position back to
         * 0 for the next message.
         */
        void parseMessage() {
            Log.v(LOG_TAG, "parseMessage()");

            // update the idle period counter
            lastDataReceiveTime = System.currentTimeMillis();

            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            // The copy lets the listener keep its bytes after the position is reset and the buffer
            // refilled. Example: a position of 5 yields a 5-byte array taken from indexes 0 to 4.
            byteBuffer.write(lib.fReadBuffer, 0, lib.fReadBufferPosition);
            byte[] receivedBytes = byteBuffer.toByteArray();

            Log.v(LOG_TAG, "receivedBytes: " + new String(receivedBytes));

            // Send ACK.
            try {
                // The ACK goes out before the listener runs, and it waits for the driver's lock if
                // connect, disconnect or another send holds it.
                sendData(new byte[] { 6 });
            } catch (IOException e) {
                e.printStackTrace();
            }

            lib.setParsing(false);

            if (dataReceivedListener != null) {
                dataReceivedListener.onDataReceived(receivedBytes);
            }

            // clear read buffer
            lib.fReadBufferPosition = 0;
        }
    }

    /**
     * This class uses a seperate thread for input stream and only a single thread for dispatching data.
     */
    private class ListenAsyncTask extends AsyncTask<Void, byte[], Void> {
        /**
         * Reads raw chunks from an InputStream on the background thread and delivers each chunk to
         * the listener on the main thread through publishProgress. The 1 MiB buffer is reused by
         * every read, so a single read returns at most that many bytes.
         */
        final int BUFFER_SIZE = 1048576;
        final String LOG_TAG = "ListenAsyncTask";

        final int BYTES_EXPECTED_TIMEOUT = 6000;

        DataInputStream inputStream;
        IDataReceivedListener dataReceivedListener;
        int taskCount = 0;

        public ListenAsyncTask(InputStream inputStream, IDataReceivedListener listener) {
            this.inputStream = new DataInputStream(inputStream);
            this.dataReceivedListener = listener;
        }

        final byte[] buffer = new byte[BUFFER_SIZE];

        @Override
        protected Void doInBackground(Void... voids) {
            android.os.Process.setThreadPriority(9);

            while (true) {
                try {
                    int bytesRead;
                    // Blocks until some bytes arrive; one read may hold part of a message or
                    // several messages.
                    bytesRead = inputStream.read(buffer, 0, buffer.length);

                    // update the idle period counter
                    lastDataReceiveTime = System.currentTimeMillis();

                    Log.v(LOG_TAG, "bytesRead: " + bytesRead);
                    Log.v(LOG_TAG, "bytesSoFar: " + new String(buffer, 0, Math.min(bytesRead, 20)));

                    if (bytesRead == 1) {
                        Log.v(LOG_TAG, "Read byte: " + buffer[0]);
                    }

                    // A lone 0x06 byte is taken as the peer's ACK and dropped without touching
                    // bytesExpected or the listener.
                    if (bytesRead == 1 && buffer[0] == 0x06) {
                        Log.v(LOG_TAG, "Ignored an ACK");
                        continue;
                    }

                    // Counts down the bytes still expected, with a floor of 0: with 100 expected,
                    // a 30-byte read leaves 70, and a later 120-byte read leaves 0.
                    setBytesExpected(Math.max(bytesExpected - bytesRead, 0));

                    ++taskCount;
                    Log.v(LOG_TAG, "task " + taskCount + " is started");
                    long startTime = System.currentTimeMillis();
                    // publishProgress gets a copy because the next read overwrites buffer while
                    // the main thread may still be delivering this chunk.
                    publishProgress(Arrays.copyOfRange(buffer, 0, bytesRead));

                    // taskTime therefore includes this 20 ms sleep and not the listener's own
                    // work, which runs on the main thread.
                    sleepSafe(20); // let the others complete
                    synchronized (this) {
                        long taskTime = System.currentTimeMillis() - startTime;
                        Log.v(LOG_TAG, "task " + taskCount + " is finished in " + taskTime + " ms.");
                    }

                } catch (IOException e) {
                    // A closed socket is logged briefly and any other error with a stack trace;
                    // both end the loop after disconnect.
                    if (e.getMessage().contains("socket closed")) {
                        Log.e(LOG_TAG, "Socket closed.");
                    } else {
                        e.printStackTrace();
                    }

                    disconnect();

                    // an empty progress update marks the end of the stream
                    publishProgress(new byte[0][]);
                    break;
                }
            }

            return null;
        }

        private void sleepSafe(int timeInMillis) {
            try {
                Thread.sleep(timeInMillis, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(byte[]... values) {
            synchronized (this) {
                // An empty call, as sent when the stream ends, is ignored; otherwise only the
                // first chunk in values is delivered, which is the single chunk each
                // publishProgress call above passes.
                if (values.length == 0) {
                    return;
                }

                super.onProgressUpdate(values);

                try {
                    Log.v(LOG_TAG, "onProgressUpdate: Received " + values[0].length + " bytes.");

                    // place the bytes
                    long startTime = System.currentTimeMillis();
                    if (dataReceivedListener != null) {
                        dataReceivedListener.onDataReceived(values[0]);
                    }

                    Log.v(LOG_TAG, String.format("onProgressUpdate complete in %d ms.", System.currentTimeMillis() - startTime));

                } catch (Exception e) {
                    // An exception from the listener is caught and logged here instead of leaving
                    // onProgressUpdate.
                    e.printStackTrace();
                }
            }
        }
    }
}
