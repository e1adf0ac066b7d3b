package com.sydedex.hh.handhelddata.model.dto;

/**
 * One crop class, as synced from the server. RowHash comes from BaseDto.
 */
public class CropClassDto extends BaseDto {

    /**
     * The id that CropVarietyClassDto.classId refers to.
     */
    int classId;
    String name;

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
