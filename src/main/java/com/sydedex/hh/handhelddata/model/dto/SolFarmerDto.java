package com.sydedex.hh.handhelddata.model.dto;

/**
 * One known SOL farmer id. RowHash comes from BaseDto.
 */
public class SolFarmerDto extends BaseDto {

    int id;
    /**
     * farmerId is the farmer's id as text. It is separate from the numeric row id.
     */
    String farmerId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFarmerId() {
        return farmerId;
    }

    public void setFarmerId(String farmerId) {
        this.farmerId = farmerId;
    }
}
