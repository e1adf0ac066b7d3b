/*
 * Base activity that keeps the signed-in user's profile, the paired scanner's identity and app
 * settings in one private SharedPreferences file, caching most values in fields after the first
 * read. The scan-requirement list fetched from the auth service is held in a static field, and the
 * scan-count lookups and the sample-type tree only read that cache, so a call with
 * refreshFromServer true has to fill it first. The class also ranks the active network against a
 * stored allowed level and requests storage and location permissions. It uploads buffered device
 * logs after dropping packages whose barcodes the log service rejects. The login flag, scanner
 * address and serial, and requirement list are static and so are shared by every instance.
 */
package com.sydedex.hh.gsscanner.Activity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddata.lib.HandheldRepository;
import com.sydedex.hh.handhelddata.model.dto.SampleScanRequirementsDto;
import com.sydedex.hh.handhelddata.net.AuthServiceClient;
import com.sydedex.hh.handhelddata.net.ServiceClient;
import com.sydedex.hh.handhelddriver.HandheldMessageBuffer;
import com.sydedex.hh.utils.AlertDialogUtil;
import com.sydedex.hh.utils.LogUtil;
import com.sydedex.hh.utils.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import rallaro.spectrometerdsp.DSPActivity;

public class GssBaseActivity extends AppCompatActivity {
    public static final String TAG = "GssBaseActivity";
    /**
     * Network levels are ordered so that a plain integer compare in isDataAllowed can rank them:
     * none below Wi-Fi below mobile.
     */
    public static final int NETWORK_TYPE_NONE = 1;
    public static final int NETWORK_TYPE_WIFI = 2;
    public static final int NETWORK_TYPE_MOBILE = 3;

    /**
     * Created when the activity is constructed, so it posts to that thread's looper; the code
     * below uses it to show toasts and dialogs from work that may not be on that thread.
     */
    protected Handler handler = new Handler();

    /**
     * Request code passed with both permission requests in checkPermissions; the permission result
     * callback must compare against it.
     */
    public static final int REQUEST_CODE_PERMISSION_GRANTED = 201;
    final String PREF_KEY = "gsl_user_pref";
    final String USER_NAME_KEY = "userName";
    final String USER_ID_KEY = "userId";
    final String PARTNER_ID_KEY = "partnerId";
    final String DEVICE_NAME_KEY = "deviceName";
    final String P2_SERIAL_KEY = "p2Serial";
    final String DEVICE_ADDRESS_KEY = "deviceAddress";
    final String KEEP_LOGGED_IN_KEY = "keepMeLoggedIn";
    final String BLE_ENABLED_KEY = "bleEnabled";
    final String FULL_NAME_KEY = "fullName";
    final String EMAIL_KEY = "email";
    final String LAST_SYNC_KEY = "lastSync";
    final String ALLOWED_NETWORK_KEY = "allowedNetwork";
    /**
     * Static, so a scanner address or serial set in one activity is seen by every other activity
     * without rereading preferences.
     */
    private static String deviceAddress;
    private static String p2Serial;
    HandheldRepository repository;
    private String userName;
    private int partnerId;
    private String deviceName;
    private String userId;
    private boolean keepLoggedIn;
    private String fullName;
    private String email;
    /**
     * Zero means not yet read; getAllowedNetwork then loads it from preferences.
     */
    int allowedNetworkType;

    /**
     * Shared by all instances and filled only by getSampleScanRequirements when refreshFromServer
     * is true and the list is empty.
     */
    private static List<SampleScanRequirementsDto> _sampleTypeList = new ArrayList<>();
    /**
     * Set by setUserName and cleared by logOut; it is not persisted, so it starts false in each
     * new process.
     */
    static boolean loggedIn = false;

    /**
     * Every setting in this class lives in this one private preferences file; the two-argument
     * overload is the framework method.
     */
    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
    }

    /**
     * The string getters follow one pattern: an empty cached field triggers a preference read with
     * an empty default, so a value stored as empty is reread on every call.
     */
    public String getUserName() {
        if (TextUtils.isEmpty(userName))
            userName = getSharedPreferences().getString(USER_NAME_KEY, "");
        return userName;
    }

    /**
     * Storing a user name is what marks the session as logged in.
     */
    public void setUserName(String value) {
        getSharedPreferences().edit().putString(USER_NAME_KEY, value).apply();
        userName = value;
        loggedIn = true;
    }

    public String getStoredUserId() {
        if (TextUtils.isEmpty(userId))
            userId = getSharedPreferences().getString(USER_ID_KEY, "");
        return userId;
    }

    public void setUserId(String value) {
        getSharedPreferences().edit().putString(USER_ID_KEY, value).apply();
        userId = value;
    }

    /**
     * Any value at or below zero counts as unset and is reread from preferences on each call.
     */
    public int getPartnerId() {
        if(partnerId <= 0)
            partnerId = getSharedPreferences().getInt(PARTNER_ID_KEY, 0);
        return partnerId;
    }

    public void setPartnerId(int value) {
        getSharedPreferences().edit().putInt(PARTNER_ID_KEY, value).apply();
        partnerId = value;
    }

    public String getDeviceName() {
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = getSharedPreferences().getString(DEVICE_NAME_KEY, "");
        }
        return deviceName;
    }

    public String getP2Serial() {
        if (TextUtils.isEmpty(p2Serial)) {
            p2Serial = getSharedPreferences().getString(P2_SERIAL_KEY, "");
        }
        return p2Serial;
    }

    public String getDeviceAddress() {
        if (TextUtils.isEmpty(deviceAddress)) {
            deviceAddress = getSharedPreferences().getString(DEVICE_ADDRESS_KEY, "");
        }
        return deviceAddress;
    }

    /**
     * Steps run in a fixed order. The static DSPActivity instance is updated first and must exist.
     * Next the stored lastScanTime is reset to 0. Last, the name, serial and address are written
     * with commit, which writes synchronously, unlike apply.
     */
    public void setDeviceName(String deviceName, String deviceAddress, String p2Serial) {
        DSPActivity.instance.saveDeviceName(deviceName, p2Serial);
        getSharedPreferences().edit().putLong("lastScanTime", 0).apply();
        getSharedPreferences().edit().putString(DEVICE_NAME_KEY, deviceName).commit();
        this.deviceName = deviceName;
        this.setP2Serial(p2Serial);
        this.setDeviceAddress(deviceAddress);
    }

    public void setP2Serial(String p2Serial) {
        getSharedPreferences().edit().putString(P2_SERIAL_KEY, p2Serial).commit();
        this.p2Serial = p2Serial;
    }

    public void setDeviceAddress(String deviceAddress) {
        DSPActivity.instance.saveDeviceAddress(deviceAddress);
        getSharedPreferences().edit().putString(DEVICE_ADDRESS_KEY, deviceAddress).commit();
        this.deviceAddress = deviceAddress;
    }

    public boolean isBleModeEnabled() {
        return getSharedPreferences().getBoolean(BLE_ENABLED_KEY, false);
    }

    public void setBleModeEnabled(boolean enabled) {
        getSharedPreferences().edit().putBoolean(BLE_ENABLED_KEY, enabled).apply();
    }

    public String getFullName() {
        if (TextUtils.isEmpty(fullName)) {
            fullName = getSharedPreferences().getString(FULL_NAME_KEY, "");
        }
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
        getSharedPreferences().edit().putString(FULL_NAME_KEY, fullName).apply();
    }

    public String getEmail() {
        if (TextUtils.isEmpty(email)) {
            email = getSharedPreferences().getString(EMAIL_KEY, "");
        }
        return email;
    }

    public void setEmail(String value) {
        getSharedPreferences().edit().putString(EMAIL_KEY, value).apply();
        email = value;
    }

    /**
     * Only a false cached value triggers a reread, so once true has been read it stays true in
     * memory until setKeepLoggedIn(false) or logOut.
     */
    public boolean getKeepLoggedIn() {
        if(!keepLoggedIn) {
            keepLoggedIn = getSharedPreferences().getBoolean(KEEP_LOGGED_IN_KEY, false);
        }

        return keepLoggedIn;
    }

    public void setKeepLoggedIn(boolean value) {
        getSharedPreferences().edit().putBoolean(KEEP_LOGGED_IN_KEY, value).apply();
        keepLoggedIn = value;
    }

    /**
     * The server is asked only when refreshFromServer is true and the shared list is empty, so a
     * non-empty list is never replaced; with false the cached list is always returned as is.
     */
    public List<SampleScanRequirementsDto> getSampleScanRequirements(boolean refreshFromServer) {
        if(refreshFromServer) {
            if (_sampleTypeList == null || _sampleTypeList.size() == 0) {
                if (NetworkUtil.isNetworkConnected(this)) {
                    try {
                        AuthServiceClient authServiceClient = new AuthServiceClient(getString(R.string.url_auth_service));
                        _sampleTypeList = authServiceClient.getSampleScanRequirements(getAppId());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A failed fetch leaves the list unchanged and shows the error through the
                        // handler, because a Toast has to be created on a looper thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GssBaseActivity.this, "Cannot get sample types: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    Log.d(TAG, "getSampleTypeMap: Network is not reachable.");
                }
            }
        }
        // Replaces a null result with an empty list so callers can always iterate.
        if (_sampleTypeList == null)
            _sampleTypeList = new ArrayList<>();
        return _sampleTypeList;
    }

    /**
     * The family is the last character of the stored device name, except that a name ending in X
     * maps to D: "UNIT-B" gives "B" and "UNIT-X" gives "D". It throws when no name is stored.
     */
    protected String getDeviceFamily() throws Exception {
        String deviceName = getDeviceName();
        if (TextUtils.isEmpty(deviceName)) {
            Log.e(TAG, "getRequiredScanCount: device name is not proper: " + deviceName);
            throw new Exception("Device name is not set");
        }

        String deviceFamily;
        if (deviceName.endsWith("X"))
            deviceFamily = "D";
        else
            deviceFamily = deviceName.substring(deviceName.length() - 1);
        return deviceFamily;
    }

    /**
     * Returns the expected scan count of the first cached requirement whose matches accepts this
     * family and these sample values. It returns -2 when none matches, which includes an empty
     * cache. Exceptions from getDeviceFamily pass through.
     */
    public int getRequiredScanCount(String sampleType, String subType, String state, String bestMixId) throws Exception {
        List<SampleScanRequirementsDto> list = getSampleScanRequirements(false);
        String deviceFamily = getDeviceFamily();
        for (SampleScanRequirementsDto dto : list) {
            if (dto.matches(deviceFamily, sampleType, subType, state, bestMixId)) {
                return dto.getExpectedScanCount();
            }
        }
        return -2;
    }

    /**
     * Same lookup as getRequiredScanCount, but it returns the averaging minimum count, with -2
     * when nothing matches.
     */
    public int getMinScanCount(String sampleType, String subType, String state, String bestMixId) throws Exception {
        List<SampleScanRequirementsDto> list = getSampleScanRequirements(false);
        String deviceFamily = getDeviceFamily();
        for (SampleScanRequirementsDto dto : list) {
            if (dto.matches(deviceFamily, sampleType, subType, state, bestMixId)) {
                return dto.getAveragingMinScanCount();
            }
        }
        return -2;
    }

    /**
     * Builds a tree of sample type to sub type to a list of (state, best-mix id) pairs from the
     * cached list; LinkedHashMap keeps the server's order at every level.
     */
    public HashMap<String, HashMap<String, List<Pair<String, String>>>> getSampleTypeMap(String deviceFamily) {
        HashMap<String, HashMap<String, List<Pair<String, String>>>> sampleTypeMap = new LinkedHashMap<>();

        try {
            deviceFamily = deviceFamily.toLowerCase();
            List<SampleScanRequirementsDto> list = getSampleScanRequirements(false);

            for(SampleScanRequirementsDto s : list) {
                // A case-insensitive substring match, so a requirement whose family string names
                // several families is included for each of them.
                if(!s.getDeviceFamily().toLowerCase().contains(deviceFamily))
                    continue;
                HashMap<String, List<Pair<String, String>>> subtypeMap;
                // Rows that repeat the same type, sub type and state each add their own pair;
                // nothing is deduplicated.
                if (!sampleTypeMap.containsKey(s.getSampleType())) {
                    subtypeMap = new LinkedHashMap<>();
                    sampleTypeMap.put(s.getSampleType(), subtypeMap);
                } else {
                    subtypeMap = sampleTypeMap.get(s.getSampleType());
                }

                List<Pair<String, String>> stateList;
                if (!subtypeMap.containsKey(s.getSampleSubType())) {
                    stateList = new ArrayList<>();
                    subtypeMap.put(s.getSampleSubType(), stateList);
                } else {
                    stateList = subtypeMap.get(s.getSampleSubType());
                }

                stateList.add(new Pair<>(s.getSampleState(), s.getNutrecoBestMixId()));
            }
        }
        catch (Exception ex) {
            // Any exception, such as a null deviceFamily argument or a null field in a row, stops
            // the build and returns the partial map built so far.
            ex.printStackTrace();
        }

        return sampleTypeMap;
    }

    /**
     * With no stored user id, a new repository is built on every call and not kept. Once an id
     * exists, the first repository built is cached in the field and reused.
     */
    public HandheldRepository getHandheldRepository() {
        if (TextUtils.isEmpty(getStoredUserId())) {
            return new HandheldRepository(this, getString(R.string.smart_sensor_db_name), getStoredUserId());
        } else {
            if (repository == null) {
                repository = new HandheldRepository(this, getString(R.string.smart_sensor_db_name), getStoredUserId());
            }
            return repository;
        }
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public void updateLastSyncTime() {
        getSharedPreferences().edit().putLong(LAST_SYNC_KEY, System.currentTimeMillis()).apply();
    }

    public long getLastSyncTime() {
        return getSharedPreferences().getLong(LAST_SYNC_KEY, 0);
    }

    public void logOut() {
        setKeepLoggedIn(false);
        loggedIn = false;
    }

    /**
     * Returns true only when both storage write and fine location are granted. Otherwise it starts
     * a request and returns false, showing a rationale dialog first when the framework asks for
     * one. The outcome arrives later in the permission result callback with
     * REQUEST_CODE_PERMISSION_GRANTED.
     */
    public boolean checkPermissions() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialogUtil.showMessage(this, getString(R.string.message_permissions_rationale), "", new AlertDialogUtil.IAlertDialogAction() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(GssBaseActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSION_GRANTED);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSION_GRANTED);
            }

            return false;
        }
        else
            return true;
    }

    /**
     * Only a connected Wi-Fi or mobile network is recognised; any other connected type, or no
     * active network, reports NETWORK_TYPE_NONE.
     */
    public int getNetworkStatus() {
        int networkType = NETWORK_TYPE_NONE;
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = NETWORK_TYPE_WIFI;
            }
            else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                networkType = NETWORK_TYPE_MOBILE;
            }
        }

        return networkType;
    }

    public boolean isDataAllowed() {
        // With the default allowed level MOBILE (3), none (1), Wi-Fi (2) and mobile (3) all pass;
        // with allowed level WIFI (2), a mobile connection (3) is refused.
        return getNetworkStatus() <= getAllowedNetwork();
    }

    public boolean isNetworkAvailable() {
        // True for Wi-Fi or mobile only, since every other state maps to NETWORK_TYPE_NONE.
        return getNetworkStatus() > NETWORK_TYPE_NONE;
    }

    /**
     * Defaults to NETWORK_TYPE_MOBILE when nothing is stored, which permits every level in
     * isDataAllowed.
     */
    public int getAllowedNetwork() {
        if(allowedNetworkType == 0)
            allowedNetworkType = getSharedPreferences().getInt(ALLOWED_NETWORK_KEY, NETWORK_TYPE_MOBILE);

        return allowedNetworkType;
    }

    public void setAllowedNetworkType(int networkType) {
        // Values outside 1 to 3 are ignored and leave the stored setting as it was.
        if(networkType < NETWORK_TYPE_NONE || networkType > NETWORK_TYPE_MOBILE)
            return;

        getSharedPreferences().edit().putInt(ALLOWED_NETWORK_KEY, networkType).apply();
        allowedNetworkType = networkType;
    }

    /**
     * Decided from the package name alone, by a substring check.
     */
    public boolean isFeedApp() {
        return getPackageName().contains("feed");
    }

    /**
     * Reads the package name back through the package manager, or returns an empty string if the
     * lookup fails; it is sent as the app id with requirement and log requests.
     */
    public String getAppId() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public int getAppVersionCode() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // This returns the app's versionCode.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The result is the manufacturer, model and Android ID separated by single spaces.
     */
    public String getMobileDeviceId() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return String.format("%s %s %s", Build.MANUFACTURER, Build.MODEL, id);
    }

    /**
     * The steps are: read the packaged logs, check the barcodes of qualifying order ids with the
     * log service, drop rejected packages, upload the rest, then empty the blob folder. If an
     * upload call throws, the remaining packages and the blob cleanup are skipped.
     */
    public void uploadLogs() throws IOException {
        List<HandheldMessageBuffer.LogPackage> logs = HandheldMessageBuffer.getPackagedLogs();

        // validate GS Prod barcodes
        {

        // Only order ids of three dash-separated parts qualify. The first part must be exactly 13
        // characters, start with "partial_" and not start with a digit. Every other package is
        // uploaded without this check.
        List<String> barcodes = new ArrayList<>();

        for(HandheldMessageBuffer.LogPackage lp : logs) {
            if(TextUtils.isEmpty(lp.orderId))
                continue;
            String[] arr = lp.orderId.split("-");
            if(arr.length != 3)
                continue;
            if(Character.isDigit(arr[0].charAt(0)))
                continue;
            if(!arr[0].startsWith("partial_"))
                continue;
            if(arr[0].length() != 13)
                continue;
            barcodes.add(arr[0]);
        }

        if(barcodes.size() > 0) {
            try {
                AuthServiceClient client = new AuthServiceClient(getString(R.string.url_log_service));
                String[] barcodeArray = new String[barcodes.size()];
                // The array given to toArray is filled by it and later supplies the count for the
                // success log.
                AuthServiceClient.GsProdBarcodeResponse resp = client.getIsGsProdBarcode(barcodes.toArray(barcodeArray), getPartnerId());
                // A successful response removes nothing; only a failed response is examined
                // barcode by barcode.
                if(resp.isSuccess()) {
                    Log.d(TAG, barcodeArray.length + " GSProd Barcodes validated successfully");
                }
                else {
                    String invalidBarcodes = "";
                    // For each barcode marked false, the first package whose order id starts with
                    // it is deleted from the buffer and removed from the local list, so it is not
                    // uploaded below. The break ends the inner loop right after the removal.
                    for(String barcode : resp.getResults().keySet()) {
                        if(!resp.getResults().get(barcode)) {
                            String message = "Invalid barcode: " + barcode;
                            Log.d(TAG, message);
                            invalidBarcodes += "\n" + barcode + " ";

                            // delete this package
                            for(HandheldMessageBuffer.LogPackage lp : logs) {
                                if(lp.orderId.startsWith(barcode)) {
                                    HandheldMessageBuffer.deleteLogPackage(lp.orderId);
                                    logs.remove(lp);
                                    break;
                                }
                            }
                        }
                    }
                    if(invalidBarcodes.length() > 0) {
                        final String messageToDisplay = "The following barcodes were removed because they were invalid: " + invalidBarcodes;
                        // Posted through the handler so the dialog is built on the handler's
                        // looper thread, not on the thread running this upload.
                        handler.post(() -> AlertDialogUtil.showMessage(GssBaseActivity.this, messageToDisplay, getString(R.string.dialog_title_error)));
                    }
                }
            } catch (Exception e) {
                // A validation failure is only printed; every package then goes on to upload
                // without being checked.
                e.printStackTrace();
            }
        }

        }

        // upload log packages
        for(HandheldMessageBuffer.LogPackage lp : logs) {
            String content = lp.logText;
            // Each package is posted on its own, with the app id and its order id as parameters
            // and its log text as the body.
            String urlParameters = String.format("app=%s&orderId=%s", getAppId(), lp.orderId);

            String response = ServiceClient.sendPostRequest(getString(R.string.url_log_service) + "SaveLogs", urlParameters, content, true);
            // A null response leaves the package in the buffer so a later call retries it; only a
            // non-null response deletes it.
            if(response == null) {
                Log.e(TAG, "Device log cannot be uploaded");
            }
            else {
                HandheldMessageBuffer.deleteLogPackage(lp.orderId);
            }
        }

        // Blob files are deleted even if some log uploads failed. listFiles() returns null when
        // the folder is missing or unreadable, and then there is nothing to delete.
        File folder = LogUtil.getFolder("blobs");
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
