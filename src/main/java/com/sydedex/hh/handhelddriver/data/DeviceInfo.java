package com.sydedex.hh.handhelddriver.data;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class DeviceInfo {

    private static final String TAG = "DeviceInfo";

    //Battery Voltage (V)
    float batteryVoltage;
    //Hardware status bit field
    int hardwareStatus = 0;
    //RallaRo error bit field
    int rallaroError = 0;
    //Power cable bit field
    int powerCable = 0;
    //Temperature
    int temperature;
    //Temperature after scan
    int temperatureAfterScan;
    //Lightbulbs
    int lightbulbs = 0;
    //Accelero outliers
    int acceleroOutliers = 0;

    public DeviceInfo() {}

    /**
     * Fields are read in a fixed big-endian order from the start of the array; if the input runs
     * out early, an EOFException leaves the object unbuilt.
     */
    public DeviceInfo(byte[] bytes) throws IOException{
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));

        //Length 14:
        //2byte BattVoltage: mv
        //2byte hardware status
        //2byte rallaro error
        //2byte power cable
        //2byte temperature
        //2byte light bulbs
        //2byte accelero outliers

        //Other lengths:
        //2byte BattVoltage: mv
        //2byte hardware status
        //2byte rallaro error
        //2byte power cable
        //3byte temperature
        //3byte temperature after scan
        //2byte light bulbs
        //2byte accelero outliers

        /***** Battery Voltage ******/
        //Division durch 1000 um Volt aus mV zu erhalten
        batteryVoltage = dis.readUnsignedShort() / 1000.0f;

        hardwareStatus = dis.readUnsignedShort();
        rallaroError = dis.readUnsignedShort();
        powerCable = dis.readUnsignedShort();

        // Only an exact 14-byte payload selects the short layout; any other length, longer or
        // shorter, takes the 3-byte temperature path, and a short buffer then ends in an
        // EOFException.
        if (bytes.length == 14){
            /*** Temperature (2 bytes) ***/
            temperature = dis.readUnsignedShort();
        }else {
            /***** Temperature (3 bytes) ******/
            temperature = readIntFromBytes(dis, 3);
            /***** Temperature after Scan (3 bytes) ******/
            temperatureAfterScan = readIntFromBytes(dis, 3);
        }

        /***** Light bulbs ******/
        lightbulbs = dis.readUnsignedShort();

        /***** Accelerometer outlier ******/
        acceleroOutliers = dis.readUnsignedShort();

        dis.close();
    }

    //Reads byteCount big-endian bytes into the low end of a 4 byte int
    private int readIntFromBytes(DataInputStream dis, int byteCount) throws IOException {
        byte[] byteContainer = new byte[4];
        // The leading bytes stay zero, so the value is never sign-extended: three bytes give a
        // range of 0 to 16777215. A single read() may return fewer bytes than asked, and that
        // count is ignored.
        dis.read(byteContainer, 4 - byteCount, byteCount);
        return new DataInputStream(new ByteArrayInputStream(byteContainer)).readInt();
    }

    @Override
    public String toString(){
        return String.format("Battery: %f V (%d %%), HardwareStatus: %d, RallaroError: %d, PowerCable: %d, Temp: %d, TempAfterScan: %d, LightBulbs: %d, AcceleroOutliers: %d",
                batteryVoltage, getBatteryPercentage(), hardwareStatus, rallaroError, powerCable, temperature, temperatureAfterScan,
                lightbulbs, acceleroOutliers);
    }

    public String toLogString(){
        // Temperature, temperature after scan and accelerometer outliers are left out of this
        // line-per-key output.
        return String.format("batt_volt,%f\nelectronics_ce,%d\nsws_err,%d\nload_Cbl,%d\nlight_blbs,%d\n",
                batteryVoltage,hardwareStatus,rallaroError,powerCable,lightbulbs);
    }

    //Getter und Setter
    public float getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(float batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public int getHardwareStatus() {
        return hardwareStatus;
    }

    public void setHardwareStatus(int hardwareStatus) {
        this.hardwareStatus = hardwareStatus;
    }

    public int getRallaroError() {
        return rallaroError;
    }

    public void setRallaroError(int rallaroError) {
        this.rallaroError = rallaroError;
    }

    public int getPowerCable() {
        return powerCable;
    }

    public void setPowerCable(int powerCable) {
        this.powerCable = powerCable;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getLightbulbs() {
        return lightbulbs;
    }

    public void setLightbulbs(int lightbulbs) {
        this.lightbulbs = lightbulbs;
    }

    public int getAcceleroOutliers() {
        return acceleroOutliers;
    }

    public void setAcceleroOutliers(int acceleroOutliers) {
        this.acceleroOutliers = acceleroOutliers;
    }

    public int getTemperatureAfterScan() {
        return temperatureAfterScan;
    }

    public void setTemperatureAfterScan(int temperatureAfterScan) {
        this.temperatureAfterScan = temperatureAfterScan;
    }

    //Returns the percentual capacity of the battery between 1 and 100% of device info stored battery voltage
    public int getBatteryPercentage() {
        int percentageInt;
        float voltage = batteryVoltage;
        // Multiplying by 250 maps 0.4 V onto 100 percent, so 3.7 V gives 0 and 4.1 V gives 100.
        // For example, 4.0 V gives (4.0 - 3.7) * 250 = 75.
        final double voltagePerPercentage = 250.00000000000034;
        double percentageDouble = (voltage-3.7) * voltagePerPercentage;
        // The cast truncates toward zero, so 3.703 V gives 0.75, which becomes 0 and is then
        // raised to 1.
        percentageInt = (int) percentageDouble;
        // The result always lies between 1 and 100, so an empty or flat battery still reports 1
        // and never 0.
        if (percentageInt <= 0){
            percentageInt = 1;
        }else if (percentageInt > 100){
            percentageInt = 100;
        }

        // This runs on every call, including each call made from toString().
        Log.v(TAG, String.format("voltage: %f, voltagePerPercentage: %.6f, percentageDouble: %.6f, percentageInt: %d", voltage, voltagePerPercentage, percentageDouble, percentageInt));

        return percentageInt;
    }

    /**
     * Sample values for use without a device. At 4.0 V the battery percentage is 75.
     */
    public static DeviceInfo getTestDeviceInfo(){
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setBatteryVoltage(4.0f);
        deviceInfo.setHardwareStatus(0);
        deviceInfo.setRallaroError(0);
        deviceInfo.setPowerCable(0);
        deviceInfo.setTemperature(-100);
        deviceInfo.setLightbulbs(0);
        deviceInfo.setAcceleroOutliers(0);

        return deviceInfo;
    }
}
