/*
 * A Cordova plugin that maps JavaScript actions onto a payment terminal's printer SDK, but only
 * after the device has been recognised as the supported model. isLandicorp identifies the model
 * from system properties and caches a positive result. initDevice logs in to the device service
 * and sets canSupportPrint from the printer status, and printTest depends on that flag. printTest
 * and printTicket each build a Printer.Progress: its doPrint lays out text, codes and images, and
 * its onFinish or onCrash answers the callback later. Payment requests are always refused, and
 * clearOnExit logs out of the device service.
 */
package com.caldalin.plugins;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;
import com.landicorp.android.eptapi.utils.ImageTransformer;
import com.landicorp.android.eptapi.utils.QrCode;
import com.caldalin.bn.IPayDevice;
import com.caldalin.bn.LogUtil;
import com.caldalin.bn.MPOSApplication;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 联迪设备打印插件
 */
public class Landicorp extends CordovaPlugin implements IPayDevice {
    private static final String TAG = "Landicorp";
    private static final float FONT_SIZE_NORMAL = 24F;
    private static final float FONT_SIZE_LARGE = 40F;
    /**
     * Set to the device serial by isLandicorp when detection succeeds; otherwise it stays empty.
     */
    public static String DeviceNo = "";
    /**
     * 打印队列池
     */
    private static ExecutorService printPool = Executors.newSingleThreadExecutor();

    /**
     * Detection cache. -1 means not yet decided or not detected, and 1 means detected; no other
     * value is ever stored, so a failed detection is tried again on every call.
     */
    private static int isLandicorp = -1;

    /**
     * Set only by initDevice, and only when the printer reports status 0; it is never reset to
     * false here.
     */
    public static boolean canSupportPrint = false;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        if (!isLandicorp()) {
            callbackContext.error("非商联迪设备, 无法处理请求");
            return true;
        }
        // Actions are matched case-insensitively, so "printTicket" and "PRINTTICKET" both reach
        // the printticket case.
        switch (action.toLowerCase()) {
            case "payorder":
                callbackContext.error("设备不支持支付！");
                return true;
            case "checkenv":
                checkEnv(callbackContext);
                break;
            case "printtest":
                printTest(callbackContext);
                break;
            case "printticket":
                // An empty argument array is rejected here before printTicket runs; printTicket
                // repeats the check for callers that skip execute.
                if (args.length() > 0) {
                    printTicket(args, callbackContext);
                } else {
                    LogUtil.d(TAG, "没有传入打印数据");
                    callbackContext.error("没有传入打印数据");
                }
                break;
            case "clearonexit":
                clearOnExit(callbackContext);
                return true;
            // Returning false tells Cordova that the action is not handled by this plugin.
            default:
                return false;
        }
        return true;
    }

    /**
     * 是否为商联迪设备
     */
    public static boolean isLandicorp() {
        // Only the undecided state triggers the property lookups; once 1 is stored, later calls
        // return at once without touching system properties.
        if (isLandicorp == -1) {
            if (isLandicorpBrand()) {
                String sn = getMSN();
                // A matching product name is not enough: the serial must also be non-empty, and
                // only then are DeviceNo and the cache set.
                if (!TextUtils.isEmpty(sn)) {
                    DeviceNo = sn;
                    isLandicorp = 1;
                }
            }
        }

        return isLandicorp == 1;
    }

    /**
     * 获取设备序列号
     */
    public static String getMSN() {
        String serial = null;
        try {
            // SystemProperties is not part of the public Android API, so its static get is reached
            // by reflection; any failure leaves serial null.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serial;
    }

    /**
     * 判断系统属性 ro.product.name 是否为 APOS A8
     */
    private static boolean isLandicorpBrand() {
        boolean isLandicorpBrand = false;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String brand = (String) get.invoke(c, "ro.product.name");
            // A null property value or any reflection error lands in the catch and yields false,
            // so an unreadable name is treated as a different model.
            isLandicorpBrand = brand.equals("APOS A8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isLandicorpBrand;
    }


    /**
     * 获取设备的品牌
     */
    public static String getLandicorpBrand() {
        String brand = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // Unlike isLandicorpBrand, this returns the raw product name, or an empty string when
            // the lookup throws.
            brand = (String) get.invoke(c, "ro.product.name");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return brand;
    }


    /**
     * Must run before printTest can print, because only this method can set canSupportPrint; each
     * SDK exception is printed and leaves the flag unchanged.
     */
    public static void initDevice() {
        try {
            DeviceService.login(MPOSApplication.CONTEXT);
            int printStatus = getPrinterStatus();
            if (printStatus == 0) {
                canSupportPrint = true;
            }
        } catch (RequestException e) {
            e.printStackTrace();
        } catch (ServiceOccupiedException e) {
            e.printStackTrace();
        } catch (ReloginException e) {
            e.printStackTrace();
        } catch (UnsupportMultiProcess unsupportMultiProcess) {
            unsupportMultiProcess.printStackTrace();
        }

    }

    /**
     * 获取打印机状态
     */
    private static int getPrinterStatus() {
        // This default is returned when the status request throws, and initDevice treats any
        // status other than 0 as not ready.
        int status = 0xFF;
        try {
            status = Printer.getInstance().getStatus();
        } catch (RequestException e) {
            e.printStackTrace();
        }

        return status;
    }

    @Override
    public void checkEnv(CallbackContext callbackContext) {
        // Reports success without checking anything; execute has already confirmed the device
        // model.
        callbackContext.success();
    }

    @Override
    public void printTest(final CallbackContext callbackContext) {
        // canSupportPrint comes from initDevice. The job logs in for itself, like printTicket, since
        // a ticket logs out when it ends.
        if (!canSupportPrint) {
            callbackContext.error("设备不支持打印");
        } else {
            Printer.Progress progress = new Printer.Progress() {
                @Override
                public void doPrint(Printer printer) throws Exception {
                    printer.setAutoTrunc(false);
                    Printer.Format format = new Printer.Format();
                    printLineText(printer, format, "测试", 2);
                    printLineText(printer, format, "------------------------------", 1);
                    printLineText(printer, format, "  壹貳叁肆伍陸柒捌玖拾 ", 1);
                    printLineText(printer, format, "    1234567890 ", 1);
                    // An empty string still prints its appended newline, so these calls feed blank
                    // lines.
                    printLineText(printer, format, "", 1);
                    printer.printBarCode("1234567890");
                    printQRCode(printer, "http://www.sample-site.example");
                    printLineText(printer, format, "", 1);
                    printLineText(printer, format, "测试打印结束", 1);
                    printLineText(printer, format, "", 1);
                    printLineText(printer, format, "", 1);
                    printLineText(printer, format, "", 1);
                }

                @Override
                public void onFinish(int i) {
                    // The SDK reports 0 for a finished job; every other code becomes the same
                    // generic failure.
                    if (i == 0) {
                        callbackContext.success();
                    } else {
                        callbackContext.error("打印失败");
                    }

                }

                @Override
                public void onCrash() {
                    callbackContext.error("打印失败");
                }
            };
            try {
                DeviceService.login(MPOSApplication.CONTEXT);
                // An exception from login or start is reported here; once the job has started,
                // only onFinish or onCrash answers the callback.
                progress.start();
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error("打印失败");
            }
        }
    }

    @Override
    public void printTicket(final JSONArray args, final CallbackContext callbackContext) {
        if (args == null || args.length() == 0) {
            callbackContext.error("未传入打印数据");
            return;
        }
        try {
            // Each ticket logs in on its own. onFinish and onCrash log out again, whatever the
            // outcome, as does a job that fails to start.
            DeviceService.login(MPOSApplication.CONTEXT);
            Printer.Progress progress = new Printer.Progress() {
                @Override
                public void doPrint(Printer printer) throws Exception {
                    printer.setAutoTrunc(false);
                    Printer.Format format = new Printer.Format();
                    // args is an array of sections, and each section is an array of objects with
                    // text, type and size; sections and their elements print strictly in order.
                    for (int i = 0; i < args.length(); i++) {
                        JSONArray jsonDataList = args.getJSONArray(i);
                        LogUtil.d(TAG, "打印数据:" + jsonDataList.toString());
                        for (int j = 0; j < jsonDataList.length(); j++) {
                            JSONObject jsonObject = jsonDataList.getJSONObject(j);
                            String text = jsonObject.optString("text");
                            // Missing keys read as an empty text and 0 for type and size; an
                            // element whose type matches none of the four branches prints nothing.
                            int type = jsonObject.optInt("type");
                            int size = jsonObject.optInt("size");
                            // The size is clamped to the two supported scales: 2 stays double
                            // size, while 0, 3 or a missing size all become 1.
                            size = size == 2 ? 2 : 1;
                            if (type == PRINTTYPE_TEXT) {
                                printLineText(printer, format, text, size);
                            } else if (type == PRINTTYPE_QRCODE) {
                                printQRCode(printer, text);
                            } else if (type == PRINTTYPE_BARCODE) {
                                printer.printBarCode(text);
                            } else if (type == PRINTTYPE_IMAGEURL) {
                                // The image is fetched from the URL and converted to a 1-bit
                                // bitmap; if no bitmap comes back, the element is skipped and the
                                // rest of the ticket still prints.
                                Bitmap bmp = MposUtils.createBitmapFromUrl(text);
                                if (bmp != null) {
                                    byte[] imageData = ImageTransformer.convert1BitBmp(bmp).toByteArray();
                                    printer.printImageNew(Printer.Alignment.CENTER, imageData);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFinish(int i) {
                    DeviceService.logout();
                    // 0 means the job completed; the session is closed first in both branches.
                    if (i == 0) {
                        callbackContext.success();
                    } else {
                        callbackContext.error("打印失败");
                    }

                }

                @Override
                public void onCrash() {
                    DeviceService.logout();
                    callbackContext.error("打印失败");
                }
            };
            try {
                // onFinish or onCrash answers the callback once the job has printed or failed.
                progress.start();
            } catch (RequestException e) {
                e.printStackTrace();
                DeviceService.logout();
                callbackContext.error("打印失败，请检查打印数据" + e.getMessage());
            }
        } catch (Exception ex) {
            // Catches login failures and any exception from start other than RequestException, and
            // appends the exception message to the error.
            callbackContext.error("打印失败:" + ex.getMessage());
        }
    }

    /**
     * 打印二维码
     *
     * @param data 二维码数据
     */
    private void printQRCode(Printer printer, String data) throws Exception {
        // QR codes are always centred; the data string is passed to the SDK unchanged.
        printer.printQrCode(Printer.Alignment.CENTER, new QrCode(data, 0), 200);
    }

    /**
     * 打印单行文本, size 为 2 时使用倍大字体
     */
    private void printLineText(Printer printer, Printer.Format format, String text, int size) throws Exception {
        // Text is always left-aligned; only the glyph scale depends on size.
        Printer.Alignment alignment = Printer.Alignment.LEFT;
        // Every call writes both the ASCII and the Chinese-character settings because one Format
        // object is shared by the whole job; without this, a double-size line would leave the
        // lines after it doubled as well.
        if (size == 2) {
            format.setAscScale(Printer.Format.ASC_SC2x2);
            format.setAscSize(Printer.Format.ASC_DOT24x12);
            format.setHzScale(Printer.Format.HZ_SC2x2);
            format.setHzSize(Printer.Format.HZ_DOT24x24);
        } else {
            format.setAscScale(Printer.Format.ASC_SC1x1);
            format.setAscSize(Printer.Format.ASC_DOT24x12);
            format.setHzScale(Printer.Format.HZ_SC1x1);
            format.setHzSize(Printer.Format.HZ_DOT24x24);
        }
        printer.setFormat(format);
        // The newline is appended so that each call ends its own line, even for empty text.
        printer.printText(alignment, text + "\n");
    }

    /**
     * 将图片文件转换为打印用的单色位图数据
     */
    public byte[] printImage(String imagePath) throws Exception {
        // Only decodes the file with default options and converts it to 1-bit bitmap bytes;
        // nothing is sent to the printer here.
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bmp = BitmapFactory.decodeFile(imagePath, options);
        byte[] orderData = ImageTransformer.convert1BitBmp(bmp).toByteArray();

        return orderData;
    }

    @Override
    public void payOrder(JSONObject jsonObject, CallbackContext callbackContext) {
        // Same refusal as the payorder action in execute.
        callbackContext.error("设备不支持支付！");
    }

    @Override
    public void clearOnExit(CallbackContext callbackContext) {
        // Ends the device-service session that initDevice or printTest logged in to, then reports
        // success.
        DeviceService.logout();
        callbackContext.success();
    }
}
