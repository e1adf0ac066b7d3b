/*
 * Filled only by its five-argument constructor, which stores each argument as given with no
 * checks; there are no accessors, and the fields are package-private.
 */
package com.sydedex.hh.handhelddata.model.dto;

/**
 * The account a user keeps with the feed service.
 */
public class NutrioptAccountDto {

    String userUniqueId;
    String companyId;
    String companyName;
    String userName;
    String password;

    public NutrioptAccountDto(String userUniqueId, String companyId, String companyName, String userName, String password) {
        this.userUniqueId = userUniqueId;
        this.companyId = companyId;
        this.companyName = companyName;
        this.userName = userName;
        this.password = password;
    }
}
