/*
 * Connects Cordova JavaScript calls to a point-of-sale terminal's device service and payment app.
 * execute first checks that the terminal's payment package is installed, then sends each action to
 * printing, payment or acknowledge-only handlers. Each print request binds the device service anew
 * and runs its printer calls on Cordova's thread pool. A listener counts down the queued print
 * jobs, and the static isPrinting flag makes a later request wait, for a bounded time, on an
 * earlier one. payOrder launches the payment activity with a request bundle, and onActivityResult
 * answers the stored callback. Static methods bind the service once to read the serial number and
 * card reader, then track swipes through shared static fields that JS polls.
 */
package com.caldalin.plugins;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lkl.cloudpos.aidl.AidlDeviceService;
import com.lkl.cloudpos.aidl.magcard.AidlMagCard;
import com.lkl.cloudpos.aidl.magcard.MagCardListener;
import com.lkl.cloudpos.aidl.magcard.TrackData;
import com.lkl.cloudpos.aidl.printer.AidlPrinter;
import com.lkl.cloudpos.aidl.printer.AidlPrinterListener;
import com.lkl.cloudpos.aidl.printer.PrintItemObj;
import com.lkl.cloudpos.aidl.system.AidlSystem;
import com.lkl.cloudpos.data.PrinterConstant;
import com.caldalin.bn.IPayDevice;
import com.caldalin.bn.LogUtil;
import com.caldalin.bn.MPOSApplication;
import com.caldalin.bn.StringUtil;

import im.fir.sdk.FIR;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields hold one pending payment between payOrder and onActivityResult. Static fields
 * hold process-wide device state shared by every plugin instance and by the static card methods.
 */
public class LklPos extends CordovaPlugin implements IPayDevice {
    /**
     * Set by each PrinterStateChangeListener constructor. It is cleared when that listener's job
     * count reaches zero or when a print call throws. Print requests poll it before sending jobs,
     * so a new request waits, up to a fixed time, while an earlier one is still printing.
     */
    private static boolean isPrinting = false; // 拉卡拉打印标识
    /**
     * Stays empty until the connection made by initDevice reads the serial number, and stays empty
     * if that read throws.
     */
    public static String DeviceNo = ""; // 拉卡拉设备号
    /**
     * Caches the package lookup so it runs once per process: -1 unchecked, 0 absent, 1 present.
     */
    private static int isLklPos = -1; // 是否为拉卡拉设备, -1:未检测

    /**
     * Set asynchronously when initDevice's connection arrives. The start and stop swipe methods do
     * nothing while it is null.
     */
    private static AidlMagCard magCardDev = null; // 刷卡设备
    private static Boolean m_searchCarding = false; // 记录当前是否在刷卡
    /**
     * Holds the masked number from the last successful swipe, or "0" after a track read failure.
     * getMagCardNum hands it out once and then empties it.
     */
    private static String m_lastCardNum = ""; // 存储上次有效刷到的卡号
    private static Date m_lastSearchTime = new Date(); // 最后一次获取到卡号的时间
    /**
     * Reported to JS as IsStop. It is true before any search and is set true again by every search
     * listener callback.
     */
    private static boolean m_isStop = true; // 当前是否已停止刷卡
    /**
     * Keeps startSearchMagCard from issuing a second searchCard while one is running. Each
     * listener outcome resets it so the next call can start.
     */
    private static boolean m_isStarted = false;

    private CallbackContext mCallbackContext = null;
    /**
     * Replaced by CbOrderNo on a cancel request, and after a successful result by the terminal's
     * trace number or a fresh UUID.
     */
    private String trade_no = UUID.randomUUID().toString();
    private String out_trade_no = UUID.randomUUID().toString();
	/**
	 * Normalized in payOrder to 1 or 3, then read again in onActivityResult to choose which
	 * response fields to fill.
	 */
	private int payType = 0; // 1:支付, 3:撤销/退货
	/**
	 * Echoed back to JS as OrderNo in the success response.
	 */
	private String orderNo = null;
	private double amount = 0;
	/**
	 * Decides both pay_tp and which proc_cd pair goes into the request bundle.
	 */
	private int paymentType = PAYMENTTYPE_BANK; // 1:银行卡, 其它:扫码

    /**
     * 拉卡拉扫码支付应用包名
     */
    private static final String LKL_PAY_PACKAGE_NAME = "com.lkl.cloudpos.payment";
    /**
     * 拉卡拉扫码支付应用入口
     */
    private static final String LKL_PAY_CLASS_NAME = "com.lkl.cloudpos.payment.activity.MainMenuActivity";

    // 拉卡拉服务相关常量
    private static final String LKL_SERVICE_ACTION = "lkl_cloudpos_mid_service";

    /**
     * Decides by whether the payment package is installed; a NameNotFoundException counts as
     * absent. The result is cached in the static field, so a package installed later in the same
     * process is not noticed.
     */
    public static boolean isLklPos() {
        if (isLklPos == -1) {
            try {
                PackageInfo lklPackage = MPOSApplication.CONTEXT.getPackageManager().getPackageInfo(LKL_PAY_PACKAGE_NAME, 0);
                isLklPos = lklPackage == null ? 0 : 1;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                isLklPos = 0;
            }
        }
        return isLklPos == 1;
    }

    // 拉卡拉硬件设备
    public static void initDevice() {
        // The fields are filled in the connection callback, not when initDevice returns, so
        // DeviceNo and magCardDev stay unset until the service connects. Nothing unbinds this
        // connection, which keeps the card reader handle usable for the swipe methods.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
            }

            @Override
            public void onServiceConnected(ComponentName arg0, IBinder service) {
                // asInterface wraps the raw binder in the device-service proxy. Its getters return
                // further binders, which are wrapped the same way for each subsystem.
                AidlDeviceService serviceManager = AidlDeviceService.Stub
                        .asInterface(service);
                try {
                    // If the serial number fails, the error goes to the log and crash reporter,
                    // and the card reader lookup below still runs.
                    AidlSystem aidlSystem = AidlSystem.Stub.asInterface(serviceManager.getSystemService());
                    DeviceNo = aidlSystem.getSerialNo();
                    LogUtil.d(TAG, "拉卡拉设别终端号为" + DeviceNo);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "拉卡拉终端号获取不到");
                    FIR.sendCrashManually(new Exception("拉卡拉终端号获取不到"));
                }
                try {
                    magCardDev = AidlMagCard.Stub.asInterface(serviceManager.getMagCardReader());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };

        // The bind result is not checked. If the service does not resolve to exactly one
        // component, DeviceNo and magCardDev are never set.
        bindService(connection);
    }

    /**
     * Resolves the action to an explicit component, because recent Android versions reject
     * implicit service intents in bindService. Returns false for a null connection, when no
     * service or several services match, or when the platform refuses the bind.
     */
    private static boolean bindService(ServiceConnection connection) {
        /*
         * 绑定拉卡拉service
		 */
        if (connection == null) {
            return false;
        }
        boolean flag = false;
        Intent intent = new Intent();
        intent.setAction(LKL_SERVICE_ACTION);
        // intent显式指定服务的pkg和cls
        PackageManager pm = MPOSApplication.CONTEXT.getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(intent, 0);
        // Exactly one match is required. With two candidates it returns false rather than pick
        // one.
        if(services != null && services.size() == 1){
            ResolveInfo service = services.get(0);
            String packageName = service.serviceInfo.packageName;
            String name = service.serviceInfo.name;
            ComponentName componentName = new ComponentName(packageName,name);
            intent.setComponent(componentName);
            // BIND_AUTO_CREATE starts the service if needed. onServiceConnected is delivered later
            // on the main thread, not inside this call.
            flag = MPOSApplication.CONTEXT.bindService(intent, connection,
                    Context.BIND_AUTO_CREATE);
        }
        return flag;
    }

	/**
	 * The action name is lower-cased first, so "PrintTicket" and "printticket" both match.
	 * Returning true tells Cordova the action was handled, even when the callback got an error;
	 * only unknown actions return false. On a non-terminal device every action, known or not, gets
	 * the error and true.
	 */
	@Override
	public boolean execute(String action, JSONArray data,
                           CallbackContext callbackContext) {
        if(!isLklPos()) {
            callbackContext.error("非拉卡拉设备, 无法处理请求");
            return true;
        }

        boolean result = true;
        switch (action.toLowerCase()) {
            case "checkenv":
                checkEnv(callbackContext);
                break;
            case "printtest":
                printTest(callbackContext);
                break;
            case "printticket":
                // Only checks that the outer array is not empty; printTicket parses the nested
                // arrays.
                if(data.length() > 0) {
                    printTicket(data, callbackContext);
                } else {
                    LogUtil.d(TAG, "没有传入打印数据");
                    callbackContext.error("没有传入打印数据");
                }
                break;
            case "payorder":
                if(data.length() > 0) {
                    try {
                        // Only the first element is read as the order object. A non-object in that
                        // slot lands in the catch.
                        JSONObject orderInfo = data.getJSONObject(0);
                        payOrder(orderInfo, callbackContext);
                    } catch (JSONException e) {
                        LogUtil.d(TAG, e.getLocalizedMessage());
                        callbackContext.error("解析配置信息失败");
                    }
                } else {
                    LogUtil.d(TAG, "没有传入配置信息");
                    callbackContext.error("没有传入配置信息");
                }
                break;
            case "clearonexit":
                clearOnExit(callbackContext);
                break;
            default:
                result = false;
        }

		return result;
	}

    /**
     * Binds a fresh connection, then on a pool thread checks the printer and waits up to 20 x 300
     * ms (6 s) for an earlier print. It then sends two text blocks and a barcode through one
     * listener sized 3, so JS hears success only after all three report.
     */
    @Override
    public void printTest(final CallbackContext callbackContext) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
            }

            @Override
            public void onServiceConnected(ComponentName arg0,
                                           final IBinder service) {
                // Captured so the pool thread can unbind this same connection once its calls are
                // made.
                final ServiceConnection printConnection = this;
                // The printer binder calls run here, off the main thread that delivered
                // onServiceConnected.
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        AidlDeviceService serviceManager = AidlDeviceService.Stub
                                .asInterface(service);
                        AidlPrinter printerDev;
                        try {
                            printerDev = AidlPrinter.Stub.asInterface(serviceManager.getPrinter());
                            if(checkPrintState(printerDev, callbackContext)) {
                                int delayTimes = 0;
                                // If the earlier print is still running after the wait, the loop
                                // ends and this request prints anyway.
                                while(isPrinting) {
                                    if(delayTimes++ < 20) {
                                        Thread.sleep(300);
                                    } else {
                                        break;
                                    }
                                }

                                // Creating the listener sets isPrinting to true before any job is
                                // sent, so requests that arrive meanwhile wait on this one.
                                AidlPrinterListener.Stub listener = new PrinterStateChangeListener(callbackContext, 3);
                                List<PrintItemObj> printItems = new ArrayList<PrintItemObj>() {{
                                    add(new PrintItemObj("打印测试", 24, false, PrintItemObj.ALIGN.CENTER));
                                    add(new PrintItemObj("------------------------------"));
                                    add(new PrintItemObj("  壹貳叁肆伍陸柒捌玖拾 "));
                                    add(new PrintItemObj("  1234567890"));
                                    add(new PrintItemObj(""));
                                }};

                                printerDev.printText(printItems, listener);
                                printerDev.printBarCode(-1, 100, -1, 72, "1234567890", listener);
                                printItems = new ArrayList<PrintItemObj>() {{
                                    add(new PrintItemObj(""));
                                    add(new PrintItemObj("测试打印结束"));
                                    add(new PrintItemObj(""));
                                    add(new PrintItemObj(""));
                                    add(new PrintItemObj(""));
                                }};
                                printerDev.printText(printItems, listener);
                            }
                        } catch (Exception e) {
                            // Clears the shared flag so later requests do not wait on jobs that
                            // never ran.
                            isPrinting = false;
                            e.printStackTrace();
                            callbackContext.error("打印失败: " + e.getLocalizedMessage());
                        } finally {
                            // The job's calls are made: its binding is released.
                            MPOSApplication.CONTEXT.unbindService(printConnection);
                        }
                    }
                });
            }
        };

        // When this is false onServiceConnected will not run, so this error is the only answer JS
        // receives.
        boolean flag = bindService(connection);
        if (!flag) {
            callbackContext.error("无法连接打印服务!");
        }
    }

    /**
     * Only acknowledges; reaching this point already means execute found the terminal package.
     */
    @Override
    public void checkEnv(CallbackContext callbackContext) {
        callbackContext.success();
    }

    /**
     * 打印小票
     *
     * @param data            待打印数据
     * @param callbackContext js回调
     */
    @Override
    public void printTicket(final JSONArray data, final CallbackContext callbackContext) {
        // Expects an array of tickets, each an array of {text, type, size} items. Items are
        // grouped into print jobs: a run of text lines forms one job, and each QR code, barcode or
        // image is its own job, so the listener can count completions per job.
        if(data == null || data.length() == 0) {
            callbackContext.error("未传入打印数据");
            return;
        }

        // 绑定服务用于获取打印设备
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
            }

            @Override
            public void onServiceConnected(ComponentName arg0, final IBinder service) {
                final ServiceConnection printConnection = this;
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        AidlDeviceService serviceManager = AidlDeviceService.Stub
                                .asInterface(service);
                        AidlPrinter printerDev;
                        try {
                            printerDev = AidlPrinter.Stub.asInterface(serviceManager.getPrinter());
                            if(checkPrintState(printerDev, callbackContext)) {
                                JSONArray printArray = null;

                                // 每个元素都为一个打印任务, 包含文本、图片、二维码等
                                ArrayList<Object> printJobList = new ArrayList<>();
                                for(int x=0; x< data.length(); x++) {
                                    ArrayList<PrintItemObj> textArrayList = new ArrayList<>();
                                    int prevLinePrintType = 0; // 记录上行打印类型 0: 空, 1:文本, 2:图片, 4:二维码, 3:条码
                                    printArray = data.getJSONArray(x);
                                    for(int y=0; y<printArray.length(); y++) {
                                        JSONObject printItem = printArray.getJSONObject(y);
                                        String text = printItem.optString("text");
                                        int type = printItem.optInt("type"); // 1:文本, 2:图片, 3:条码, 4:二维码
                                        int size = printItem.optInt("size"); // 2:大, 其它:小
                                        // Any size other than 2 becomes 1 and prints in the
                                        // default font. Size 2 prints at font size 24.
                                        size = size == 2 ? 2 : 1;

                                        // The first item sets the previous type, so the split
                                        // check below never fires on it.
                                        if(prevLinePrintType == 0) {
                                            prevLinePrintType = type;
                                        }

                                        // 将本次的打印行与上次打印行不是同类型(普通文本或图片或条码/二维码)的分割打印
                                        if(textArrayList.size() > 0 && prevLinePrintType == PRINTTYPE_TEXT && prevLinePrintType != type) {
                                            printJobList.add(textArrayList);
                                            textArrayList = new ArrayList<>();
                                        }
                                        prevLinePrintType = type;

                                        if (type == PRINTTYPE_TEXT) { // 文本
                                            if (size == 1) {
                                                textArrayList.add(new PrintItemObj(text));
                                            } else {
                                                textArrayList.add(new PrintItemObj(text, 24));
                                            }
                                        } else if(type == PRINTTYPE_QRCODE) { // 二维码
                                            // A QR code that fails to render is dropped, so it is
                                            // neither printed nor counted.
                                            Bitmap bitmap = MposUtils.createQRImage(text, QR_WIDTH, QR_HEIGHT);
                                            if(bitmap != null) { // 如果生成图片成功则作为一个打印任务
                                                printJobList.add(bitmap);
                                            }
                                        } else if(type == PRINTTYPE_BARCODE) { // 条码
                                            printJobList.add(text);
                                        } else if(type == PRINTTYPE_IMAGEURL){ // 图片
                                            // Built from the item text on this pool thread. A null
                                            // result skips the image without adding a job.
                                            Bitmap bitmap = MposUtils.createBitmapFromUrl(text);
                                            if(bitmap != null) { // 如果生成图片成功则作为一个打印任务
                                                printJobList.add(bitmap);
                                            }
                                        }
                                    }

                                    // Flushes the text run that no type change closed. This runs
                                    // once per ticket, so text never merges across tickets.
                                    if(prevLinePrintType == PRINTTYPE_TEXT && textArrayList.size() > 0) {
                                        // 处理最后一段文本打印
                                        printJobList.add(textArrayList);
                                    }
                                }

                                // Waits at most 40 x 500 ms (20 s) for an earlier request to clear
                                // isPrinting, then prints regardless.
                                int delayTimes = 0;
                                while(isPrinting) {
                                    if(delayTimes++ < 40) {
                                        LogUtil.d(TAG, "is printing, delayed.");
                                        Thread.sleep(500);
                                    } else {
                                        break;
                                    }
                                }

                                LogUtil.d(TAG, "打印任务数量：" + printJobList.size());

                                // Sized to the job count, so the JS callback fires once, after the
                                // last job's onPrintFinish or onError.
                                PrinterStateChangeListener listener = new PrinterStateChangeListener(callbackContext, printJobList.size());
                                for(Object task : printJobList) {
                                    // Dispatch is by exact runtime class: ArrayList for a text
                                    // run, Bitmap for a QR code or image, String for a barcode.
                                    if(task.getClass() == ArrayList.class) { // 普通文本打印
                                        printerDev.printText((List) task, listener);
                                    } else if(task.getClass() == Bitmap.class) { // 图片打印
                                        // 会自动根据图像大小和打印机宽度做转换
                                        printFixedImage((Bitmap) task, printerDev, listener);
                                    } else if(task.getClass() == String.class) { // 打印条码
                                        printerDev.printBarCode(-1, 100, -1, 72, (String) task, listener);
                                    }
                                }
                                // With no job, no printer callback comes: the ticket ends here.
                                if(printJobList.isEmpty()) {
                                    listener.checkFinishState();
                                }
                            }
                        } catch (RemoteException e) {
                            isPrinting = false;
                            e.printStackTrace();
                            callbackContext.error("打印失败: " + e.getLocalizedMessage());
                        } catch (JSONException e) {
                            isPrinting = false;
                            e.printStackTrace();
                            callbackContext.error("打印失败,数据类型不对: " + e.getLocalizedMessage());
                        } catch (Exception e) {
                            isPrinting = false;
                            e.printStackTrace();
                            callbackContext.error("未知错误：" + e.getLocalizedMessage());
                        } finally {
                            // The job's calls are made: its binding is released.
                            MPOSApplication.CONTEXT.unbindService(printConnection);
                        }
                    }
                });
            }
        };

        boolean flag = bindService(connection);
        if(!flag) {
            callbackContext.error("无法连接打印服务!");
        }
    }

    /**
     * Validates the order, stores it in instance fields, and launches the payment app for a
     * result. The JS callback is answered later in onActivityResult, not here.
     */
    @Override
    public void payOrder(JSONObject orderInfo, CallbackContext callbackContext) {
        // 获取金额
        amount = orderInfo.optDouble("PayAmount");
        // optDouble returns NaN for a missing or non-numeric PayAmount, so this test rejects those
        // as well as zero and negative amounts.
        if(Double.isNaN(amount) || amount<=0) {
            callbackContext.error("金额错误，请重新输入");
            return;
        }

        // 获取订单号
        orderNo = orderInfo.optString("OrderNo");
        if(TextUtils.isEmpty(orderNo)) {
            callbackContext.error("订单号不能为空");
            return;
        }

        payType = orderInfo.optInt("PayType");
        // 如果值不为3，则强制等于1
        payType = payType == PAYTYPE_REPEAL ? PAYTYPE_REPEAL : PAYTYPE_PAY;

        // A cancel or refund needs the earlier trace number. A plain payment leaves trade_no as it
        // was.
        if(payType == PAYTYPE_REPEAL) {
            trade_no = orderInfo.optString("CbOrderNo");
            if(StringUtil.isNullOrEmpty(trade_no)) {
                callbackContext.error("交易流水号不能为空");
                return;
            }
        }

		// Any PaymentType other than 1, including a missing one read as 0, is sent as a scan-code
		// transaction.
		paymentType= orderInfo.optInt("PaymentType");
        // Formats the current local time as 14 digits, from year down to second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String time_stamp = sdf.format(new Date());
        // Only one callback is held, so a later payOrder replaces the one kept here.
        mCallbackContext = callbackContext; // 为了使onActivityResult时能访问到回调
        Intent intent = new Intent();
        ComponentName comp = new ComponentName(
                LKL_PAY_PACKAGE_NAME, LKL_PAY_CLASS_NAME);
        intent.setComponent(comp);
        Bundle bundle = new Bundle();
        bundle.putString("proc_tp", "00");// (消费交易传入00)
        if(paymentType==PAYMENTTYPE_BANK){
            bundle.putString("pay_tp", VALUE_PAY_TP_BANK_CARD); // 0: 银行卡 1:扫码
        }else{
            bundle.putString("pay_tp", VALUE_PAY_TP_SCAN_CODE); // 0: 银行卡 1:扫码
        }
        bundle.putString("msg_tp", VALUE_MSG_TP_REQUEST); // 0200:请求 0210:返回
        if(paymentType == PAYMENTTYPE_BANK) {// 银行卡交易
            // For example, PaymentType 2 with PayType 3 sends pay_tp "1" and proc_cd "680000".
            // PaymentType 1 with PayType 1 sends "0" and "000000".
            bundle.putString("proc_cd", payType == PAYTYPE_REPEAL ? VALUE_PROC_CD_UNIONPAY_CANCEL : VALUE_PROC_CD_UNIONPAY);
        } else { // 扫码交易
            bundle.putString("proc_cd", payType == PAYTYPE_REPEAL ? VALUE_PROC_CD_SCAN_CODE_CANCEL : VALUE_PROC_CD_SCAN_CODEPAY);
        }
        bundle.putString("appid", cordova.getActivity().getPackageName());// 调起方appid
        bundle.putString("time_stamp", time_stamp); // 时间戳已拉卡拉对账查询使用
        // String.valueOf of a double, so 12.5 is sent as "12.5" and 10 as "10.0".
        bundle.putString("amt", String.valueOf(amount));
        bundle.putString("order_no", orderNo);
        // The order number is sent as both order_no and order_info.
        bundle.putString("order_info", orderNo);
        intent.putExtras(bundle); // 添加应传及预留字段
        // Passing this plugin routes the result back to its onActivityResult, tagged with
        // REQUEST_CODE.
        cordova.startActivityForResult(this, intent, REQUEST_CODE);
    }

    /**
     * Only results with REQUEST_CODE are handled. An OK result with extras builds a response from
     * the transaction detail JSON. An OK result without extras, a cancel, or any other code goes
     * to the error callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) { // 交易成功
                Bundle b = data.getExtras();
                if(b != null) {
                    // 交易明细
                    String txnDetail = b.getString(KEY_TRAN_DETAIL);
                    // Cleared first, so a missing or unparsable detail falls through to the UUID
                    // below instead of keeping the value the request sent.
                    trade_no = "";
                    if (!StringUtil.isNullOrEmpty(txnDetail)) {
                        JSONObject txnDetailJSON = null;
                        try {
                            txnDetailJSON = new JSONObject(txnDetail);
                            // 交易流水号
                            trade_no = txnDetailJSON.getString("systraceno");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    JSONObject respJsonObj = new JSONObject();
                    try {
                        if(StringUtil.isNullOrEmpty(trade_no)) {
                            // A random UUID is used when the terminal gives no trace number, so
                            // the response field is never empty.
                            trade_no = UUID.randomUUID().toString();
                        }
                        // A cancel reports the trace number as OutTradeNo. A payment reports it as
                        // CbOrderNo together with PaymentType.
                        if(payType == PAYTYPE_REPEAL) {
                            respJsonObj.put("OutTradeNo", trade_no);
                        } else {
                            // Maps the terminal's pay_tp to the response code: "1"→2, "2"→3,
                            // "4"→4, "5"→5. A missing value or any other, including "0", gives 1.
                            String pay_tp = b.getString(KEY_PAY_TP);
                            if(StringUtil.isNullOrEmpty(pay_tp)) {
                                respJsonObj.put("PaymentType", "1");
                            } else if (pay_tp.equals("1")) {
                                respJsonObj.put("PaymentType", "2");
                            } else if (pay_tp.equals("2")) {
                                respJsonObj.put("PaymentType", "3");
                            } else if (pay_tp.equals("4")) {
                                respJsonObj.put("PaymentType", "4");
                            } else if (pay_tp.equals("5")) {
                                respJsonObj.put("PaymentType", "5");
                            } else {
                                respJsonObj.put("PaymentType", "1");
                            }
                            respJsonObj.put("CbOrderNo", trade_no);
                        }
                        respJsonObj.put("OrderNo", orderNo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Sent even if a put failed, carrying whatever fields were filled before the
                    // failure.
                    mCallbackContext.success(respJsonObj);
                } else {
                    mCallbackContext.error("交易成功，但由于拉卡拉收单应用版本太低，无法匹配示例收银版本，请进入拉卡拉商店升级拉卡拉收单");
                    FIR.sendCrashManually(new Exception("拉卡拉收单版本过低"));
                    LogUtil.e(TAG, "拉卡拉收单版本过低");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancel may arrive without data. When the reason extra is present, it replaces
                // the default text.
                Bundle extras = data == null ? null : data.getExtras();
                mCallbackContext.error(extras == null ? "交易取消" : extras.getString("reason", "交易取消"));
            } else {
                //交易失败原因
                Bundle extras = data == null ? null : data.getExtras();
                mCallbackContext.error(extras == null ? "交易失败" : extras.getString("reason", "交易失败"));
            }
        }
    }

    /**
     * Nothing is held for release here, so it only acknowledges.
     */
    @Override
    public void clearOnExit(CallbackContext callbackContext) {
        callbackContext.success();
    }

	/**
	 *
	 * @param aidlPrinter 打印机服务
	 * @param callbackContext js回调
	 * @return 打印机状态正常时返回true
	 */
	private boolean checkPrintState(AidlPrinter aidlPrinter, CallbackContext callbackContext) {
		// Each false return has already sent an error to JS, so callers simply stop. Only the
		// normal state passes, and any other state or a remote failure counts as an error.
		if(aidlPrinter == null) {
			callbackContext.error("获取打印服务出错，请稍后重试");
			return false;
		}

		try {
			int state = aidlPrinter.getPrinterState();
			if(state == PrinterConstant.PrinterState.PRINTER_STATE_NORMAL) {
				return true;
			} else if(state == PrinterConstant.PrinterState.PRINTER_STATE_NOPAPER) {
				callbackContext.error("打印机缺纸，请处理");
				return false;
			} else {
				callbackContext.error("打印机未知错误，请稍后重试");
				return false;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			callbackContext.error("获取打印机状态出错，请稍后重试");
			return false;
		}
	}

    /**
     * 开始刷卡
     *
     * - 设置60秒超时
     * - 使用m_isStarted防止重复开始
     */
    public static void startSearchMagCard() {
        // Does nothing until initDevice has obtained the reader. The listener callbacks arrive on
        // a binder thread and only update the static fields that getMagCardNum reads.
        if (magCardDev != null) {
            try {
                if(!m_isStarted) {
                    m_isStarted = true;
                    m_isStop = false;
                    magCardDev.searchCard(60 * 1000, new MagCardListener.Stub() {
                        public void onTimeout() throws RemoteException {
                            m_isStop = true;
                            m_isStarted = false;
                        }

                        public void onSuccess(TrackData trackData)
                                throws RemoteException {
                            // 卡号
                            m_lastCardNum = getRMSCardNum(trackData
                                    .getCardno());
                            m_lastSearchTime = new Date();
                            m_isStop = true;
                            m_isStarted = false;
                        }

                        public void onGetTrackFail() throws RemoteException {
                            m_isStop = true;
                            m_isStarted = false;
                            // "0" marks a failed track read. getMagCardNum passes it to JS as
                            // CardNum if polled within a second.
                            m_lastCardNum = "0";
                            m_lastSearchTime = new Date();
                        }

                        public void onError(int i) throws RemoteException {
                            m_isStop = true;
                            m_isStarted = false;
                        }

                        public void onCanceled() throws RemoteException {
                            m_isStop = true;
                            m_isStarted = false;
                        }
                    });
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 脱敏
     *
     * @param orgNum 原卡号
     * @return String 脱敏后的卡号
     */
    private static String getRMSCardNum(String orgNum) {
        // Keeps the card characters at positions where the mask has '1' and drops the rest. For
        // example, mask "110011" with card "622848" gives "6248". Mask positions past the card's
        // end are ignored. With no mask or no number, the input is returned unchanged.
        String maskNum = orgNum;
        if (!StringUtil.isNullOrEmpty(MposUtils.MagcardMaskNumber)
                && !StringUtil.isNullOrEmpty(orgNum)) {
            maskNum = "";
            char[] chars = MposUtils.MagcardMaskNumber.toCharArray();
            char[] charOrgNums = orgNum.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (charOrgNums.length >= (i + 1) && chars[i] == '1') {
                    maskNum += String.valueOf(charOrgNums[i]);
                }
            }
        }
        return maskNum;
    }

    /**
     * 停止刷卡
     */
    public static void stopSearchMagCard() {
        // Only asks the reader to stop. The status fields are left to the search listener's
        // callbacks.
        if (magCardDev != null) {
            try {
                magCardDev.stopSearch();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取最近刷到的卡号及刷卡状态
     * @return CardNum: 1秒内刷到的卡号, IsStop: 是否已停止刷卡
     */
    public static JSONObject getMagCardNum() {
        // A swipe is handed out at most once, and only within 1000 ms of its read. For example, a
        // poll 400 ms after the read returns the number and empties it, while a poll 1500 ms after
        // returns "" and leaves the stored number in place.
        JSONObject resObj = null;
        try {
            resObj = new JSONObject();
            String cardNum = "";
            if (!StringUtil.isNullOrEmpty(m_lastCardNum)) {
                long lastReadTime = 0;   // 获取到卡时间与当前时间差
                try {
                    lastReadTime = (new Date()).getTime()
                            - m_lastSearchTime.getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (lastReadTime < 1000) {
                    cardNum = m_lastCardNum;
                    m_lastCardNum = "";
                }
            }
            resObj.put("CardNum", cardNum);
            resObj.put("IsStop", m_isStop);
        } catch (JSONException e) {
            // 忽略, 返回已填充的部分
        }
        return resObj;
    }

	/**
	 * 打印固定大小图片
	 * @param bitmap 图片
	 * @param printerDev 打印机
	 * @throws RemoteException
	 */
	private void printFixedImage(Bitmap bitmap, AidlPrinter printerDev, PrinterStateChangeListener listener) throws RemoteException {
		// Only the dimensions passed to printBmp are scaled; the same bitmap object is handed
		// over.
		if(bitmap != null) {
			FixedBmpSize fixedBmpSize = new FixedBmpSize(bitmap);
			printerDev.printBmp(-1, fixedBmpSize.width, fixedBmpSize.height, bitmap, listener);
		}
	}

	/**
	 * Fits the longer side into 360 while keeping the aspect ratio. For example, 720x480 becomes
	 * 360x240, 300x900 becomes 120x360, and a square 500x500 becomes 360x360. Images with both
	 * sides within 360 keep their size.
	 */
	private class FixedBmpSize {
		public int width;
		public int height;

		// 根据照片建立固定大小的图片尺寸
		public FixedBmpSize(Bitmap bitmap) {
			if(bitmap != null) {
				width = bitmap.getWidth();
				height = bitmap.getHeight();

				if(width > MAX_IMAGE_WIDTH && width >= height) {
					float ratio = MAX_IMAGE_WIDTH / (float) width;
					width = MAX_IMAGE_WIDTH;
					// The cast truncates, so a height of 481 at ratio 0.5 becomes 240.
					height = (int)(height * ratio);
				} else if (height > MAX_IMAGE_WIDTH && height > width) {
					float ratio = MAX_IMAGE_WIDTH / (float) height;
					height = MAX_IMAGE_WIDTH;
					width = (int)(width * ratio);
				}
			}
		}

		@Override
		public String toString() {
			return "w:" + width + ", h:" + height;
		}
	}

	/**
	 * 打印状态监听类
	 */
	private class PrinterStateChangeListener extends AidlPrinterListener.Stub {
		/**
		 * One listener serves every job of a request. taskCount counts down once per finished job
		 * and failedCount records errors, so JS receives exactly one success or error when the
		 * count reaches zero.
		 */
		private int taskCount = 0;
		private int failedCount = 0;
		private CallbackContext callbackContext = null;

		public PrinterStateChangeListener(CallbackContext callbackContext, int taskCount) {
			this.callbackContext = callbackContext;
			this.taskCount = taskCount;
			// Set per request here. It is cleared in checkFinishState when this listener's count
			// reaches zero.
			isPrinting = true;
		}

		/**
		 * 检测全部打印任务是否结束
		 * 成功与失败都会被调用，因此只要进行了回调就表示打印任务完成了，成功与否由打印任务内的失败计数决定
		 */
		private void checkFinishState() {
			// Finishes only on an exact zero. A request with no jobs starts at zero and finishes
			// as soon as this is called. A single failed job turns the whole request into an
			// error.
			if(callbackContext != null && taskCount == 0) {
				isPrinting = false;
				
				if(failedCount == 0) {
					callbackContext.success();
				} else {
					callbackContext.error("打印失败");
				}
			}
		}

		@Override
		public void onError(int error) throws RemoteException {
			// The failure is counted before the finish check, so the final result reports it.
			failedCount++;
			taskCount--;
			checkFinishState();
		}

		@Override
		public void onPrintFinish() throws RemoteException {
			taskCount--;
			checkFinishState();
		}
	}

	
	// 拉卡拉打印纸宽度
	private static final int MAX_IMAGE_WIDTH = 360;
	// 拉卡拉条码
	private static final int MAX_BARCODE_LENGTH = 10;
	// 拉卡拉二维码宽度
	private static final int QR_WIDTH = 360;
	// 拉卡拉二维码高度
	private static final int QR_HEIGHT = 360;

	/**
	 * Matches the code passed to startActivityForResult. onActivityResult ignores results with any
	 * other code.
	 */
	public static final int REQUEST_CODE = 195494676;
    private static final String TAG = "LklPos";

	/**
	 * payOrder tests only for 1; every other value takes the scan-code branch.
	 */
	private static final int PAYMENTTYPE_BANK  = 1; // 银行
	private static final int PAYMENTTYPE_SCAN_CODE = 2; // 二维码

	/**
	 * 第三方appid
	 */
	private static final String KEY_APPID = "appid";
	/**
	 * 消费类型
	 */
	private static final String KEY_PROC_TP = "proc_tp";
	/**
	 * 支付方式
	 */
	private static final String KEY_PAY_TP = "pay_tp";
	/**
	 * 消息类型
	 */
	private static final String KEY_MSG_TP = "msg_tp";
	/**
	 * 交易处理码
	 */
	private static final String KEY_PROC_CD = "proc_cd";
	/**
	 * 交易时间
	 */
	private static final String KEY_TIME_STAMP = "time_stamp";
	/**
	 * 订单金额
	 */
	private static final String KEY_AMT = "amt";
	/**
	 * 订单号
	 */
	private static final String KEY_ORDER_NO = "order_no";
	/**
	 * 订单详情
	 */
	private static final String KEY_ORDER_INFO = "order_info";
	/**
	 * 定额
	 */
	private static final String KEY_RESERVE = "reserve";

	/* Result  */
	/**
	 * 失败原因
	 */
	private static final String KEY_REASON = "reason";
	
	/**
	 * 交易明细
	 */
	private static final String KEY_TRAN_DETAIL = "txndetail";
	
	/* Code */
	/**
	 * 消费：00
	 */
	private static final String VALUE_PROC_TP_CONSUMPTION = "00";
	/**
	 * 预授权：01
	 */
	private static final String VALUE_PROC_TP_PREAUTHORISED = "01";

	/**
	 * 银行卡：0
	 */
	private static final String VALUE_PAY_TP_BANK_CARD = "0";
	/**
	 * 扫码：1
	 */
	private static final String VALUE_PAY_TP_SCAN_CODE = "1";
	/**
	 * 银联钱包：3
	 */
	private static final String VALUE_PAY_TP_UNIONPAY_WALLET = "3";

	/**
	 * 消息类型
	 * 请求：0200
	 * 返回：0210
	 */
	private static final String VALUE_MSG_TP_REQUEST = "0200";
	private static final String VALUE_MSG_TP_RESPONSE = "0210";
	/**
	 * 交易处理码
	 * 消费（扫码）：660000
	 * 消费（银行卡）：000000
	 * 撤销（扫码）：680000
	 * 退货（银行卡）：200000
	 */
	private static final String VALUE_PROC_CD_SCAN_CODEPAY = "660000";
	private static final String VALUE_PROC_CD_UNIONPAY = "000000";
	private static final String VALUE_PROC_CD_SCAN_CODE_CANCEL = "680000";
	private static final String VALUE_PROC_CD_UNIONPAY_CANCEL = "200000";
}
