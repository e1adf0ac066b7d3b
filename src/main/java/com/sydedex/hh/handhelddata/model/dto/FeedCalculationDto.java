/*
 * Holds one feed calculation: its ids, the owning user's and client's unique ids, the client name,
 * materials and result kept as strings, species group and species, and two dates. Getters and
 * setters read and write fields directly, except getCreationDate, which fills in the current time
 * on first use.
 */
package com.sydedex.hh.handhelddata.model.dto;

import java.util.Date;

/**
 * One feed calculation of a client. clientId holds the client's UniqueId (column and JSON key
 * ClientUniqueId). RowHash comes from BaseDto.
 */
public class FeedCalculationDto extends BaseDto {

    String uniqueId;
    int id;
    String userUniqueId;
    String clientId;
    String clientName;
    /**
     * Stored as single strings; nothing here parses or checks them.
     */
    String materials;
    String result;
    String speciesGroup;
    String species;
    Date creationDate;
    Date updateDate;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserUniqueId() {
        return userUniqueId;
    }

    public void setUserUniqueId(String userUniqueId) {
        this.userUniqueId = userUniqueId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getMaterials() {
        return materials;
    }

    public void setMaterials(String materials) {
        this.materials = materials;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getSpeciesGroup() {
        return speciesGroup;
    }

    public void setSpeciesGroup(String speciesGroup) {
        this.speciesGroup = speciesGroup;
    }

    public String getSpecies() {
        return species;
    }

    public void setSpecies(String species) {
        this.species = species;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Returns null until set; unlike ClientDto, this getter has no fallback to the creation date.
     */
    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * Unset on a new calculation; it then gets the current time, kept for later calls.
     */
    public Date getCreationDate() {
        // This getter writes state: the first call stores the current time, so later reads agree;
        // a date set beforehand is kept as is.
        if (creationDate == null)
            creationDate = new Date();
        return creationDate;
    }
}
