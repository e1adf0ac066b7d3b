package com.sydedex.hh.utils;

public class NumbersUtil {
    /**
     * Always returns null, and neither argument is used.
     */
    public static int[] base2IntToArr(int in, int bits) {
        // not implemented, always returns null
        return null;
    }
}
