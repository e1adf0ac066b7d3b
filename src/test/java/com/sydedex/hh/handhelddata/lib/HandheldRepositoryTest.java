/*
 * Opens HandheldRepository on Handheld.db for user u1 and checks what it keeps across a reopen,
 * how executeQuery returns NULL and BLOB cells, and which feed calculations the list query
 * returns. Each test gets a new repository in the field. The After step closes it and clears the
 * class's static caches, so the next open starts from scratch.
 */
package com.sydedex.hh.handhelddata.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydedex.hh.handhelddata.model.DataTable;
import com.sydedex.hh.handhelddata.model.dto.ClientDto;
import com.sydedex.hh.handhelddata.model.dto.FeedCalculationDto;
import com.sydedex.hh.handhelddata.model.dto.OrderDto;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HandheldRepositoryTest {

    HandheldRepository repo = new HandheldRepository(RuntimeEnvironment.getApplication(), "Handheld.db", "u1");

    @After
    public void close() {
        repo.close();
        HandheldRepository.clearCaches();
    }

    @Test
    public void theAssetDatabaseOpensAndKeepsItsRowsAtTheNextStart() {
        // The static corruption flag must be clear right after opening.
        assertFalse(HandheldRepository.isDbCorrupted);
        String clientId = repo.createClient(repo.randomClient());
        OrderDto order = repo.randomOrder(null);
        order.setClientUniqueId(clientId);
        order.setCropAdvicesFromString("12.5-3-kg/tree-40-2-7_9", false);
        String orderId = repo.createOrder(order);
        // Creating rows marks the database dirty.
        assertTrue(repo.isDbDirty());
        repo.close();

        // a second start finds Version 709 in the copied file and keeps it
        repo = new HandheldRepository(RuntimeEnvironment.getApplication(), "Handheld.db", "u1");
        // The reopened repository reads back the client and the order, with the crop advice string
        // unchanged and the order linked to its client.
        ClientDto client = repo.getClient(clientId);
        assertEquals(clientId, client.getUniqueId());
        OrderDto stored = repo.getOrder(orderId);
        assertEquals("12.5-3-kg/tree-40-2-7_9", stored.getCropAdvicesAsString());
        assertEquals(client.getFirstName(), stored.getClientDto().getFirstName());
    }

    @Test
    public void queriesReadBlobCellsAndValuesBelowANullFirstCell() {
        // Row 0 has NULL in A and a blob in B, and row 1 the reverse; the NULL in the first row
        // must not decide column A's type, so "x" still reads as a string.
        DataTable table = repo.executeQuery("SELECT NULL A, CAST('ab' AS BLOB) B UNION ALL SELECT 'x', NULL");
        assertEquals("x", table.getRowList().get(1).getValue("A").asString());
        // Blob cells come back as raw byte arrays from both executeQuery and executeQueryAsArray.
        assertArrayEquals("ab".getBytes(), (byte[]) table.getRowList().get(0).getValue("B").getValue());
        assertArrayEquals("ab".getBytes(), (byte[]) repo.executeQueryAsArray("SELECT CAST('ab' AS BLOB)", false).get(0).get(0));
    }

    @Test
    public void anUnsentFeedCalculationWithoutResultIsListed() {
        FeedCalculationDto calculation = new FeedCalculationDto();
        calculation.setCreationDate(new Date());
        // Only the creation date is set, so the calculation has no result and was never sent; with
        // null filters and both flags true it is listed first.
        String id = repo.createFeedCalculation(calculation);
        assertEquals(id, repo.getFeedCalculations(null, null, true, true).get(0).getUniqueId());
    }
}
