package com.sydedex.hh.handhelddata.model.dto;

/**
 * One variety of a crop. name may be the localized name, baseName the stored one. RowHash comes
 * from BaseDto.
 */
public class CropVarietyDto extends BaseDto {

    int varietyId;
    int cropId;
    String name;
    /**
     * baseName has only a setter; getName returns name, which may be the localized one.
     */
    String baseName;

    public int getVarietyId() {
        return varietyId;
    }

    public void setVarietyId(int varietyId) {
        this.varietyId = varietyId;
    }

    public int getCropId() {
        return cropId;
    }

    public void setCropId(int cropId) {
        this.cropId = cropId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }
}
