/*
 * Checks distanceToPrettyString: 10 and 1000 print as whole metres with their trailing zeros kept,
 * while 2500 prints as "2.5 km".
 */
package com.sydedex.hh.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilTest {

    @Test
    public void distancesKeepTheZerosOfTheirWholeMetres() {
        assertEquals("10 m", LocationUtil.distanceToPrettyString(10f));
        assertEquals("1000 m", LocationUtil.distanceToPrettyString(1000f));
        assertEquals("2.5 km", LocationUtil.distanceToPrettyString(2500f));
    }
}
