/*
 * Stand-in for the Landi device API's ServiceOccupiedException.
 */
package com.landicorp.android.eptapi.exception;

public class ServiceOccupiedException extends Exception {
    public ServiceOccupiedException(String message) {
        super(message);
    }
}
