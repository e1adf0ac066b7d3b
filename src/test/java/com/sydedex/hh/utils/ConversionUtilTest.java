/*
 * Round-trips values through toPrintString and parseDouble, so any grouping or decimal mark in the
 * printed form must read back to the same double. It also checks that parseDouble accepts a comma
 * as the decimal separator, for example "0,125" giving exactly 0.125.
 */
package com.sydedex.hh.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversionUtilTest {

    @Test
    public void readsBackGroupedNumbersAndDecimalCommas() {
        assertEquals(1234567.25, ConversionUtil.parseDouble(ConversionUtil.toPrintString(1234567.25)), 0);
        assertEquals(1500, ConversionUtil.parseDouble(ConversionUtil.toPrintString(1500)), 0);
        assertEquals(2.5, ConversionUtil.parseDouble("2,5"), 0);
        assertEquals(0.125, ConversionUtil.parseDouble("0,125"), 0);
    }
}
