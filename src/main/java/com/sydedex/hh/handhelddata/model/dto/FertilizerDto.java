/*
 * Plain mutable holder: each of the four fields has a getter and a setter that pass the value
 * through unchecked, so the ints start at 0 and productName at null until set.
 */
package com.sydedex.hh.handhelddata.model.dto;

/**
 * One fertilizer product available in a region. RowHash comes from BaseDto.
 */
public class FertilizerDto extends BaseDto {

    int fertilizerId;
    int productId;
    String productName;
    /**
     * A bare int id with no check, so 0 means both region 0 and never set.
     */
    int regionId;

    public int getFertilizerId() {
        return fertilizerId;
    }

    public void setFertilizerId(int fertilizerId) {
        this.fertilizerId = fertilizerId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }
}
