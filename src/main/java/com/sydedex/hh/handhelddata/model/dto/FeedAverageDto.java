/*
 * Holds one averaged material of a feed calculation: its ids, the material and its value, a weight
 * with unit, an order id list kept as one string, and two dates. Getters and setters read and
 * write fields directly. The exception is getCreationDate, which fills in the current time on
 * first use.
 */
package com.sydedex.hh.handhelddata.model.dto;

import java.util.Date;

/**
 * One material average of a feed calculation. calculationId holds the calculation's UniqueId
 * (column CalculationId, JSON key CalculationUniqueId). RowHash comes from BaseDto.
 */
public class FeedAverageDto extends BaseDto {

    String uniqueId;
    int id;
    String calculationId;
    String material;
    String materialValue;
    double weight;
    String unit;
    /**
     * One string, stored and returned as given; nothing here splits or checks it.
     */
    String orderIdListStr;
    Date creationDate;
    Date updateDate;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCalculationId() {
        return calculationId;
    }

    public void setCalculationId(String calculationId) {
        this.calculationId = calculationId;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public void setMaterialValue(String materialValue) {
        this.materialValue = materialValue;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getOrderIdListStr() {
        return orderIdListStr;
    }

    public void setOrderIdListStr(String orderIdListStr) {
        this.orderIdListStr = orderIdListStr;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Returns null until set; unlike ClientDto, this getter has no fallback to the creation date.
     */
    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * Unset on a new average; it then gets the current time, kept for later calls.
     */
    public Date getCreationDate() {
        // This getter writes state: the first call stores the current time, so repeated reads
        // agree; a date set beforehand is returned unchanged.
        if (creationDate == null)
            creationDate = new Date();
        return creationDate;
    }
}
