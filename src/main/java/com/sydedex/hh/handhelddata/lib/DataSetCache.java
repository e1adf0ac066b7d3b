/*
 * Wraps one cached object with the time it was stored, so callers can reuse it for up to an hour
 * and then drop it, or clear it early by hand.
 */
package com.sydedex.hh.handhelddata.lib;

public class DataSetCache {

    //////////////////////////////////////////////
    // Members
    //////////////////////////////////////////////

    Object cache;
    long date;

    //////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////

    static final long DURATION = 60 * 60 * 1000;

    //////////////////////////////////////////////
    // Methods
    //////////////////////////////////////////////

    public DataSetCache(Object cache) {
        this.cache = cache;
        this.date = System.currentTimeMillis();
    }

    /**
     * Example: an object stored at time T stays valid until T + 3,600,000 ms, with that instant
     * excluded; a null object is never valid.
     */
    public boolean isValid() {
        return this.cache != null && System.currentTimeMillis() < this.date + DURATION; // less than 1 hour old
    }

    public void invalidate() {
        this.cache = null;
        this.date = 0;
    }

}
