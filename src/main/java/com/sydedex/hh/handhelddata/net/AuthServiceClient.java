/*
 * Wraps a JSON-over-HTTP account service for login, logout, registration, passwords, licences,
 * helpdesk mail, barcode checks and sample scan requirements. Each public method builds a request
 * body, POSTs it through ServiceClient to the base URL plus an endpoint name, logs the raw reply
 * and turns it into a DTO, a flag or a message string. Most bodies are built with format strings,
 * so every string goes through escapeJson; registerUser and getIsGsProdBarcode use Gson instead,
 * and sendMailToHelpdesk uses a JSONObject. The base URL set in the constructor is the state the
 * methods share, and parseAppProducts is shared by authUser and getLicenses.
 */
package com.sydedex.hh.handhelddata.net;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sydedex.hh.handhelddata.model.dto.AppProductDto;
import com.sydedex.hh.handhelddata.model.dto.LicenseDto;
import com.sydedex.hh.handhelddata.model.dto.SampleScanRequirementsDto;
import com.sydedex.hh.utils.DateUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthServiceClient {
    /**
     * Log tag used by some methods; others log under the class name instead.
     */
    public static final String TAG = "AuthServiceClient";

    /**
     * Endpoint names are appended with no separator, so for "Login" the URL is exactly this value
     * followed by Login; the constructor value must already end with whatever separator the server
     * expects.
     */
    private String BASE_URL;
    private String BASE_LOG_URL;

    public AuthServiceClient(String baseUrl) {
        BASE_URL = baseUrl;
    }

    // Escapes a value so it can be placed inside a JSON string literal
    private static String escapeJson(String value) {
        if (value == null) {
            return "null";
        }
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Has three outcomes: null when the reply lacks IsSuccess or a success reply can't be parsed,
     * an unauthenticated DTO with a user-facing message on failure, and an authenticated DTO on
     * success.
     */
    public AuthUserDto authUser(String username, String password,String deviceId, String appId, String countryCode, boolean forceLogin) throws IOException, JSONException {
        JSONObject jobj;
        long begin = System.currentTimeMillis();
        // The %b conversion renders forceLogin as true or false inside quotes, so the server
        // receives a string there, and agreed is always the string "true".
        String json = String.format("{ \"u\": \"%s\", \"p\": \"%s\", \"d\": \"%s\", \"a\": \"%s\", \"agreed\": \"true\", \"cc\": \"%s\", \"forceLogout\": \"%b\" }", escapeJson(username), escapeJson(password), escapeJson(deviceId), escapeJson(appId), escapeJson(countryCode), forceLogin);
        String url = BASE_URL + "Login";
        String result = ServiceClient.sendPostRequest(url, json);
        Log.d(AuthServiceClient.class.getName(), String.format("Login(%s) result=%s", username, result));

        // A null reply becomes an empty object, which has no IsSuccess key and so ends in the
        // final return null.
        jobj = new JSONObject(result == null ? "{}" : result);
        if (jobj.has("IsSuccess")) {
            if (jobj.getBoolean("IsSuccess") == true) {
                // Any exception from here on, such as a missing key or a malformed product list,
                // is printed and falls through to return null, so callers see it the same way as a
                // reply with no IsSuccess flag.
                try {
                    JSONObject userJObj = jobj.getJSONObject("User");
                    // UserGuid, UserName and MatchedScanner are required; the three-argument
                    // constructor marks the user authenticated.
                    AuthUserDto authUserDto = new AuthUserDto(userJObj.getString("UserGuid"), userJObj.getString("UserName"), userJObj.getString("MatchedScanner"));
                    authUserDto.setFullName(userJObj.getString("FullName"));
                    authUserDto.setEmail(userJObj.getString("Email"));
                    authUserDto.setMatchedScanner(userJObj.getString("MatchedScanner"));

                    // isNull is true both when the key is missing and when it holds JSON null; in
                    // either case the product list stays null.
                    if(!userJObj.isNull("ProductList")) {
                        // The value is read as a string and re-parsed as a JSON array by
                        // parseAppProducts.
                        List<AppProductDto> appProducts = parseAppProducts(userJObj.getString("ProductList"));
                        authUserDto.setProductList(appProducts);
                    }

                    if(!userJObj.isNull("Partners")) {
                        JSONArray partnersArray = userJObj.getJSONArray("Partners");
                        // Only the first partner id is kept; an empty or null array leaves
                        // partnerId at its default of 0.
                        if (partnersArray.length() > 0) {
                            int partnerId = partnersArray.getInt(0);
                            authUserDto.setPartnerId(partnerId);
                        }
                    }

                    long end = System.currentTimeMillis();
                    long duration = end - begin;
                    Log.d(getClass().getName(), "authUser complete in " + duration + " ms.");
                    return authUserDto;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            else {
                AuthUserDto authUserDto = new AuthUserDto();
                authUserDto.setAuthenticated(false);
                String msg="";
                // ErrorMessage is checked before Result, and server text is mapped by substring.
                // Example: an ErrorMessage containing Logged in on another device sets the flag
                // read through isLoggedInAnotherDevice. If neither key is present, the message
                // stays empty.
                if (jobj.has("ErrorMessage")) {
                    String errorMsg = jobj.getString("ErrorMessage");
                    if (errorMsg.contains("UserNotFoundException")) {
                        msg = "Username is not found";
                    }else if (errorMsg.contains("Logged in on another device")){
                        authUserDto.setLoggedInAnotherDevice(true);
                        msg = "You are already logged in on another device.";
                    }
                    else {
                        msg = "Please contact helpdesk to resolve this";
                    }
                } else if (jobj.has("Result")) {
                    msg = jobj.getString("Result");
                    if (msg.contains("AuthenticationInvalidUserName")){
                        msg="Password is invalid";
                    }
                }
                authUserDto.setAuthenticationMessage(msg);
                return authUserDto;
            }
        }
        return null;
    }

    /**
     * The reply is only logged, never parsed, so the caller learns nothing of the outcome beyond a
     * thrown IOException.
     */
    public void Logout(String userName, String appId, String deviceId) throws IOException {
        String json = String.format("{ \"u\": \"%s\", \"a\": \"%s\", \"d\": \"%s\" }", escapeJson(userName), escapeJson(appId), escapeJson(deviceId));
        String url = BASE_URL + "Logout";
        String result = ServiceClient.sendPostRequest(url, json);
        Log.d(AuthServiceClient.class.getName(), String.format("Logout(%s) result=%s", userName, result));
    }


    /**
     * An IOException is printed and swallowed, so callers must treat a null return as no picture.
     */
    public byte[] getUserProfilePicture(String username) {
        String url = BASE_URL + "UserAvatar";
        String json = String.format("{ \"u\": \"%s\" }", escapeJson(username));
        byte[] imageData=null;
        try {
            imageData = ServiceClient.downloadPost(url, json);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageData;
    }



    /**
     * Returns true only when the raw body is exactly the four characters true; any other body,
     * including null, surrounding whitespace or a quoted JSON string, gives false.
     */
    public boolean isGslUser(String userName) throws IOException {
        String json = String.format("{ \"userName\": \"%s\" }", escapeJson(userName));
        String url = BASE_URL + "IsGslUSer";
        String restResult = ServiceClient.sendPostRequest(url, json);
        Log.d(AuthServiceClient.class.getName(), String.format("isGslUser(%s) result=%s", userName, restResult));
        return "true".equals(restResult) ? true : false;
    }


    /**
     * The body is RegisterUserDto serialized by Gson, so its keys are that class's field names.
     */
    public String registerUser(RegisterUserDto registerUserDto)  throws IOException, JSONException {
        long begin = System.currentTimeMillis();

        // serializeNulls sends unset string fields as JSON null instead of leaving them out of the
        // body.
        Gson gson = new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create();
        String dtoJson = gson.toJson(registerUserDto);

        String url = BASE_URL + "Register";
        String resultJson = ServiceClient.sendPostRequest(url, dtoJson);
        Log.d(AuthServiceClient.TAG, String.format("registerUser result=%s", resultJson));

        JSONObject resp = new JSONObject(resultJson == null ? "{}" : resultJson);
        if (resp.has("IsSuccess")) {
            boolean success = resp.getBoolean("IsSuccess");
            // Result is read before branching, so both success and failure return the server's
            // text; a reply with IsSuccess but no Result throws JSONException.
            String login = resp.getString("Result");
            if (success) {
                long duration = System.currentTimeMillis() - begin;
                Log.d(getClass().getName(), "registerUser complete in " + duration + " ms.");
                return login;
            } else {
                Log.e(getClass().getName(), "resetPassword service returned false.");
                return login;
            }
        } else {
            Log.d(getClass().getName(), "resetPassword service returned invalid response.");
            // Also reached for a null reply, since it was turned into an empty object above.
            return "Unexpected error occured";
        }
    }

    /**
     * An empty string means success; otherwise it returns the server's ErrorMessage on failure, or
     * "error" when the reply has no IsSuccess flag.
     */
    public String resetPassword(String email) throws IOException, JSONException {
        long begin = System.currentTimeMillis();
        String dtoJson = String.format("{ \"email\": \"%s\" }", escapeJson(email));
        String url = BASE_URL + "ResetPassword";
        String resultJson = ServiceClient.sendPostRequest(url, dtoJson);
        Log.d(AuthServiceClient.TAG, String.format("resetPassword(%s) result=%s", email, resultJson));

        JSONObject resp = new JSONObject(resultJson == null ? "{}" : resultJson);
        if (resp.has("IsSuccess")) {
            boolean success = resp.getBoolean("IsSuccess");
            if (success) {
                long duration = System.currentTimeMillis() - begin;
                Log.d(getClass().getName(), "resetPassword complete in " + duration + " ms.");
                return "";
            } else {
                Log.e(getClass().getName(), "resetPassword service returned false.");
                // On failure ErrorMessage must be present, or getString throws JSONException to
                // the caller.
                return resp.getString("ErrorMessage");
            }
        } else {
            Log.d(getClass().getName(), "resetPassword service returned invalid response.");
            return "error";
        }
    }

    /**
     * Same return contract as resetPassword, except that on failure the text comes from Result
     * rather than ErrorMessage.
     */
    public String changePassword(String email, String oldPassword, String password) throws IOException, JSONException {
        long begin = System.currentTimeMillis();
        String dtoJson = String.format("{ \"email\": \"%s\", \"oldPassword\": \"%s\", \"password\": \"%s\" }", escapeJson(email), escapeJson(oldPassword), escapeJson(password));
        String url = BASE_URL + "ChangePassword";
        String resultJson = ServiceClient.sendPostRequest(url, dtoJson);
        Log.d(AuthServiceClient.TAG, String.format("changePassword(%s) result=%s", email, resultJson));

        JSONObject resp = new JSONObject(resultJson == null ? "{}" : resultJson);
        if (resp.has("IsSuccess")) {
            boolean success = resp.getBoolean("IsSuccess");

            if (success) {
                long duration = System.currentTimeMillis() - begin;
                Log.d(getClass().getName(), "changePassword complete in " + duration + " ms.");
                return "";
            } else {
                Log.e(getClass().getName(), "changePassword service returned false.");
                String result = resp.getString("Result");
                return result;
            }
        } else {
            Log.d(getClass().getName(), "changePassword service returned invalid response.");
            return "error";
        }
    }

    /**
     * Same three outcomes as authUser, but it sends an email and token, reads LicenseList instead
     * of ProductList and Partners, and has no try block around the success path.
     */
    public AuthUserDto LoginGoogle(String email, String token, String deviceId,String appId, String countryCode, boolean forceLogin) throws IOException, JSONException {
        JSONObject jobj;
        long begin = System.currentTimeMillis();
        String json = String.format("{ \"email\": \"%s\", \"token\": \"%s\", \"d\": \"%s\", \"a\": \"%s\", \"agreed\": \"true\", \"cc\": \"%s\", \"forceLogout\": \"%b\" }",
                escapeJson(email), escapeJson(token), escapeJson(deviceId.replaceAll("\"","'")), escapeJson(appId), escapeJson(countryCode), forceLogin);
        String url = BASE_URL + "LoginGoogle";
        String result = ServiceClient.sendPostRequest(url, json);
        Log.d(AuthServiceClient.class.getName(), String.format("LoginGoogle(%s) result=%s", email, result));

        jobj = new JSONObject(result == null ? "{}" : result);
        if (jobj.has("IsSuccess")) {
            // Parse errors in the success branch propagate as JSONException rather than producing
            // null.
            if (jobj.getBoolean("IsSuccess") == true) {
                JSONObject userJObj = jobj.getJSONObject("User");
                AuthUserDto authUserDto = new AuthUserDto(userJObj.getString("UserGuid"), userJObj.getString("UserName"), userJObj.getString("MatchedScanner"));
                authUserDto.setFullName(userJObj.getString("FullName"));
                authUserDto.setEmail(userJObj.getString("Email"));
                authUserDto.setMatchedScanner(userJObj.getString("MatchedScanner"));

                // LicenseList is required even when empty, and each entry needs ProductName,
                // ExpireDate in dd-MM-yyyy form, ProductKeyId and FullName.
                JSONArray licensesJSONArray = userJObj.getJSONArray("LicenseList");
                List<LicenseDto> licenses = new ArrayList<LicenseDto>();
                for (int i = 0; i < licensesJSONArray.length(); i++) {
                    JSONObject licenseJObj = licensesJSONArray.getJSONObject(i);
                    LicenseDto l = new LicenseDto();
                    l.setName(licenseJObj.getString("ProductName"));
                    l.setExpireDate(DateUtil.toDate(licenseJObj.getString("ExpireDate"), "dd-MM-yyyy"));
                    l.setProductKeyId(licenseJObj.getInt("ProductKeyId"));
                    l.setFullName(licenseJObj.getString("FullName"));
                    licenses.add(l);
                }
                authUserDto.setLicenses(licenses);

                long end = System.currentTimeMillis();
                long duration = end - begin;
                Log.d(getClass().getName(), "authUser complete in " + duration + " ms.");
                return authUserDto;
            }
            else {
                AuthUserDto authUserDto = new AuthUserDto();
                authUserDto.setAuthenticated(false);
                String msg = "";
                // There is no another-device branch here: any ErrorMessage without
                // UserNotFoundException maps to the helpdesk message.
                if (jobj.has("ErrorMessage")) {
                    String errorMsg = jobj.getString("ErrorMessage");
                    if (errorMsg.contains("UserNotFoundException")) {
                        msg = "Username is not found";
                    } else {
                        msg = "Please contact helpdesk to resolve this";
                    }
                } else if (jobj.has("Result")) {
                    msg = jobj.getString("Result");
                    if (msg.contains("AuthenticationInvalidUserName")) {
                        msg = "Password is invalid";
                    }
                }
                authUserDto.setAuthenticationMessage(msg);
                return authUserDto;
            }


        }
        return null;
    }
    /**
     * Never returns null; with a null reply or a reply lacking IsSuccess, success stays false and
     * message and result stay null.
     */
    public ServiceResponse addUserProductKey(String uniqueId, String productKey) throws IOException, JSONException {
        String json = String.format("{ \"uniqueId\": \"%s\", \"productKey\": \"%s\"}", escapeJson(uniqueId), escapeJson(productKey));
        String url = BASE_URL + "AddUserProductKey";
        String result = ServiceClient.sendPostRequest(url, json);
        ServiceResponse serviceResponse = new ServiceResponse();
        Log.d(AuthServiceClient.class.getName(), String.format("AddUserProductKey(%s) result=%s", productKey, result));
        JSONObject jobj = new JSONObject(result == null ? "{}" : result);
        if (jobj.has("IsSuccess")) {
            // Result is set from FullName whenever the flag is present, whether or not the call
            // succeeded, and is empty when FullName is absent.
            serviceResponse.setResult(jobj.has("FullName")?jobj.getString("FullName"):"");
            if (jobj.getBoolean("IsSuccess") ) {
                serviceResponse.setSuccess(true);
            }
            else {
                // A failure reply without Error leaves message null, with success still at its
                // default of false.
                if (jobj.has("Error")) {
                   serviceResponse.setSuccess(false);
                   serviceResponse.setMessage( jobj.getString("Error"));
                }

            }
        }
        return  serviceResponse;
    }

    /**
     * Returns true only when the reply has a Success key, not IsSuccess, holding true; a null
     * reply or a missing key gives false.
     */
    public boolean sendMailToHelpdesk(String userGuid, String countryCode, String questionGroup,double lat, double lng, int appId, String userData) throws IOException, JSONException {

        // JSONObject.put does its own escaping, so these values skip escapeJson.
        JSONObject json = new JSONObject();
        json.put("userGuid", userGuid);
        json.put("countryCode", countryCode);
        json.put("appId", appId);
        json.put("questionGroup", questionGroup);
        // Coordinates are sent as strings built by concatenation; example: 52.1 becomes "52.1",
        // and any comma is replaced by a dot.
        json.put("lat", (""+lat).replace(",", "."));
        json.put("lng", (""+lng).replace(",", "."));
        json.put("userData", userData);
        String url = BASE_URL + "SendMailToHelpdesk";
        String result = ServiceClient.sendPostRequest(url, json.toString());
        ServiceResponse serviceResponse = new ServiceResponse();
        Log.d(AuthServiceClient.class.getName(), String.format("SendMailToHelpdesk(%s) result=%s", countryCode, result));
        JSONObject jobj = new JSONObject(result == null ? "{}" : result);
        if (jobj.has("Success")) {
            return jobj.getBoolean("Success");
        }else{
            return false;
        }

    }

    /**
     * Has three outcomes: the parsed products, an empty list when IsSuccess is false or missing,
     * or null when any step fails, including IO errors, a null reply or bad JSON.
     */
    public List<AppProductDto> getLicenses(String userGuid) {
        long begin = System.currentTimeMillis();

        String lJson = String.format("{ \"userGuid\": \"%s\"}", escapeJson(userGuid));
        List<AppProductDto> licenses = new ArrayList<AppProductDto>();
        try {
            String licensesUrl = BASE_URL + "GetUserLicenses";
            String licensesJson = ServiceClient.sendPostRequest(licensesUrl, lJson);
            Log.d(AuthServiceClient.class.getName(), String.format("getLicenses(%s) result=%s", userGuid, licensesJson));
            // There is no null-to-empty substitution here, so a null reply fails at this point and
            // ends in the catch, returning null.
            JSONObject resp = new JSONObject(licensesJson);
            if (resp.has("IsSuccess") && resp.getBoolean("IsSuccess")) {
                String productsJson = resp.getString("ProductList");
                for(AppProductDto a:parseAppProducts(productsJson))
                    licenses.add(a);
            }


        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

            long duration = System.currentTimeMillis() - begin;
            Log.v(TAG, "GetUserLicenses completed in " + duration + " ms.");
            return licenses;

    }

    /**
     * Parses JSON array text into products. Every listed key is required in each product and each
     * licence, and one missing key throws JSONException for the whole list, so no partial list is
     * returned; "[]" gives an empty list.
     */
    private List<AppProductDto> parseAppProducts(String productJson) throws JSONException {
        JSONArray appProductJSONArray = new JSONArray(productJson);
        List<AppProductDto> products = new ArrayList<AppProductDto>();

        for (int i = 0; i < appProductJSONArray.length(); i++) {
            JSONObject appProductJObj = appProductJSONArray.getJSONObject(i);
            AppProductDto appProductDto = new AppProductDto();
            appProductDto.setApplicationId(appProductJObj.getInt("ApplicationId"));
            appProductDto.setPartnerId(appProductJObj.getInt("PartnerId"));
            appProductDto.setOrderTypeId(appProductJObj.getInt("OrderTypeId"));
            appProductDto.setApplicationName(appProductJObj.getString("ApplicationName"));
            appProductDto.setUsesScanner(appProductJObj.getBoolean("UsesScanner"));
            appProductDto.setUsesCamera(appProductJObj.getBoolean("UsesCamera"));
            appProductDto.setUsesCrops(appProductJObj.getBoolean("UsesCrops"));
            appProductDto.setUsesFields(appProductJObj.getBoolean("UsesFields"));
            appProductDto.setUsesTargetYield(appProductJObj.getBoolean("UsesTargetYield"));
            appProductDto.setRegisterToOfaEnabled(appProductJObj.getBoolean("IsRegisterToOfaEnabled"));
            appProductDto.setUsesTutorial(appProductJObj.getBoolean("UsesTutorial"));
            appProductDto.setHasAgrocaresLogo(appProductJObj.getBoolean("HasAgrocaresLogo"));
            appProductDto.setHasQuestions(appProductJObj.getBoolean("HasQuestions"));
            appProductDto.setActive(appProductJObj.getBoolean("IsActive"));

            // Each product must carry a LicenseList, which may be empty.
            JSONArray licensesJSONArray = appProductJObj.getJSONArray("LicenseList");
            List<LicenseDto> licenses = new ArrayList<LicenseDto>();
            for (int j = 0; j < licensesJSONArray.length(); j++) {
                JSONObject licenseJObj = licensesJSONArray.getJSONObject(j);
                LicenseDto licenseDto = new LicenseDto();
                licenseDto.setProductKeyId(licenseJObj.getInt("ProductKeyId"));
                licenseDto.setName(licenseJObj.getString("ProductName"));
                // ExpireDate is parsed with the pattern dd-MM-yyyy by DateUtil.
                licenseDto.setExpireDate(DateUtil.toDate(licenseJObj.getString("ExpireDate"), "dd-MM-yyyy"));
                licenseDto.setFullName(licenseJObj.getString("FullName"));
                licenses.add(licenseDto);
            }

            appProductDto.setLicenseList(licenses);

            products.add(appProductDto);
        }
        return products;
    }

    /**
     * A null or empty barcode array, or a partnerId of 0, returns a fresh response with Success
     * false and Results null, without any request.
     */
    public GsProdBarcodeResponse getIsGsProdBarcode(String[] barcodes, int partnerId) {
        GsProdBarcodeResponse response = new GsProdBarcodeResponse();
        if ( barcodes == null || barcodes.length == 0) return response;
        if ( partnerId == 0) return response;

        Gson gson = new GsonBuilder().create();

        try
        {
            // Example: barcodes A1 and B2 with partnerId 7 give { "barcodes": ["A1","B2"],
            // "partnerId": 7 }; Gson handles the escaping of the barcodes.
            String json = String.format("{ \"barcodes\": %s, \"partnerId\": %d }", gson.toJson(barcodes), partnerId);

            String url = BASE_URL + "IsGSProdBarcode";
            String restResult = ServiceClient.sendPostRequest(url, json);

            // Gson maps the reply keys Success and Results onto the identically named fields of
            // GsProdBarcodeResponse.
            response = gson.fromJson(restResult, GsProdBarcodeResponse.class);

            return response;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Reached after an exception, returning the empty response built at the start.
        return response;
    }


    private String[] toStringArray(JSONArray array) throws JSONException {
        if (array == null || array.length() == 0)
            return new String[0];

        int len = array.length();
        String[] arr = new String[len];
        for (int i = 0; i < len; i++) {
            arr[i] = array.getString(i);
        }
        return arr;
    }

    /**
     * Never returns null: a failed call, bad JSON and an error reply all give an empty list, so
     * callers can't tell these apart from a genuinely empty result.
     */
    public List<SampleScanRequirementsDto> getSampleScanRequirements(String appName) {
        String json = String.format("{ \"appName\": \"%s\"}", escapeJson(appName));

        try {
            String sampleTypesUrl = BASE_URL + "GetSampleTypes";
            String restResult = ServiceClient.sendPostRequest(sampleTypesUrl, json);
            Log.d(AuthServiceClient.class.getName(), String.format("GetSampleTypes(%s) result=%s", appName, restResult));

            // A null reply throws here and ends in the catch.
            JSONObject obj = new JSONObject(restResult);

            // IsSuccess is required; without it getBoolean throws and the catch returns an empty
            // list.
            if (obj.getBoolean("IsSuccess")) {
                List<SampleScanRequirementsDto> requirements = new ArrayList<SampleScanRequirementsDto>();
                JSONArray array = obj.getJSONArray("Result");

                for (int i=0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);

                    SampleScanRequirementsDto dto = new SampleScanRequirementsDto();
                    dto.setDeviceFamily(o.getString("DeviceFamily"));
                    dto.setSampleType(o.getString("SampleType"));
                    dto.setSampleTypeCode(o.getString("SampleTypeCode"));
                    dto.setSampleSubType(o.getString("SampleSubType"));
                    dto.setSampleState(o.getString("SampleState"));
                    // A missing or JSON-null NutrecoBestMixId is stored as null; all the other
                    // keys are required, and one missing key sends the whole call to the catch.
                    dto.setNutrecoBestMixId(o.isNull("NutrecoBestMixId") ? null : o.getString("NutrecoBestMixId"));
                    dto.setExpectedScanCount(o.getInt("ExpectedScanCount"));
                    dto.setAveragingMinScanCount(o.getInt("AveragingMinScanCount"));

                    requirements.add(dto);
                }

                Log.d(TAG, String.format("getSampleTypeMap: Fetched %d SampleScanRequirement objects", requirements.size()));
                return requirements;
            }
            else {
                // The error text is only logged, as N/A when ErrorMessage is absent or null.
                String errorMessage = (obj.has("ErrorMessage") && !obj.isNull("ErrorMessage")) ? obj.getString("ErrorMessage") : "N/A";
                Log.e(TAG, "getSampleTypeMap: Error returned from service: " + errorMessage);
                return new ArrayList<SampleScanRequirementsDto>();
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
            return new ArrayList<SampleScanRequirementsDto>();
        }
    }

    /**
     * Result holder for addUserProductKey; isSuccess stays false until setSuccess(true) is called.
     */
    public static class ServiceResponse{
        boolean isSuccess=false;
        String message;
        String result;
        public ServiceResponse(){

        }
        public boolean isSuccess() {
            return isSuccess;
        }

        public void setSuccess(boolean success) {
            isSuccess = success;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }
    }

        /**
         * Gson uses these field names as the JSON keys of the Register body; appId is 0 when never
         * set.
         */
        public static class RegisterUserDto{
        String userName,email,password,firstName,lastName,phoneNumber;
        int appId;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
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

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public int getAppId() {
            return appId;
        }

        public void setAppId(int appId) {
            this.appId = appId;
        }
    }

    /**
     * Field names are capitalised to match the reply keys, since Gson maps by field name; Results
     * maps each barcode to a flag.
     */
    public static class GsProdBarcodeResponse
    {
        boolean Success;
        HashMap<String, Boolean> Results;

        public boolean isSuccess() {
            return Success;
        }

        public void setSuccess(boolean success) {
            Success = success;
        }

        public HashMap<String, Boolean> getResults() {
            return Results;
        }

        public void setResults(HashMap<String, Boolean> results) {
            Results = results;
        }
    }

    /**
     * A non-static inner class, so instances can only be created with an enclosing
     * AuthServiceClient, as the login methods here do.
     */
    public class AuthUserDto {
        String userId;
        String userName;
        String authenticationMessage;
        boolean isGsl;
        boolean isAuthenticated;
        private String email;
        private String fullName;
        private List<AppProductDto> productList;
        private List<LicenseDto> licenses;
        private String MatchedScanner;
        private String expDate;
        private boolean loggedInAnotherDevice;
        /**
         * Stays 0 when the login reply has no partners.
         */
        int partnerId;

        public AuthUserDto() {
        }

        /**
         * Used for successful logins: marks the user authenticated and not GSL, while the
         * no-argument constructor leaves isAuthenticated false.
         */
        public AuthUserDto(String userId, String userName, String matchedScanner) {
            this.userId = userId;
            this.userName = userName;
            this.isGsl = false;
            this.isAuthenticated = true;

            MatchedScanner = matchedScanner;
        }

        public boolean isAuthenticated() {
            return isAuthenticated;
        }

        public void setAuthenticated(boolean isAuthenticated) {
            this.isAuthenticated = isAuthenticated;
        }


        public String getAuthenticationMessage() {
            return authenticationMessage;
        }

        public void setAuthenticationMessage(String authenticationMessage) {
            this.authenticationMessage = authenticationMessage;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public boolean isGsl() {
            return isGsl;
        }

        public void setIsGsl(boolean isGsl) {
            this.isGsl = isGsl;
        }


        public void setFullName(String fullName) {
            this.fullName = fullName;
        }

        public String getFullName() { return fullName; }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getEmail() { return email; }

        public int getPartnerId() {
            return partnerId;
        }

        public void setPartnerId(int partnerId) {
            this.partnerId = partnerId;
        }

        public List<LicenseDto> getLicenses() {
            return licenses;
        }

        public void setLicenses(List<LicenseDto> licenses) {
            this.licenses = licenses;
        }

        public List<AppProductDto> getProductList() {
            return productList;
        }

        public void setProductList(List<AppProductDto> productList) {
            this.productList = productList;
        }

        /**
         * Looks for an exact, case-sensitive match with a licence name; it is false when licenses
         * is null or empty, and licenseName must not be null since equals is called on it.
         */
        public boolean hasLicense(String licenseName) {
            if (licenses == null || licenses.size() == 0)
                return false;

            for (LicenseDto lic : licenses) {
                if (licenseName.equals(lic.getName())) {
                    return true;
                }
            }

            return false;
        }

        public String getMatchedScanner() {
            return MatchedScanner;
        }

        public void setMatchedScanner(String MatchedScanner) {
            this.MatchedScanner = MatchedScanner;
        }

        public String getExpDate() {
            return expDate;
        }

        public void setExpDate(String expDate) {
            this.expDate = expDate;
        }


        public boolean isLoggedInAnotherDevice() {
            return loggedInAnotherDevice;
        }

        public void setLoggedInAnotherDevice(boolean loggedInAnotherDevice) {
            this.loggedInAnotherDevice = loggedInAnotherDevice;
        }
    }
}
