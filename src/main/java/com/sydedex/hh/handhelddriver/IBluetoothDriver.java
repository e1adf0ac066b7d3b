/*
 * Declares what a Bluetooth transport offers: adapter checks, discovery, pairing, connect and
 * disconnect, and sending bytes, with outcomes reported through six nested listener interfaces.
 * Only the status and device-found listeners get setters here; the pair listener is passed
 * straight to pair. btFlagToString is a static helper that turns adapter and connection state ints
 * into constant names for logs.
 */
package com.sydedex.hh.handhelddriver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.util.HashMap;

/**
 * Common face of the Bluetooth transports (classic RFCOMM and BLE) that HandheldDriver and the
 * device screens talk to, with the listener interfaces the transports report through.
 */
public interface IBluetoothDriver {

    interface IBluetoothStatusChangedListener {
        void onStateChanged(int state);
    }

    interface IConnectedListener {
        void onConnected(String name);

        void onDisconnected();

        void onConnectFailed(Exception exception);
    }

    interface IDeviceFoundListener {
        void onDeviceFound(BluetoothDevice device);

        void onDiscoveryComplete();
    }

    interface IPairDeviceListener {
        void onPaired(String deviceName);

        void onUnpaired();
    }

    interface IDataReceivedListener {
        void onDataReceived(byte[] data);
    }

    interface IDataSentListener {
        void onDataSent(byte[] data);
    }

    boolean isBluetoothAvailable();

    boolean isBluetoothOn();

    void turnBluetoothOn();

    /** Bonded devices, name to address. */
    HashMap<String, String> getPairedDeviceList();

    void startDiscovery();

    boolean isDiscovering();

    void cancelDiscovery();

    /**
     * Takes its listener per call instead of through a setter; the returned boolean is separate
     * from the onPaired and onUnpaired callbacks.
     */
    boolean pair(String deviceName, String address, IPairDeviceListener listener);

    boolean isConnected();

    boolean connect(String deviceName, String address);

    boolean connectWithDiscovery(String deviceName, String address);

    void disconnect();

    /**
     * Declared to throw IOException, so callers must handle a failed write as well as a false
     * return.
     */
    boolean sendData(byte[] data) throws IOException;

    void setStatusChangedListener(IBluetoothStatusChangedListener listener);

    void setDeviceFoundListener(IDeviceFoundListener listener);

    /** Name of a BluetoothAdapter state or connection state value, for the log. */
    static String btFlagToString(int state) {
        // Adapter and connection states share one switch, which compiles only because their values
        // differ: connection states are 0 to 3, adapter states 10 to 13.
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                return "STATE_OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "STATE_TURNING_ON";
            case BluetoothAdapter.STATE_ON:
                return "STATE_ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "STATE_TURNING_OFF";
            case BluetoothAdapter.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothAdapter.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothAdapter.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothAdapter.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                // Any other value is shown with its number, for example 42 gives UNKNOWN(42).
                return "UNKNOWN(" + state + ")";
        }
    }
}
