/*
 * Defines the contract for a payment device driven from Cordova: the five action names match the
 * five methods, each of which reports through a CallbackContext. The constants name JSON keys,
 * operation codes, print item kinds and payment channels.
 */
package com.caldalin.bn;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public interface IPayDevice {
    String KEY_ORDERNO          = "OrderNo";
    String KEY_CBORDERNO        = "CbOrderNo";
    String KEY_OUTTRADENO       = "OutTradeNo";
    String KEY_PAYTYPE          = "PayType";
    String KEY_PAYAMOUNT        = "PayAmount";
    String KEY_PAYMENTTYPE      = "PaymentType";
    String KEY_PAYMENTTYPEUSE   = "PaymentType";
    String KEY_TEXT             = "text";
    String KEY_TYPE             = "type";
    String KEY_SIZE             = "size";

    String ACTION_CHECKENV      = "checkenv";
    String ACTION_PAYORDER      = "payorder";
    String ACTION_CLEARONEXIT   = "clearonexit";
    String ACTION_PRINTTEST     = "printtest";
    String ACTION_PRINTTICKET   = "printticket";

    /**
     * Operation codes: PAYTYPE_PAY is 1 and PAYTYPE_REPEAL is 3; no code 2 is defined.
     */
    int PAYTYPE_PAY             = 1;
    int PAYTYPE_REPEAL          = 3;

    /**
     * Print item kinds numbered 1 to 4: text, image URL, barcode and QR code.
     */
    int PRINTTYPE_TEXT          = 1;
    int PRINTTYPE_IMAGEURL      = 2;
    int PRINTTYPE_BARCODE       = 3;
    int PRINTTYPE_QRCODE        = 4;

    /**
     * Payment channel codes are strings "1" to "8", unlike the int operation and print codes.
     */
    String PayType_Bank         = "1";
    String PayType_WeiXin       = "2";
    String PayType_Alipay       = "3";

    String PayType_Baidui       = "4";

    String PayType_Jd           = "5";
    String PayType_Yfb          = "6";

    String PayType_Cash         = "7";
    String PayType_Other        = "8";

    void checkEnv(CallbackContext callbackContext);
    void payOrder(JSONObject jsonData, CallbackContext callbackContext);
    void clearOnExit(CallbackContext callbackContext);
    void printTest(CallbackContext callbackContext);
    void printTicket(JSONArray jsonData, CallbackContext callbackContext);
}
