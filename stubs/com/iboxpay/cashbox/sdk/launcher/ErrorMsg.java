/*
 * Stand-in for the box terminal SDK's error message.
 */
package com.iboxpay.cashbox.sdk.launcher;

public class ErrorMsg {
    private final String errorCode;
    private final String errorMsg;

    public ErrorMsg(String errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
