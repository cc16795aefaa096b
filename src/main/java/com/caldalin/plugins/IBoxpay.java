/*
 * Connects a web app to a cashbox payment terminal: it checks whether the device has the
 * terminal's print service, authenticates with an API key, creates a signed pre-order over HTTPS,
 * starts trading through the device SDK and prints receipts. A payment flows payOrder →
 * authAndPreOrder → (mAuthCallback when a new token is needed) → requestOrderNo for a payment or
 * startTrading for a repeal → mTradingStateCallback, which answers the web side and calls
 * resetVariables. mCashbox, mToken and mAuthDate are static, so one SDK handle and one cached
 * token serve every plugin instance until unRegisterCashBox drops them. A null mCallbackContext
 * means no request is waiting, and late callbacks then return without answering. registerCashBox
 * must run before any use of mCashbox.
 */
package com.caldalin.plugins;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.iboxpay.cashbox.sdk.launcher.AuthCallback;
import com.iboxpay.cashbox.sdk.launcher.Cashbox;
import com.iboxpay.cashbox.sdk.launcher.ErrorMsg;
import com.iboxpay.cashbox.sdk.launcher.TradingStateCallback;
import com.iboxpay.print.IPrintJobStatusCallback;
import com.iboxpay.print.PrintManager;
import com.iboxpay.print.model.BarCodeParams;
import com.iboxpay.print.model.CharacterParams;
import com.iboxpay.print.model.GraphParams;
import com.iboxpay.print.model.PrintItemJobInfo;
import com.iboxpay.print.model.PrintJobInfo;
import com.caldalin.bn.CryptUtil;
import com.caldalin.bn.IPayDevice;
import com.caldalin.bn.LogUtil;
import com.caldalin.bn.MPOSApplication;
import com.caldalin.bn.StringUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IBoxpay extends CordovaPlugin implements IPayDevice {
    private static final String TAG = "IBoxpay";
    private CallbackContext mCallbackContext = null;
    private static final String PRINT_SERVICE_NAME = "iboxpay_print";
    /**
     * Three-state cache: -1 means not yet checked, 0 means the print service is absent and 1 means
     * it is present.
     */
    private static int isIboxPayDevice = -1;

    /**
     * Looks up the print service through the application context only on the first call and caches
     * the result for the life of the process. Any non-null manager counts as the terminal.
     */
    public static boolean isIboxPayDevice() {
        if(isIboxPayDevice == -1) {
            PrintManager printManager = (PrintManager) MPOSApplication.CONTEXT
                    .getSystemService(PRINT_SERVICE_NAME);
            isIboxPayDevice = printManager == null ? 0 : 1;
        }
        return isIboxPayDevice == 1;
    }

    /**
     * Stays the empty string until initDevice runs. Afterwards it holds the "mpos_sn" system
     * setting, which is null if that setting does not exist.
     */
    public static String DeviceNo = "";
    public static void initDevice() {
        DeviceNo = Settings.System.getString(MPOSApplication.CONTEXT.getContentResolver(), "mpos_sn");
    }

    /**
     * Actions are matched case-insensitively. Only an unknown action returns false. On a device
     * without the print service, every action gets an error reply and true is returned.
     */
    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) {

        boolean isValidAction = true;
        if(!isIboxPayDevice()) {
            callbackContext.error("非盒子设备, 无法处理请求");
        } else {
            // payorder and authbox keep their context in mCallbackContext for the async auth and
            // trading callbacks. Other actions answer through the local parameter and leave it.
            switch (action.toLowerCase()) {
                case "checkenv":
                    checkEnv(callbackContext);
                    break;
                case "printtest":
                    printTest(callbackContext);
                    break;
                case "clearonexit":
                    clearOnExit(callbackContext);
                    break;
                case "payorder":
                    // Only the first argument is read. If it is not a JSON object, getJSONObject
                    // throws and the caller gets an error instead of an exception.
                    if(args.length() > 0) {
                        try {
                            JSONObject config = args.getJSONObject(0);
                            payOrder(config, callbackContext);
                        } catch (JSONException e) {
                            LogUtil.d(TAG, e.getLocalizedMessage());
                            callbackContext.error("解析配置信息失败");
                            break;
                        }
                    } else {
                        LogUtil.d(TAG, "没有传入配置信息");
                        callbackContext.error("没有传入配置信息");
                    }
                    break;
                case "printticket":
                    // The whole args array is passed on, and each element becomes its own print
                    // job.
                    if(args.length() > 0) {
                        printTicket(args, callbackContext);
                    } else {
                        LogUtil.d(TAG, "没有传入打印数据");
                        callbackContext.error("没有传入打印数据");
                    }
                    break;
                case "authbox":
                    if(args.length() > 0) {
                        try {
                            JSONObject config = args.getJSONObject(0);
                            doAuthBox(config, callbackContext);
                        } catch (JSONException e) {
                            LogUtil.d(TAG, "盒子认证配置信息解析失败!");
                            callbackContext.error("盒子认证配置信息解析失败!");
                            break;
                        }
                    } else {
                        LogUtil.d(TAG, "没有转入盒子配置信息");
                        callbackContext.error("请配置盒子认证信息!");
                    }
                    break;
                default:
                    isValidAction = false;
            }
        }

        return isValidAction;
    }

    /**
     * Marks an authentication started by doAuthBox, so that a successful auth callback only
     * answers the caller and does not continue into an order. It is cleared on success and by
     * resetVariables.
     */
    private boolean isAuthOnly = false;
    private static final String ACTION_AUTHBOX = "authbox";
    /**
     * Reads the key from the "IBoxApiKey" field, not from "ApiKey" as payOrder does. An empty key
     * fails at once. Otherwise it always authenticates, even when a cached token is still fresh,
     * and mAuthCallback gives the answer.
     */
    private void doAuthBox(JSONObject config, CallbackContext callbackContext) {
        String apikey = config.optString(AUTHAPIKEY);
        if(TextUtils.isEmpty(apikey)) {
            LogUtil.d(TAG, "未配置盒子支付的api key");
            callbackContext.error("未配置盒子支付的api key");
            return;
        } else {
            registerCashBox();
            isAuthOnly = true;
            // Set so that the auth callback can log how long the call took.
            mRequestDate = new Date();
            mCallbackContext = callbackContext;
            mCashbox.authWithAPIKey(apikey, mAuthCallback);
        }
    }

    @Override
    public void checkEnv(CallbackContext callbackContext) {
        registerCashBox();
        resetVariables();
        callbackContext.success();
        if (!mCashbox.checkPlugInstall()) {
            mCashbox.installApk();
        }
    }

    @Override
    public void printTest(CallbackContext callbackContext) {
        PrintManager printManager = (PrintManager) cordova.getActivity()
                .getSystemService(PRINT_SERVICE_NAME);
        if(printManager == null) {
            callbackContext.error("该机型不支持打印！");
        } else {
            printManager.printLocaleJob(createPrintTest(),
                    mPrintCallback);
            callbackContext.success();
        }
    }

    @Override
    public void clearOnExit(CallbackContext callbackContext) {
        unRegisterCashBox();
        callbackContext.success();
    }

    /**
     * A Binder stub shared by printTest and printTicket. Print job status changes are only logged
     * and never reach the web side.
     */
    private IPrintJobStatusCallback mPrintCallback = new IPrintJobStatusCallback.Stub() {

        @Override
        public void onPrintJobStatusChange(int status, String taskId)
                throws RemoteException {
            LogUtil.d(TAG, "onPrintTaskStatusChange status = " + status + "taskId=" + taskId);

        }
    };

    /**
     * Static, so the handle outlives a single plugin instance. It is created lazily by
     * registerCashBox and set back to null by unRegisterCashBox.
     */
    private static Cashbox mCashbox;
    private static Date mAuthDate;
    /**
     * In milliseconds: 9,000,000 ms is 150 minutes. A cached token older than this makes
     * authAndPreOrder authenticate again.
     */
    private static final int mAuthTimeInterval = 9000000;
    private static String mToken;
    /**
     * The merchant order number. requestOrderNo sends it as both orderNo and outTradeNo, and
     * startTrading passes it to the SDK.
     */
    private String mOrderNo;
    /**
     * Required from the caller for a repeal. After a successful trade it is overwritten with the
     * SDK's tradeNo.
     */
    private String mCbOrderNo;
    private String mOutTradeNo;
    /**
     * The app code and then the signed query string are appended to this base.
     */
    private static final String payUrl = "https://tpf.iboxpay.com/tpf/order/create.htm/";
    private static final String queryUrl = "https://tpf.iboxpay.com/tpf/order/query.htm/";

    private int mPayType = PAYTYPE_PAY;//1交易 3撤销
    /**
     * Amount in cents, set by payOrder and passed unchanged to the pre-order and to startTrading.
     */
    private long mPayAmount = 0;

    private static final String KEY_APPCODE = "AppCode";
    private String mAppCode;

    private String mApiKey;
    private static final String AUTHAPIKEY = "IBoxApiKey";

    private static final String KEY_APIKEY = "ApiKey";

    private static final String KEY_MD5SALT = "Md5Salt";
    private String mMd5Salt;

    private static final String KEY_CALLBACKURL = "CallbackUrl";
    private String mCallbackUrl;

    private static final String KEY_BOXCONFIG = "BoxConfig";

    public static final int REQUEST_CODE = 195494675;

    private Date mRequestDate = null;

    /**
     * Only status 2001 counts as success. In that case the token and its time are cached
     * statically, and then either the auth-only request is answered or the payment goes on. Any
     * other status sends the SDK's error text and clears the request.
     */
    private AuthCallback mAuthCallback = new AuthCallback() {

        @Override
        public void onAuthCallback(int status, String token, ErrorMsg errorMsg) {
            // mRequestDate is set before each authWithAPIKey call, by both doAuthBox and
            // authAndPreOrder.
            LogUtil.d(TAG, "认证耗时:"+((new Date()).getTime()-mRequestDate.getTime()));
            if(mCallbackContext == null) {
                LogUtil.d(TAG, "callbackcontext is null on authcallback");
                return;
            }
            switch (status) {
                case 2001:
                    mToken = token;
                    LogUtil.d(TAG, "token received");
                    mAuthDate = new Date();
                    if(isAuthOnly) {
                        isAuthOnly = false;
                        mCallbackContext.success();
                    } else {
                        // mPayType is still set from the payOrder that started this
                        // authentication, because resetVariables does not clear it.
                        if(mPayType == PAYTYPE_PAY) {
                            requestOrderNo(mToken, String.valueOf(mPayAmount));
                        } else if(mPayType == PAYTYPE_REPEAL) {
                            startTrading();
                        } else {
                            mCallbackContext.error("未知错误，支付方式未知");
                            resetVariables();
                        }
                    }
                    break;

                default:
                    LogUtil.d(TAG, errorMsg.getErrorMsg());
                    mCallbackContext.error(errorMsg.getErrorMsg());
                    resetVariables();
                    break;

            }

        }
    };

    /**
     * Status 0 is success. Other statuses map to failure, exception, parameter-error or cancel
     * messages that carry the SDK's text. Every status ends in resetVariables.
     */
    private TradingStateCallback mTradingStateCallback = new TradingStateCallback() {

        @Override
        public void onTradingCallback(int status, JSONObject resultObj,
                                      Parcelable extension, ErrorMsg errorMsg) {
            LogUtil.d(TAG, "支付耗时:"+((new Date()).getTime()-mRequestDate.getTime()));
            // As in the auth callback, a request cleared by resetVariables is not answered.
            if(mCallbackContext == null) {
                LogUtil.d(TAG, "callbackcontext is null on tradingcallback");
                return;
            }
            switch (status) {
                case 0:
                    LogUtil.d(TAG, resultObj.toString());
                    // Example: a successful payment whose result holds tradeNo "T1" answers
                    // {"CbOrderNo":"T1","PaymentType":"1"}. A repeal instead adds OutTradeNo when
                    // the SDK returns outTradeNo, and it gets no PaymentType.
                    JSONObject result = new JSONObject();
                    try {
                        if(resultObj.has("tradeNo")) {
                            mCbOrderNo = resultObj.optString("tradeNo");
                            result.put("CbOrderNo", mCbOrderNo);
                        }
                        if(mPayType == PAYTYPE_REPEAL && resultObj.has("outTradeNo")) {
                            mOutTradeNo = resultObj.optString("outTradeNo");
                            result.put("OutTradeNo", mOutTradeNo);
                        }
                        if(mPayType == PAYTYPE_PAY) {
                            result.put("PaymentType", "1");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mCallbackContext.success(result);
                    break;
                case 1001:
                    LogUtil.d(TAG,
                            "支付失败，" + "errorCode:" + errorMsg.getErrorCode() + ": errorMsg:"
                                    + errorMsg.getErrorMsg());
                    mCallbackContext.error("支付失败:"+errorMsg.getErrorMsg());
                    break;
                case 1002:
                    LogUtil.d(TAG,
                            "支付异常，" + "errorCode:" + errorMsg.getErrorCode() + ": errorMsg:"
                                    + errorMsg.getErrorMsg());
                    mCallbackContext.error("支付异常:"+errorMsg.getErrorMsg());
                    break;
                case 1003:
                    LogUtil.d(TAG,
                            "支付参数错误，" + "errorCode:" + errorMsg.getErrorCode() + ": errorMsg:"
                                    + errorMsg.getErrorMsg());
                    mCallbackContext.error("支付参数错误:"+errorMsg.getErrorMsg());
                    break;
                default:
                    LogUtil.d(TAG,
                            "支付取消，"+"errorCode:" + errorMsg.getErrorCode() + ": errorMsg:"
                                    + errorMsg.getErrorMsg());
                    LogUtil.d(TAG, "status:" + status);
                    mCallbackContext.error("支付取消:"+errorMsg.getErrorMsg());
                    break;
            }

            // Runs after every status, so the next request starts without an order number or
            // callback context left over.
            resetVariables();
        }
    };

    @Override
    public void payOrder(JSONObject config, CallbackContext callbackContext) {
        registerCashBox();
        if (!mCashbox.checkPlugInstall()) {
            mCashbox.installApk();
            resetVariables();
            callbackContext.error("支付环境未安装");
            return;
        }

        mOrderNo = config.optString("OrderNo");
        if(StringUtil.isNullOrEmpty(mOrderNo)) {
            resetVariables();
            callbackContext.error("单号不能为空");
            return;
        }
        // optInt gives 0 when PayType is missing. Any value other than PAYTYPE_REPEAL is forced to
        // a payment.
        mPayType = config.optInt("PayType");
        if(mPayType != PAYTYPE_REPEAL) {
            mPayType = PAYTYPE_PAY;
        }
        if(mPayType == PAYTYPE_REPEAL) {
            mCbOrderNo = config.optString("CbOrderNo");
            if(StringUtil.isNullOrEmpty(mCbOrderNo)) {
                resetVariables();
                callbackContext.error("交易流水号不能为空");
                return;
            }
        }
        // Converted to cents and rounded, e.g. 10.5 becomes 1050 and 19.99 1999. A missing PayAmount
        // gives NaN, which rounds to 0 and is rejected below.
        mPayAmount = Math.round(config.optDouble("PayAmount")*100);
        if(mPayAmount <= 0) {
            resetVariables();
            callbackContext.error("交易金额必须为正数");
            return;
        }
        // The limits are in cents, so 10 to 10000 units. For example, 9.99 gives 999 and is
        // rejected, 10000.00 gives 1000000 and is accepted, and 10000.01 gives 1000001 and is
        // rejected.
        if(mPayAmount < 1000 || mPayAmount > 1000000) {
            resetVariables();
            callbackContext.error("交易金额必须在10~10000之间");
            return;
        }
        JSONObject boxconfig = config.optJSONObject(KEY_BOXCONFIG);
        if(boxconfig == null) {
            resetVariables();
            callbackContext.error("交易支付参数必须传入");
            return;
        }
        mAppCode = boxconfig.optString(KEY_APPCODE);
        mApiKey = boxconfig.optString(KEY_APIKEY);
        mMd5Salt = boxconfig.optString(KEY_MD5SALT);
        if(StringUtil.isNullOrEmpty(mAppCode) || StringUtil.isNullOrEmpty(mApiKey) || StringUtil.isNullOrEmpty(mMd5Salt)) {
            resetVariables();
            callbackContext.error("交易支付参数必须传入");
            return;
        }
        // Optional. When absent it is the empty string, and that empty value still goes into the
        // signed string.
        mCallbackUrl = boxconfig.optString(KEY_CALLBACKURL);
        mCallbackContext = callbackContext;
        LogUtil.d(TAG, "OrderNo:"+mOrderNo+", CbOrderNo="+mCbOrderNo+", payType:"+(mPayType==PAYTYPE_REPEAL? "撤销":"支付")+", payAmount="+mPayAmount);
        authAndPreOrder();
    }

    /**
     * Example: after an authentication at time t, a payOrder at t + 100 minutes reuses mToken
     * directly, while one at t + 151 minutes authenticates first and goes on from mAuthCallback.
     */
    private void authAndPreOrder() {
        if(mAuthDate == null || (new Date()).getTime() - mAuthDate.getTime() > mAuthTimeInterval) {
            mRequestDate = new Date();
            mCashbox.authWithAPIKey(mApiKey, mAuthCallback);
        } else {
            if(mPayType == PAYTYPE_PAY) {
                requestOrderNo(mToken, String.valueOf(mPayAmount));
            } else if (mPayType == PAYTYPE_REPEAL) {
                startTrading();
            } else {
                mCallbackContext.error("未知错误，支付方式未知");
                resetVariables();
            }
        }
    }

    /**
     * Builds the parameter string with its keys in alphabetical order. The sign is the MD5 of that
     * string with mMd5Salt appended, and the request sends the same string plus signType and sign.
     * The result comes back in onPostExecute on the main thread.
     */
    private void requestOrderNo(String token, String orderAmount) {
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        final String orderTime = format.format(new Date());
        mRequestDate = new Date();
        // The signature covers this exact string, so reordering, adding or changing any field
        // changes the sign.
        String signRequest = "_inputCharset=UTF-8&callbackUrl=" + mCallbackUrl + "&orderAmount=" + orderAmount + "&orderNo=" + mOrderNo + "&orderTime=" + orderTime + "&outTradeNo=" + mOrderNo + "&token=" + token;
        String sign = CryptUtil.encryptToMD5(signRequest + mMd5Salt);
        final String formalUrl = payUrl + mAppCode + "?"+signRequest+"&signType=MD5&sign="+sign;
        // Only the base URL and app code are logged, which keeps the token and sign out of the
        // log.
        final String logUrl = payUrl + mAppCode;
        AsyncTask<String, String, JSONObject> postRequest = new AsyncTask<String, String, JSONObject>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected JSONObject doInBackground(String... params) {
                StringBuffer sb = new StringBuffer();
                LogUtil.d(TAG, "request: "+logUrl);
                HttpURLConnection uc = null;
                try {
                    URL url = new URL(formalUrl);
                    uc = (HttpURLConnection) url
                            .openConnection();
                    uc.setConnectTimeout(10000);
                    uc.setReadTimeout(10000);
                    uc.setDoOutput(false);
                    uc.setRequestMethod("GET");
                    uc.setUseCaches(false);
                    InputStream in = new BufferedInputStream(
                            uc.getInputStream());
                    Reader rd = new InputStreamReader(in, "UTF-8");
                    int tempInchar;
                    while ((tempInchar = rd.read()) != -1) {
                        sb.append((char) tempInchar);
                    }
                    System.out.println(sb.toString());
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (uc != null) {
                        uc.disconnect();
                    }
                }
                String str = sb.toString();
                LogUtil.d(TAG, "return: "+str);
                JSONObject jsonObject = null;
                try {
                    if(!TextUtils.isEmpty(str)) {
                        jsonObject = new JSONObject(str);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return jsonObject;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObj) {
                super.onPostExecute(jsonObj);
                LogUtil.d(TAG, "预下单耗时:"+((new Date()).getTime()-mRequestDate.getTime()));
                // The context is null if checkEnv, clearOnExit or another reset cleared the
                // request while the HTTP call ran. The result is then dropped.
                if(mCallbackContext == null) {
                    LogUtil.d(TAG, "callbackcontext is null on preorder");
                    return;
                }
                if(jsonObj == null) {
                    mCallbackContext.error("支付返回数据格式不对");
                    resetVariables();
                    return;
                }
                // Only resultCode B0000 moves on to trading. B0008 also clears mAuthDate, so the
                // next payOrder authenticates again instead of reusing the cached token.
                if(TextUtils.equals(jsonObj.optString("resultCode"), "B0000")) {
                    startTrading();
                } else {
                    if(TextUtils.equals(jsonObj.optString("resultCode"), "B0008")) {
                        mAuthDate = null;
                    }
                    mCallbackContext.error("支付业务失败："+jsonObj.optString("errorDesc"));
                    resetVariables();
                }
            }

        };

        postRequest.execute();
    }

    /**
     * The serial number is passed only for a repeal, and the amount is in cents. The outcome
     * arrives through mTradingStateCallback.
     */
    private void startTrading() {
        mRequestDate = new Date();
        mCashbox.startTrading(mAppCode, mApiKey, mOrderNo, (mPayType == PAYTYPE_REPEAL? mCbOrderNo:null), mPayAmount, mPayType, 1, mTradingStateCallback);
    }

    /**
     * Lazily creates the single static SDK handle from the WebView's context. Later calls reuse it
     * until unRegisterCashBox.
     */
    private void registerCashBox() {
        if (mCashbox == null) {
            mCashbox = Cashbox.regist(webView.getContext());
        }
    }

    /**
     * Clears only per-request identity. mPayType, mPayAmount, the box config fields and the cached
     * token stay, and the next payOrder overwrites them. A null context makes pending callbacks
     * return without answering.
     */
    private void resetVariables() {
        mCallbackContext = null;
        isAuthOnly = false;
        mOrderNo = null;
        mCbOrderNo = null;
        mOutTradeNo = null;
    }

    /**
     * After this, registerCashBox creates a new handle. Clearing mAuthDate and mToken forces
     * authentication on the next payment.
     */
    private void unRegisterCashBox() {
        if (mCashbox != null) {
            mCashbox.unRegist();
            mCashbox.release();
            mCashbox = null;
        }
        resetVariables();
        mAuthDate = null;
        mToken = null;
    }

    /**
     * A fixed sample job: a double-size title, a rule, Chinese numerals, digits, a barcode of
     * 123456789 and a footer with blank lines. If adding an item throws, the error is logged and
     * the partly built job is returned.
     */
    private PrintJobInfo createPrintTest() {
        PrintJobInfo receiptTask = new PrintJobInfo();
        try {
            receiptTask.addPrintItemJobTask(new PrintItemJobInfo("    打印测试    \n",
                    new CharacterParams(2, 2)));
            receiptTask.addPrintItemJobTask(new PrintItemJobInfo("------------------------------\n",
                    new CharacterParams()));
            receiptTask.addPrintItemJobTask(new PrintItemJobInfo("  壹貳叁肆伍陸柒捌玖拾 \n",
                    new CharacterParams()));
            receiptTask.addPrintItemJobTask(new PrintItemJobInfo("  1234567890\n\n",
                    new CharacterParams()));
            receiptTask
                    .addPrintItemJobTask(new PrintItemJobInfo("123456789", new BarCodeParams()));
            receiptTask.addPrintItemJobTask(new PrintItemJobInfo(
                    "\n测试打印结束\n\n\n\n", new CharacterParams()));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return receiptTask;
    }

    @Override
    public void printTicket(final JSONArray args, final CallbackContext callbackContext) {
        if(args.length() == 0) {
            callbackContext.error("未传入票据信息");
            return;
        }
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                PrintManager printManager = (PrintManager) cordova.getActivity()
                        .getSystemService(PRINT_SERVICE_NAME);
                if (printManager != null) {
                    for (int i = 0; i < args.length(); i++) {
                        JSONArray datas = null;
                        try {
                            // A non-array element stops the loop with an error. Jobs built from
                            // earlier elements have already been submitted.
                            datas = args.getJSONArray(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogUtil.d(TAG, args.toString());
                            callbackContext.error("数据类型不对");
                            return;
                        }
                        PrintJobInfo receiptTask = new PrintJobInfo();
                        try {
                            for (int j = 0; j < datas.length(); j++) {
                                try {
                                    JSONObject data = datas.getJSONObject(j);
                                    // text and type are read for every item type. A missing one
                                    // raises JSONException and aborts the remaining jobs; size
                                    // is only read by text items and may be left out.
                                    String text = data.getString("text");
                                    int type = data.getInt("type");
                                    int size = data.optInt("size");
                                    // Any size except 2 becomes 1, so a missing size (0) prints at
                                    // normal size. A newline is appended so that each text item
                                    // takes its own line.
                                    if (type == PRINTTYPE_TEXT) { // 1 表示文本，2 表示图片，3 表示条码，4
                                        // 表示二维码
                                        if (size != 2) {
                                            size = 1;
                                        }
                                        text = text + "\n";

                                        receiptTask
                                                .addPrintItemJobTask(new PrintItemJobInfo(
                                                        text, new CharacterParams(size, size)));
                                    } else if (type == PRINTTYPE_QRCODE) {
                                        Bitmap qrImage = MposUtils.createQRImage(text);
                                        // A null image is skipped without any error.
                                        if (qrImage != null)
                                            receiptTask.addPrintItemJobTask(new PrintItemJobInfo(
                                                    qrImage, new GraphParams()));
                                    } else if (type == PRINTTYPE_BARCODE) {
                                        // Barcode text that StringUtil.isNumberString rejects is
                                        // skipped without any error. Item types with no branch
                                        // here are ignored too.
                                        if (StringUtil.isNumberString(text)) {
                                            receiptTask.addPrintItemJobTask(new PrintItemJobInfo(
                                                    text, new BarCodeParams()));
                                        }

                                    } else if (type == PRINTTYPE_IMAGEURL) {
                                        Bitmap image = MposUtils.createBitmapFromUrl(text);
                                        if (image != null) {
                                            receiptTask.addPrintItemJobTask(new PrintItemJobInfo(
                                                    image, new GraphParams()));
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    LogUtil.d(TAG, args.toString());
                                    callbackContext.error("数据类型不对");
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.d(TAG, "打印失败");
                            callbackContext.error("打印失败");
                            return;
                        }
                        // Two blank lines are added after each ticket, separating consecutive
                        // jobs.
                        receiptTask.addPrintItemJobTask(new PrintItemJobInfo("\n\n",
                                new CharacterParams()));
                        printManager.printLocaleJob(receiptTask,
                                mPrintCallback);
                    }
                    // Sent once every job has been submitted. Print results themselves only reach
                    // the log through mPrintCallback.
                    callbackContext.success();
                } else {
                    // The print service is looked up again here through the activity, so a missing
                    // service is reported even though execute already checked the device.
                    callbackContext.error("该机型不支持打印！");
                }
            }
        });

    }
}
