/*
 * Runs SyncProcess against the rule's local sync service, whose tables the tests fill with put,
 * empty with remove and read with get. A HandheldRepository on the same Handheld.db file checks
 * what reached the phone. The tests cover pushing local rows, pulling rows added or removed on the
 * server, syncDaily's narrower pull, and the error result for an endpoint that fails. After each
 * test the repository is closed and its caches are cleared, so the next test opens the database
 * again.
 */
package com.sydedex.hh.handhelddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.sydedex.hh.handhelddata.lib.HandheldRepository;
import com.sydedex.hh.handhelddata.model.dto.OrderDto;
import com.sydedex.hh.stubs.ServiceStubsRule;
import com.sydedex.hh.stubs.SyncService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncProcessTest {

    @Rule
    public ServiceStubsRule stubs = new ServiceStubsRule();
    SyncService server;
    SyncProcess sync;
    HandheldRepository repo;
    String clientId;
    String orderId;

    @Before
    public void start() throws Exception {
        server = stubs.stubs.sync;
        // Points at the service on loopback port 8090 as user u1, the user the served rows name,
        // over the same database file that repo opens below.
        sync = new SyncProcess(RuntimeEnvironment.getApplication(), 1, "u1", "Handheld.db", "http://127.0.0.1:8090/sync/", 7, 1, "device-1", true);
        repo = new HandheldRepository(RuntimeEnvironment.getApplication(), "Handheld.db", "u1");
    }

    @After
    public void stop() {
        repo.close();
        HandheldRepository.clearCaches();
    }

    /**
     * Makes one client and one complete order for it; the crop advice string gives crop variety
     * class id 3, which the push test later finds on the server.
     */
    private void makeClientAndOrderLocally() {
        clientId = repo.createClient(repo.randomClient());
        OrderDto order = repo.randomOrder(null);
        order.setClientUniqueId(clientId);
        order.setIsComplete(true);
        order.setCropAdvicesFromString("12.5-3-kg/tree-40-2-7_9", false);
        orderId = repo.createOrder(order);
    }

    /**
     * A row for the HhClient table in the service's JSON shape, with the date in /Date(ms)/ form;
     * only the id and the first name vary.
     */
    private static String client(String id, String firstName) {
        return "{UniqueId:'" + id + "', UserUniqueId:'u1', FirstName:'" + firstName + "', LastName:'L', LanguageId:2,"
                + " Latitude:0, Longitude:0, Altitude:0, UpdSeq:1, CreationDate:'/Date(1500000000000)/'}";
    }

    @Test
    public void aClientAndAnOrderMadeLocallyArePushedAndGetTheServersRowHashes() throws Exception {
        makeClientAndOrderLocally();
        // syncAll pushes the new local rows, and the service's answers set each row's RowHash.
        assertEquals(SyncProcess.SYNC_RESULT_SUCCESS, sync.syncAll());

        JsonObject client = server.get("HhClient", clientId);
        JsonObject order = server.get("HhOrder", orderId);
        assertEquals(repo.getClient(clientId).getFirstName(), client.get("FirstName").getAsString());
        // The hash the server computed for each row is written back to the matching local row.
        assertEquals(client.get("RowHash").getAsInt(), repo.getClient(clientId).getRowHash());
        assertEquals(order.get("RowHash").getAsInt(), repo.getOrder(orderId).getRowHash());
        assertEquals("[3]", order.get("CropVarietyClassIds").toString());
        // Once everything is pushed, the database no longer counts as dirty.
        assertFalse(repo.isDbDirty());
    }

    @Test
    public void rowsAddedOnTheServerArriveAndRowsRemovedThereGo() throws Exception {
        // Two clients and two countries are seeded; after syncAll the names come back as Belgium
        // then Netherlands, the reverse of the order they were put.
        server.put("HhClient", client("a", "Ann"));
        server.put("HhClient", client("b", "Bob"));
        server.put("Country", "{CountryId:31, CountryName:'Netherlands', IsoCode:'NL', Latitude:52.1, Longitude:5.3, Altitude:0}");
        server.put("Country", "{CountryId:32, CountryName:'Belgium', IsoCode:'BE', Latitude:50.8, Longitude:4.4, Altitude:0}");
        sync.syncAll();
        assertEquals("Ann", repo.getClient("a").getFirstName());
        assertEquals(Arrays.asList("Belgium", "Netherlands"), repo.getCountryNames());

        // A second syncAll mirrors the server: client a and country 32 disappear locally and
        // client c appears.
        server.remove("HhClient", "a");
        server.remove("Country", "32");
        server.put("HhClient", client("c", "Cas"));
        sync.syncAll();
        assertNull(repo.getClient("a"));
        assertEquals("Cas", repo.getClient("c").getFirstName());
        assertEquals(Collections.singletonList("Netherlands"), repo.getCountryNames());
    }

    @Test
    public void syncDailyWithNothingDirtyPullsOnlyTheTablesWhoseHashesChanged() throws Exception {
        makeClientAndOrderLocally();
        sync.syncAll();
        JsonObject client = server.get("HhClient", clientId);
        client.addProperty("FirstName", "Renamed");
        server.put("HhClient", client.toString());
        // Clears the call log so only syncDaily's requests are recorded.
        server.calls.clear();

        assertEquals(SyncProcess.SYNC_RESULT_SUCCESS, sync.syncDaily());
        assertEquals("Renamed", repo.getClient(clientId).getFirstName());
        // With nothing dirty locally, syncDaily asks for the table hashes, sees only the client
        // table changed, and fetches client hashes and then client rows, with no push and no other
        // table.
        assertEquals(Arrays.asList("GetTableHashes", "GetClientHashes", "GetClientRows"), server.calls);
    }

    @Test
    public void aClientSyncThatFailsReportsAnError() {
        // Same service, but under the path none/, so the client sync fails and reports an error.
        SyncProcess unreachable = new SyncProcess(RuntimeEnvironment.getApplication(), 1, "u1", "Handheld.db", "http://127.0.0.1:8090/sync/none/", 7, 1, "device-1", true);
        assertEquals(SyncProcess.SYNC_RESULT_ERROR, unreachable.doSyncClients());
    }

    @Test
    public void syncDailyDownloadsANewServerOrderWhileNoLocalOrderIsDone() {
        server.put("HhClient", client("c1", "Ann"));
        // An order for client c1 whose crop advice fields are empty arrays; no local order exists,
        // so none is done when syncDaily runs.
        server.put("HhOrder", "{UniqueId:'o1', OrderStatusId:1, OrderTypeId:1, UserUniqueId:'u1', ClientUniqueId:'c1', FieldUniqueId:'',"
                + " IsPaid:false, ScanText:'', ScanCount:0, EcValue:0, SoilTemperature:0, SoilHumidity:0, DeviceSerialNumber:'d',"
                + " Latitude:0, Longitude:0, UpdateDate:'/Date(1500000000000)/', UpdSeq:1, TargetYields:'[]', CropVarietyClassIds:'[]',"
                + " TargetYieldUnits:'[]', TreeCounts:'[]', GiftCounts:'[]', Fertilizers:null}");
        assertEquals(SyncProcess.SYNC_RESULT_SUCCESS, sync.syncDaily());
        assertNotNull(repo.getOrder("o1"));
    }
}
