/*
 * Checks that calls answered with an HTTP error come back as each client's failure value rather
 * than as an exception: false from the account check, null from authUser and "error" from
 * changePassword. ServiceStubsRule is applied around each test.
 */
package com.sydedex.hh.handhelddata.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sydedex.hh.stubs.ServiceStubsRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceClientTest {

    @Rule
    public ServiceStubsRule stubs = new ServiceStubsRule();

    @Test
    public void callsAnsweredWithAnHttpErrorGiveTheirFailedResult() throws Exception {
        assertFalse(new NutrecoServiceClient("http://127.0.0.1:8090/nutreco/none/").checkNutrioptAccount("ann", "secret"));
        AuthServiceClient client = new AuthServiceClient("http://127.0.0.1:8090/auth/none/");
        // Only the null result matters here; the other arguments just fill authUser's parameter
        // list.
        assertNull(client.authUser("ann", "secret", "", "app", "", false));
        assertEquals("error", client.changePassword("a@b.c", "old", "new"));
    }
}
