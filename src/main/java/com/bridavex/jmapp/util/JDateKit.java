package com.bridavex.jmapp.util;

/**
 * Time helpers.
 */
public class JDateKit {

    /** the current time in epoch seconds, the unit of the stored "expiry" */
    public static int getCurrentTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
