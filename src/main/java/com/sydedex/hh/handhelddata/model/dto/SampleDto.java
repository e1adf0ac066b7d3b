/*
 * Mutable record of one scan: ids linking it to its user and order, a sample number, scan settings
 * as text, position, three soil readings and two dates. Setters store values unchecked, and
 * soilTemperature, soilHumidity and uploadDate can be set but have no getter in this class.
 * Numbers default to 0 and references to null, so an unset position reads as 0,0,0 rather than as
 * missing.
 */
package com.sydedex.hh.handhelddata.model.dto;

import java.util.Date;

/**
 * One scan of an order, kept locally until the order is completed.
 */
public class SampleDto {

    String uniqueId;
    String userUniqueId;
    String orderUniqueId;
    /**
     * An int with no check, so 0 is both the default and a possible sample number.
     */
    int sampleNo;
    /**
     * State, type, sensor, instrument and material are free text; nothing here checks them against
     * a list of values.
     */
    String sampleScanState;
    String sampleType;
    String sensor;
    String instrumentId;
    String scanMaterial;
    String sampleText;
    double longitude;
    double latitude;
    double altitude;
    /**
     * The three soil readings are floats, about seven significant digits, while the position uses
     * doubles.
     */
    float conductivity;
    float soilTemperature;
    float soilHumidity;
    /**
     * Both dates keep the Date reference as passed, not a copy; uploadDate stays null until
     * setUploadDate runs.
     */
    Date timeStamp;
    Date uploadDate;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getUserUniqueId() {
        return userUniqueId;
    }

    public void setUserUniqueId(String userUniqueId) {
        this.userUniqueId = userUniqueId;
    }

    public String getOrderUniqueId() {
        return orderUniqueId;
    }

    public void setOrderUniqueId(String orderUniqueId) {
        this.orderUniqueId = orderUniqueId;
    }

    public int getSampleNo() {
        return sampleNo;
    }

    public void setSampleNo(int sampleNo) {
        this.sampleNo = sampleNo;
    }

    public String getSampleScanState() {
        return sampleScanState;
    }

    public void setSampleScanState(String sampleScanState) {
        this.sampleScanState = sampleScanState;
    }

    public String getSampleType() {
        return sampleType;
    }

    public void setSampleType(String sampleType) {
        this.sampleType = sampleType;
    }

    public String getSensor() {
        return sensor;
    }

    public void setSensor(String sensor) {
        this.sensor = sensor;
    }

    public String getInstrumentId() {
        return instrumentId;
    }

    public void setInstrumentId(String instrumentId) {
        this.instrumentId = instrumentId;
    }

    public String getScanMaterial() {
        return scanMaterial;
    }

    public void setScanMaterial(String scanMaterial) {
        this.scanMaterial = scanMaterial;
    }

    public String getSampleText() {
        return sampleText;
    }

    public void setSampleText(String sampleText) {
        this.sampleText = sampleText;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getConductivity() {
        return conductivity;
    }

    public void setConductivity(float conductivity) {
        this.conductivity = conductivity;
    }

    /**
     * Write-only in this class, like setSoilHumidity: the value stays in the package-private
     * field.
     */
    public void setSoilTemperature(float soilTemperature) {
        this.soilTemperature = soilTemperature;
    }

    public void setSoilHumidity(float soilHumidity) {
        this.soilHumidity = soilHumidity;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setUploadDate(Date uploadDate) {
        this.uploadDate = uploadDate;
    }
}
