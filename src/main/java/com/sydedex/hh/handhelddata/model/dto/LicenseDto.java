/*
 * Only name has a getter; the other three fields have setters only, and no setter checks its
 * value.
 */
package com.sydedex.hh.handhelddata.model.dto;

import java.util.Date;

/**
 * One licence (product key) of a user or an application.
 */
public class LicenseDto {

    String name;
    Date expireDate;
    int productKeyId;
    String fullName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Keeps the Date reference as passed, so later changes to that Date object show here too.
     */
    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public void setProductKeyId(int productKeyId) {
        this.productKeyId = productKeyId;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
