/*
 * Stand-in for the Landi device API's RequestException.
 */
package com.landicorp.android.eptapi.exception;

public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
