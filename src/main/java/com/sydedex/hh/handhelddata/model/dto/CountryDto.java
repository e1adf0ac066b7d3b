/*
 * Plain holder for one country row: an id, a name, an ISO code, and a latitude, longitude and
 * altitude. Every getter and setter reads or writes its field directly, with no checks. Unset
 * strings are null and unset numbers 0.
 */
package com.sydedex.hh.handhelddata.model.dto;

/**
 * One country with its ISO code and a reference position. RowHash comes from BaseDto.
 */
public class CountryDto extends BaseDto {

    int countryId;
    String countryName;
    String isoCode;
    double latitude;
    double longitude;
    double altitude;

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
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
}
