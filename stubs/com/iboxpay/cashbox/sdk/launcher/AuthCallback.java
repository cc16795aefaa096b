/*
 * Stand-in for the box terminal SDK's auth callback.
 */
package com.iboxpay.cashbox.sdk.launcher;

public interface AuthCallback {
    void onAuthCallback(int status, String token, ErrorMsg errorMsg);
}
