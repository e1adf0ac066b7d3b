package com.sydedex.hh.handhelddata.model.dto;

/**
 * One unit of measure and its type (for example Weight). RowHash comes from BaseDto.
 */
public class UnitDto extends BaseDto {

    int unitId;
    String name;
    /**
     * type groups units, for example Weight. It is compared as plain text, because no enum
     * restricts it.
     */
    String type;

    public int getUnitId() {
        return unitId;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
