/*
 * Gson-mapped record of one field: its location, size, crop and dates, values prefixed Sb, notes,
 * barcodes and a polygon, plus creation and update data and the inherited row hash. Each field has
 * an explicit @SerializedName, so JSON keys stay fixed whatever the Java field is called. Beyond
 * getters and setters, two methods hold logic. isFarmCaresInfoComplete checks that planting date,
 * crop and polygon are all non-empty. getUpdateDate falls back to the creation date or, when
 * neither date is set, stores the current time in the object.
 */
package com.sydedex.hh.handhelddata.model.dto;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class FieldDto extends BaseDto {

    @SerializedName("ClientUniqueId")
    String clientUniqueId;
    @SerializedName("UniqueId")
    String uniqueId;
    @SerializedName("FieldName")
    String fieldName;
    @SerializedName("Longitude")
    double longitude;
    @SerializedName("Latitude")
    double latitude;
    @SerializedName("Altitude")
    double altitude;
    @SerializedName("FieldSize")
    double fieldSize;
    @SerializedName("FieldSizeUnit")
    String fieldSizeUnit;
    @SerializedName("Crop")
    String crop;
    /**
     * Dates here are kept as plain strings and never parsed; isFarmCaresInfoComplete only checks
     * that plantingDate is non-empty.
     */
    @SerializedName("PlantingDate")
    String plantingDate;
    @SerializedName("HarvestDate")
    String harvestDate;
    @SerializedName("CropManagementDate")
    String cropManagementDate;
    @SerializedName("TopDressingDate")
    String topDressingDate;
    /**
     * These capitalised field names do not leak into JSON, because the annotation sets the key;
     * renaming the Java field keeps the key "PriorYield".
     */
    @SerializedName("PriorYield")
    double PriorYield;
    @SerializedName("PriorYieldUnit")
    String PriorYieldUnit;

    @SerializedName("SbFarmId")
    String SbFarmId;
    @SerializedName("SbCoffeeCherry")
    double SbCoffeeCherry;
    @SerializedName("SbCoffeeCherryUnit")
    String SbCoffeeCherryUnit;
    @SerializedName("SbCoffeeGreen")
    double SbCoffeeGreen;
    @SerializedName("SbCoffeeGreenUnit")
    String SbCoffeeGreenUnit;
    @SerializedName("SbProductionArea")
    double SbProductionArea;
    /**
     * The farm size is held as a String, while the production area above is a double.
     */
    @SerializedName("SbFarmSize")
    String SbFarmSize;


    @SerializedName("CropManagementType")
    String cropManagementType;
    @SerializedName("Notes")
    String notes;
    @SerializedName("Barcodes")
    String barcodes;
    @SerializedName("Polygon")
    String polygon;
    @SerializedName("PolygonSize")
    double polygonSize;
    /**
     * Held as Date objects; how they appear in JSON depends on the date settings of the Gson
     * instance that handles them.
     */
    @SerializedName("CreationDate")
    Date creationDate;
    @SerializedName("UpdateDate")
    Date updateDate;
    @SerializedName("CreatedBy")
    String createdBy;
    /**
     * A plain int that defaults to 0 when JSON or a caller never sets it.
     */
    @SerializedName("UpdSeq")
    int updSeq;

    public double getPriorYield() {
        return PriorYield;
    }

    public void setPriorYield(double priorYield) {
        PriorYield = priorYield;
    }

    public String getPriorYieldUnit() {
        return PriorYieldUnit;
    }

    public void setPriorYieldUnit(String priorYieldUnit) {
        PriorYieldUnit = priorYieldUnit;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getClientUniqueId() {
        return clientUniqueId;
    }

    public void setClientUniqueId(String clientUniqueId) {
        this.clientUniqueId = clientUniqueId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getSbFarmId() {
        return SbFarmId;
    }

    public void setSbFarmId(String sbFarmId) {
        SbFarmId = sbFarmId;
    }

    public String getSbFarmSize() {
        return SbFarmSize;
    }

    public void setSbFarmSize(String sbFarmSize) {
        SbFarmSize = sbFarmSize;
    }

    public double getSbProductionArea() {
        return SbProductionArea;
    }

    public void setSbProductionArea(double sbProductionArea) {
        SbProductionArea = sbProductionArea;
    }

    public double getSbCoffeeCherry() {
        return SbCoffeeCherry;
    }

    public void setSbCoffeeCherry(double sbCoffeeCherry) {
        SbCoffeeCherry = sbCoffeeCherry;
    }

    public double getSbCoffeeGreen() {
        return SbCoffeeGreen;
    }

    public void setSbCoffeeGreen(double sbCoffeeGreen) {
        SbCoffeeGreen = sbCoffeeGreen;
    }

    /**
     * This field is public and declared among the accessors; code can assign it directly,
     * bypassing setDistance, and Gson maps it to "Distance".
     */
    @SerializedName("Distance")
    public float distance;

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public String getSbCoffeeCherryUnit() {
        return SbCoffeeCherryUnit;
    }

    public void setSbCoffeeCherryUnit(String sbCoffeeCherryUnit) {
        SbCoffeeCherryUnit = sbCoffeeCherryUnit;
    }

    public String getSbCoffeeGreenUnit() {
        return SbCoffeeGreenUnit;
    }

    public void setSbCoffeeGreenUnit(String sbCoffeeGreenUnit) {
        SbCoffeeGreenUnit = sbCoffeeGreenUnit;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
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

    public double getFieldSize() {
        return fieldSize;
    }

    public void setFieldSize(double fieldSize) {
        this.fieldSize = fieldSize;
    }

    public String getFieldSizeUnit() {
        return fieldSizeUnit;
    }

    public void setFieldSizeUnit(String fieldSizeUnit) {
        this.fieldSizeUnit = fieldSizeUnit;
    }

    public String getCrop() {
        return crop;
    }

    public void setCrop(String crop) {
        this.crop = crop;
    }

    public String getPlantingDate() {
        return plantingDate;
    }

    public void setPlantingDate(String plantingDate) {
        this.plantingDate = plantingDate;
    }

    public String getHarvestDate() {
        return harvestDate;
    }

    public void setHarvestDate(String harvestDate) {
        this.harvestDate = harvestDate;
    }

    public String getCropManagementDate() {
        return cropManagementDate;
    }

    public void setCropManagementDate(String cropManagementDate) {
        this.cropManagementDate = cropManagementDate;

    }

    public String getTopDressingDate() {
        return topDressingDate;
    }

    public void setTopDressingDate(String topDressingDate) {
        this.topDressingDate = topDressingDate;
    }

    public String getCropManagementType() {
        return cropManagementType;
    }

    public void setCropManagementType(String cropManagementType) {
        this.cropManagementType = cropManagementType;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getBarcodes() {
        return barcodes;
    }

    public void setBarcodes(String barcodes) {
        this.barcodes = barcodes;
    }

    public String getPolygon() {
        return polygon;
    }

    public void setPolygon(String polygon) {
        this.polygon = polygon;
    }

    public double getPolygonSize() {
        return polygonSize;
    }

    public void setPolygonSize(double polygonSize) {
        this.polygonSize = polygonSize;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so any of the three being null or empty gives
     * false. A string of spaces counts as filled in. For example, crop "maize" with a polygon set
     * but plantingDate "" returns false.
     */
    public boolean isFarmCaresInfoComplete() {
        return !TextUtils.isEmpty(plantingDate)
                && !TextUtils.isEmpty(crop)
                && !TextUtils.isEmpty(polygon);

    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Three cases apply. If updateDate is set, it is returned. If it is unset but creationDate is
     * set, creationDate is returned without being stored, so a later setCreationDate changes the
     * result. If both are unset, the current time is stored and returned.
     */
    public Date getUpdateDate() {
        if (this.updateDate == null && creationDate != null) {
            // no update date yet: fall back to the creation date
            return this.creationDate;
        }

        if (this.updateDate == null) {
            // Storing the new Date makes later calls return the same instant, and it stays in this
            // object for serialization.
            this.updateDate = new Date();
        }
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        // Setting null brings back the fallback behaviour of getUpdateDate.
        this.updateDate = updateDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public int getUpdSeq() {
        return updSeq;
    }

    public void setUpdSeq(int updSeq) {
        this.updSeq = updSeq;
    }
}
