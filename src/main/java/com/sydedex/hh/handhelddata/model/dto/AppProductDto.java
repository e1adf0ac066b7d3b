/*
 * Plain data holder for one application: its ids, its name, a set of boolean feature switches and
 * a list of licences. Every field is package-private and has a getter and setter pair. Only
 * getLicenseList has logic: it creates an empty list on demand, so callers can read or append
 * without a null check.
 */
package com.sydedex.hh.handhelddata.model.dto;

import java.util.ArrayList;
import java.util.List;

public class AppProductDto {

    int applicationId;
    int partnerId;
    int orderTypeId;
    String applicationName;
    boolean usesScanner;
    boolean usesCamera;
    boolean usesCrops;
    boolean usesFields;
    boolean usesTargetYield;
    boolean usesTutorial;
    /**
     * Unlike most flags here, this field name itself carries the "is" prefix, so its setter is
     * setRegisterToOfaEnabled and its getter repeats the field name.
     */
    boolean isRegisterToOfaEnabled;
    boolean hasAgrocaresLogo;
    boolean hasQuestions;
    /**
     * Same naming as the flag above: the field starts with "is" while the accessors are isActive
     * and setActive.
     */
    boolean isActive;
    /**
     * Stays null until a list is set or getLicenseList is first called.
     */
    List<LicenseDto> licenseList;

    public int getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(int applicationId) {
        this.applicationId = applicationId;
    }

    public int getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(int partnerId) {
        this.partnerId = partnerId;
    }

    public int getOrderTypeId() {
        return orderTypeId;
    }

    public void setOrderTypeId(int orderTypeId) {
        this.orderTypeId = orderTypeId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public boolean isUsesScanner() {
        return usesScanner;
    }

    public void setUsesScanner(boolean usesScanner) {
        this.usesScanner = usesScanner;
    }

    public boolean isUsesCamera() {
        return usesCamera;
    }

    public void setUsesCamera(boolean usesCamera) {
        this.usesCamera = usesCamera;
    }

    public boolean isUsesCrops() {
        return usesCrops;
    }

    public void setUsesCrops(boolean usesCrops) {
        this.usesCrops = usesCrops;
    }

    public boolean isUsesFields() {
        return usesFields;
    }

    public void setUsesFields(boolean usesFields) {
        this.usesFields = usesFields;
    }

    public boolean isUsesTargetYield() {
        return usesTargetYield;
    }

    public void setUsesTargetYield(boolean usesTargetYield) {
        this.usesTargetYield = usesTargetYield;
    }

    public boolean isRegisterToOfaEnabled() {
        return isRegisterToOfaEnabled;
    }

    public void setRegisterToOfaEnabled(boolean registerToOfaEnabled) {
        isRegisterToOfaEnabled = registerToOfaEnabled;
    }

    public boolean isUsesTutorial() {
        return usesTutorial;
    }

    public void setUsesTutorial(boolean usesTutorial) {
        this.usesTutorial = usesTutorial;
    }

    public boolean isHasAgrocaresLogo() {
        return hasAgrocaresLogo;
    }

    public void setHasAgrocaresLogo(boolean hasAgrocaresLogo) {
        this.hasAgrocaresLogo = hasAgrocaresLogo;
    }

    public boolean isHasQuestions() {
        return hasQuestions;
    }

    public void setHasQuestions(boolean hasQuestions) {
        this.hasQuestions = hasQuestions;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    /**
     * When no list is held, a new empty ArrayList is stored and returned, so the result is never
     * null. The returned list is the held one, so items added through it persist in this object.
     */
    public List<LicenseDto> getLicenseList() {
        if(this.licenseList == null){
            this.licenseList = new ArrayList<>();
        }
        return licenseList;
    }

    /**
     * Stores the given reference as is; passing null makes the next getLicenseList replace it with
     * a fresh empty list.
     */
    public void setLicenseList(List<LicenseDto> licenseList) {
        this.licenseList = licenseList;
    }
}
