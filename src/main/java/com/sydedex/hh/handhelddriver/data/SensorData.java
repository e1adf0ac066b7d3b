/*
 * Decodes pairs of temperature and humidity readings from a byte payload and writes them out as
 * numbered log lines. Each record is two signed bytes, temperature then humidity, so each value
 * runs from -128 to 127. parseSensorDataList calls parseSensorData until the stream is drained.
 */
package com.sydedex.hh.handhelddriver.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SensorData {
    int temperature;
    int humidity;

    public SensorData() {}

    public SensorData(int temperature, int humidity){
        this.temperature = temperature;
        this.humidity = humidity;
    }

    /**
     * Reads from the stream's current position and advances it by two bytes, which lets
     * parseSensorDataList call it in a loop.
     */
    public static SensorData parseSensorData(DataInputStream dis) throws IOException{
        SensorData sensorData = new SensorData();
        sensorData.setTemperature(dis.readByte());
        sensorData.setHumidity(dis.readByte());
        return sensorData;
    }

    public static List<SensorData> parseSensorDataList(byte[] eval) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(eval));

        List<SensorData> list = new ArrayList<>();
        // Records are taken two bytes at a time. An odd trailing byte makes readByte() throw an
        // EOFException, and only that last record is lost.
        while(dis.available() > 0) {
            try {
                SensorData sensorData = parseSensorData(dis);
                list.add(sensorData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Scan numbers count records from 1 in list order, so the third pair is written as
     * device_temp,<t>,3 and device_humid,<h>,3.
     */
    public static String toLogString(List<SensorData> sensorDataList) {
        int scanNr = 1;

        StringBuilder sb = new StringBuilder();

        for(SensorData sensorData : sensorDataList) {
            sb.append(String.format("device_temp,%d,%d\ndevice_humid,%d,%d\n",
                    sensorData.getTemperature(),
                    scanNr,
                    sensorData.getHumidity(),
                    scanNr));

            scanNr++;
        }

        return sb.toString();
    }

    @Override
    public String toString(){
        return String.format("%d, %d",temperature, humidity);
    }

    //Getter und Setter
    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getHumidity() {
        return humidity;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    //Pairs of temperature and humidity
    public static List<SensorData> getTestSensorDataList() {
        List<SensorData> sensorDataList = new ArrayList<>();

        int[] testData = new int[] {33, 67, 33, 67, 33, 67, 33, 67, 33, 67, 33, 67, 33, 67, 33, 67,
                33, 67, 33, 67, 34, 67, 34, 67, 34, 67, 34, 67, 34, 67, 34, 67, 34, 67,
                34, 67, 34, 67, 34, 67, 35, 66, 35, 66, 35, 66, 35, 66, 35, 66, 35, 66,
                35, 66, 35, 66, 35, 66, 35, 65, 35, 65};
        // The index advances inside the constructor call. Java evaluates arguments left to right,
        // so testData[0] is a temperature and testData[1] its humidity. The bound 62 equals the
        // array length, giving 31 pairs.
        for(int i = 0; i < 62;) {
            sensorDataList.add(new SensorData(testData[i++], testData[i++]));
        }

        return sensorDataList;
    }
}
