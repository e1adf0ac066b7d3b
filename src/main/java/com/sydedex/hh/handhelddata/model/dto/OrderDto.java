/*
 * Holds one order as it moves between the device and the server: identifiers, status, analysis
 * results, sensor readings, location, the linked client and field, and a list of crop advices. The
 * crop advices live in a lazily created list. The addCropAdvice overloads append to it,
 * setCropAdvicesFromString fills it from a comma-and-dash string, and getCropAdvicesAsString joins
 * it back with commas. The get...Arr methods turn that list into parallel arrays with one slot per
 * advice. They choose between the yield-based shape and the leaf-spot shape by looking only at the
 * first advice, so the list is expected to hold one kind only.
 */
package com.sydedex.hh.handhelddata.model.dto;

import android.text.TextUtils;
import android.util.Log;

import com.sydedex.hh.utils.ConversionUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderDto extends BaseDto {

    /**
     * Values for orderTypeId.
     */
    public static final int ORDER_TYPE_SOIL = 1;
    public static final int ORDER_TYPE_FEED = 2;
    public static final int ORDER_TYPE_LIME = 3;
    public static final int ORDER_TYPE_BEWERKING = 4;
    public static final int ORDER_TYPE_LEAFSPOT = 5;

    /**
     * Values for orderStatusId. The numbers are neither contiguous nor in declaration order, so
     * test against the named constants rather than by numeric range.
     */
    public static final int ORDER_STATUS_REPORTED = 5;
    public static final int ORDER_STATUS_OUTLIER = 6;
    public static final int ORDER_STATUS_REJECTED = 7;
    public static final int ORDER_STATUS_NUTRECO_OUTLIER = 9;
    public static final int ORDER_STATUS_ERROR = 18;
    public static final int ORDER_STATUS_LEAFSPOT_PREDICTION_ERROR = 16;
    public static final int ORDER_STATUS_NUTRECO_NOT_REGISTERED = 12;
    public static final int ORDER_STATUS_NUTRECO_CREDENTIALS_INVALID = 13;
    public static final int ORDER_STATUS_NUTRECO_PROFILE_MATERIAL_NOT_AVAILABLE = 14;
    public static final int ORDER_STATUS_NUTRECO_ERROR = 19;


    String uniqueId;

    int id;

    int orderTypeId; // see ORDER_TYPE_* constants

    int orderStatusId; // see ORDER_STATUS_* constants

    String userUniqueId;

    String clientUniqueId;

    String fieldUniqueId;

    Date creationDate;

    Date updateDate;

    String adamsResult;

    String rResult;

    String reportResult;

    int updSeq;

    boolean isComplete;

    boolean isPaid;

    int sampleCount;

    /**
     * Created on first use by getCropAdvices or by any addCropAdvice overload, so callers that
     * read through getCropAdvices always get a list; setCropAdvices can still store null here.
     */
    List<CropAdviceDto> cropAdvices;

    String deviceSerialNumber;

    float ecValue;

    float soilTemperature;

    float soilHumidity;

    String profile;

    String profileText;

    String materialType;

    String material;

    String materialText;

    String description;

    String limeQuestionAnswers;

    ClientDto clientDto;

    FieldDto fieldDto;

    String reportLink;

    double latitude;
    double longitude;

    String barcode;

    int productKeyId;

    String scanText;

    String cropVariety;

    public String getScanText() {
        return scanText;
    }

    public void setScanText(String scanText) {
        this.scanText = scanText;
    }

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

    public int getOrderTypeId() {
        return orderTypeId;
    }

    public void setOrderTypeId(int orderTypeId) {
        this.orderTypeId = orderTypeId;
    }

    public int getOrderStatusId() {
        return orderStatusId;
    }

    public void setOrderStatusId(int orderStatusId) {
        this.orderStatusId = orderStatusId;
    }

    public String getUserUniqueId() {
        return userUniqueId;
    }

    public void setUserUniqueId(String userUniqueId) {
        this.userUniqueId = userUniqueId;
    }

    public String getClientUniqueId() {
        return clientUniqueId;
    }

    public void setClientUniqueId(String clientUniqueId) {
        this.clientUniqueId = clientUniqueId;
    }

    public String getFieldUniqueId() {
        return fieldUniqueId;
    }

    public void setFieldUniqueId(String fieldUniqueId) {
        this.fieldUniqueId = fieldUniqueId;
    }

    /**
     * Creates and stores an empty list when none exists, so the result is never null and items
     * added to it become this order's advices.
     */
    public List<CropAdviceDto> getCropAdvices() {
        if (cropAdvices == null) cropAdvices = new ArrayList<>();
        return cropAdvices;
    }

    public void setCropAdvices(List<CropAdviceDto> cropAdvices) {
        this.cropAdvices = cropAdvices;
    }


    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * If neither date is set, a new Date is stored, so every later call returns that same
     * timestamp; once it is stored, a later setCreationDate no longer changes the result.
     */
    public Date getUpdateDate() {
        if (updateDate == null) {
            // falls back to the creation date without storing it
            if (creationDate != null)
                return creationDate;
            updateDate = new Date();
        }
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public String getAdamsResult() {
        return adamsResult;
    }

    public void setAdamsResult(String adamsResult) {
        this.adamsResult = adamsResult;
    }

    public String getrResult() {
        return rResult;
    }

    public void setrResult(String rResult) {
        this.rResult = rResult;
    }

    public String getReportResult() {
        return reportResult;
    }

    public void setReportResult(String reportResult) {
        this.reportResult = reportResult;
    }

    public int getUpdSeq() {
        return updSeq;
    }

    public void setUpdSeq(int updSeq) {
        this.updSeq = updSeq;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setIsComplete(boolean complete) {
        isComplete = complete;
    }

    public boolean isPaid() {
        return isPaid;
    }

    public void setIsPaid(boolean paid) {
        isPaid = paid;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public float getEcValue() {
        return ecValue;
    }

    public void setEcValue(float ecValue) {
        this.ecValue = ecValue;
    }

    public float getSoilTemperature() {
        return soilTemperature;
    }

    public void setSoilTemperature(float soilTemperature) {
        this.soilTemperature = soilTemperature;
    }

    public float getSoilHumidity() {
        return soilHumidity;
    }

    public void setSoilHumidity(float soilHumidity) {
        this.soilHumidity = soilHumidity;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getProfileText() {
        return profileText;
    }

    public void setProfileText(String profileText) {
        this.profileText = profileText;
    }

    public String getMaterialType() {
        return materialType;
    }

    public void setMaterialType(String materialType) {
        this.materialType = materialType;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getMaterialText() {
        return materialText;
    }

    public void setMaterialText(String materialText) {
        this.materialText = materialText;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLimeQuestionAnswers() {
        return limeQuestionAnswers;
    }

    public void setLimeQuestionAnswers(String limeQuestionAnswers) {
        this.limeQuestionAnswers = limeQuestionAnswers;
    }

    public ClientDto getClientDto() {
        return clientDto;
    }

    public void setClientDto(ClientDto clientDto) {
        this.clientDto = clientDto;
    }

    public FieldDto getFieldDto() {
        return fieldDto;
    }

    public void setFieldDto(FieldDto fieldDto) {
        this.fieldDto = fieldDto;
    }

    public String getReportLink() {
        return reportLink;
    }

    public void setReportLink(String reportLink) {
        this.reportLink = reportLink;
        if (reportLink != null && reportLink.startsWith("http://"))
            this.reportLink = this.reportLink.replace("http://", "https://");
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

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public int getProductKeyId() {
        return productKeyId;
    }

    public void setProductKeyId(int productKeyId) {
        this.productKeyId = productKeyId;
    }

    /**
     * Appends a yield-based advice; tree count, gift count and selected fertilizers are not set
     * here.
     */
    public void addCropAdvice(double targetYield, int cvcId, String targetYieldUnit) {

        if (cropAdvices==null) cropAdvices = new ArrayList<>();
        CropAdviceDto cropAdviceDto = new CropAdviceDto();
        cropAdviceDto.setTargetYield(targetYield);
        cropAdviceDto.setCropVarietyClassId(cvcId);
        cropAdviceDto.setTargetYieldUnit(targetYieldUnit);

        cropAdvices.add(cropAdviceDto);
    }

    /**
     * Full yield-based form, used by setCropAdvicesFromString; produceIds goes to
     * setSelectedFertilizers, one id per selected fertilizer.
     */
    public void addCropAdvice(double targetYield, int cvcId, String targetYieldUnit, int treeCount, int gift, int[] produceIds) {

        if (cropAdvices==null) cropAdvices = new ArrayList<>();
        CropAdviceDto cropAdviceDto = new CropAdviceDto();
        cropAdviceDto.setTargetYield(targetYield);
        cropAdviceDto.setCropVarietyClassId(cvcId);
        cropAdviceDto.setTargetYieldUnit(targetYieldUnit);
        cropAdviceDto.setTreeCount(treeCount);
        cropAdviceDto.setGiftCount(gift);
        cropAdviceDto.setSelectedFertilizers(produceIds);

        cropAdvices.add(cropAdviceDto);
    }

    /**
     * Appends a leaf-spot advice, marked with setLeafSpotCrop(true), which makes the array getters
     * switch to the crop, variety and image set. The new advice is returned so the caller can fill
     * in further fields.
     */
    public CropAdviceDto addCropAdvice(String cropName, String varietyName, String imageFileName) {

        if (cropAdvices==null) cropAdvices = new ArrayList<>();
        CropAdviceDto cropAdviceDto = new CropAdviceDto();
        cropAdviceDto.setLeafSpotCrop(true);
        cropAdviceDto.setCropName(cropName);
        cropAdviceDto.setVarietyName(varietyName);
        cropAdviceDto.setImageFileName(imageFileName);

        cropAdvices.add(cropAdviceDto);
        return cropAdviceDto;
    }

    /**
     * Index i holds the target yield of advice i, matching the other yield arrays. The result is
     * an empty array when there are no advices or when the first advice is a leaf-spot one.
     */
    public double[] getTargetYieldIdArr() {
        if (getCropAdvices()==null) return null;
        if (getCropAdvices().size()==0) return new double[0];
        if (getCropAdvices().get(0).isLeafSpotCrop()) return new double[0];
        double[] arr = new double[getCropAdvices().size()];
        for (int i=0; i<arr.length; i++) {
            arr[i] = getCropAdvices().get(i).getTargetYield();
        }
        return arr;
    }

    /**
     * Same shape rules as getTargetYieldIdArr, giving the crop variety class id of each advice.
     */
    public int[] getCropVarietyIdArr() {
        if (getCropAdvices()==null) return null;
        if (getCropAdvices().size()==0) return new int[0];
        if (getCropAdvices().get(0).isLeafSpotCrop()) return new int[0];
        int[] arr = new int[getCropAdvices().size()];
        for (int i=0; i<arr.length; i++) {
            arr[i] = getCropAdvices().get(i).getCropVarietyClassId();
        }
        return arr;
    }

    /**
     * Same shape rules as getTargetYieldIdArr, giving each advice's unit string as stored
     * (possibly null).
     */
    public String[] getTargetYieldUnitArr() {
        if (getCropAdvices()==null) return null;
        if (getCropAdvices().size()==0) return new String[0];
        if (getCropAdvices().get(0).isLeafSpotCrop()) return new String[0];
        String[] arr = new String[getCropAdvices().size()];
        for (int i=0; i<arr.length; i++) {
            arr[i] = getCropAdvices().get(i).getTargetYieldUnit();
        }
        return arr;
    }

    /**
     * A tree count is reported only for the per-tree units "kg/tree" and "g/tree", and is 0
     * otherwise. Example: two advices with ("kg/tree", trees 12) and ("kg/ha", trees 5) give [12,
     * 0].
     */
    public int[] getTreeCountArr() {
        if (getCropAdvices()==null) return null;
        if (getCropAdvices().size()==0) return new int[0];
        if (getCropAdvices().get(0).isLeafSpotCrop()) return new int[0];
        int[] arr = new int[getCropAdvices().size()];
        for (int i=0; i<arr.length; i++) {
            CropAdviceDto c = getCropAdvices().get(i);
            if ("kg/tree".equals(c.getTargetYieldUnit()) || "g/tree".equals(c.getTargetYieldUnit())) {
                arr[i] = c.getTreeCount();
            } else {
                arr[i] = 0;
            }
        }
        return arr;
    }

    /**
     * Same shape rules as getTargetYieldIdArr, giving the gift count of each advice.
     */
    public int[] getGiftCountArr() {
        if (getCropAdvices()==null) return null;
        if (getCropAdvices().size()==0) return new int[0];
        if (getCropAdvices().get(0).isLeafSpotCrop()) return new int[0];
        int[] arr = new int[getCropAdvices().size()];
        for (int i=0; i<arr.length; i++) {
            arr[i] = getCropAdvices().get(i).getGiftCount();
        }
        return arr;
    }

    /**
     * Each row is whatever getSelectedFertilizers returns for that advice, so rows can differ in
     * length. An advice parsed without ids has a zero-length row.
     */
    public int[][] getFertilizersArr() {
        if (getCropAdvices()==null) return null;
        if (getCropAdvices().size()==0) return new int[0][];
        if (getCropAdvices().get(0).isLeafSpotCrop()) return new int[0][];
        int[][] arr = new int[getCropAdvices().size()][];
        for (int i=0; i<arr.length; i++) {
            arr[i] = getCropAdvices().get(i).getSelectedFertilizers();
        }
        return arr;
    }

    /**
     * Leaf-spot counterpart of the yield getters: it returns crop names only when the first advice
     * is a leaf-spot one, and an empty array otherwise. Index i lines up with getCropVarietyArr
     * and getImageFileNameArr.
     */
    public String[] getCropNameArr() {
        if (getCropAdvices()==null) return null;
        if (getCropAdvices().size()==0) return new String[0];
        if (!getCropAdvices().get(0).isLeafSpotCrop()) return new String[0];
        String[] arr = new String[getCropAdvices().size()];
        for (int i=0; i<arr.length; i++) {
            arr[i] = getCropAdvices().get(i).getCropName();
        }
        return arr;
    }

    public String[] getCropVarietyArr() {
        if (getCropAdvices()==null) return null;
        if (getCropAdvices().size()==0) return new String[0];
        if (!getCropAdvices().get(0).isLeafSpotCrop()) return new String[0];
        String[] arr = new String[getCropAdvices().size()];
        for (int i=0; i<arr.length; i++) {
            arr[i] = getCropAdvices().get(i).getVarietyName();
        }
        return arr;
    }

    public String[] getImageFileNameArr() {
        if (getCropAdvices()==null) return null;
        if (getCropAdvices().size()==0) return new String[0];
        if (!getCropAdvices().get(0).isLeafSpotCrop()) return new String[0];
        String[] arr = new String[getCropAdvices().size()];
        for (int i=0; i<arr.length; i++) {
            arr[i] = getCropAdvices().get(i).getImageFileName();
        }
        return arr;
    }

    /**
     * Appends to any advices already present and does not clear them. Entries are separated by
     * commas and fields by dashes: leaf-spot entries are crop-variety-image, and yield entries are
     * yield-cvcId-unit followed by optional treeCount, gift and produce ids.
     */
    public void setCropAdvicesFromString(String str, boolean isLeafSpotCrop) {
        // A null or empty string leaves the list unchanged.
        if (TextUtils.isEmpty(str)) return;
        // split drops trailing empty strings, so an input such as "," yields zero entries, which
        // the next check returns on.
        String[] splitStr = str.split(",");
        if (splitStr.length==0) return;
        for (String ca : splitStr) {
            String[] splitCa = ca.split("-");
            // Every entry needs at least three dash-separated fields. On failure the entries
            // parsed before it stay in the list, and the exception propagates.
            if (splitCa.length < 3) {
                Log.wtf(OrderDto.class.getName(), "setCropAdvicesFromString parse error! " + ca);
                throw new IllegalArgumentException("Cannot parse crop advice: " + ca);
            }
            // Leaf-spot entries use only the first three fields, so a name that itself contains a
            // dash shifts the remaining fields.
            if (isLeafSpotCrop) {
                addCropAdvice(splitCa[0], splitCa[1], splitCa[2]);
            } else {
                // Example: "25.5-7-kg/tree-40-2-3_9" gives yield 25.5, cvcId 7, unit "kg/tree",
                // treeCount 40, gift 2 and produce ids [3, 9].
                double targetYield = ConversionUtil.parseDouble(splitCa[0]);
                // Integer.parseInt throws NumberFormatException on non-integer text, which again
                // leaves earlier entries added.
                int cvcId = Integer.parseInt(splitCa[1]);
                String targetYieldUnit = splitCa[2];
                // Missing optional fields default to treeCount 0, gift 0 and no produce ids.
                int treeCount = splitCa.length >= 4 ? Integer.parseInt(splitCa[3]) : 0;
                int gift = splitCa.length >= 5 ? Integer.parseInt(splitCa[4]) : 0;
                String produceIdsStr = splitCa.length >= 6 ? splitCa[5] : "";
                int[] produceIds = new int[0];
                if (!TextUtils.isEmpty(produceIdsStr)) {
                    // Produce ids are joined by underscores, so "3_9" becomes [3, 9].
                    String[] splitProduceIds = produceIdsStr.split("_");
                    produceIds = new int[splitProduceIds.length];
                    for (int i = 0; i < splitProduceIds.length; i++) {
                        produceIds[i] = Integer.parseInt(splitProduceIds[i]);
                    }
                }
                addCropAdvice(targetYield, cvcId, targetYieldUnit, treeCount, gift, produceIds);
            }
        }
    }

    /**
     * Joins the asString() form of each advice with commas, and returns "" when there are no
     * advices.
     */
    public String getCropAdvicesAsString() {
        try {
            StringBuilder caStr = new StringBuilder("");
            if (cropAdvices != null) {
                for (CropAdviceDto ca : cropAdvices) {
                    // A comma is added only once the builder holds more than one character, so a
                    // first advice whose asString() has length 0 or 1 gets no separator after it.
                    if (caStr.length() > 1) caStr.append(",");
                    caStr.append(ca.asString());
                }
            }
            return caStr.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getCropVariety() {
        return cropVariety;
    }

    public void setCropVariety(String cropVariety) {
        this.cropVariety = cropVariety;
    }
}
