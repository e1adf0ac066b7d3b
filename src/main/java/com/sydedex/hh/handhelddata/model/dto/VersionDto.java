/*
 * Compares the app's version with the latest and minimum versions, each given as a string of
 * digits and kept alongside its parsed int. isUpdateAvailable and isUpdateRequired read only the
 * parsed ints and appVersion.
 */
package com.sydedex.hh.handhelddata.model.dto;

import android.util.Log;

public class VersionDto {

    String currentVersion;
    int currentVersionInt;
    String minVersion;
    int minVersionInt;
    int appVersion;

    /**
     * Leaves every number at 0, so both checks return false until the setters run.
     */
    public VersionDto() {

    }

    /**
     * Integer.parseInt throws NumberFormatException for anything but a whole number, such as
     * "2.1". Because appVersion starts at 0, both checks report true for positive versions until
     * setAppVersion is called.
     */
    public VersionDto(String currentVersion, String minVersion) {
        this.currentVersion = currentVersion;
        this.minVersion = minVersion;
        this.currentVersionInt = Integer.parseInt(currentVersion);
        this.minVersionInt = Integer.parseInt(minVersion);
        this.appVersion = 0;
    }

    public boolean isUpdateAvailable() {
        return appVersion < currentVersionInt;
    }

    /**
     * Example: current "42", minimum "40" and app 41 means an update is available but not
     * required.
     */
    public boolean isUpdateRequired() {
        return appVersion < minVersionInt;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
        this.currentVersionInt = Integer.parseInt(currentVersion);
    }

    public String getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
        this.minVersionInt = Integer.parseInt(minVersion);
    }

    public int getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
        Log.d(getClass().getName(), String.format("Available version: %d, minimum required: %d, app version: %d", currentVersionInt, minVersionInt, appVersion));
    }
}
