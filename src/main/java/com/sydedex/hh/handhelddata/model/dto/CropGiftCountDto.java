/*
 * Record linking a region id and a crop variety class id to a gift count, with its own id and the
 * row hash inherited from BaseDto; it has only getters and setters.
 */
package com.sydedex.hh.handhelddata.model.dto;

public class CropGiftCountDto extends BaseDto {
    int cropGiftCountId;
    int regionId;
    int cropVarietyClassId;
    int giftCount;

    public int getCropGiftCountId() {
        return cropGiftCountId;
    }

    public void setCropGiftCountId(int cropGiftCountId) {
        this.cropGiftCountId = cropGiftCountId;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public int getCropVarietyClassId() {
        return cropVarietyClassId;
    }

    public void setCropVarietyClassId(int cropVarietyClassId) {
        this.cropVarietyClassId = cropVarietyClassId;
    }

    public int getGiftCount() {
        return giftCount;
    }

    public void setGiftCount(int giftCount) {
        this.giftCount = giftCount;
    }

}
