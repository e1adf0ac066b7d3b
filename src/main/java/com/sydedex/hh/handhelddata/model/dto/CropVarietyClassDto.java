/*
 * Holds one link between a variety and a class by their ids, plus display names for the class,
 * crop and variety. Ids have getters and setters, while the four names have setters only.
 */
package com.sydedex.hh.handhelddata.model.dto;

/**
 * Links a crop variety to a crop class. The name fields are filled by the repository's joins.
 * RowHash comes from BaseDto.
 */
public class CropVarietyClassDto extends BaseDto {

    int id;
    int varietyId;
    int classId;
    /**
     * Name fields stay null unless set.
     */
    String className;
    String classNameEng;
    String cropName;
    String varietyName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getVarietyId() {
        return varietyId;
    }

    public void setVarietyId(int varietyId) {
        this.varietyId = varietyId;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setClassNameEng(String classNameEng) {
        this.classNameEng = classNameEng;
    }

    public void setCropName(String cropName) {
        this.cropName = cropName;
    }

    public void setVarietyName(String varietyName) {
        this.varietyName = varietyName;
    }
}
