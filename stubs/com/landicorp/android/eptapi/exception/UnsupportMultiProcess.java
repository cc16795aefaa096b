/*
 * Stand-in for the Landi device API's UnsupportMultiProcess.
 */
package com.landicorp.android.eptapi.exception;

public class UnsupportMultiProcess extends Exception {
    public UnsupportMultiProcess(String message) {
        super(message);
    }
}
