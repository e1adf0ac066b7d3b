/*
 * Plain holder for one crop: an id, a name, a code and a Latin name, each read and written
 * directly through its getter and setter.
 */
package com.sydedex.hh.handhelddata.model.dto;

/**
 * One crop, as synced from the server. RowHash comes from BaseDto.
 */
public class CropDto extends BaseDto {

    int cropId;
    String name;
    String code;
    String latinName;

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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLatinName() {
        return latinName;
    }

    public void setLatinName(String latinName) {
        this.latinName = latinName;
    }
}
