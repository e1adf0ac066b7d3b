/*
 * Holds one crop-advice choice and renders it two ways: toJsonString builds a small JSON object
 * and asString builds a dash-separated key. Both branch on isLeafSpotCrop. When true, only crop
 * name, variety name and image file name are used. Otherwise both use the class id, the target
 * yield formatted to 3 digits by ConversionUtil, its unit and the tree count. asString also adds
 * the gift count and the selected fertilizer ids.
 */
package com.sydedex.hh.handhelddata.model.dto;

import com.sydedex.hh.utils.ConversionUtil;

public class CropAdviceDto {
    int cropVarietyClassId;
    double targetYield;
    String targetYieldUnit;

    int giftCount;
    String cropName;
    String varietyName;
    String className;
    String imageFileName;
    String soilQuestionsJson;
    /**
     * Defaults to false, so both string forms use the yield-based layout unless
     * setLeafSpotCrop(true) is called.
     */
    boolean isLeafSpotCrop = false;
    /**
     * May be null or empty; asString then writes an empty last segment.
     */
    int[] selectedFertilizers;
    private int treeCount;

    public int getCropVarietyClassId() {
        return cropVarietyClassId;
    }

    public void setCropVarietyClassId(int cropVarietyClassId) {
        this.cropVarietyClassId = cropVarietyClassId;
    }

    public double getTargetYield() {
        return targetYield;
    }

    public void setTargetYield(double targetYield) {
        this.targetYield = targetYield;
    }

    public String getTargetYieldUnit() {
        return targetYieldUnit;
    }

    public void setTargetYieldUnit(String targetYieldUnit) {
        this.targetYieldUnit = targetYieldUnit;
    }

    public String getCropName() {
        return cropName;
    }

    public void setCropName(String cropName) {
        this.cropName = cropName;
    }

    public String getVarietyName() {
        return varietyName;
    }

    public void setVarietyName(String varietyName) {
        this.varietyName = varietyName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getSoilQuestionsJson() {
        return soilQuestionsJson;
    }

    public void setSoilQuestionsJson(String soilQuestionsJson) {
        this.soilQuestionsJson = soilQuestionsJson;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public boolean isLeafSpotCrop() {
        return isLeafSpotCrop;
    }

    public void setLeafSpotCrop(boolean leafSpotCrop) {
        isLeafSpotCrop = leafSpotCrop;
    }

    public int getGiftCount() {
        return giftCount;
    }

    public void setGiftCount(int giftCount) {
        this.giftCount = giftCount;
    }

    public int[] getSelectedFertilizers() {
        return selectedFertilizers;
    }

    public void setSelectedFertilizers(int[] selectedFertilizers) {
        this.selectedFertilizers = selectedFertilizers;
    }

    /**
     * Every value, numbers included, is written as a quoted JSON string, for example
     * "cropVarietyClassId": "12" and "treeCount": "0". A null String field is formatted as the
     * text null inside the quotes.
     */
    public String toJsonString() {
        if (isLeafSpotCrop()) {
            return String.format("{\"crop\": \"%s\", \"cropVariety\": \"%s\", \"fileName\": \"%s\" }", cropName, varietyName, imageFileName);
        } else {
            return String.format("{\"cropVarietyClassId\": \"%d\", \"targetYield\": \"%s\", \"targetYieldUnit\": \"%s\", \"treeCount\": \"%d\" }",
                    cropVarietyClassId, ConversionUtil.doubleToPrettyString(targetYield, 3), targetYieldUnit, treeCount);
        }
    }

    public String asString() {
        if (isLeafSpotCrop()) {
            return String.format("%s-%s-%s", cropName, varietyName, imageFileName);
        } else {
            String targetYieldString = String.format("%s", ConversionUtil.doubleToPrettyString(targetYield, 3));
            // Commas in the formatted yield are turned into dots, so the key always uses a dot
            // here.
            targetYieldString = targetYieldString.replace(",", ".");
            // selected fertilizer ids joined with "_"
            String fertilizerString = "";
            if (selectedFertilizers != null && selectedFertilizers.length > 0) {
                StringBuilder sb = new StringBuilder();
                // Joins the ids with underscores and no trailing separator: {3, 7, 11} becomes
                // "3_7_11".
                for (int i = 0; i < selectedFertilizers.length; i++) {
                    sb.append(selectedFertilizers[i]);
                    if(i != selectedFertilizers.length - 1) {
                        sb.append("_");
                    }
                }
                fertilizerString = sb.toString();
            }
            // Order is yield, class id, unit, tree count, gift count, fertilizers. For example,
            // yield text "2.5", class 12, unit "t", treeCount 0, giftCount 2 and fertilizers {3,
            // 7} give "2.5-12-t-0-2-3_7".
            return String.format("%s-%d-%s-%d-%d-%s", targetYieldString,
                    cropVarietyClassId, targetYieldUnit, treeCount, giftCount, fertilizerString);
        }
    }

    public void setTreeCount(int treeCount) {
        this.treeCount = treeCount;
    }

    public int getTreeCount() {
        return treeCount;
    }
}
