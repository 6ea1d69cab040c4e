/*
 * Event object that holds one integer error code, meant to be one of the constants below.
 */
package com.solralor.dailyfeed.api.common;

/**
 * Error event carrying one of the error codes below.
 */
public class OnErrorEvent {

    public static final int UNKNOWN_EXCEPTION = 0;
    public static final int INITIALIZE = 1;
    public static final int COULD_NOT_SAVE_DATA_LOCALLY = 2;
    public static final int CONNECTION_TIMEOUT = 3;
    public static final int CLIENT_PROTOCOL = 4;
    public static final int IO = 5;
    public static final int JSON_PARSE = 6;
    public static final int XML_PARSE = 7;
    public static final int CSV_PARSE = 8;
    public static final int API = 9;
    public static final int UNAUTHORIZED = 10;
    /**
     * Starts as UNKNOWN_EXCEPTION, but the constructor always overwrites it. Neither the
     * constructor nor setError checks that the value is one of the listed codes.
     */
    private int error = UNKNOWN_EXCEPTION;

    public OnErrorEvent(int error) {
        setError(error);
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }
}
