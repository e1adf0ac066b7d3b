/*
 * Drives a Bluetooth LE handheld through RxAndroidBle. It scans and reports found devices, and
 * connects either by address or to a device found by name in a scan. Once connected, it subscribes
 * to a notification characteristic whose payloads go to the data listener and into an in-memory
 * log, and it writes outgoing data to a message characteristic. It can also start bonding through
 * a broadcast receiver. The field rxBleConnectionState is the single source for isConnected(): the
 * state-change subscription and error paths update it, and connect(name, address) polls it. Each
 * subscription is held in its own field and also added to compositeDisposable.
 */
package com.sydedex.hh.handhelddriver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.polidea.rxandroidble2.LogConstants;
import com.polidea.rxandroidble2.LogOptions;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.sydedex.hh.utils.LocationUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BluetoothLeRxDriver
        implements IBluetoothDriver {
    public static final String TAG = "BluetoothLeRxDriver";
    RxBleClient rxBleClient;


    RxBleDevice rxDevice;
    Observable<RxBleConnection> connectionObservable;
    /**
     * Starts as DISCONNECTED and changes only through the state subscription, the connection error
     * handler and disconnect().
     */
    RxBleConnection.RxBleConnectionState rxBleConnectionState = RxBleConnection.RxBleConnectionState.DISCONNECTED;
    /**
     * Set when a connection is established in connect(RxBleDevice); sendData writes through it.
     */
    RxBleConnection rxBleConnection;
    Disposable deviceDisposable, connectionDisposable, scanDisposable, writeDisposable, connectionStateDisposable;

    final CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Receives each notification payload in connect(RxBleDevice) and is drained by
     * collectScannerLog().
     */
    private ByteArrayOutputStream scannerLog = new ByteArrayOutputStream();

    /**
     * Returns every payload byte logged since the previous call and empties the buffer, so two
     * calls in a row give the data and then an empty array.
     */
    synchronized public byte[] collectScannerLog() {
        if (scannerLog == null)
            return new byte[0];


        byte[] data = scannerLog.toByteArray();
        scannerLog.reset();
        return data;
    }

    private IDeviceFoundListener deviceFoundListener;
    private IBluetoothStatusChangedListener statusChangedListener;
    private IConnectedListener connectedListener;
    private IDataReceivedListener dataReceivedListener;

    BroadcastReceiver pairDeviceReceiver;

    Context context;

    final Object discoveryLockObject = new Object();

    /**
     * RxJavaPlugins.setErrorHandler is process-wide, so RxJava errors that cannot be delivered,
     * for example after a subscription is disposed, are printed here instead of being rethrown.
     * The library log level is cut to errors only.
     */
    public BluetoothLeRxDriver(Context context) {
        this.context = context;
        rxBleClient = RxBleClient.create(context);
        RxJavaPlugins.setErrorHandler(e -> {
            e.printStackTrace();
        });
        RxBleClient.updateLogOptions(new LogOptions.Builder().setLogLevel(LogConstants.ERROR).build());

    }


    @Override
    public boolean isBluetoothAvailable() {
        // Reports true without querying the adapter.
        return true;
    }

    @Override
    public boolean isBluetoothOn() {

        Log.v(TAG, "isBluetoothOn: " + rxBleClient.getState().toString());
        // RxAndroidBle reports READY only when the adapter is on and location permission and
        // services are in place, so this is false in any of those cases, not just when the radio
        // is off.
        return rxBleClient.getState() == RxBleClient.State.READY;
    }


    @Override
    public void turnBluetoothOn() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The context need not be an Activity, and starting an activity from a non-Activity
        // context requires FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        LocationUtil.isLocationServicesEnabled(context);
    }

    boolean isDiscovering;


    @Override
    public void startDiscovery() {
        // Set before the scan starts, as a failing scan reports its error at once and clears it.
        isDiscovering = true;
        // Low latency with an empty filter reports every advertisement of every device. With
        // CALLBACK_TYPE_ALL_MATCHES the same device can reach the listener many times. The scan
        // runs until cancelDiscovery() or an error.
        scanDisposable = rxBleClient.scanBleDevices(
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build(),
                new ScanFilter.Builder().build()
        )
                .subscribe(
                        rxBleScanResult -> {
                            if (deviceFoundListener != null)
                                deviceFoundListener.onDeviceFound(rxBleScanResult.getBleDevice().getBluetoothDevice());
                        },
                        throwable -> {
                            Log.e(TAG, "startDiscovery: Discovery failed.");
                            throwable.printStackTrace();
                            // The error path clears isDiscovering, so a failed scan does not block
                            // connectWithDiscovery.
                            cancelDiscovery();
                        }
                );
        compositeDisposable.add(scanDisposable);
    }

    @Override
    public void cancelDiscovery() {
        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
            scanDisposable = null;
        }

        isDiscovering = false;
    }

    @Override
    public boolean isDiscovering() {
        return isDiscovering;
    }

    @Override
    public synchronized boolean connect(String deviceName, String address) {
        // Drop any previous connection before connecting again.

        if (connectionDisposable != null && !connectionDisposable.isDisposed()) {
            connectionDisposable.dispose();
        }

        rxDevice = rxBleClient.getBleDevice(address);
        connect(rxDevice);
        // Callers read the result as the link being up, as after the classic socket's connect:
        // wait for it.
        for (int waited = 0; waited < 8000 && !isConnected(); waited += 100) {
            sleepSafe(100);
        }
        return isConnected();
    }


    private boolean connect(RxBleDevice rxDevice) {
        // The state and connection subscriptions of an earlier connect are disposed first, so only
        // this connection updates rxBleConnectionState and fires the connected listener.
        safelyDispose(connectionStateDisposable);
        safelyDispose(connectionDisposable);
        // Subscribed before establishConnection so the CONNECTING and CONNECTED transitions of
        // this attempt are observed.
        connectionStateDisposable = rxDevice.observeConnectionStateChanges()
                .subscribe((rxBleConnectionState) -> {
                    Log.v(TAG, "rxBleConnectionState: " + rxBleConnectionState.toString());
                    this.rxBleConnectionState = rxBleConnectionState;

                    if (rxBleConnectionState == RxBleConnection.RxBleConnectionState.CONNECTED) {
                        if (connectedListener != null)
                            connectedListener.onConnected(rxDevice.getName());
                    } else if (rxBleConnectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                        try {
                            // report the disconnect only if still disconnected after a second
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                try {
                                    if (!isConnected()) {

                                        if (connectedListener != null)
                                            connectedListener.onDisconnected();
                                    }
                                } catch (Throwable e1) {
                                    e1.printStackTrace();
                                }
                            }, 1000);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                });
        compositeDisposable.add(connectionStateDisposable);


        // With autoConnect true, the system connects whenever the device becomes reachable instead
        // of failing fast. The link stays open only while connectionDisposable is subscribed.
        connectionObservable = rxDevice
                .establishConnection(true);
        connectionDisposable = connectionObservable
                .flatMap(rxBleConnection -> {
                    this.rxBleConnection = rxBleConnection;
                    return rxBleConnection.setupNotification(UUID.fromString(SampleGattAttributes.NOTIFICATION_RECEIVER));
                })
                .flatMap(notificationObservable -> {
                    return notificationObservable;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                            if (dataReceivedListener != null) {
                                dataReceivedListener.onDataReceived(data);
                                // Bytes are appended to the log only when a data listener is set.
                                scannerLog.write(data);
                            }

                        },
                        throwable -> {
                            throwable.printStackTrace();
                            rxBleConnectionState = RxBleConnection.RxBleConnectionState.DISCONNECTED;
                        });
        compositeDisposable.add(connectionDisposable);


        // Returns true once the subscriptions exist, before any link is up.
        return true;
    }

    @Override
    synchronized public boolean connectWithDiscovery(String deviceName, String address) {
        Log.d(TAG, "connectWithDiscovery()");

        if (this.isDiscovering()) {
            Log.e(TAG, "connectWithDiscovery(): already discovering");
            return false;
        }
        Log.v(TAG, "BluetoothLeRxDriver.connectWithDiscovery(): will start discovery");

        synchronized (discoveryLockObject) {

            isDiscovering = true;
            Log.v(TAG, "BluetoothLeRxDriver.connectWithDiscovery(): starting discovery");

            if (isConnected()) {
                Log.d(TAG, "connectWithDiscovery: already connected, cancelling discovery");
                cancelDiscovery();
            }

            haveFoundWithDiscovery = false;

            scanDisposable = rxBleClient.scanBleDevices(
                    new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .build(),
                    new ScanFilter.Builder().build()
            )
                    .take(30, TimeUnit.SECONDS)
                    .subscribe(
                            rxBleScanResult -> {
                                if (isConnected()) {
                                    Log.d(TAG, "connectWithDiscovery: already connected, cancelling discovery");
                                    cancelDiscovery();
                                    return;
                                }

                                // deviceName is compared first, so advertisements with no name
                                // never match.
                                if (deviceName.equals(rxBleScanResult.getBleDevice().getName())) {
                                    Log.d(TAG, "connectWithDiscovery: Found device " + deviceName);
                                    cancelDiscovery();

                                    if (!isConnected()) {
                                        Log.d(TAG, "connectWithDiscovery: Trying to reconnect");
                                        // The completion handler checks this flag before its
                                        // fallback connect.
                                        haveFoundWithDiscovery = true;
                                        connect(rxBleScanResult.getBleDevice());
                                    }

                                }
                            },
                            throwable -> {
                                Log.e(TAG, "connectWithDiscovery: discovery failed");
                                throwable.printStackTrace();
                                cancelDiscovery();
                            },
                            () -> {
                                Log.d(TAG, "connectWithDiscovery: discovery is complete.");
                                // complete
                                cancelDiscovery();
                                if (!isConnected() && !haveFoundWithDiscovery) {
                                    Log.d(TAG, "connectWithDiscovery: Trying to connect even though the device is not found");
                                    connect(deviceName, address);
                                }

                            }
                    );
            compositeDisposable.add(scanDisposable);
        }
        return true;
    }

    /**
     * Reset to false at the start of each connectWithDiscovery.
     */
    boolean haveFoundWithDiscovery = false;


    @Override
    public synchronized void disconnect() {
        Log.d(TAG, "disconnect()");

        cancelDiscovery();

        // Set at once so isConnected() turns false before the link has actually closed.
        rxBleConnectionState = RxBleConnection.RxBleConnectionState.DISCONNECTED;

        safelyDispose(deviceDisposable);
        // Disposing the establishConnection subscription closes the GATT link.
        // connectionStateDisposable stays subscribed, so later state events still update
        // rxBleConnectionState and reach the listener until the next connect replaces it.
        safelyDispose(connectionDisposable);
        safelyDispose(writeDisposable);
        safelyDispose(scanDisposable);

        // Nulling lets cancelDiscovery and safelyDispose pass over these later.
        deviceDisposable = connectionDisposable = writeDisposable = scanDisposable = null;

    }

    /**
     * Tolerates null and already-disposed subscriptions, so it can be called on any field in any
     * state.
     */
    void safelyDispose(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }


    @Override
    public HashMap<String, String> getPairedDeviceList() {
        // Keyed by name, so two bonded devices named the same keep only the address iterated last.
        // Bonded devices without a name are skipped.
        HashMap<String, String> myDevices = new HashMap<>();
        Set<RxBleDevice> devices = rxBleClient.getBondedDevices();
        for (RxBleDevice device : devices) {
            if (device.getName() != null)
                myDevices.put(device.getName(), device.getMacAddress());
        }

        return myDevices;
    }

    @Override
    public void setDeviceFoundListener(IDeviceFoundListener deviceFoundListener) {
        this.deviceFoundListener = deviceFoundListener;
    }


    @Override
    public boolean isConnected() {
        return rxBleConnectionState == RxBleConnection.RxBleConnectionState.CONNECTED;
    }


    @Override
    public boolean pair(String deviceName, String address, IPairDeviceListener listener) {
        RxBleDevice rxDevice = rxBleClient.getBleDevice(address);

        if (rxDevice == null || rxDevice.getName() == null || !rxDevice.getName().equals(deviceName)) {
            Log.e(TAG, String.format("Cannot pair with %s: found=%s, rxDevice.getName()=%s",
                    address, rxDevice, rxDevice == null ? "" : rxDevice.getName()));
            return false;
        }

        BluetoothDevice device = rxDevice.getBluetoothDevice();
        if (device != null) {

            try {
                if (pairDeviceReceiver != null) {
                    // Unregistering a receiver that is no longer registered throws, which is
                    // swallowed here.
                    try {
                        context.unregisterReceiver(pairDeviceReceiver);
                    } catch (Exception ignored) { }
                }
                pairDeviceReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        Log.v(TAG, "PairDeviceReceiver: " + intent.getAction());
                        String action = intent.getAction();

                        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                            if (listener != null) {

                                // ERROR is the default when an extra is missing, and it matches
                                // neither branch, so no listener call is made.
                                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                                        BluetoothDevice.ERROR);
                                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                                        BluetoothDevice.ERROR);

                                // Only the BONDING to BONDED transition counts as paired. Any
                                // change to NONE counts as unpaired: a bond removed, or a failed
                                // attempt (BONDING to NONE).
                                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {

                                    listener.onPaired(deviceName);
                                } else if (state == BluetoothDevice.BOND_NONE) {

                                    listener.onUnpaired();
                                }
                            }

                        }
                    }
                };
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                context.registerReceiver(pairDeviceReceiver, filter);

                // createBond is called through reflection. A false result or any reflection error
                // makes this method return false, and the bond receiver is unregistered again.
                Class<?> btDevice = Class.forName("android.bluetooth.BluetoothDevice");
                Method method = btDevice.getMethod("createBond");
                Boolean result = (Boolean) method.invoke(device);
                if (result) {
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
            context.unregisterReceiver(pairDeviceReceiver);
            pairDeviceReceiver = null;
        }
        return false;
    }


    @Override
    public synchronized boolean sendData(byte[] data) throws IOException {
        if (!isConnected()) {
            return false;
        }

        if (rxBleConnection == null) {
            return false;
        }


        writeDisposable = rxBleConnection.writeCharacteristic(UUID.fromString(SampleGattAttributes.MESSAGE_SENDER),
                data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                        },
                        throwable -> {
                            throwable.printStackTrace();
                        });

        // Each write adds its subscription to the composite.
        compositeDisposable.add(writeDisposable);


        return true;
    }


    @Override
    public void setStatusChangedListener(IBluetoothStatusChangedListener statusChangedListener) {
        this.statusChangedListener = statusChangedListener;
    }

    public void setConnectedListener(IConnectedListener connectedListener) {
        this.connectedListener = connectedListener;
    }

    public void setDataReceivedListener(IDataReceivedListener dataReceivedListener) {
        this.dataReceivedListener = dataReceivedListener;
    }

    private void sleepSafe(int ms) {
        try {
            // An interrupt clears the thread's interrupt flag and is only printed, so the polling
            // loop in connect keeps going.
            Thread.sleep(ms, 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // Only the receiver from the most recent pair() call can still be registered; an earlier
        // one is unregistered by the next pair(), and one whose pairing could not start at once.
        if (pairDeviceReceiver != null)
            context.unregisterReceiver(pairDeviceReceiver);
    }


}
