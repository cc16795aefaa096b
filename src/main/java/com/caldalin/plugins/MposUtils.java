/*
 * Lets the web page print over the network, send HTTP requests, show native dialogs, load a new
 * URL, report device details and drive a card reader on certain terminals, all through a Cordova
 * plugin. Each action from the page enters through execute, which lowercases the name, reads the
 * first JSON argument where one is needed and dispatches to a private helper that answers through
 * the CallbackContext. The terminal kind is detected once in a static block at class load, and
 * deviceType then steers serial-number lookup and the card-reader actions for the life of the
 * process. Shop settings and the print-busy flag are public static fields, shared by every plugin
 * instance and any class that reads them. Two static helpers turn a URL into a Bitmap, one by
 * downloading an image synchronously and one by rendering a QR code.
 */
package com.caldalin.plugins;

import am.util.printer.EscPos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.caldalin.bn.LogUtil;
import com.caldalin.bn.MPOSApplication;
import com.caldalin.bn.NetUtil;
import com.caldalin.bn.StringUtil;

import cz.msebera.android.httpclient.Header;

import im.fir.sdk.FIR;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MposUtils extends CordovaPlugin {
    private static final String TAG = "MposUtils";

    // Action names
    private static final String ACTION_EXITAPP = "exitapp";
    /**
     * Every action constant is lowercase because execute lowercases the incoming name before
     * matching, so the page may send any letter case; for example "DoPrint" selects
     * ACTION_DOPRINT.
     */
    private static final String ACTION_DOPRINT = "doprint";
    private static final String ACTION_AJAX = "ajax";
    private static final String ACTION_SHOWALERTDIALOG = "showalertdialog";
    private static final String ACTION_GETDEVICECONFIG = "getdeviceconfig";
    private static final String ACTION_LOADSHOPCONFIG = "loadshopconfig";
    private static final String ACTION_GETIPMACADDRESS = "getipmacaddress";
    private static final String ACTION_GETMACADDRESS = "getmacaddress";
    private static final String ACTION_GETIPADDRESS = "getipaddress";
    private static final String ACTION_LOADURL = "loadurl";
    private static final String ACTION_STARTSEARCHMAGCARD = "startsearchmagcard";
    private static final String ACTION_STOPSEARCHMAGCARD = "stopsearchmagcard";
    private static final String ACTION_GETMAGCARDNUM = "getmagcardnum";


    // Ajax params pName
    private static final String KEY_URL = "url";
    /**
     * Keys read from the ajax argument object; only a type of "get" in any letter case sends a
     * GET, and every other value, including an absent type, sends a POST.
     */
    private static final String KEY_TYPE = "type";
    private static final String VALUE_GET = "get";
    private static final String KEY_DATA = "data";
    private static final String KEY_HEADERS = "headers";
    private static final String KEY_TIMEOUT = "timeout";

    /**
     * Keys of the showalertdialog argument; message is required, while the other three fall back
     * to fixed labels when empty.
     */
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TITLE = "title";
    private static final String KEY_OK = "ok";
    private static final String KEY_CANCEL = "cancel";

    /**
     * Keys of the loadshopconfig argument; their values are stored in the static SHOPNAME and
     * MagcardMaskNumber fields.
     */
    private static final String KEY_SHOPNAME = "ShopName";
    private static final String KEY_MAGCARDMASKNUMBER = "MagcardMaskNumber";

    /**
     * Key of the loadurl argument; it is read with getString, so a missing key fails with a
     * JSONException rather than yielding an empty string.
     */
    private static final String KEY_SERVERURL = "ServerUrl";


    /**
     * Default QR bitmap size in pixels, used by the one-argument createQRImage.
     */
    private static final int QR_WIDTH = 300;
    private static final int QR_HEIGHT = 300;

    /**
     * Set before doPrint runs and cleared in execute's finally block; a doprint request that finds
     * it set gets an error instead of printing. Being static, it is shared by every instance of
     * the plugin.
     */
    public static boolean isPrinting = false;

    /**
     * Assigned by the static initializer below and not reassigned afterwards; the constants
     * compared against it are compile-time constants, so referring to them before their
     * declaration compiles.
     */
    private static int deviceType = MposUtils.DEVICETYPE_NORMAL;

    /**
     * Terminal kinds returned by getDeviceType and sent to the page as deviceType by
     * getdeviceconfig; NORMAL means none of the vendor checks matched.
     */
    public static final int DEVICETYPE_NORMAL = 0;
    public static final int DEVICETYPE_IBOXPAY = 1;
    public static final int DEVICETYPE_LKLPOS = 2;
    public static final int DEVICETYPE_WPOS = 3;
    public static final int DEVICETYPE_SUNMI_M1 = 4;
    public static final int DEVICETYPE_SUNMI_V1 = 5;
    public static final int DEVICETYPE_SHANGRUN = 6;
    public static final int DEVICETYPE_LANDICORP = 7;

    static {
        // Runs once when the class is loaded, before any execute call, so the matching vendor's
        // initDevice has run before serial numbers or card reads are requested. The two SUNMI
        // values share one initDevice call, and NORMAL has no case, so nothing is initialised.
        deviceType = getDeviceType();
        switch (deviceType) {
            case MposUtils.DEVICETYPE_SUNMI_M1:
            case MposUtils.DEVICETYPE_SUNMI_V1:
                Sunmi.initDevice();
                break;
            case MposUtils.DEVICETYPE_LKLPOS:
                LklPos.initDevice();
                break;
            case MposUtils.DEVICETYPE_WPOS:
                WangPos.initDevice();
                break;
            case MposUtils.DEVICETYPE_SHANGRUN:
                ShangRun.initDevice();
                break;
            case MposUtils.DEVICETYPE_LANDICORP:
                Landicorp.initDevice();
                break;
        }
    }

    /**
     * Holds the context of the most recent execute call; each call overwrites it.
     */
    private CallbackContext mCallbackContext = null;

    // For printer params
    String KEY_PRINT_DATA = "printdata";
    /**
     * Keys of the doprint argument; printdata must be an array, while ip, port and type are
     * optional and come back as "" and 0 from optString and optInt when absent.
     */
    String KEY_PRINTER_IP = "ip";
    String KEY_PRINTER_PORT = "port";
    String KEY_PRINTER_TYPE = "type";

    /**
     * Returns true for every recognised action, even when the request then fails and the error
     * goes to the callback; an unknown action leaves canExecute false, which tells Cordova the
     * action is not handled.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        boolean canExecute = false;
        mCallbackContext = callbackContext;
        switch (action.toLowerCase()) {
            case MposUtils.ACTION_DOPRINT:
                canExecute = true;
                if (args.length() > 0) {
                    try {
                        // A request that finds a print already under way is answered with an error
                        // and returns without printing.
                        if (isPrinting) {
                            callbackContext.error("正在打印中");
                            return canExecute;
                        }
                        isPrinting = true;
                        JSONObject printJson = args.getJSONObject(0);
                        doPrint(printJson, callbackContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error("请求数据解析失败");
                    } finally {
                        // Clears the busy flag once doPrint has finished, including after a JSON
                        // parse failure.
                        isPrinting = false;
                    }
                } else {
                    callbackContext.error("请求内容为空");
                }
                break;
            // The HTTP call is asynchronous: execute returns at once and the callback is answered
            // later from the response handler.
            case MposUtils.ACTION_AJAX:
                canExecute = true;
                if (args.length() > 0) {
                    try {
                        JSONObject ajaxParams = args.getJSONObject(0);
                        ajax(ajaxParams, callbackContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error("请求数据解析失败");
                    }
                } else {
                    callbackContext.error("请求内容为空");
                }
                break;
            case MposUtils.ACTION_SHOWALERTDIALOG:
                canExecute = true;
                if (args.length() > 0) {
                    try {
                        // Declared final so the UI-thread Runnable can capture it.
                        final JSONObject specialParams = args.getJSONObject(0);
                        // execute runs on Cordova's bridge thread; the dialog is built on the UI thread.
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The callback is answered only later, when the message check
                                // fails or a button is pressed.
                                showAlertDialog(specialParams, callbackContext);
                            }
                        });
                    } catch (JSONException ex) {
                        LogUtil.d(TAG, ex.getLocalizedMessage());
                        callbackContext.error("获取数据失败");
                    }
                } else {
                    LogUtil.d(TAG, "没有传入数据");
                    callbackContext.error("没有传入数据");
                }
                break;
            case MposUtils.ACTION_LOADSHOPCONFIG:
                canExecute = true;
                if (args.length() > 0) {
                    try {
                        // Only a non-empty shop name is passed to FIR.addCustomizeValue, while an
                        // empty mask number is normalised to the empty string before success is
                        // sent with no payload.
                        JSONObject shopModel = args.getJSONObject(0);
                        SHOPNAME = shopModel.optString(KEY_SHOPNAME);
                        if (!TextUtils.isEmpty(SHOPNAME)) {
                            FIR.addCustomizeValue(KEY_SHOPNAME,SHOPNAME);
                        }
                        MagcardMaskNumber = shopModel.optString(KEY_MAGCARDMASKNUMBER);
                        if (StringUtil.isNullOrEmpty(MagcardMaskNumber)) {
                            MagcardMaskNumber = "";
                        }
                        callbackContext.success();
                    } catch (JSONException ex) {
                        LogUtil.d(TAG, ex.getLocalizedMessage());
                        callbackContext.error("获取数据失败");
                    }
                } else {
                    LogUtil.d(TAG, "没有传入店铺数据");
                    callbackContext.error("没有传入店铺数据");
                }
                break;
            case MposUtils.ACTION_GETDEVICECONFIG:
                canExecute = true;
                try {
                    // Builds an object with mac, ip, lowercased model, serial number and the
                    // numeric deviceType; on a NORMAL device sn is the empty string returned by
                    // getDeviceSN. The same model, sn and deviceType are also passed to
                    // FIR.addCustomizeValue as strings.
                    JSONObject deviceParams = new JSONObject();
                    String model = Build.MODEL.toLowerCase();
                    String deviceSN = getDeviceSN();
                    deviceParams.put("mac", NetUtil.getMacAddress(this.webView.getContext()));
                    deviceParams.put("ip", NetUtil.getIP());
                    deviceParams.put("model", model);
                    deviceParams.put("sn", deviceSN);
                    deviceParams.put("deviceType", deviceType);

                    FIR.addCustomizeValue("model", model);
                    FIR.addCustomizeValue("sn", deviceSN);
                    FIR.addCustomizeValue("deviceType", String.valueOf(deviceType));

                    LogUtil.d(TAG, deviceParams.toString());
                    callbackContext.success(deviceParams);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("获取设备数据失败");
                }
                break;
            case MposUtils.ACTION_GETIPMACADDRESS:
                canExecute = true;
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("mac", NetUtil.getMacAddress(this.webView.getContext()));
                    jsonObj.put("ip", NetUtil.getIP());
                    LogUtil.d(TAG, jsonObj.toString());
                    callbackContext.success(jsonObj);
                } catch (JSONException e) {
                    LogUtil.d(TAG, "This should never happen");
                    e.printStackTrace();
                    callbackContext.error("get ip/mac address error.");
                }
                break;
            case MposUtils.ACTION_GETMACADDRESS:
                canExecute = true;
                // These two actions answer with a bare string rather than the JSON object built by
                // getipmacaddress.
                callbackContext.success(NetUtil.getMacAddress(this.webView.getContext()));
                break;
            case MposUtils.ACTION_GETIPADDRESS:
                canExecute = true;
                callbackContext.success(NetUtil.getIP());
                break;
            case MposUtils.ACTION_LOADURL:
                canExecute = true;
                if (args.length() > 0) {
                    try {
                        JSONObject shopModel = args.getJSONObject(0);
                        // A missing key throws and lands in the catch below, while a present but
                        // empty value is reported separately.
                        String serverUrl = shopModel.getString(KEY_SERVERURL);
                        if (!StringUtil.isNullOrEmpty(serverUrl)) {
                            // Success is sent before loadUrl starts replacing the page.
                            callbackContext.success();
                            this.webView.loadUrl(serverUrl);
                        } else {
                            LogUtil.d(TAG, "没有服务器地址");
                            callbackContext.error("没有服务器地址");
                        }
                    } catch (JSONException ex) {
                        LogUtil.d(TAG, ex.getLocalizedMessage());
                        callbackContext.error("没有获取到服务器地址");
                    }
                } else {
                    LogUtil.d(TAG, "没有传入服务器地址");
                    callbackContext.error("没有传入服务器地址");
                }
                break;
            case MposUtils.ACTION_EXITAPP:
                canExecute = true;
                // Built on the UI thread, not on the bridge thread that execute runs on.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Confirming ends the whole process through System.exit(0); cancelling
                        // only closes the dialog.
                        new AlertDialog.Builder(webView.getContext())
                                .setTitle("提示")
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setMessage("确定要退出吗?")
                                .setPositiveButton("确认",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialoginterface, int i) {
                                                System.exit(0);
                                            }
                                        }
                                )
                                .setNegativeButton("取消", null)
                                .create()
                                .show();
                    }
                });
                break;
            case MposUtils.ACTION_STARTSEARCHMAGCARD:
                canExecute = true;
                // The three card actions below depend on deviceType, which was fixed at class
                // load.
                startSearchMagCard();
                break;
            case MposUtils.ACTION_STOPSEARCHMAGCARD:
                canExecute = true;
                stopSearchMagCard();
                break;
            case MposUtils.ACTION_GETMAGCARDNUM:
                canExecute = true;
                getMagCardNum(callbackContext);
                break;
        }
        return canExecute;
    }

    /**
     * Sends the printdata array to the printer at ip:port through EscPos.print, which returns an
     * integer status; 0 is reported as success carrying that 0, and any other value becomes an
     * error message with the code, IP and port. A missing printdata array, or any exception thrown
     * while printing, is caught and reported with the exception message.
     */
    private void doPrint(JSONObject printJson, final CallbackContext callbackContext) {
        try {
            String ip = printJson.optString(KEY_PRINTER_IP);
            int port = printJson.optInt(KEY_PRINTER_PORT);
            int type = printJson.optInt(KEY_PRINTER_TYPE);
            JSONArray printdata = printJson.getJSONArray(KEY_PRINT_DATA);
            int error = EscPos.print(printdata, ip, port);
            if (error != 0) {
                callbackContext.error("打印失败，请检查网络，error:" + error + ",IP:" + ip + ",port:" + String.valueOf(port));
            } else {
                callbackContext.success(error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("打印失败，请检查打印数据" + e.getMessage());
        }
    }

    /**
     * Runs on the UI thread, posted there by execute, and answers with an error without showing
     * anything when message is empty. The dialog cannot be dismissed with the back key, so the
     * page is answered only through a button: the ok label sits on the negative button and answers
     * 1, and the cancel label sits on the positive button and answers 0.
     */
    private void showAlertDialog(JSONObject params, final CallbackContext callbackContext) {
        String message = params.optString(KEY_MESSAGE);
        if (TextUtils.isEmpty(message)) {
            callbackContext.error("请输入信息");
            return;
        }
        String title = params.optString(KEY_TITLE);
        if (TextUtils.isEmpty(title)) {
            title = "提示";
        }
        String okBtnTitle = params.optString(KEY_OK);
        if (TextUtils.isEmpty(okBtnTitle)) {
            okBtnTitle = "确认";
        }
        String cancelBtnTitle = params.optString(KEY_CANCEL);
        if (TextUtils.isEmpty(cancelBtnTitle)) {
            cancelBtnTitle = "取消";
        }
        new AlertDialog.Builder(this.webView.getContext())
                .setTitle(title)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setCancelable(false)
                .setMessage(message)
                .setNegativeButton(okBtnTitle,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialoginterface, int i) {
                                callbackContext.success(1);
                            }
                        }
                )
                .setPositiveButton(cancelBtnTitle,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialoginterface, int i) {
                                callbackContext.success(0);
                            }
                        }
                )
                .create()
                .show();
    }

    /**
     * Only an LKLPOS terminal starts a reader search; every other type, including NORMAL, which
     * has no case, does nothing, and this method takes no callback.
     */
    private void startSearchMagCard(){
        switch (deviceType){
            case MposUtils.DEVICETYPE_SUNMI_M1:
            case MposUtils.DEVICETYPE_SUNMI_V1:
                break;
            case MposUtils.DEVICETYPE_LKLPOS:
                LklPos.startSearchMagCard();
                break;
            case MposUtils.DEVICETYPE_WPOS:
                break;
            case MposUtils.DEVICETYPE_LANDICORP:
                break;
        }
    }

    private void stopSearchMagCard(){
        switch (deviceType){
            case MposUtils.DEVICETYPE_SUNMI_M1:
            case MposUtils.DEVICETYPE_SUNMI_V1:
                break;
            case MposUtils.DEVICETYPE_LKLPOS:
                LklPos.stopSearchMagCard();
                break;
            case MposUtils.DEVICETYPE_WPOS:
                break;
            case MposUtils.DEVICETYPE_LANDICORP:
                break;
        }
    }

    /**
     * On LKLPOS the object from LklPos.getMagCardNum is returned, and a null result is replaced
     * with CardNum "" and IsStop false so the page gets an object of the same shape either way.
     */
    private void getMagCardNum(CallbackContext callbackContext){
        switch (deviceType){
            case MposUtils.DEVICETYPE_SUNMI_M1:
            case MposUtils.DEVICETYPE_SUNMI_V1:
                break;
            case MposUtils.DEVICETYPE_LKLPOS:
                try {
                    JSONObject js = LklPos.getMagCardNum();
                    if(js == null) {
                        js = new JSONObject();
                        js.put("CardNum", "");
                        js.put("IsStop", false);
                    }
                    callbackContext.success(js);
                } catch (JSONException ex){
                    ex.printStackTrace();
                }
                // Returning here skips the error that every other device type receives below.
                return;
            case MposUtils.DEVICETYPE_WPOS:
                break;
            case MposUtils.DEVICETYPE_LANDICORP:
                break;
        }
        // Only the Lakala terminal's reader is read; any other device is answered at once.
        callbackContext.error("非拉卡拉设备, 无法处理请求");
    }

    /**
     * Builds a fresh AsyncHttpClient per call, copies the headers and data entries as strings and
     * sends a GET or POST. The response body must parse as a JSON object: a body such as {"ok":1}
     * succeeds, while an array or plain text is reported as an error carrying the raw body.
     * Failures pass the handler's response string to the error callback.
     */
    private void ajax(JSONObject params, final CallbackContext callbackContext) {
        String url = params.optString(KEY_URL);
        if (TextUtils.isEmpty(url)) {
            callbackContext.error("请求URL为空");
            return;
        }
        LogUtil.d(TAG, "url: " + url);
        // optString gives "" when type is absent, and that empty value selects POST below.
        String type = params.optString(KEY_TYPE).toLowerCase();
        // Captured before sending so both handlers can log the elapsed milliseconds.
        final Date requestDate = new Date();
        AsyncHttpClient client = new AsyncHttpClient();
        TextHttpResponseHandler responseHandler = new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                LogUtil.d(TAG, "time elapsed:" + (new Date().getTime() - requestDate.getTime()));
                LogUtil.d(TAG, "response: " + s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    callbackContext.success(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("返回数据解析出错：" + s);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                LogUtil.d(TAG, "time elapsed:" + (new Date().getTime() - requestDate.getTime()));
                callbackContext.error(s);
            }
        };
        JSONObject headersJSON = params.optJSONObject(KEY_HEADERS);
        if (null != headersJSON) {
            // Values are taken with optString, so numbers and booleans are sent in their string
            // form; for example 5 becomes "5".
            for (Iterator<String> it = headersJSON.keys(); it.hasNext(); ) {
                String key = it.next();
                String value = headersJSON.optString(key);
                client.addHeader(key, value);
            }
        }
        // Stays null when no data object is given, so the request then carries no parameters.
        RequestParams requestParams = null;
        JSONObject dataJSON = params.optJSONObject(KEY_DATA);
        if (null != dataJSON) {
            requestParams = new RequestParams();
            for (Iterator<String> it = dataJSON.keys(); it.hasNext(); ) {
                String key = it.next();
                String value = dataJSON.optString(key);
                requestParams.add(key, value);
            }
            LogUtil.d(TAG, "reqeust: " + dataJSON.toString());
        }
        // optInt yields 0 when timeout is absent; only a positive value replaces the client's
        // default and is passed to setTimeout unchanged.
        int timeout = params.optInt(KEY_TIMEOUT);
        if (timeout > 0) {
            client.setTimeout(timeout);
        }
        if (type.equals(MposUtils.VALUE_GET)) {
            client.get(MPOSApplication.CONTEXT, url, requestParams, responseHandler);
        } else {
            client.post(MPOSApplication.CONTEXT, url, requestParams, responseHandler);
        }
    }

    /**
     * Reads the DeviceNo field of the detected vendor class; NORMAL has no case and yields the
     * empty string.
     */
    private String getDeviceSN() {
        String sn = "";
        switch (deviceType) {
            case MposUtils.DEVICETYPE_SUNMI_M1:
            case MposUtils.DEVICETYPE_SUNMI_V1:
                sn = Sunmi.DeviceNo;
                break;
            case MposUtils.DEVICETYPE_LKLPOS:
                sn = LklPos.DeviceNo;
                break;
            case MposUtils.DEVICETYPE_WPOS:
                sn = WangPos.DeviceNo;
                break;
            case MposUtils.DEVICETYPE_SHANGRUN:
                sn = ShangRun.DeviceNo;
                break;
            case MposUtils.DEVICETYPE_LANDICORP:
                sn = Landicorp.DeviceNo;
                break;
        }
        return sn;
    }

    /**
     * Probes vendors in a fixed order and the first match wins, so a device that passes both
     * LklPos.isLklPos and a later check is classed LKLPOS. For the Sunmi branch the value comes
     * from Sunmi.DeviceType rather than a constant here.
     */
    private static int getDeviceType() {
        if (LklPos.isLklPos()) {
            return MposUtils.DEVICETYPE_LKLPOS;
        } else if (Sunmi.isSunmi()) {
            return Sunmi.DeviceType;
        } else if (WangPos.isWangPos()) {
            return MposUtils.DEVICETYPE_WPOS;
        } else if (ShangRun.isShangRun()) {
            return MposUtils.DEVICETYPE_SHANGRUN;
        } else if (Landicorp.isLandicorp()) {
            return MposUtils.DEVICETYPE_LANDICORP;
        } else {
            return MposUtils.DEVICETYPE_NORMAL;
        }
    }

    /**
     * Written by the loadshopconfig action and public static, so other classes read the latest
     * values; both stay empty until that action runs.
     */
    public static String SHOPNAME = "";
    public static String MagcardMaskNumber = "";

    /**
     * Downloads the image at path on the calling thread and decodes it, returning null for an
     * empty path, a failed request or bytes that BitmapFactory cannot decode. The calling thread
     * is blocked until the response has been handled.
     */
    public static Bitmap createBitmapFromUrl(String path) throws Exception {
        Bitmap imageBitmap = null;
        if (!TextUtils.isEmpty(path)) {
            // A one-element array lets the anonymous handler hand its Bitmap back to this method,
            // since a captured local cannot be reassigned.
            final Bitmap[] imageHolder = new Bitmap[1];
            SyncHttpClient client = new SyncHttpClient();
            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] imageData) {
                    try {
                        imageHolder[0] = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Left empty, so on failure the holder stays null and the method returns null.
                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                }
            };
            // Synchronous mode makes the handler run its callbacks directly instead of posting
            // them, so onSuccess has finished by the time client.get returns and imageHolder[0]
            // can be read right after.
            responseHandler.setUseSynchronousMode(true);
            responseHandler.setUsePoolThread(true);
            client.get(MPOSApplication.CONTEXT, path, responseHandler);
            imageBitmap = imageHolder[0];
        }
        return imageBitmap;
    }

    /**
     * Uses the default 300 by 300 pixel size.
     */
    public static Bitmap createQRImage(String url) {
        return createQRImage(url, QR_WIDTH, QR_HEIGHT);
    }

    /**
     * Encodes the text as UTF-8 into a QR matrix of the requested size and paints it pixel by
     * pixel; returns null for a null or empty string or when encoding throws a WriterException.
     */
    public static Bitmap createQRImage(String url, final int width, final int height) {
        try {
            // 判断URL合法性
            if (url == null || "".equals(url) || url.length() < 1) {
                return null;
            }
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 图像数据转换，使用了矩阵转换
            BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, width, height, hints);
            // Row-major buffer in which pixel (x, y) sits at y * width + x; with width 300, the
            // point x=5, y=2 is at index 605.
            int[] pixels = new int[width * height];
            // 下面这里按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Set modules become opaque black in ARGB and clear ones opaque white.
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }

                }
            }
            // 生成二维码图片的格式，使用ARGB_8888
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals width because the buffer has no padding between rows.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;

        } catch (WriterException e) {

            e.printStackTrace();
        }

        return null;

    }
}
