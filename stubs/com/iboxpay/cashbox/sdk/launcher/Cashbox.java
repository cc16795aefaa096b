/*
 * Stand-in for the box terminal's payment plug-in (a device program that no registry serves). Auth
 * gives a new token for any non-empty key; trading succeeds with a trade number made from its
 * inputs, unless a test has set pluginInstalled to false, or nextAuthStatus or nextTradingStatus
 * to a failure.
 */
package com.iboxpay.cashbox.sdk.launcher;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class Cashbox {
    public static final int STATUS_AUTH_OK = 2001;
    public static final int STATUS_AUTH_FAILED = 2002;
    public static final int STATUS_TRADE_OK = 0;
    public static final int STATUS_TRADE_CANCEL = 1004;

    public static boolean pluginInstalled = true;
    public static int nextAuthStatus = STATUS_AUTH_OK;
    public static int nextTradingStatus = STATUS_TRADE_OK;
    public static int installCount = 0;
    public static int authCount = 0;

    public static Cashbox regist(Context context) {
        return new Cashbox();
    }

    public boolean checkPlugInstall() {
        return pluginInstalled;
    }

    public void installApk() {
        installCount++;
    }

    public void authWithAPIKey(String apiKey, AuthCallback callback) {
        authCount++;
        int status = nextAuthStatus;
        nextAuthStatus = STATUS_AUTH_OK;
        if (apiKey == null || apiKey.isEmpty() || status != STATUS_AUTH_OK) {
            callback.onAuthCallback(STATUS_AUTH_FAILED, null, new ErrorMsg("E2002", "api key 无效"));
        } else {
            callback.onAuthCallback(STATUS_AUTH_OK, "token-" + authCount, null);
        }
    }

    public void startTrading(String appCode, String apiKey, String orderNo, String cbOrderNo, long amount,
                             int payType, int count, TradingStateCallback callback) {
        int status = nextTradingStatus;
        nextTradingStatus = STATUS_TRADE_OK;
        if (status != STATUS_TRADE_OK) {
            callback.onTradingCallback(status, null, null, new ErrorMsg("E" + status, "交易未完成" + status));
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("tradeNo", appCode + "-" + orderNo + "-" + amount);
            if (cbOrderNo != null) {
                result.put("outTradeNo", "R-" + cbOrderNo);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback.onTradingCallback(STATUS_TRADE_OK, result, null, null);
    }

    public void unRegist() {
    }

    public void release() {
    }
}
