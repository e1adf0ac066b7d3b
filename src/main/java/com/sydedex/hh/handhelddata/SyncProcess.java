/*
 * Synchronizes a handheld's local database with a remote service, using HandheldRepository for
 * local storage and HandheldServiceClient for the network. Most tables follow one hash-driven
 * pattern: local changes are pushed where the table allows it and the returned row hashes are
 * stored, then a table hash goes to the server, the repository picks out which returned row hashes
 * differ, and only those rows are fetched and saved. syncAll and syncDaily chain these per-table
 * steps in a fixed order chosen by orderTypeId, usesFields and appId, and stop at the first
 * non-success code. The *Async methods wrap one step in SyncTaskBase, which runs it on an
 * executor, keeps any exception and sets the static isRunning flag, while publishProgress passes
 * progress to an optional SyncProgressCallback.
 */
package com.sydedex.hh.handhelddata;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.sydedex.hh.handhelddata.lib.HandheldRepository;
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
import com.sydedex.hh.handhelddata.model.dto.OrderDto;
import com.sydedex.hh.handhelddata.model.dto.ParameterDto;
import com.sydedex.hh.handhelddata.model.dto.ParameterMapDto;
import com.sydedex.hh.handhelddata.model.dto.RowHashDto;
import com.sydedex.hh.handhelddata.model.dto.SolFarmerDto;
import com.sydedex.hh.handhelddata.model.dto.UnitDto;
import com.sydedex.hh.handhelddata.model.dto.VersionDto;
import com.sydedex.hh.handhelddata.net.HandheldServiceClient;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class SyncProcess {
    public static final String LOG_TAG = "SyncProcess";
    HandheldRepository repo;
    HandheldServiceClient service;
    Context context;
    String userId;
    int orderTypeId;
    String databaseName;
    int appId;
    int partnerId;
    VersionDto versionDto;
    /**
     * Optional listener; publishProgress checks it for null, so progress calls are harmless when
     * none is set.
     */
    SyncProgressCallback progressCallback;
    /**
     * The last label and percentage passed to publishProgress, kept so the shorter publishProgress
     * overloads can reuse the label.
     */
    String runningFunction = "";
    int runningProgressPercentage;
    /**
     * doSyncOrders resets this to 0 and may then set it, and doSyncFeedCalculations adds to it
     * without resetting. After syncAll with the feed step, it therefore holds completed orders
     * plus completed calculations from that run.
     */
    public int completedOrderCount = 0;
    /**
     * Only syncDailyQuick reads this to decide whether field data is hashed and synced; syncAll
     * and syncOrderData decide that from orderTypeId instead.
     */
    boolean usesFields;
    public final static int SYNC_RESULT_NA = 0;
    public final static int SYNC_RESULT_SUCCESS = 1;
    public final static int SYNC_RESULT_ERROR = 2;
    public final static int SYNC_RESULT_NOT_LOGGED_IN = 4;
    /**
     * appId value for which the feed calculation and feed average tables are part of syncAll and
     * of both syncDailyQuick paths.
     */
    public final static int APPLICATION_ID_NOA = 2;


    /**
     * repo is created only when databaseName is non-empty. With a null or empty name every sync
     * method fails with a NullPointerException on repo, and doSyncClients reports that failure as
     * SYNC_RESULT_ERROR.
     */
    public SyncProcess(Context context, int orderTypeId, String userId, String databaseName, String serviceUrl, int partnerId, int appId, String deviceId, boolean usesFields) {
        this.context = context;
        this.userId = userId;
        this.orderTypeId = orderTypeId;
        this.databaseName = databaseName;
        this.partnerId = partnerId;
        this.appId = appId;
        this.usesFields = usesFields;
        this.service = new HandheldServiceClient(serviceUrl, partnerId, appId, userId, deviceId);

        if (!TextUtils.isEmpty(databaseName))
            this.repo = new HandheldRepository(context, databaseName, userId);
    }

    /**
     * Pushes dirty local clients, then pulls server rows whose hashes differ. Every exception is
     * caught and logged here and reported as SYNC_RESULT_ERROR.
     */
    public int doSyncClients() {
        // The push step runs before the table hash is read, so any hash change made by
        // updateClientHashes is already part of the value sent to GetClientHashes. The pull step
        // runs only when the server returns at least one row hash.
        List<ClientDto> clients = null;
        List<ClientDto> downloadedClients = null;
        List<String> uniqueIds = null;
        long clientHash = 0;
        long beginMS = System.currentTimeMillis();

        try {
            clients = repo.getClients(null, true);
            if (clients.size() > 0) {
                List<RowHashDto> pushedHashes = service.SaveClientList(userId, clients);
                repo.updateClientHashes(pushedHashes);
            }

            clientHash = repo.getClientTableHash();
            List<RowHashDto> serverHashes = service.GetClientHashes(userId, clientHash);
            if (serverHashes.size() > 0) {
                uniqueIds = repo.compareClientRowHashes(serverHashes);
                downloadedClients = service.GetClientRows(userId, uniqueIds);
                repo.saveClientRows(downloadedClients);
            }
            // "down" is 0 when the server returned no row hashes and nothing was fetched.
            String msg = String.format("doSyncClients: up: %d, down: %d",
                clients.size(), (downloadedClients != null ? downloadedClients.size() : 0));
            Log.d(this.getClass().getName(), msg);
            Log.d(LOG_TAG, "Client sync completed in " + (System.currentTimeMillis() - beginMS) + " ms.");
        } catch (IOException e) {
            e.printStackTrace();
            return SYNC_RESULT_ERROR;
        } catch (Exception e) {
            e.printStackTrace();
            return SYNC_RESULT_ERROR;
        }

        return SYNC_RESULT_SUCCESS;
    }

    /**
     * Runs the same push-then-pull sequence as doSyncClients but catches nothing. Repository,
     * network or parse exceptions reach the caller, and in syncAll or syncDaily they skip every
     * later step.
     */
    public int doSyncFields() throws ParseException, IOException, JSONException {
        List<FieldDto> fields = null;
        List<FieldDto> downloadedFields = null;
        List<String> uniqueIds = null;
        long fieldHash = 0;
        long beginMS = System.currentTimeMillis();
        // Push step: rows from this query are sent with SaveFieldList, and the hashes the server
        // returns are stored before the field table hash is read.
        fields = repo.getFields(null, null, true);
        if (fields.size() > 0) {
            List<RowHashDto> pushedHashes = service.SaveFieldList(userId, fields);
            repo.updateFieldHashes(pushedHashes);
        }

        fieldHash = repo.getFieldTableHash();
        List<RowHashDto> serverHashes = service.GetFieldHashes(userId, fieldHash);
        if (serverHashes.size() > 0) {
            uniqueIds = repo.compareFieldRowHashes(serverHashes);
            downloadedFields = service.GetFieldRows(userId, uniqueIds);
            repo.saveFieldRows(downloadedFields);
        }
        String msg = String.format("doSyncFields: up: %d, down: %d",
            fields.size(), (downloadedFields != null ? downloadedFields.size() : 0));
        Log.d(this.getClass().getName(), msg);
        Log.d(LOG_TAG, "Field sync completed in " + (System.currentTimeMillis() - beginMS) + " ms.");
        return SYNC_RESULT_SUCCESS;
    }

    public int doSyncOrders() throws ParseException, IOException, JSONException {
        List<OrderDto> orders = null;
        List<OrderDto> doneOrders = null;
        List<String> uniqueIds = null;
        long orderHash = 0;
        long beginMS = System.currentTimeMillis();
        // Push step for orders: rows from this flag combination are sent with SaveOrders and their
        // returned hashes stored, before any order hash is read below.
        orders = repo.getOrders(null, null, null, true, false, false, true);

        if (orders.size() > 0) {
            List<RowHashDto> pushedHashes = service.SaveOrders(userId, orders);
            repo.updateOrderHashes(pushedHashes);
        }

        // Look for completed orders since last sync
        doneOrders = repo.getOrders(null, null, null, false, true, false, true);
        // The count is reset on every call, so it covers only this run. The server is asked for
        // order hashes only when the second query returns at least one local order; otherwise this
        // method pulls nothing and doDownloadOrders does the pull.
        completedOrderCount = 0;
        if (doneOrders.size() > 0) {
            orderHash = repo.getOrderTableHash();
            List<RowHashDto> serverHashes = service.GetOrderHashes(this.orderTypeId, userId, orderHash);
            if (serverHashes.size() > 0) {
                uniqueIds = repo.compareOrderRowHashes(serverHashes);
                if (uniqueIds.size() > 0) {
                    List<OrderDto> updatedOrders = service.GetOrderRows(userId, uniqueIds);
                    int completedCount = 0;
                    // Counts each pair of a downloaded order and a local order from doneOrders
                    // that share a uniqueId, where the downloaded status is ORDER_STATUS_REPORTED.
                    // doneOrders was read before saveOrderRows, so it holds the local rows as they
                    // were before this download. Example: 3 rows downloaded, 2 of them match local
                    // orders, and one of those 2 is reported, giving a count of 1.
                    for(OrderDto current : updatedOrders) {
                        for(OrderDto currentDone : doneOrders) {
                            if(currentDone.getUniqueId().equals(current.getUniqueId())) {
                                // status 5: order completed
                                if(current.getOrderStatusId() == OrderDto.ORDER_STATUS_REPORTED) {
                                    ++completedCount;
                                }
                            }
                        }
                    }
                    repo.saveOrderRows(updatedOrders);
                    // The count is only set once rows were actually downloaded and saved; in every
                    // other case it stays 0.
                    completedOrderCount = completedCount;
                }
            }
        }

        Log.d(LOG_TAG, "Order sync completed in " + (System.currentTimeMillis() - beginMS) + " ms.");
        // "pending" is the size of the second local query, not the number of rows downloaded.
        String msg = String.format("doSyncOrders: up: %d, pending: %d, complete: %d",
            orders.size(), doneOrders.size(), completedOrderCount);
        Log.d(this.getClass().getName(), msg);
        return SYNC_RESULT_SUCCESS;
    }

    public int doDownloadOrders() throws IOException, JSONException, ParseException {
        List<OrderDto> orders = null;
        List<String> uniqueIds = null;
        long orderHash = 0;
        long beginMS = System.currentTimeMillis();

        // Pull-only pass over the whole order table that does not depend on local orders. It picks
        // up server changes that doSyncOrders skips when its second query is empty. When every row
        // hash matches locally, uniqueIds is empty and no rows are requested.
        orderHash = repo.getOrderTableHash();
        List<RowHashDto> serverHashes = service.GetOrderHashes(this.orderTypeId, userId, orderHash);
        if (serverHashes.size() > 0) {
            uniqueIds = repo.compareOrderRowHashes(serverHashes);
            if (uniqueIds.size() > 0) {
                orders = service.GetOrderRows(userId, uniqueIds);
                repo.saveOrderRows(orders);
            }
        }
        // The logged count is the number of server row hashes, which can be larger than the number
        // of rows actually fetched.
        Log.d(LOG_TAG, "Download orders completed for " + serverHashes.size() + " orders in " + (System.currentTimeMillis() - beginMS) + " ms.");
        return SYNC_RESULT_SUCCESS;
    }

    public int doSyncFeedCalculations() throws IOException, JSONException, ParseException {
        List<FeedCalculationDto> calculations = null;
        List<FeedCalculationDto> doneCalculations = null;
        List<FeedAverageDto> averages = null;
        List<String> uniqueIds = null;
        long calculationHash = 0;
        long averageHash = 0;

        // Push step for feed calculations: rows from this query are sent and their returned hashes
        // stored before the calculation table hash is read.
        calculations = repo.getFeedCalculations(null, null, true, false);
        if (calculations.size() > 0) {
            List<RowHashDto> pushedHashes = service.SaveFeedCalculations(userId, calculations);
            repo.updateFeedCalculationHashes(pushedHashes);
        }

        // Look for completed calculations since last sync
        doneCalculations = repo.getFeedCalculations(null, null, false, true);

        // The local list used for counting was read before this hash and before the download, so
        // it reflects local state prior to saveFeedCalculationRows.
        calculationHash = repo.getFeedCalculationTableHash();
        List<RowHashDto> serverCalculationHashes = service.GetFeedCalculationHashes(userId, calculationHash);
        if (serverCalculationHashes.size() > 0) {
            uniqueIds = repo.compareFeedCalculationRowHashes(serverCalculationHashes);
            if (uniqueIds.size() > 0) {
                // calculations now holds the downloaded rows; the pushed list is not used after
                // this point.
                calculations = service.GetFeedCalculationRows(userId, uniqueIds);
                int completedCount = 0;
                // A calculation counts as completed when its uniqueId matches a row from the
                // second local query and its downloaded result is non-empty (TextUtils.isEmpty
                // treats null as empty). The total is added to completedOrderCount, so it only
                // joins the order count when doSyncOrders ran earlier in the same chain.
                for(FeedCalculationDto current : calculations) {
                    for(FeedCalculationDto currentDone : doneCalculations) {
                        if(current.getUniqueId().equals(currentDone.getUniqueId())) {
                            if(!TextUtils.isEmpty( current.getResult())) {
                                ++completedCount;
                            }
                        }
                    }
                }
                repo.saveFeedCalculationRows(calculations);
                completedOrderCount += completedCount;
            }
        }

        // Feed averages then follow the same push-then-pull sequence as calculations, with no
        // completion counting.
        averages = repo.getFeedAverages(null, null, true);
        if (averages.size() > 0) {
            List<RowHashDto> pushedHashes = service.SaveFeedAverages(userId,averages);
            repo.updateFeedAverageHashes(pushedHashes);
        }

        averageHash = repo.getFeedAverageTableHash();
        List<RowHashDto> serverAverageHashes = service.GetFeedAverageHashes(userId, averageHash);
        if (serverAverageHashes.size() > 0) {
            uniqueIds = repo.compareFeedAverageRowHashes(serverAverageHashes);
            if (uniqueIds.size() > 0) {
                averages = service.GetFeedAverageRows(userId, uniqueIds);
                repo.saveFeedAverageRows(averages);
            }
        }
        return SYNC_RESULT_SUCCESS;
    }

    /**
     * Pull-only sync of four reference tables in turn: crops, varieties, variety classes and crop
     * classes. Each block reads a local view hash, asks the server for differing row hashes,
     * compares them to get the ids to fetch, then saves the fetched rows. An exception in one
     * block leaves the later tables unsynced.
     */
    public int doSyncCrops() throws ParseException, IOException, JSONException {
        List<Integer> clientIds = null;
        long hash = 0;
        long beginMS = System.currentTimeMillis();
        hash = repo.GetCropViewHash();
        List<RowHashDto> serverHashes = service.GetCropHashes(hash);
        if (serverHashes.size() > 0) {
            clientIds = repo.compareCropRowHashes(serverHashes);
            List<CropDto> crops = service.GetCropRows(clientIds);
            repo.saveCropRows(crops);
        }
        Log.d(LOG_TAG, "Crops sync completed in " + (System.currentTimeMillis() - beginMS) + " ms.");

        // beginMS is reset before each block, so each log line times only one table.
        beginMS = System.currentTimeMillis();
        hash = repo.GetCropVarietyViewHash();
        List<RowHashDto> vserverHashes = service.GetCropVarietyHashes(hash);
        if (vserverHashes.size() > 0) {
            clientIds = repo.compareCropVarietyRowHashes(vserverHashes);
            List<CropVarietyDto> varieties = service.GetCropVarietyRows(clientIds);
            repo.saveCropVarietyRows(varieties);
        }
        Log.d(LOG_TAG, "Variety sync completed in " + (System.currentTimeMillis() - beginMS) + " ms.");

        beginMS = System.currentTimeMillis();
        hash = repo.GetCropVarietyClassViewHash();
        List<RowHashDto> cvServerHashes = service.GetCropVarietyClassHashes(hash);
        if (cvServerHashes.size() > 0) {
            clientIds = repo.compareCropVarietyClassRowHashes(cvServerHashes);
            List<CropVarietyClassDto> cropVarietyClasses = service.GetCropVarietyClassRows(clientIds);
            repo.saveCropVarietyClassRows(cropVarietyClasses);
        }
        Log.d(LOG_TAG, "CropVarietyClass sync completed in " + (System.currentTimeMillis() - beginMS) + " ms.");

        beginMS = System.currentTimeMillis();
        hash = repo.GetCropClassViewHash();
        List<RowHashDto> cServerHashes = service.GetCropClassHashes(hash);
        if (cServerHashes.size() > 0) {
            clientIds = repo.compareCropClassRowHashes(cServerHashes);
            List<CropClassDto> cropClasses = service.GetCropClassRows(clientIds);
            repo.saveCropClassRows(cropClasses);
        }
        Log.d(LOG_TAG, "CropClass sync completed in " + (System.currentTimeMillis() - beginMS) + " ms.");
        return SYNC_RESULT_SUCCESS;
    }

    public int doSyncCropGiftCounts() throws ParseException, IOException, JSONException {
        List<Integer> clientIds = null;
        long hash = 0;

        long beginMS = System.currentTimeMillis();
        // Same pull-only hash pattern as doSyncCrops, applied to the gift count table.
        hash = repo.GetCropGiftCountViewHash();
        List<RowHashDto> serverHashes = service.GetCropGiftCountHashes(hash);
        if (serverHashes.size() > 0) {
            clientIds = repo.compareCropGiftCountRowHashes(serverHashes);
            List<CropGiftCountDto> giftCounts = service.GetCropGiftCountRows(clientIds);
            repo.saveCropGiftCountRows(giftCounts);
        }
        Log.d(LOG_TAG, "CropGiftCount sync completed in " + (System.currentTimeMillis() - beginMS) + " ms.");
        return SYNC_RESULT_SUCCESS;
    }

    public int doSyncFertilizers() throws ParseException, IOException, JSONException {
        List<Integer> ids;
        long hash;

        long beginMS = System.currentTimeMillis();
        // Pull-only: fertilizer rows are never pushed; they are fetched only when the server
        // returns row hashes for the local view hash.
        hash = repo.GetFertilizerViewHash();
        List<RowHashDto> serverHashes = service.GetFertilizerHashes(hash);
        if (serverHashes.size() > 0) {
            ids = repo.compareFertilizerRowHashes(serverHashes);
            List<FertilizerDto> fertilizers = service.GetFertilizerRows(ids);
            repo.saveFertilizerRows(fertilizers);
        }
        Log.d(LOG_TAG, "Fertilizer sync completed in " + (System.currentTimeMillis() - beginMS) + " ms.");
        return SYNC_RESULT_SUCCESS;
    }

    public int doSyncUnits() throws ParseException, IOException, JSONException {
        List<Integer> ids;
        long hash;

        long beginMS = System.currentTimeMillis();
        // Pull-only unit sync, using the same view hash, compare, fetch and save sequence.
        hash = repo.GetUnitViewHash();
        List<RowHashDto> serverHashes = service.GetUnitHashes(hash);
        if (serverHashes.size() > 0) {
            ids = repo.compareUnitRowHashes(serverHashes);
            List<UnitDto> units = service.GetUnitRows(ids);
            repo.saveUnitRows(units);
        }
        Log.d(LOG_TAG, "Units sync completed in " + (System.currentTimeMillis() - beginMS) + " ms.");
        return SYNC_RESULT_SUCCESS;
    }

    public int doSyncLookups() throws ParseException, IOException, JSONException {
        long hash;
        long beginMS = System.currentTimeMillis();
        // Pull-only lookup sync; the id list is untyped here and goes unchanged from
        // compareLookupRowHashes to GetLookupRows.
        hash = repo.GetLookupViewHash();
        List<RowHashDto> serverHashes = service.GetLookupHashes(hash);
        if (serverHashes.size() > 0) {
            List ids = repo.compareLookupRowHashes(serverHashes);
            List<LookupDto> lookups = service.GetLookupRows(ids);
            repo.saveLookupRows(lookups);
        }
        Log.d(LOG_TAG, "Lookups sync completed in " + (System.currentTimeMillis() - beginMS) + " ms.");
        return SYNC_RESULT_SUCCESS;
    }

    public int doSyncCountries() throws ParseException, IOException, JSONException {
        // Progress runs under the label "Cities", the same name syncCitiesAsync gives its task.
        // Stages 0, 5, 10, 30, 40 and 100 follow the hash read, the server hash call, the
        // comparison, the row fetch and the end. When no hashes come back, progress jumps from 10
        // to 100. The callback runs on whatever thread calls this method.
        publishProgress("Cities", 0);
        long hash;
        long beginMS = System.currentTimeMillis();
        hash = repo.GetCountryViewHash();
        publishProgress(5);
        List<RowHashDto> serverHashes = service.GetCountryHashes(hash);
        publishProgress(10);
        if (serverHashes.size() > 0) {
            List ids = repo.compareCountryRowHashes(serverHashes);
            publishProgress(30);
            List<CountryDto> countries = service.GetCountryRows(ids);
            publishProgress(40);
            repo.saveCountryRows(countries);
        }
        Log.d(LOG_TAG, "Country sync completed in " + (System.currentTimeMillis() - beginMS) + " ms.");
        publishProgress(100);
        return SYNC_RESULT_SUCCESS;
    }

    public int doSyncParameters() throws ParseException, IOException, JSONException {
        List<Integer> ids;
        long hash;
        long beginMS = System.currentTimeMillis();
        // Parameters are synced first and parameter maps second; ids is reused for both.
        hash = repo.GetParameterViewHash();
        List<RowHashDto> serverHashes = service.GetParameterHashes(hash);
        if (serverHashes.size() > 0) {
            ids = repo.compareParameterRowHashes(serverHashes);
            List<ParameterDto> parameters = service.GetParameterRows(ids);
            repo.saveParameterRows(parameters);
        }
        Log.d(LOG_TAG, "Parameter sync completed in " + (System.currentTimeMillis() - beginMS) + " ms.");

        beginMS = System.currentTimeMillis();
        // The parameter map table follows the same pull-only pattern with its own view hash.
        hash = repo.GetParameterMapViewHash();
        List<RowHashDto> serverMapHashes = service.GetParameterMapHashes(hash);
        if (serverMapHashes.size() > 0) {
            ids = repo.compareParameterMapRowHashes(serverMapHashes);
            List<ParameterMapDto> rows = service.GetParameterMapRows(ids);
            repo.saveParameterMapRows(rows);
        }
        Log.d(LOG_TAG, "ParameterMap sync completed in " + (System.currentTimeMillis() - beginMS) + " ms.");
        return SYNC_RESULT_SUCCESS;
    }

    public int doSyncSolFarmers() throws ParseException, IOException, JSONException {
        long hash;

        long beginMS = System.currentTimeMillis();
        // Pull-only sync of the SolFarmer table; only this step uses getSolFarmerViewHash and
        // compareSolFarmerHashes.
        hash = repo.getSolFarmerViewHash();
        List<RowHashDto> serverHashes = service.GetSolFarmerHashes(hash);
        if (serverHashes.size() > 0) {
            List clientIds = repo.compareSolFarmerHashes(serverHashes);
            List<SolFarmerDto> solFarmers= service.GetSolFarmerRows(clientIds);
            repo.saveSolFarmerRows(solFarmers);
        }
        Log.d(LOG_TAG, "Parameter sync completed in " + (System.currentTimeMillis() - beginMS) + " ms.");
        return SYNC_RESULT_SUCCESS;
    }

// ASYNC TASK FUNCTIONS

    private static boolean _syncBusy;
    private long _syncStartTime = 0L;

    /**
     * Runs doSyncClients on AsyncTask.SERIAL_EXECUTOR, the process-wide serial queue, so
     * single-table tasks run one at a time in the order they were submitted. The returned code is
     * discarded, and because doSyncClients catches its own exceptions, the task's exception field
     * stays null.
     */
    public void syncClientsAsync() {
        SyncTaskBase task = new SyncTaskBase("Client", new SyncTaskHandler() {
            @Override
            public void doWork() throws IOException, JSONException, ParseException {
                doSyncClients();
            }
        });
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public void syncFieldsAsync() {
        SyncTaskBase task = new SyncTaskBase("Field", new SyncTaskHandler() {
            @Override
            public void doWork() throws IOException, JSONException, ParseException {
                // Unlike the client step, exceptions from doSyncFields propagate and end up in
                // SyncTaskBase.exception.
                doSyncFields();
            }
        });
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public void syncOrdersAsync() {
        SyncTaskBase task = new SyncTaskBase("Order", new SyncTaskHandler() {
            @Override
            public void doWork() throws IOException, JSONException, ParseException {
                // Only the push-and-completion pass runs here; doDownloadOrders is not part of
                // this task.
                doSyncOrders();
            }
        });
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Synchronous chain: clients, fields for soil or lime order types, then orders; exceptions
     * from the field or order steps reach the caller. Returns how many orders from this getOrders
     * query were created within the last day.
     */
    public int syncOrderData() throws IOException, JSONException, ParseException {
        doSyncClients();
        // order types 1 and 3 carry field data
        if (orderTypeId == OrderDto.ORDER_TYPE_SOIL || orderTypeId == OrderDto.ORDER_TYPE_LIME)
            doSyncFields();
        doSyncOrders();
        Log.d(this.getClass().getName(), "Synchronization completed.");
        List<OrderDto> orders = repo.getOrders(null, null, null, false, true, false, false);
        Date oneDayAgo = null;
        // Count only orders created within the last day
        oneDayAgo = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
        // Counts orders created before the cutoff (now minus 86,400,000 ms) and subtracts them
        // from the total: with 5 orders of which 2 are older, it returns 3.
        int olderCount = 0;
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).getCreationDate().before(oneDayAgo)) {
                olderCount++;
            }
        }
        return (orders.size() - olderCount);
    }

    public void syncCropsAsync() {
        SyncTaskBase task = new SyncTaskBase("Crop", new SyncTaskHandler() {
            @Override
            public void doWork() throws IOException, JSONException, ParseException {
                doSyncCrops();
            }
        });
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public void syncUnitsAsync() {
        SyncTaskBase task = new SyncTaskBase("Unit", new SyncTaskHandler() {
            @Override
            public void doWork() throws IOException, JSONException, ParseException {
                doSyncUnits();
            }
        });
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public void syncLookupsAsync() {
        SyncTaskBase task = new SyncTaskBase("Lookup", new SyncTaskHandler() {
            @Override
            public void doWork() throws IOException, JSONException, ParseException {
                doSyncLookups();
            }
        });
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }


    public void syncCitiesAsync() {
        SyncTaskBase task = new SyncTaskBase("Cities", new SyncTaskHandler() {
            @Override
            public void doWork() throws IOException, JSONException, ParseException {
                // The task is named "Cities" but runs the country sync, whose progress uses the
                // same label.
                doSyncCountries();
            }
        });
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * One single-thread executor per SyncProcess instance: syncAll and syncDaily tasks from the
     * same instance run one after another, on a queue separate from the SERIAL_EXECUTOR used by
     * the single-table tasks.
     */
    final Executor syncTaskExecutor = Executors.newSingleThreadExecutor();

    public void syncAllAsync() {
        SyncTaskBase task = new SyncTaskBase("All", new SyncTaskHandler() {
            @Override
            public void doWork() throws IOException, JSONException, ParseException {
                syncAll();
            }
        });
        // The int result of syncAll is discarded; an exception it throws is printed and kept in
        // the task's exception field.
        task.executeOnExecutor(syncTaskExecutor);
    }

    public void syncDailyAsync(Runnable postWorkRunnable) {
        SyncTaskBase task = new SyncTaskBase("Daily", new SyncTaskHandler() {
            @Override
            public void doWork() throws IOException, JSONException, ParseException {
                syncDaily();
            }
        });
        // The runnable runs from onPostExecute, on the main thread, after syncDaily returns,
        // whether it succeeded or not; syncDaily turns exceptions into SYNC_RESULT_ERROR, so the
        // task's exception field stays null.
        task.setPostWorkRunnable(postWorkRunnable);
        task.executeOnExecutor(syncTaskExecutor);
    }

    /**
     * Full sync in dependency order: countries, seeding data for soil or lime, units, lookups,
     * clients, fields, orders, an order download pass and feed data for the NOA app id. Of the
     * step methods, only doSyncClients can return a non-success code; the others return
     * SYNC_RESULT_SUCCESS or throw, and a throw skips all later steps.
     */
    public int syncAll() throws ParseException, JSONException, IOException {
        int ret = SYNC_RESULT_NA;
        ret = doSyncCountries();
        if (ret != SYNC_RESULT_SUCCESS) {
            return ret;
        }

        // Crops, gift counts and fertilizers are fetched only for soil and lime order types.
        if (orderTypeId == OrderDto.ORDER_TYPE_SOIL || orderTypeId == OrderDto.ORDER_TYPE_LIME) {
            // We'll grab the crops, gift counts and fertilizers too
            ret = doSyncCrops();
            if (ret != SYNC_RESULT_SUCCESS) {
                return ret;
            }

            ret = doSyncCropGiftCounts();
            if (ret != SYNC_RESULT_SUCCESS) {
                return ret;
            }

            ret = doSyncFertilizers();
            if (ret != SYNC_RESULT_SUCCESS) {
                return ret;
            }
        } // END LOAD Seeding DATA

        ret = doSyncUnits();
        if (ret != SYNC_RESULT_SUCCESS) {
            return ret;
        }

        ret = doSyncLookups();
        if (ret != SYNC_RESULT_SUCCESS) {
            return ret;
        }

        ret = doSyncClients();
        if (ret != SYNC_RESULT_SUCCESS) {
            return ret;
        }

        // Fields are synced for three order types here, one more than syncOrderData uses.
        if (orderTypeId == OrderDto.ORDER_TYPE_SOIL || orderTypeId == OrderDto.ORDER_TYPE_LIME ||
                orderTypeId == OrderDto.ORDER_TYPE_BEWERKING) {
            ret = doSyncFields();
            if (ret != SYNC_RESULT_SUCCESS) {
                return ret;
            }
        }

        ret = doSyncOrders();
        if (ret != SYNC_RESULT_SUCCESS) {
            return ret;
        }

        // Runs after doSyncOrders so server-side order changes are pulled even when doSyncOrders
        // found no local orders to compare against.
        ret = doDownloadOrders();
        if (ret != SYNC_RESULT_SUCCESS) {
            return ret;
        }

        if (this.appId == APPLICATION_ID_NOA) {
            ret = doSyncFeedCalculations();
            if (ret != SYNC_RESULT_SUCCESS) {
                return ret;
            }
        }

        return SYNC_RESULT_SUCCESS;
    }

    /**
     * Entry point for the daily sync; any exception from the quick sync is printed and turned into
     * SYNC_RESULT_ERROR instead of propagating.
     */
    public int syncDaily() {
        try {
            return syncDailyQuick();
        } catch (Exception ex) {
            ex.printStackTrace();
            return SYNC_RESULT_ERROR;
        }
    }

    /**
     * Two paths. If the repository reports local changes, the full push-and-pull chain runs for
     * clients, fields when usesFields is set, orders and feed data. Otherwise all table hashes go
     * to the server in one GetTableHashes request, and only the per-table syncs for tables
     * reported as changed run.
     */
    private int syncDailyQuick() throws ParseException, JSONException, IOException {
        int ret = SYNC_RESULT_NA;
        long beginMS = System.currentTimeMillis();

        if(repo.isDbDirty()) {
            Log.d(LOG_TAG, "syncDailyQuick: Cannot quick sync, there is local data to upload.");
            ret = doSyncClients();
            if (ret != SYNC_RESULT_SUCCESS) {
                return ret;
            }
            if (this.usesFields)    {
                ret = doSyncFields();
                if (ret != SYNC_RESULT_SUCCESS) {
                    return ret;
                }
            }

            ret = doSyncOrders();
            if (ret != SYNC_RESULT_SUCCESS) {
                return ret;
            }

            ret = doDownloadOrders();
            if (ret != SYNC_RESULT_SUCCESS) {
                return ret;
            }

            if (this.appId == APPLICATION_ID_NOA) {
                ret = doSyncFeedCalculations();
                if (ret != SYNC_RESULT_SUCCESS) {
                    return ret;
                }
            }
        } else {
            // Hashes for tables that are not part of this app's configuration stay 0 and are never
            // put into the request map.
            long clientHash = repo.getClientTableHash();
            long fieldHash = 0;
            if(this.usesFields)
                fieldHash = repo.getFieldTableHash();

            long orderHash = repo.getOrderTableHash();
            long feedCalculationHash = 0;
            if (this.appId == APPLICATION_ID_NOA)
                feedCalculationHash = repo.getFeedCalculationTableHash();
            long feedAverageHash = 0;
            if(this.appId == APPLICATION_ID_NOA)
                feedAverageHash = repo.getFeedAverageTableHash();

            // table hashes sent to the server. a table is synced
            // when the server returns row hashes for it, or when
            // it is missing from the result.
            LinkedHashMap<String, Long> tables = new LinkedHashMap<>();
            // LinkedHashMap iterates in insertion order: client, field, order, feed calculation,
            // feed average.
            tables.put("HhClient", clientHash);
            if(this.usesFields)
                tables.put("HhField", fieldHash);
            tables.put("HhOrder", orderHash);
            if(this.appId == APPLICATION_ID_NOA) {
                tables.put("HhFeedCalculation", feedCalculationHash);
                tables.put("HhFeedAverage", feedAverageHash);
            }

            // Results are keyed by the same table names as the request. Each value lists row
            // hashes that differ, and an empty list means the table matches.
            LinkedHashMap<String, List<RowHashDto>> results = service.GetTableHashes(userId, tables);
            List hashes;

            String logMsg;
            String tn = "HhClient";
            // A present but empty list skips the client sync; a non-empty list or a missing key
            // both run doSyncClients. Example: {"HhClient": []} skips it, while {"HhClient": [one
            // hash]} or a map with no "HhClient" runs it.
            if(results.containsKey(tn)) {
                hashes = results.get(tn);
                if (hashes.size() == 0) {
                    logMsg = "syncDailyQuick: " + tn + " table is in sync";
                    Log.d(LOG_TAG, logMsg);
                } else {
                    logMsg = "syncDailyQuick: " + tn + " table is not in sync";
                    Log.d(LOG_TAG, logMsg);
                    ret = doSyncClients();
                    if (ret != SYNC_RESULT_SUCCESS)
                        return ret;
                }
            } else {
                logMsg = "syncDailyQuick: " + tn + " table is not in sync";
                Log.d(LOG_TAG, logMsg);
                ret = doSyncClients();
                if (ret != SYNC_RESULT_SUCCESS)
                    return ret;
            }

            if(this.usesFields) {
                tn = "HhField";
                // The same rule as for clients, applied only when usesFields is set, because only
                // then was "HhField" sent.
                if (results.containsKey(tn)) {
                    hashes = results.get(tn);
                    if (hashes.size() == 0) {
                        logMsg = "syncDailyQuick: " + tn + " table is in sync";
                        Log.d(LOG_TAG, logMsg);
                    } else {
                        logMsg = "syncDailyQuick: " + tn + " table is not in sync";
                        Log.d(LOG_TAG, logMsg);
                        ret = doSyncFields();
                        if (ret != SYNC_RESULT_SUCCESS)
                            return ret;
                    }
                } else {
                    logMsg = "syncDailyQuick: " + tn + " table is not in sync";
                    Log.d(LOG_TAG, logMsg);
                    ret = doSyncFields();
                    if (ret != SYNC_RESULT_SUCCESS)
                        return ret;
                }
            }

            tn = "HhOrder";
            // A changed or missing order table runs both doSyncOrders and doDownloadOrders,
            // matching the order steps of the full sync.
            if(results.containsKey(tn)) {
                hashes = results.get(tn);
                if (hashes.size() == 0) {
                    logMsg = "syncDailyQuick: " + tn + " table is in sync";
                    Log.d(LOG_TAG, logMsg);
                } else {
                    logMsg = "syncDailyQuick: " + tn + " table is not in sync";
                    Log.d(LOG_TAG, logMsg);
                    ret = doSyncOrders();
                    if (ret != SYNC_RESULT_SUCCESS)
                        return ret;
                    ret = doDownloadOrders();
                    if (ret != SYNC_RESULT_SUCCESS)
                        return ret;
                }
            } else {
                logMsg = "syncDailyQuick: " + tn + " table is not in sync";
                Log.d(LOG_TAG, logMsg);
                ret = doSyncOrders();
                if (ret != SYNC_RESULT_SUCCESS)
                    return ret;
                ret = doDownloadOrders();
                if (ret != SYNC_RESULT_SUCCESS)
                    return ret;
            }

            // feed calculations and averages are synced together
            if(this.appId == APPLICATION_ID_NOA) {
                // Both feed tables are skipped only when both keys are present and both lists are
                // empty. Example: an empty calculation list with one average hash still runs
                // doSyncFeedCalculations, which syncs both tables.
                tn = "HhFeedCalculation";
                String tn2 = "HhFeedAverage";
                if (results.containsKey(tn) && results.containsKey(tn2) &&
                    results.get(tn).size() == 0 && 
                    results.get(tn2).size() == 0) {
                    logMsg = "syncDailyQuick: " + tn + " and " + tn2 + " tables are in sync";
                    Log.d(LOG_TAG, logMsg);
                } else {
                    logMsg = "syncDailyQuick: " + tn + " and " + tn2 + " tables are not in sync";
                    Log.d(LOG_TAG, logMsg);
                    ret = doSyncFeedCalculations();
                    if (ret != SYNC_RESULT_SUCCESS)
                        return ret;
                }
            }
        }
        Log.d(LOG_TAG, "syncDailyQuick completed in " + (System.currentTimeMillis() - beginMS) + " ms.");
        return SYNC_RESULT_SUCCESS;
    }

    public boolean isUpSyncRequired() {
        // Delegates to the repository; unlike isDbDirty in syncDailyQuick, this check is not used
        // by any sync method shown here.
        return repo.haveUnsyncedData();
    }

    public VersionDto getVersionDto() {
        // The first successful lookup is cached in versionDto and returned on later calls without
        // a network request. A failure in CheckVersion leaves the field null, returns an empty
        // VersionDto and lets the next call try again.
        if (versionDto == null) {
            try {
                String packageName = context.getPackageName();
                versionDto=  service.CheckVersion(packageName);
                PackageInfo pInfo = null;
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // The server result is extended with the installed versionCode from the package
                // manager.
                versionDto.setAppVersion(pInfo.versionCode);
            } catch (Exception ex) {
                ex.printStackTrace();
                return new VersionDto();
            }
        }
        return versionDto;
    }

    /**
     * Receives each publishProgress call with the current label and percentage.
     */
    interface SyncProgressCallback {
        void onProgressUpdate(String function, int progress);
    }

    /**
     * Lets each *Async method pass one sync step to SyncTaskBase as its background work.
     */
    interface SyncTaskHandler {
        void doWork() throws IOException, JSONException, ParseException;
    }
    /**
     * AsyncTask with no input values and no result. doInBackground runs the handler and stores any
     * exception instead of rethrowing it. onPostExecute, on the main thread, clears isRunning,
     * logs the elapsed time when no exception was stored, then runs the optional post-work
     * runnable.
     */
    class SyncTaskBase extends AsyncTask<String, Void, Void> {

        public Exception exception;
        private String taskName;
        private SyncTaskHandler syncTaskHandler;
        private long startTime;
        private Runnable postWorkRunnable;

        public SyncTaskBase(String name, SyncTaskHandler syncTaskHandler) {
            this.taskName = name;
            this.syncTaskHandler = syncTaskHandler;
        }

        public void setPostWorkRunnable(Runnable postWorkRunnable) {
            this.postWorkRunnable = postWorkRunnable;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // The check only logs; the work runs anyway. isRunning is static, so it covers all
            // SyncProcess instances and both executors.
            if (isRunning)
                Log.wtf(LOG_TAG, "Another sync task is already running");
            isRunning = true;
            try {
                Log.d(LOG_TAG, this.taskName + " sync started");
                this.startTime = System.currentTimeMillis();
                syncTaskHandler.doWork();
            } catch (Exception ex) {
                ex.printStackTrace();
                exception = ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The flag is cleared on the main thread only when the result is delivered, so it
            // stays true between the end of doInBackground and onPostExecute.
            isRunning = false;
            super.onPostExecute(v);
            long endTime = System.currentTimeMillis();
            if (exception == null) {
                float totalSecs = (float) (endTime - startTime) / 1000;
                Log.d(LOG_TAG, this.taskName + " sync done in " + totalSecs + " s.");
            }
            // Runs after both success and failure, since the exception is only checked for the log
            // line.
            if(postWorkRunnable != null)
                postWorkRunnable.run();
        }
    }
    /**
     * Set on a worker thread in doInBackground and cleared on the main thread in onPostExecute;
     * isTaskRunning reads the same shared value.
     */
    protected static boolean isRunning = false;
    public static boolean isTaskRunning() {
        return isRunning;
    }

    public void setProgressCallback(SyncProgressCallback callback) {
        this.progressCallback = callback;
    }

    /**
     * Republishes the stored label and percentage unchanged.
     */
    protected void publishProgress() {
        publishProgress(runningFunction, runningProgressPercentage);
    }

    /**
     * Updates only the percentage and keeps the label from the last two-argument call, for example
     * "Cities" during doSyncCountries.
     */
    protected void publishProgress(int percentage) {
        publishProgress(runningFunction, percentage);
    }

    protected void publishProgress(String function, int progress) {
        // The values are stored before the callback runs, so later one-argument calls reuse this
        // label even when no callback is set.
        runningFunction = function;
        runningProgressPercentage = progress;
        if(this.progressCallback != null) {
            this.progressCallback.onProgressUpdate(function, progress);
        }
    }
}
