/*
 * Describes how many scans one combination of device family, sample type, subtype, state and
 * optional mix id needs, and can test itself against a requested combination. A caller checks
 * candidates with matches and, on a hit, reads expectedScanCount and averagingMinScanCount.
 * sampleTypeCode and the two counts play no part in matching.
 */
package com.sydedex.hh.handhelddata.model.dto;

public class SampleScanRequirementsDto {

    private String deviceFamily;
    private String sampleType;
    private String sampleTypeCode;
    private String sampleSubType;
    private String sampleState;
    private String nutrecoBestMixId;

    private int expectedScanCount;
    private int averagingMinScanCount;

    public SampleScanRequirementsDto() {
    }

    /**
     * The six strings come in field declaration order, so swapping two of them still compiles.
     */
    public SampleScanRequirementsDto(String deviceFamily, String sampleType, String sampleTypeCode, String sampleSubType, String sampleState, String nutrecoBestMixId, int expectedScanCount, int averagingMinScanCount) {
        this.deviceFamily = deviceFamily;
        this.sampleType = sampleType;
        this.sampleTypeCode = sampleTypeCode;
        this.sampleSubType = sampleSubType;
        this.sampleState = sampleState;
        this.nutrecoBestMixId = nutrecoBestMixId;
        this.expectedScanCount = expectedScanCount;
        this.averagingMinScanCount = averagingMinScanCount;
    }

    /**
     * All comparisons ignore case. The device family matches when the stored family contains the
     * requested one, while type, subtype and state must be equal. Example: a stored family
     * "ABC-XY" matches a request for "abc".
     */
    public boolean matches(String deviceFamily, String sampleType, String sampleSubType, String sampleState, String nutrecoBestMixId) {
        // Any null among the first four arguments returns false. The stored deviceFamily,
        // sampleType, sampleSubType and sampleState must be non-null, otherwise toLowerCase throws
        // NullPointerException.
        if (deviceFamily != null && sampleType != null && sampleSubType != null && sampleState != null
                && this.deviceFamily.toLowerCase().contains(deviceFamily.toLowerCase())
                && this.sampleType.toLowerCase().equals(sampleType.toLowerCase())
                && this.sampleSubType.toLowerCase().equals(sampleSubType.toLowerCase())
                && this.sampleState.toLowerCase().equals(sampleState.toLowerCase())
                && (this.nutrecoBestMixId == null || nutrecoBestMixId == null || this.nutrecoBestMixId.toLowerCase().equals(nutrecoBestMixId.toLowerCase()))) {
            return true;
        }
        return false;
    }

    /**
     * Formats all eight fields in declaration order.
     */
    @Override
    public String toString() {
        return String.format("deviceFamily: %s, sampleType: %s, sampleTypeCode: %s, sampleSubType: %s, sampleState: %s, nutrecoBestMixId: %s, expectedScanCount: %d, averagingMinScanCount: %d",
                deviceFamily, sampleType, sampleTypeCode, sampleSubType, sampleState, nutrecoBestMixId, expectedScanCount, averagingMinScanCount);
    }

    public String getDeviceFamily() {
        return deviceFamily;
    }

    public void setDeviceFamily(String deviceFamily) {
        this.deviceFamily = deviceFamily;
    }

    public String getSampleType() {
        return sampleType;
    }

    public void setSampleType(String sampleType) {
        this.sampleType = sampleType;
    }

    public String getSampleTypeCode() {
        return sampleTypeCode;
    }

    public void setSampleTypeCode(String sampleTypeCode) {
        this.sampleTypeCode = sampleTypeCode;
    }

    public String getSampleSubType() {
        return sampleSubType;
    }

    public void setSampleSubType(String sampleSubType) {
        this.sampleSubType = sampleSubType;
    }

    public String getSampleState() {
        return sampleState;
    }

    public void setSampleState(String sampleState) {
        this.sampleState = sampleState;
    }

    public String getNutrecoBestMixId() {
        return nutrecoBestMixId;
    }

    public void setNutrecoBestMixId(String nutrecoBestMixId) {
        this.nutrecoBestMixId = nutrecoBestMixId;
    }

    public int getExpectedScanCount() {
        return expectedScanCount;
    }

    public void setExpectedScanCount(int expectedScanCount) {
        this.expectedScanCount = expectedScanCount;
    }

    public int getAveragingMinScanCount() {
        return averagingMinScanCount;
    }

    public void setAveragingMinScanCount(int averagingMinScanCount) {
        this.averagingMinScanCount = averagingMinScanCount;
    }
}
