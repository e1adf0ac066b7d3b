/*
 * Holds one client's identity, contact, location and bookkeeping fields, each with a plain getter
 * and setter. Gson maps each field to the JSON key in its annotation. The two date getters are the
 * only ones with logic: getCreationDate stamps the current time on first use, and getUpdateDate
 * falls back to it.
 */
package com.sydedex.hh.handhelddata.model.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A farmer/customer record owned by a user. It is sent to the service with Gson, so the JSON keys
 * come from the serialized names (phone and email travel as Phone1 and Email1, as in the table).
 * RowHash comes from BaseDto.
 */
public class ClientDto extends BaseDto {

    /**
     * Gson uses the annotation value as the JSON key, so renaming a Java field keeps the wire
     * format, but changing the annotation value changes it.
     */
    @SerializedName("UniqueId")
    String uniqueId;
    @SerializedName("UserUniqueId")
    String userUniqueId;
    @SerializedName("FirstName")
    String firstName;
    @SerializedName("LastName")
    String lastName;
    @SerializedName("BirthDate")
    String birthDate;
    @SerializedName("Gender")
    String gender;
    @SerializedName("Phone1")
    String phone;
    @SerializedName("Email1")
    String email;
    @SerializedName("AddressText")
    String addressText;
    @SerializedName("Country")
    String country;
    /**
     * An int field, so it reads 0, not null, when the JSON has no such key.
     */
    @SerializedName("LanguageId")
    int languageId;
    @SerializedName("County")
    String county;
    @SerializedName("Constituency")
    String constituency;
    @SerializedName("Ward")
    String ward;
    @SerializedName("LocationCode")
    String locationCode;
    @SerializedName("FarmerCrop")
    String farmerCrop;
    @SerializedName("NutrecoFarmerId")
    String nutrecoFarmerId;
    @SerializedName("SolFarmerId")
    String solFarmerId;
    @SerializedName("SbFarmId")
    String sbFarmId;
    /**
     * Primitive doubles: an absent key leaves 0, which cannot be told apart from a real position
     * of 0.
     */
    @SerializedName("Latitude")
    double latitude;
    @SerializedName("Longitude")
    double longitude;
    @SerializedName("Altitude")
    double altitude;
    /**
     * Both dates may be null. Gson reads fields directly, not getters, so the defaults below reach
     * the JSON only if a getter ran before serialisation.
     */
    @SerializedName("CreationDate")
    Date creationDate;
    @SerializedName("UpdateDate")
    Date updateDate;
    @SerializedName("CreatedBy")
    String createdBy;
    /**
     * An int, 0 until set.
     */
    @SerializedName("UpdSeq")
    int updSeq;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getUserUniqueId() {
        return userUniqueId;
    }

    public void setUserUniqueId(String userUniqueId) {
        this.userUniqueId = userUniqueId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddressText() {
        return addressText;
    }

    public void setAddressText(String addressText) {
        this.addressText = addressText;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getLanguageId() {
        return languageId;
    }

    public void setLanguageId(int languageId) {
        this.languageId = languageId;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getConstituency() {
        return constituency;
    }

    public void setConstituency(String constituency) {
        this.constituency = constituency;
    }

    public String getWard() {
        return ward;
    }

    public void setWard(String ward) {
        this.ward = ward;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public String getFarmerCrop() {
        return farmerCrop;
    }

    public void setFarmerCrop(String farmerCrop) {
        this.farmerCrop = farmerCrop;
    }

    public String getNutrecoFarmerId() {
        return nutrecoFarmerId;
    }

    public void setNutrecoFarmerId(String nutrecoFarmerId) {
        this.nutrecoFarmerId = nutrecoFarmerId;
    }

    public String getSolFarmerId() {
        return solFarmerId;
    }

    public void setSolFarmerId(String solFarmerId) {
        this.solFarmerId = solFarmerId;
    }

    public void setSbFarmId(String sbFarmId) {
        this.sbFarmId = sbFarmId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public int getUpdSeq() {
        return updSeq;
    }

    public void setUpdSeq(int updSeq) {
        this.updSeq = updSeq;
    }

    /**
     * A client that was never stored has no creation date yet; it gets the current time, kept so
     * later calls return the same instant.
     */
    public Date getCreationDate() {
        // This getter writes state: the first call stores the current time, so two reads before
        // saving return the same instant.
        if (creationDate == null)
            creationDate = new Date();
        return creationDate;
    }

    /**
     * Falls back to the creation date, as OrderDto does.
     */
    public Date getUpdateDate() {
        // The fallback is not stored: updateDate stays null, so later reads keep following
        // creationDate, which this call may itself set first.
        if (updateDate == null)
            return getCreationDate();
        return updateDate;
    }
}
