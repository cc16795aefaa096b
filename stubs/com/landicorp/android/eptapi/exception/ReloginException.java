/*
 * Stand-in for the Landi device API's ReloginException.
 */
package com.landicorp.android.eptapi.exception;

public class ReloginException extends Exception {
    public ReloginException(String message) {
        super(message);
    }
}
