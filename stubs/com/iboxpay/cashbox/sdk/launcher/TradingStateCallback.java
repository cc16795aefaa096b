/*
 * Stand-in for the box terminal SDK's trading callback.
 */
package com.iboxpay.cashbox.sdk.launcher;

import android.os.Parcelable;

import org.json.JSONObject;

public interface TradingStateCallback {
    void onTradingCallback(int status, JSONObject resultObj, Parcelable extension, ErrorMsg errorMsg);
}
