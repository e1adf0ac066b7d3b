/*
 * Plain holder for one city row: ids and names for the city, its region and country, an area code,
 * and a latitude, longitude and altitude. Each field has a getter and a setter that read or write
 * it directly, with no checks. The fields are package-private, so other classes in this package
 * can also set them directly. Unset ints and doubles read as 0, and unset strings as null.
 */
package com.sydedex.hh.handhelddata.model.dto;

/**
 * One city with its region and country. RowHash comes from BaseDto.
 */
public class CityDto extends BaseDto {

    int cityId;
    String cityName;
    String areaCode;
    /**
     * Position values are stored exactly as given; nothing here checks their ranges.
     */
    double latitude;
    double longitude;
    double altitude;
    int regionId;
    String regionName;
    int countryId;
    String countryName;

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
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

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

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
}
