package com.sydedex.hh.handhelddriver;

/**
 * GATT characteristics of the handheld's serial service: the device notifies its frames on
 * NOTIFICATION_RECEIVER and the app writes its commands to MESSAGE_SENDER.
 */
public class SampleGattAttributes {
    /**
     * These are the 16-bit values ffe1 and ffe2 on the Bluetooth base UUID, in lower case as
     * UUID.toString gives them. Compare them ignoring case.
     */
    public static final String NOTIFICATION_RECEIVER = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final String MESSAGE_SENDER = "0000ffe2-0000-1000-8000-00805f9b34fb";
}
