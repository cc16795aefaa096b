/*
 * Stand-in for the Landi device API's QR code: its text and error-correction level.
 */
package com.landicorp.android.eptapi.utils;

public class QrCode {
    public final String text;
    public final int errorLevel;

    public QrCode(String text, int errorLevel) {
        this.text = text;
        this.errorLevel = errorLevel;
    }
}
