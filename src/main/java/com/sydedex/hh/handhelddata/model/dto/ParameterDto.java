package com.sydedex.hh.handhelddata.model.dto;

/**
 * One parameter value: Name is the list it belongs to (for example PFEEDMATER), pKey its key and
 * parentKey the key of its parent entry. RowHash comes from BaseDto.
 */
public class ParameterDto extends BaseDto {

    int id;
    String name;
    /**
     * pKey and parentKey are strings here, unlike the int pKey of LookupDto.
     */
    String pKey;
    String parentKey;
    String value;

    /**
     * Leaves id 0 and every string null.
     */
    public ParameterDto() {
    }

    /**
     * id is not taken here and stays 0 until setId is called.
     */
    public ParameterDto(String name, String pKey, String parentKey, String value) {
        this.name = name;
        this.pKey = pKey;
        this.parentKey = parentKey;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getpKey() {
        return pKey;
    }

    public void setpKey(String pKey) {
        this.pKey = pKey;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
