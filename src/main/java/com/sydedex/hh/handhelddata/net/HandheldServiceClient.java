/*
 * Talks to a remote handheld-data JSON web service through the static request methods of
 * ServiceClient, so that local tables can be synced in two steps. A hash call sends a client table
 * hash and gets back Id/RowHash pairs; a row call then fetches full records for chosen ids and
 * turns each JSON object into a DTO through a JsonDtoConverter callback. Save calls upload DTO
 * lists and get back the server's Id/RowHash pairs for the rows sent. "Table" helpers take a
 * caller-supplied userId and string ids, while "view" helpers use the constructor's USER_ID and
 * integer ids. Request bodies are built by string formatting, with jsonString quoting the
 * free-text values.
 */
package com.sydedex.hh.handhelddata.net;

import android.util.Log;

import com.sydedex.hh.handhelddata.model.dto.BaseDto;
import com.sydedex.hh.handhelddata.model.dto.ClientDto;
import com.sydedex.hh.handhelddata.model.dto.CountryDto;
import com.sydedex.hh.handhelddata.model.dto.CropClassDto;
import com.sydedex.hh.handhelddata.model.dto.CropDto;
import com.sydedex.hh.handhelddata.model.dto.CropGiftCountDto;
import com.sydedex.hh.handhelddata.model.dto.CropVarietyClassDto;
import com.sydedex.hh.handhelddata.model.dto.CropVarietyDto;
import com.sydedex.hh.handhelddata.model.dto.FeedAverageDto;
import com.sydedex.hh.handhelddata.model.dto.FeedCalculationDto;
import com.sydedex.hh.handhelddata.model.dto.FertilizerDto;
import com.sydedex.hh.handhelddata.model.dto.FieldDto;
import com.sydedex.hh.handhelddata.model.dto.LookupDto;
import com.sydedex.hh.handhelddata.model.dto.NutrioptAccountDto;
import com.sydedex.hh.handhelddata.model.dto.OrderDto;
import com.sydedex.hh.handhelddata.model.dto.OrderStatusDto;
import com.sydedex.hh.handhelddata.model.dto.ParameterDto;
import com.sydedex.hh.handhelddata.model.dto.ParameterMapDto;
import com.sydedex.hh.handhelddata.model.dto.RowHashDto;
import com.sydedex.hh.handhelddata.model.dto.SolFarmerDto;
import com.sydedex.hh.handhelddata.model.dto.UnitDto;
import com.sydedex.hh.handhelddata.model.dto.VersionDto;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandheldServiceClient {
    public static final String LOG_TAG = "HandheldServiceClient";
    /**
     * Every request URL is this prefix plus an endpoint name, joined with no separator, so the
     * prefix must already end where an endpoint name can follow; SanityCheck posts to the prefix
     * alone.
     */
    String BASE_URL;
    String API_KEY = "YOUR_API_KEY";

    /**
     * PARTNER_ID and APPLICATION_ID are written between literal quotes in every body, so they go
     * out as JSON strings, e.g. a partner id of 7 is sent as "partnerId": "7".
     */
    int PARTNER_ID;
    int APPLICATION_ID;
    /**
     * Read only by the view helpers, getRemoteViewHashes and getRemoteViewRows; the table helpers
     * and save calls use the userId argument passed to each call instead.
     */
    String USER_ID;
    /**
     * Holds the device name already escaped by the constructor, because the save bodies place it
     * between literal quotes rather than passing it through jsonString.
     */
    String DEVICE_NAME;

    public HandheldServiceClient(String baseUrl, int partnerId, int applicationId, String userId, String deviceId) {
        BASE_URL = baseUrl;
        PARTNER_ID = partnerId;
        APPLICATION_ID = applicationId;
        USER_ID = userId;
        // A null device id becomes the empty string, so the replace calls below never see null and
        // the bodies carry "deviceName": "".
        DEVICE_NAME = deviceId != null ? deviceId : "";
        // escape backslashes before quotes so the added escapes are not doubled
        DEVICE_NAME = DEVICE_NAME.replace("\\", "\\\\");
        // Together the two replacements turn a device name a"b\c into a\"b\\c, which reads back as
        // the original text once it sits between the quotes of a request body.
        DEVICE_NAME = DEVICE_NAME.replace("\"", "\\\"");
    }

    /**
     * Uploads clients in one POST and returns the server's Id/RowHash pair for each saved row,
     * parsed by parseJsonArrayToRowHashList.
     */
    public List<RowHashDto> SaveClientList(String userId, List<ClientDto> saveDtos) throws JSONException, IOException {

        // userId has no quotes around its %s because jsonString supplies them, while partnerId,
        // appId and deviceName get literal quotes; the body stays open at "clientList": [ for the
        // loop below to fill.
        StringBuilder builder = new StringBuilder(String.format("{ \"%s\": %s, \"%s\": \"%s\", \"%s\": \"%s\", \"%s\": \"%s\", \"%s\": [", "userId", jsonString(userId), "partnerId", PARTNER_ID, "appId", APPLICATION_ID, "deviceName", DEVICE_NAME, "clientList"));

        for (int i = 0; i < saveDtos.size(); i++) {
            builder.append(JsonDtoConverter.toJson(saveDtos.get(i)));
            // A comma goes only between elements, so two clients give [a,b] and an empty list
            // gives "clientList": [] with no stray comma.
            if (i + 1 < saveDtos.size()) {
                builder.append(",");
            }
        }

        builder.append("] }");

        JSONArray arrRes = ServiceClient.sendPostJsonRequest(BASE_URL + "SaveClientList", builder.toString());
        return parseJsonArrayToRowHashList(arrRes);
    }

    public List<RowHashDto> GetClientHashes(String userId, long clientTableHash) throws JSONException, IOException {
        // The client list is a user-owned table, so it uses the string-id table helper with the
        // caller's userId.
        return getRemoteTableHashes("GetClientHashes", userId, clientTableHash);
    }

    public List<ClientDto> GetClientRows(String userId, List<String> ids) throws IOException, JSONException, ParseException {
        List<BaseDto> clients = getRemoteTableRows("GetClientRows", userId, ids, new IJsonToDtoConverter() {
            @Override
            public BaseDto toDto(JSONObject jo) throws JSONException, ParseException {
                // The object returned here must be a ClientDto, or the typed toArray below fails
                // with ArrayStoreException.
                return JsonDtoConverter.toClient(jo);
            }
        });

        // Arrays.asList gives a fixed-size list backed by the array, so callers can set elements
        // but cannot add or remove them.
        List<ClientDto> list = Arrays.asList(clients.toArray(new ClientDto[clients.size()]));
        return list;
    }

    /**
     * Unlike SaveClientList and SaveOrders, this body carries no deviceName, and the response is
     * parsed inline rather than through parseJsonArrayToRowHashList.
     */
    public List<RowHashDto> SaveFieldList(String userId, List<FieldDto> saveDtos) throws JSONException, IOException {

        String strJson = String.format("{ \"%s\": %s, \"%s\": \"%s\", \"%s\": \"%s\", \"%s\": [", "userId", jsonString(userId), "partnerId", PARTNER_ID, "appId", APPLICATION_ID, "fieldList");

        for (int i = 0; i < saveDtos.size(); i++) {
            // Each DTO's JSON from JsonDtoConverter is appended as is, so it must already be a
            // complete JSON value for the array to stay valid.
            strJson += JsonDtoConverter.toJson(saveDtos.get(i));
            if (i + 1 < saveDtos.size()) {
                strJson += ",";
            }
        }

        strJson += "] }";

        JSONArray arrRes = ServiceClient.sendPostJsonRequest(BASE_URL + "SaveFieldList", strJson);
        List<RowHashDto> hashes = new ArrayList<>();

        // Each pair needs a string Id and an int RowHash; a missing key throws JSONException and
        // discards the whole result.
        for (int i = 0; i < arrRes.length(); i++) {
            RowHashDto hash = new RowHashDto();
            JSONObject jo = arrRes.getJSONObject(i);
            hash.setId(jo.getString("Id"));
            hash.setRowHash(jo.getInt("RowHash"));
            hashes.add(hash);

            // Logs every returned row, whereas parseJsonArrayToRowHashList logs only every
            // hundredth.
            Log.d(this.getClass().getName(), String.format("%s %d", hash.getId(), hash.getRowHash()));

        }

        return hashes;
    }

    public List<RowHashDto> GetFieldHashes(String userId, long clientTableHash) throws IOException, JSONException {
        return getRemoteTableHashes("GetFieldHashes", userId, clientTableHash);
    }

    public List<FieldDto> GetFieldRows(String userId, List<String> ids) throws JSONException, ParseException, IOException {
        List<BaseDto> objs = getRemoteTableRows("GetFieldRows", userId, ids, new IJsonToDtoConverter() {
            @Override
            public BaseDto toDto(JSONObject jo) throws JSONException, ParseException {
                return JsonDtoConverter.toField(jo);
            }
        });

        List<FieldDto> list = Arrays.asList(objs.toArray(new FieldDto[objs.size()]));
        return list;
    }

    public List<RowHashDto> SaveOrders(String userId, List<OrderDto> saveDtos) throws IOException, JSONException {
        // The header keys match SaveClientList except for the array name, which is "orderList"
        // here.
        String strJson = String.format("{ \"%s\": %s, \"%s\": \"%s\", \"%s\": \"%s\", \"%s\": \"%s\", \"%s\": [", "userId", jsonString(userId), "partnerId", PARTNER_ID, "appId", APPLICATION_ID, "deviceName", DEVICE_NAME, "orderList");
        StringBuilder builder = new StringBuilder(strJson);
        for (int i = 0; i < saveDtos.size(); i++) {
            builder.append(JsonDtoConverter.toJson(saveDtos.get(i)));
            if (i + 1 < saveDtos.size()) {
                builder.append(",");
            }
        }

        builder.append("] }");

        JSONArray arrRes = ServiceClient.sendPostJsonRequest(BASE_URL + "SaveOrders", builder.toString());
        List<RowHashDto> hashes = new ArrayList<>();

        // Same parsing as parseJsonArrayToRowHashList, but each row is logged.
        for (int i = 0; i < arrRes.length(); i++) {
            RowHashDto hash = new RowHashDto();
            JSONObject jo = arrRes.getJSONObject(i);
            hash.setId(jo.getString("Id"));
            hash.setRowHash(jo.getInt("RowHash"));
            hashes.add(hash);

            Log.d(this.getClass().getName(), String.format("%s %d", hash.getId(), hash.getRowHash()));

        }

        return hashes;
    }

    public List<RowHashDto> GetOrderHashes(int orderTypeId, String userId, long clientTableHash) throws IOException, JSONException {
        // Uses the overload that also sends orderTypeId, so the server can narrow the hashes to
        // one order type.
        return getRemoteTableHashes("GetOrderHashes", orderTypeId, userId, clientTableHash);
    }

    public List<OrderDto> GetOrderRows(String userId, List<String> ids) throws JSONException, ParseException, IOException {
        List<BaseDto> objs = getRemoteTableRows("GetOrderRows", userId, ids, new IJsonToDtoConverter() {
            @Override
            public BaseDto toDto(JSONObject jo) throws JSONException, ParseException {
                return JsonDtoConverter.toOrder(jo);
            }
        });

        List<OrderDto> list = Arrays.asList(objs.toArray(new OrderDto[objs.size()]));
        return list;
    }

    /**
     * Goes through the table row helper with string ids like GetOrderRows, but each returned
     * object is converted to an OrderStatusDto.
     */
    public List<OrderStatusDto> GetOrderStatus(String userId, List<String> ids) throws JSONException, ParseException, IOException {
        List<BaseDto> objs = getRemoteTableRows("GetOrderStatus", userId, ids, new IJsonToDtoConverter() {
            @Override
            public BaseDto toDto(JSONObject jo) throws JSONException, ParseException {
                return JsonDtoConverter.toOrderStatus(jo);
            }
        });

        List<OrderStatusDto> list = Arrays.asList(objs.toArray(new OrderStatusDto[objs.size()]));
        return list;
    }

    public List<RowHashDto> SaveFeedCalculations(String userId, List<FeedCalculationDto> saveDtos) throws JSONException, IOException {

        // This body has only userId, appId and an array named "list"; partnerId and deviceName are
        // not sent.
        String strJson = String.format("{ \"%s\": %s, \"%s\": \"%s\", \"%s\": [", "userId", jsonString(userId), "appId", APPLICATION_ID, "list");

        for (int i = 0; i < saveDtos.size(); i++) {
            strJson += JsonDtoConverter.toJson(saveDtos.get(i));
            if (i + 1 < saveDtos.size()) {
                strJson += ",";
            }
        }

        strJson += "] }";

        JSONArray arrRes = ServiceClient.sendPostJsonRequest(BASE_URL + "SaveFeedCalculations", strJson);
        List<RowHashDto> hashes = new ArrayList<>();

        for (int i = 0; i < arrRes.length(); i++) {
            RowHashDto hash = new RowHashDto();
            JSONObject jo = arrRes.getJSONObject(i);
            hash.setId(jo.getString("Id"));
            hash.setRowHash(jo.getInt("RowHash"));
            hashes.add(hash);

            Log.d(this.getClass().getName(), String.format("%s %d", hash.getId(), hash.getRowHash()));
        }

        return hashes;
    }

    public List<RowHashDto> GetFeedCalculationHashes(String userId, long clientTableHash) throws JSONException, IOException {
        return getRemoteTableHashes("GetFeedCalculationHashes", userId, clientTableHash);
    }

    public List<FeedCalculationDto> GetFeedCalculationRows(String userId, List<String> ids) throws JSONException, ParseException, IOException {
        List<BaseDto> objs = getRemoteTableRows("GetFeedCalculationRows", userId, ids, new IJsonToDtoConverter() {
            @Override
            public BaseDto toDto(JSONObject jo) throws JSONException, ParseException {
                return JsonDtoConverter.toFeedCalculation(jo);
            }
        });

        List<FeedCalculationDto> list = Arrays.asList(objs.toArray(new FeedCalculationDto[objs.size()]));
        return list;
    }

    public List<RowHashDto> SaveFeedAverages(String userId, List<FeedAverageDto> saveDtos) throws JSONException, IOException {
        // Same body shape as SaveFeedCalculations, with the same "list" array key.
        String strJson = String.format("{ \"%s\": %s, \"%s\": \"%s\", \"%s\": [", "userId", jsonString(userId), "appId", APPLICATION_ID, "list");

        for (int i = 0; i < saveDtos.size(); i++) {
            strJson += JsonDtoConverter.toJson(saveDtos.get(i));
            if (i + 1 < saveDtos.size()) {
                strJson += ",";
            }
        }

        strJson += "] }";

        JSONArray arrRes = ServiceClient.sendPostJsonRequest(BASE_URL + "SaveFeedAverages", strJson);
        List<RowHashDto> hashes = new ArrayList<>();

        for (int i = 0; i < arrRes.length(); i++) {
            RowHashDto hash = new RowHashDto();
            JSONObject jo = arrRes.getJSONObject(i);
            hash.setId(jo.getString("Id"));
            hash.setRowHash(jo.getInt("RowHash"));
            hashes.add(hash);

            Log.d(this.getClass().getName(), String.format("%s %d", hash.getId(), hash.getRowHash()));

        }

        return hashes;
    }

    public List<RowHashDto> GetFeedAverageHashes(String userId, long clientTableHash) throws JSONException, IOException {
        return getRemoteTableHashes("GetFeedAverageHashes", userId, clientTableHash);
    }

    public List<FeedAverageDto> GetFeedAverageRows(String userId, List<String> ids) throws JSONException, ParseException, IOException {
        List<BaseDto> objs = getRemoteTableRows("GetFeedAverageRows", userId, ids, new IJsonToDtoConverter() {
            @Override
            public BaseDto toDto(JSONObject jo) throws JSONException, ParseException {
                return JsonDtoConverter.toFeedAverage(jo);
            }
        });

        List<FeedAverageDto> list = Arrays.asList(objs.toArray(new FeedAverageDto[objs.size()]));
        return list;
    }

    public List<RowHashDto> GetCropHashes(long clientTableHash) throws IOException, JSONException {
        // Crop data is fetched as a view: the helper sends the constructor's USER_ID and the rows
        // are later requested by integer id.
        return getRemoteViewHashes("GetCropHashes", clientTableHash);
    }

    public List<RowHashDto> GetCropVarietyHashes(long clientTableHash) throws IOException, JSONException {
        return getRemoteViewHashes("GetCropVarietyHashes", clientTableHash);
    }

    public List<RowHashDto> GetCropClassHashes(long clientTableHash) throws IOException, JSONException {
        return getRemoteViewHashes("GetCropClassHashes", clientTableHash);
    }

    public List<RowHashDto> GetCropVarietyClassHashes(long clientTableHash) throws IOException, JSONException {
        return getRemoteViewHashes("GetCropVarietyClassHashes", clientTableHash);
    }

    public List<CropDto> GetCropRows(List<Integer> ids) throws JSONException, ParseException, IOException {
        // getRemoteViewRows writes ids as bare JSON numbers, unlike the quoted string ids of the
        // table row calls.
        List<BaseDto> results = getRemoteViewRows("GetCropRows", ids, new IJsonToDtoConverter() {
            @Override
            public BaseDto toDto(JSONObject jo) throws JSONException, ParseException {
                return JsonDtoConverter.toCrop(jo);
            }
        });

        List<CropDto> list = Arrays.asList(results.toArray(new CropDto[results.size()]));
        return list;
    }

    public List<CropVarietyDto> GetCropVarietyRows(List<Integer> ids) throws JSONException, ParseException, IOException {
        List<BaseDto> results = getRemoteViewRows("GetCropVarietyRows", ids, new IJsonToDtoConverter() {
            @Override
            public BaseDto toDto(JSONObject jo) throws JSONException, ParseException {
                return JsonDtoConverter.toCropVariety(jo);
            }
        });

        List<CropVarietyDto> list = Arrays.asList(results.toArray(new CropVarietyDto[results.size()]));
        return list;
    }

    public List<CropVarietyClassDto> GetCropVarietyClassRows(List<Integer> ids) throws JSONException, ParseException, IOException {
        List<BaseDto> results = getRemoteViewRows("GetCropVarietyClassRows", ids, new IJsonToDtoConverter() {
            @Override
            public BaseDto toDto(JSONObject jo) throws JSONException, ParseException {
                return JsonDtoConverter.toCropVarietyClass(jo);
            }
        });

        List<CropVarietyClassDto> list = Arrays.asList(results.toArray(new CropVarietyClassDto[results.size()]));
        return list;
    }

    public List<CropClassDto> GetCropClassRows(List<Integer> ids) throws JSONException, ParseException, IOException {
        List<BaseDto> results = getRemoteViewRows("GetCropClassRows", ids, new IJsonToDtoConverter() {
            @Override
            public BaseDto toDto(JSONObject jo) throws JSONException, ParseException {
                return JsonDtoConverter.toCropClass(jo);
            }
        });

        List<CropClassDto> list = Arrays.asList(results.toArray(new CropClassDto[results.size()]));
        return list;
    }

    public List<RowHashDto> GetUnitHashes(long clientTableHash) throws IOException, JSONException {
        return getRemoteViewHashes("GetUnitHashes", clientTableHash);
    }

    public List<UnitDto> GetUnitRows(List<Integer> ids) throws JSONException, ParseException, IOException {
        List<BaseDto> results = getRemoteViewRows("GetUnitRows", ids, new IJsonToDtoConverter() {
            @Override
            public BaseDto toDto(JSONObject jo) throws JSONException, ParseException {
                return JsonDtoConverter.toUnit(jo);
            }
        });

        List<UnitDto> list = Arrays.asList(results.toArray(new UnitDto[results.size()]));
        return list;
    }

    public List<RowHashDto> GetCropGiftCountHashes(long clientTableHash) throws IOException, JSONException {
        // The endpoint is named GetGiftCountHashes, not GetCropGiftCountHashes; the matching row
        // call below uses GetGiftCountRows.
        return getRemoteViewHashes("GetGiftCountHashes", clientTableHash);
    }

    public List<CropGiftCountDto> GetCropGiftCountRows(List<Integer> ids) throws JSONException, ParseException, IOException {
        // Must use the same endpoint family as GetCropGiftCountHashes above so that hashes and
        // rows describe the same records.
        List<BaseDto> results = getRemoteViewRows("GetGiftCountRows", ids, new IJsonToDtoConverter() {
            @Override
            public BaseDto toDto(JSONObject jo) throws JSONException, ParseException {
                return JsonDtoConverter.toCropGiftCount(jo);
            }
        });

        List<CropGiftCountDto> list = Arrays.asList(results.toArray(new CropGiftCountDto[results.size()]));
        return list;
    }

    public List<RowHashDto> GetFertilizerHashes(long clientTableHash) throws IOException, JSONException {
        return getRemoteViewHashes("GetFertilizerHashes", clientTableHash);
    }

    public List<FertilizerDto> GetFertilizerRows(List<Integer> ids) throws JSONException, ParseException, IOException {
        List<BaseDto> results = getRemoteViewRows("GetFertilizerRows", ids, new IJsonToDtoConverter() {
            @Override
            public BaseDto toDto(JSONObject jo) throws JSONException, ParseException {
                return JsonDtoConverter.toFertilizer(jo);
            }
        });

        List<FertilizerDto> list = Arrays.asList(results.toArray(new FertilizerDto[results.size()]));
        return list;
    }

    public List<RowHashDto> GetLookupHashes(long clientTableHash) throws IOException, JSONException {
        return getRemoteViewHashes("GetLookupHashes", clientTableHash);
    }

    public List<LookupDto> GetLookupRows(List<Integer> ids) throws JSONException, ParseException, IOException {
        List<BaseDto> results = getRemoteViewRows("GetLookupRows", ids, new IJsonToDtoConverter() {
            @Override
            public BaseDto toDto(JSONObject jo) throws JSONException, ParseException {
                return JsonDtoConverter.toLookup(jo);
            }
        });

        List<LookupDto> list = Arrays.asList(results.toArray(new LookupDto[results.size()]));
        return list;
    }

    public List<RowHashDto> GetParameterHashes(long clientTableHash) throws IOException, JSONException {
        return getRemoteViewHashes("GetParameterHashes", clientTableHash);
    }

    public List<ParameterDto> GetParameterRows(List<Integer> ids) throws JSONException, ParseException, IOException {
        List<BaseDto> results = getRemoteViewRows("GetParameterRows", ids, new IJsonToDtoConverter() {
            @Override
            public BaseDto toDto(JSONObject jo) throws JSONException, ParseException {
                return JsonDtoConverter.toParameter(jo);
            }
        });

        List<ParameterDto> list = Arrays.asList(results.toArray(new ParameterDto[results.size()]));
        return list;
    }

    public List<RowHashDto> GetParameterMapHashes(long clientTableHash) throws IOException, JSONException {
        return getRemoteViewHashes("GetParameterMapHashes", clientTableHash);
    }

    public List<ParameterMapDto> GetParameterMapRows(List<Integer> ids) throws JSONException, ParseException, IOException {
        List<BaseDto> results = getRemoteViewRows("GetParameterMapRows", ids, new IJsonToDtoConverter() {
            @Override
            public BaseDto toDto(JSONObject jo) throws JSONException, ParseException {
                return JsonDtoConverter.toParameterMap(jo);
            }
        });

        List<ParameterMapDto> list = Arrays.asList(results.toArray(new ParameterMapDto[results.size()]));
        return list;
    }

    public List<RowHashDto> GetSolFarmerHashes(long clientTableHash) throws IOException, JSONException {
        return getRemoteViewHashes("GetSolFarmerHashes", clientTableHash);
    }

    public List<SolFarmerDto> GetSolFarmerRows(List<Integer> ids) throws JSONException, ParseException, IOException {
        List<BaseDto> results = getRemoteViewRows("GetSolFarmerRows", ids, new IJsonToDtoConverter() {
            @Override
            public BaseDto toDto(JSONObject jo) throws JSONException, ParseException {
                return JsonDtoConverter.toSolFarmer(jo);
            }
        });

        List<SolFarmerDto> list = Arrays.asList(results.toArray(new SolFarmerDto[results.size()]));
        return list;
    }

    public List<RowHashDto> GetCityHashes(long clientTableHash) throws IOException, JSONException {
        // Only the hashes are fetched here; the class has no row call for cities.
        return getRemoteViewHashes("GetCityHashes", clientTableHash);
    }

    public List<RowHashDto> GetCountryHashes(long clientTableHash) throws IOException, JSONException {
        return getRemoteViewHashes("GetCountryHashes", clientTableHash);
    }

    public List<CountryDto> GetCountryRows(List<Integer> ids) throws JSONException, ParseException, IOException {
        List<BaseDto> results = getRemoteViewRows("GetCountryRows", ids, new IJsonToDtoConverter() {
            @Override
            public BaseDto toDto(JSONObject jo) throws JSONException, ParseException {
                return JsonDtoConverter.toCountry(jo);
            }
        });

        List<CountryDto> list = Arrays.asList(results.toArray(new CountryDto[results.size()]));
        return list;
    }

    /**
     * Posts the app name and reads LatestVersion and MinVersion as strings; a missing key throws
     * JSONException, and the elapsed time is logged at verbose level.
     */
    public VersionDto CheckVersion(String appName) throws IOException, JSONException {
        long startTime = System.currentTimeMillis();
        String strJson = String.format("{ \"app\": %s }", jsonString(appName));
        JSONObject jo = ServiceClient.getJsonObject(BASE_URL + "Version", strJson);
        Log.v(LOG_TAG, "CheckVersion-Version completed in " + (System.currentTimeMillis() - startTime) + " ms.");
        return new VersionDto(jo.getString("LatestVersion"), jo.getString("MinVersion"));
    }

    /**
     * Any exception, including network and JSON errors, is caught and turned into a null return,
     * so callers must check for null.
     */
    public NutrioptAccountDto GetNutrioptAccount(String userGuid) throws IOException {
        try {
            String strJson = String.format("{ \"userGuid\": %s }", jsonString(userGuid));
            JSONObject jo = ServiceClient.getJsonObject(BASE_URL + "GetNutrioptAccount", strJson);

            // All five fields are required; a missing key throws JSONException, which the catch
            // below turns into null.
            return new NutrioptAccountDto(
                    jo.getString("UserUniqueId"),
                    jo.getString("CompanyId"),
                    jo.getString("CompanyName"),
                    jo.getString("UserName"),
                    jo.getString("Password"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void SaveNutrioptAccount(String userGuid, String companyId, String companyName, String userName, String password) throws IOException {
        // All five values go through jsonString, so quotes in a password or company name are
        // escaped; a null argument is sent as the text "null".
        String strJson = String.format("{ \"userGuid\": %s, \"companyId\": %s, \"companyName\": %s, \"userName\": %s, \"password\": %s }", jsonString(userGuid), jsonString(companyId), jsonString(companyName), jsonString(userName), jsonString(password));
        // Whatever the post returns is not passed back, so the caller learns of failure only
        // through an IOException.
        ServiceClient.sendPostRequest(BASE_URL + "SaveNutrioptAccount", strJson);
    }

    /**
     * Asks for row hashes of several tables in one request: the map goes from table key to client
     * table hash, and the result maps each key the server answered to its Id/RowHash list.
     */
    public LinkedHashMap<String, List<RowHashDto>> GetTableHashes(String userId, LinkedHashMap<String, Long> map) throws IOException, JSONException {

        long startTime = System.currentTimeMillis();
        // Builds the inner tableHashList object, e.g. entries Client=12 and Field=34 give {
        // "Client": 12, "Field": 34 }.
        StringBuilder builder = new StringBuilder(120);

        builder.append("{ ");

        boolean first = true;
        for (String key : map.keySet()) {
            // The first flag leaves out the comma before the first entry; an empty map gives "{
            // }".
            if (first)
                first = false;
            else
                builder.append(", ");

            builder.append(jsonString(key));
            builder.append(": ");
            // The Long is appended as a bare number; a null value in the map is written as the
            // literal null.
            builder.append(map.get(key));
        }

        builder.append(" }");

        // The inner object is placed without quotes, so it is sent as a nested JSON object, not a
        // string.
        String strJson = String.format("{ \"%s\": %s, \"%s\": \"%s\", \"%s\": \"%s\", \"%s\": %s }", "userId", jsonString(userId), "partnerId", PARTNER_ID, "appId", APPLICATION_ID, "tableHashList", builder.toString());
        JSONObject jo = ServiceClient.getJsonObject(BASE_URL + "GetTableHashes", strJson);
        LinkedHashMap<String, List<RowHashDto>> rowHashes = new LinkedHashMap<>();

        // The request map's keys drive the loop, so the result keeps the caller's key order and
        // any key the server did not return is left out.
        for (String key : map.keySet()) {
            if (jo.has(key)) {
                JSONArray ja = jo.getJSONArray(key);
                rowHashes.put(key, parseJsonArrayToRowHashList(ja));
            }
        }
        Log.v(LOG_TAG, "GetTableHashes-GetTableHashes completed in " + (System.currentTimeMillis() - startTime) + " ms.");
        return rowHashes;
    }

    /**
     * Posts an empty body to the base URL and reports only whether an IOException was thrown;
     * other exceptions are not caught and reach the caller.
     */
    public boolean SanityCheck() {
        long startTime = System.currentTimeMillis();
        boolean result = true;
        try {
            // The response is ignored; reaching the next line counts as success.
            ServiceClient.sendPostRequest(BASE_URL, "");
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }

        Log.v(LOG_TAG, "Web service SanityCheck completed in " + (System.currentTimeMillis() - startTime) + " ms.");
        return result;
    }

    /**
     * Table hash request for orders: like the overload below, but it adds orderTypeId, which is
     * sent as a quoted string.
     */
    protected List<RowHashDto> getRemoteTableHashes(String endpoint, int orderTypeId, String userId, long clientTableHash) throws IOException, JSONException {
        long startTime = System.currentTimeMillis();
        // clientTableHash is written with %d as a bare JSON number, unlike the quoted id fields.
        String strJson = String.format("{ \"%s\": %s, \"%s\": \"%s\", \"%s\": \"%s\", \"%s\": \"%s\", \"%s\": %d }", "userId", jsonString(userId), "orderTypeId", orderTypeId, "partnerId", PARTNER_ID, "appId", APPLICATION_ID, "clientTableHash", clientTableHash);
        List<RowHashDto> results = parseJsonArrayToRowHashList(ServiceClient.sendPostJsonRequest(BASE_URL + endpoint, strJson));
        Log.v(LOG_TAG, "getRemoteTableHashes-" + endpoint + " completed in " + (System.currentTimeMillis() - startTime) + " ms.");
        return results;
    }

    /**
     * Shared by every table hash call: it sends the caller's userId, the partner and app ids and
     * the client table hash, then parses the reply into Id/RowHash pairs and logs the time taken.
     */
    protected List<RowHashDto> getRemoteTableHashes(String endpoint, String userId, long clientTableHash) throws IOException, JSONException {
        long startTime = System.currentTimeMillis();
        String strJson = String.format("{ \"%s\": %s, \"%s\": \"%s\", \"%s\": \"%s\", \"%s\": %d }", "userId", jsonString(userId), "partnerId", PARTNER_ID, "appId", APPLICATION_ID, "clientTableHash", clientTableHash);
        List<RowHashDto> results = parseJsonArrayToRowHashList(ServiceClient.sendPostJsonRequest(BASE_URL + endpoint, strJson));
        Log.v(LOG_TAG, "getRemoteTableHashes-" + endpoint + " completed in " + (System.currentTimeMillis() - startTime) + " ms.");
        return results;
    }

    /**
     * Same body as the table helper, but the user id always comes from the USER_ID field, so view
     * hash calls take no userId argument.
     */
    protected List<RowHashDto> getRemoteViewHashes(String endpoint, long clientTableHash) throws IOException, JSONException {
        long startTime = System.currentTimeMillis();
        String strJson = String.format("{ \"%s\": %s, \"%s\": \"%s\", \"%s\": \"%s\", \"%s\": %d }", "userId", jsonString(USER_ID), "partnerId", PARTNER_ID, "appId", APPLICATION_ID, "clientTableHash", clientTableHash);
        List<RowHashDto> results = parseJsonArrayToRowHashList(ServiceClient.sendPostJsonRequest(BASE_URL + endpoint, strJson));
        Log.v(LOG_TAG, "getRemoteViewHashes-" + endpoint + " completed in " + (System.currentTimeMillis() - startTime) + " ms.");
        return results;
    }

    /**
     * Fetches full rows for string ids from a table endpoint and converts each JSON object with
     * the given converter, keeping the server's order.
     */
    protected List<BaseDto> getRemoteTableRows(String endpoint, String userId, List<String> ids, IJsonToDtoConverter converter) throws IOException, JSONException, ParseException {

        long startTime = System.currentTimeMillis();
        // The body ends in "rowIdList": [ for the ids to be appended; an empty id list still sends
        // a request, with an empty array.
        String strJson = String.format("{ \"%s\": %s, \"%s\": \"%s\", \"%s\": \"%s\", \"%s\": [ ", "userId", jsonString(userId), "partnerId", PARTNER_ID, "appId", APPLICATION_ID, "rowIdList");
        StringBuilder builder = new StringBuilder(strJson);
        for (int i = 0; i < ids.size(); i++) {
            // Ids are quoted through jsonString, so a null id goes out as the string "null".
            builder.append(jsonString(ids.get(i)));

            if (i + 1 < ids.size()) {
                builder.append(",");
            }
        }

        builder.append("] }");

        JSONArray arrRes = ServiceClient.sendPostJsonRequest(BASE_URL + endpoint, builder.toString());
        List<BaseDto> objs = new ArrayList<>();

        for (int i = 0; i < arrRes.length(); i++) {
            // Each element must be a JSON object; the converter may throw JSONException or
            // ParseException, which ends the call with no partial result.
            objs.add(converter.toDto(arrRes.getJSONObject(i)));
        }

        Log.v(LOG_TAG, "getRemoteTableRows-" + endpoint + " completed in " + (System.currentTimeMillis() - startTime) + " ms.");
        return objs;
    }

    /**
     * Like getRemoteTableRows, but ids are integers and the user id comes from USER_ID.
     */
    protected List<BaseDto> getRemoteViewRows(String endpoint, List<Integer> ids, IJsonToDtoConverter converter) throws IOException, JSONException, ParseException {

        long startTime = System.currentTimeMillis();
        String strJson = String.format("{ \"%s\": %s, \"%s\": \"%s\", \"%s\": \"%s\", \"%s\": [", "userId", jsonString(USER_ID), "partnerId", PARTNER_ID, "appId", APPLICATION_ID, "rowIdList");
        StringBuilder builder = new StringBuilder(strJson);
        for (int i = 0; i < ids.size(); i++) {
            // %d writes each Integer as a bare number, e.g. ids 3 and 15 give [3,15].
            builder.append(String.format("%d", ids.get(i)));

            if (i + 1 < ids.size()) {
                builder.append(",");
            }
        }
        builder.append("] }");

        JSONArray arrRes = ServiceClient.sendPostJsonRequest(BASE_URL + endpoint, builder.toString());
        List<BaseDto> objs = new ArrayList<>();

        for (int i = 0; i < arrRes.length(); i++) {
            objs.add(converter.toDto(arrRes.getJSONObject(i)));
        }

        Log.v(LOG_TAG, "getRemoteViewRows-" + endpoint + " completed in " + (System.currentTimeMillis() - startTime) + " ms.");
        return objs;
    }

    /**
     * Turns the server's array of {Id, RowHash} objects into RowHashDtos, keeping their order; Id
     * must be a string and RowHash must fit an int, or JSONException is thrown.
     */
    protected List<RowHashDto> parseJsonArrayToRowHashList(JSONArray arrRes) throws JSONException {
        List<RowHashDto> hashes = new ArrayList<>();

        for (int i = 0; i < arrRes.length(); i++) {
            RowHashDto hash = new RowHashDto();
            JSONObject jo = arrRes.getJSONObject(i);
            hash.setId(jo.getString("Id"));
            hash.setRowHash(jo.getInt("RowHash"));
            hashes.add(hash);

            // Logs only indexes 0, 100, 200 and so on, to keep long hash lists from filling the
            // log.
            if (i % 100 == 0)
                Log.d(this.getClass().getName(), String.format("%s %d", hash.getId(), hash.getRowHash()));
        }

        return hashes;
    }

    private static String jsonString(String value) {
        // String.valueOf turns null into "null", and JSONObject.quote adds the surrounding quotes
        // and escapes quotes, backslashes and control characters, so a"b becomes "a\"b".
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * The callback used by the row helpers; each implementation returns the matching concrete DTO
     * so that the typed toArray in the public row methods succeeds.
     */
    public interface IJsonToDtoConverter {
        BaseDto toDto(JSONObject jo) throws JSONException, ParseException;
    }
}
