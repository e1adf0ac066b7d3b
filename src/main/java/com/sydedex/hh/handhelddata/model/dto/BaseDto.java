/*
 * Base class holding a row hash, read from and written to JSON by Gson under the key RowHash, for
 * the DTOs that extend it.
 */
package com.sydedex.hh.handhelddata.model.dto;

import com.google.gson.annotations.SerializedName;

public class BaseDto {

    @SerializedName("RowHash")
    int rowHash;

    public int getRowHash() {
        return rowHash;
    }

    public void setRowHash(int rowHash) {
        this.rowHash = rowHash;
    }
}
