/*
 * Carries a single string id on top of what BaseDto holds.
 */
package com.sydedex.hh.handhelddata.model.dto;

public class RowHashDto extends BaseDto {

    String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
