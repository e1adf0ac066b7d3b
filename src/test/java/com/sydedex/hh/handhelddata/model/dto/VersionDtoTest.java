/*
 * Checks that VersionDto compares values set after construction: app version 39 is below current
 * 42, so an update is available, and below minimum 40, so it is required.
 */
package com.sydedex.hh.handhelddata.model.dto;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionDtoTest {

    @Test
    public void versionsSetLaterAreCompared() {
        VersionDto version = new VersionDto();
        version.setCurrentVersion("42");
        version.setMinVersion("40");
        version.setAppVersion(39);
        assertTrue(version.isUpdateAvailable());
        assertTrue(version.isUpdateRequired());
    }
}
