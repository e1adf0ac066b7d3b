/*
 * Decodes a big-endian device memory payload into counters and identification strings and formats
 * them for display. The constructor reads, in order, a 4-byte scan count, a 2-byte unsigned load
 * cycle count, a 4-byte burning time, and four fixed-width strings of 9, 9, 9 and 7 bytes, 44
 * bytes in all. A length-prefixed P2 serial number may follow. Any failure while reading it is
 * logged, and the fields read before it keep their values.
 */
package com.sydedex.hh.handhelddriver.data;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class MemoryInfo {
    private static final String TAG = "MemoryInfo";

    int numberOfScans;
    int loadCycles;
    int burningTimeLightbulbs;
    String firmwareVersionLightbulb;
    String firmwareVersionMainboard;
    String serialNumber;
    String deviceName;
    String p2SerialNumber;


    public MemoryInfo() {
    }

    public MemoryInfo(byte[] eval) throws IOException{
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(eval));

        numberOfScans = dis.readInt();
        loadCycles = dis.readUnsignedShort();
        burningTimeLightbulbs = dis.readInt();
        // The fixed-width strings keep any padding bytes, such as trailing zeros; only the P2
        // serial number is trimmed.
        firmwareVersionLightbulb = readString(dis, 9);
        firmwareVersionMainboard = readString(dis, 9);
        serialNumber = readString(dis, 9);
        deviceName = readString(dis, 7);
        // If the payload ends after the 44 fixed bytes, readShort throws an EOFException and
        // p2SerialNumber stays null. A negative length fails in the array allocation with the same
        // result. A zero length throws at charAt(-1) after p2SerialNumber has already been set to
        // an empty string.
        try {
            short p2SerialNumberLength = dis.readShort();
            p2SerialNumber = readString(dis, p2SerialNumberLength);
            // Drops a single trailing NUL terminator, so a length prefix of 5 over bytes ending in
            // zero yields a 4-character serial.
            if(p2SerialNumber.charAt(p2SerialNumberLength - 1) == (char)0) {
                p2SerialNumber = p2SerialNumber.substring(0, p2SerialNumberLength - 1);
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.wtf(TAG, "Failed to read P2 Serial Number!");
        }
    }

    /**
     * Reads up to length bytes into a new array and decodes them with the platform default
     * charset.
     */
    private String readString(DataInputStream dis, int length) throws IOException {
        byte[] stringBytes = new byte[length];
        dis.read(stringBytes);
        return new String(stringBytes);
    }

    private int readUnsignedShort(DataInputStream dis) throws IOException {
        byte[] byteContainer = new byte[4];
        dis.read(byteContainer);

        return byteContainer[0] ^ byteContainer[1] ^ byteContainer[2] ^ byteContainer[3];
    }

    @Override
    public String toString() {
        return String.format("Number of scans: %d\nLoad cycles: %d\nBurning Time Lightbulbs: %d\nFirmware Version Lightbulb: %s\nFirmware Version Mainboard: %s\nSerial Number: %s\nDevice Name: %s\nP2 Serial Number: %s\n",
                numberOfScans, loadCycles, burningTimeLightbulbs, firmwareVersionLightbulb, firmwareVersionMainboard, serialNumber, deviceName, p2SerialNumber);
    }

    //Getter and Setter
    public int getNumberOfScans() {
        return numberOfScans;
    }

    public void setNumberOfScans(int numberOfScans) {
        this.numberOfScans = numberOfScans;
    }

    public int getLoadCycles() {
        return loadCycles;
    }

    public void setLoadCycles(int loadCycles) {
        this.loadCycles = loadCycles;
    }

    public int getBurningTimeLightbulbs() {
        return burningTimeLightbulbs;
    }

    public void setBurningTimeLightbulbs(int burningTimeLightbulbs) {
        this.burningTimeLightbulbs = burningTimeLightbulbs;
    }

    public String getFirmwareVersionLightbulb() {
        return firmwareVersionLightbulb;
    }

    public void setFirmwareVersionLightbulb(String firmwareVersionLightbulb) {
        this.firmwareVersionLightbulb = firmwareVersionLightbulb;
    }

    public String getFirmwareVersionMainboard() {
        return firmwareVersionMainboard;
    }

    public void setFirmwareVersionMainboard(String firmwareVersionMainboard) {
        this.firmwareVersionMainboard = firmwareVersionMainboard;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getP2SerialNumber() { return p2SerialNumber; }

    public void setP2SerialNumber(String p2SerialNumber) { this.p2SerialNumber = p2SerialNumber; }
}
