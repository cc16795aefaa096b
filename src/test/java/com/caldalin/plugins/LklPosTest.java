/*
 * Runs the LklPos and MposUtils actions on a Robolectric device that has the pay app's package
 * installed and that resolves and binds the service action to DEVICE. makeALakalaDevice prepares
 * the package manager and the binding before each test and clears the printer log. start() idles
 * once, so the app's bind completes before the first action. Printing is checked through
 * DEVICE.printer's log and through the count of bound connections, which must fall back once a
 * print ends. payorder is checked through the intent it starts and the result fed back with
 * receiveResult.
 */
package com.caldalin.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.caldalin.bn.App;
import com.lkl.cloudpos.aidl.StandInDeviceService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** A Lakala terminal: its pay app installed and its device service (the stand-in) bound by action. */
@RunWith(RobolectricTestRunner.class)
public class LklPosTest {
    /** One device for the JVM: LklPos keeps the card reader it bound first. */
    private static final StandInDeviceService DEVICE = new StandInDeviceService("LKL-SN-1");
    /**
     * Used both to resolve the service and, with SERVICE set as the component, as the intent the
     * bind must match.
     */
    private static final Intent SERVICE_ACTION = new Intent("lkl_cloudpos_mid_service");
    private static final ComponentName SERVICE = new ComponentName("com.lkl.cloudpos.service", "com.lkl.cloudpos.service.DeviceService");

    @Before
    public void makeALakalaDevice() {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo payApp = new PackageInfo();
        payApp.packageName = "com.lkl.cloudpos.payment";
        payApp.applicationInfo = new ApplicationInfo();
        payApp.applicationInfo.packageName = payApp.packageName;
        // Installs the pay app's package so the device appears to have it.
        shadowOf(application.getPackageManager()).installPackage(payApp);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = SERVICE.getPackageName();
        service.serviceInfo.name = SERVICE.getClassName();
        // Makes the action resolve to SERVICE; printErrors removes this to make the connection
        // fail.
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(SERVICE_ACTION, service);
        // Binding an intent with this action and SERVICE as its component connects to DEVICE.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SERVICE_ACTION).setComponent(SERVICE), SERVICE, DEVICE);
        // DEVICE is static, so lines printed in earlier tests are cleared here.
        DEVICE.printer.printed.clear();
    }

    private static App start() {
        App app = App.start();
        // Runs what App.start posted, such as delivering the service connection, before the first
        // action.
        App.idle();
        return app;
    }

    @Test
    public void reportsTheDeviceAndReadsASwipedCardOnce() throws Exception {
        try (App app = start()) {
            JSONObject config = app.exec("MposUtils", "getdeviceconfig", "[]").json();
            assertEquals(MposUtils.DEVICETYPE_LKLPOS, config.getInt("deviceType"));
            assertEquals("LKL-SN-1", config.getString("sn"));

            assertTrue(app.exec("MposUtils", "loadshopconfig", "[{\"MagcardMaskNumber\":\"111100001111\"}]").ok());
            app.exec("MposUtils", "startsearchmagcard", "[]");
            assertTrue(DEVICE.magCard.isSearching());
            // While the reader is searching and before any swipe, the answer has IsStop false.
            assertFalse(app.exec("MposUtils", "getmagcardnum", "[]").json().getBoolean("IsStop"));
            DEVICE.magCard.swipe("6228480012345678");
            JSONObject card = app.exec("MposUtils", "getmagcardnum", "[]").json();
            // With the mask 111100001111, the card 6228480012345678 comes back as 62281234, which
            // is its digits 1–4 and 9–12.
            assertEquals("62281234", card.getString("CardNum"));
            assertTrue(card.getBoolean("IsStop"));
            // A read card is answered once; the next call finds an empty number.
            assertEquals("", app.exec("MposUtils", "getmagcardnum", "[]").json().getString("CardNum"));

            app.exec("MposUtils", "startsearchmagcard", "[]");
            DEVICE.magCard.failTrack();
            // A failed track read answers 0.
            assertEquals("0", app.exec("MposUtils", "getmagcardnum", "[]").json().getString("CardNum"));

            app.exec("MposUtils", "startsearchmagcard", "[]");
            app.exec("MposUtils", "stopsearchmagcard", "[]");
            // stopsearchmagcard ends the reader's search.
            assertFalse(DEVICE.magCard.isSearching());
        }
    }

    @Test
    public void checkEnvAndClearOnExit() throws Exception {
        try (App app = start()) {
            assertTrue(app.exec("LklPos", "checkenv", "[]").ok());
            assertTrue(app.exec("LklPos", "clearonexit", "[]").ok());
        }
    }

    private static int bindings() {
        // Counts the connections currently bound through the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
    }

    /** Waits for a print to release its binding to the device service. */
    private static void assertBindingsBack(int before) throws InterruptedException {
        // Polls up to 100 times at 10 ms, about one second, since the print may release its
        // binding after answering.
        for (int i = 0; i < 100 && bindings() > before; i++) {
            Thread.sleep(10);
        }
        assertEquals(before, bindings());
    }

    @Test
    public void printTestPrintsItsThreeParts() throws Exception {
        try (App app = start()) {
            // Taken after start(), so only the print's own binding is measured.
            int before = bindings();
            assertTrue(app.exec("LklPos", "printtest", "[]").ok());
            assertBindingsBack(before);
            assertEquals(3, DEVICE.printer.printed.size());
            // Text entries record the size after @ and the alignment after /; the test print's
            // heading is size 24 and centered.
            assertTrue(DEVICE.printer.printed.get(0).startsWith("text:打印测试@24/CENTER|---"));
            assertEquals("barcode:1234567890", DEVICE.printer.printed.get(1));
            assertTrue(DEVICE.printer.printed.get(2).contains("测试打印结束"));
        }
    }

    @Test
    public void printTicketSplitsTheJobsByType() throws Exception {
        String ticket = "[[{\"text\":\"T1\",\"type\":1},{\"text\":\"Big\",\"type\":1,\"size\":2},{\"text\":\"https://q\",\"type\":4},"
                + "{\"text\":\"1234567890\",\"type\":3},{\"text\":\"T2\",\"type\":1}]]";
        try (App app = start()) {
            int before = bindings();
            assertTrue(app.exec("LklPos", "printticket", ticket).ok());
            // Consecutive text items join into one text job with | and their sizes (16 by default,
            // 24 for size 2); the QR item becomes a 360x360 bitmap and the barcode a job of its
            // own, so T2 starts a new text job.
            assertEquals(Arrays.asList("text:T1@16|Big@24", "bmp:360x360", "barcode:1234567890", "text:T2@16"), DEVICE.printer.printed);
            assertBindingsBack(before);
            // Nothing to print: answered at once, and the printer is free for the next ticket.
            assertTrue(app.exec("LklPos", "printticket", "[[]]").ok());
        }
    }

    @Test
    public void printErrors() throws Exception {
        String ticket = "[[{\"text\":\"T1\",\"type\":1},{\"text\":\"1234567890\",\"type\":3}]]";
        try (App app = start()) {
            // Makes one printer call fail.
            DEVICE.printer.failingCalls = 1;
            assertEquals("打印失败", app.exec("LklPos", "printticket", ticket).error());

            // Each printer state maps to its own message; state is set back to 0 because DEVICE is
            // shared.
            DEVICE.printer.state = 2;
            assertEquals("打印机缺纸，请处理", app.exec("LklPos", "printticket", ticket).error());
            DEVICE.printer.state = 7;
            // printtest reports the printer state just as printticket does.
            assertEquals("打印机未知错误，请稍后重试", app.exec("LklPos", "printtest", "[]").error());
            DEVICE.printer.state = 0;

            // An empty outer array is refused, while [[]] with one empty section succeeds.
            assertEquals("没有传入打印数据", app.exec("LklPos", "printticket", "[]").error());
            // Once the action no longer resolves, the print cannot reach the service;
            // makeALakalaDevice adds it back before the next test.
            shadowOf(app.activity.getPackageManager()).removeResolveInfosForIntent(SERVICE_ACTION, SERVICE.getPackageName());
            assertEquals("无法连接打印服务!", app.exec("LklPos", "printticket", ticket).error());
        }
    }

    /** Starts payorder and returns the intent that opened the pay app. */
    private static Intent pay(App app, App.Answer[] answer, String order) throws Exception {
        // The Answer goes out through answer[0], so callers can read it after feeding back the pay
        // app's result.
        answer[0] = app.exec("LklPos", "payorder", "[" + order + "]");
        // Takes the activity that payorder started for a result; it must be the pay app's main
        // menu.
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals("com.lkl.cloudpos.payment.activity.MainMenuActivity", started.intent.getComponent().getClassName());
        return started.intent;
    }

    private static Intent result(String... extras) {
        Intent data = new Intent();
        // Arguments are key, value pairs, so an odd count throws on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            data.putExtra(extras[i], extras[i + 1]);
        }
        return data;
    }

    @Test
    public void payOrderRunsThePayAppAndMapsItsResult() throws Exception {
        try (App app = start()) {
            App.Answer[] answer = new App.Answer[1];
            Intent started = pay(app, answer, "{\"OrderNo\":\"A1\",\"PayAmount\":12.5,\"PayType\":1,\"PaymentType\":1}");
            Bundle sent = started.getExtras();
            // For PayType 1 and PaymentType 1, the extras are proc_tp 00, pay_tp 0, msg_tp 0200
            // and proc_cd 000000; amt is the amount as given, order_no the OrderNo and appid the
            // app's package name.
            assertEquals("00|0|0200|000000|12.5|A1|com.caldalin.bn", sent.getString("proc_tp") + "|" + sent.getString("pay_tp") + "|"
                    + sent.getString("msg_tp") + "|" + sent.getString("proc_cd") + "|" + sent.getString("amt") + "|"
                    + sent.getString("order_no") + "|" + sent.getString("appid"));
            // systraceno from txndetail becomes CbOrderNo, and pay_tp 1 in the result comes back
            // as PaymentType 2.
            shadowOf(app.activity).receiveResult(started, Activity.RESULT_OK, result("txndetail", "{\"systraceno\":\"000123\"}", "pay_tp", "1"));
            JSONObject paid = answer[0].json();
            assertEquals("{\"PaymentType\":\"2\",\"CbOrderNo\":\"000123\",\"OrderNo\":\"A1\"}", paid.toString());

            started = pay(app, answer, "{\"OrderNo\":\"A2\",\"PayAmount\":3,\"PaymentType\":2}");
            // PaymentType 2 sends pay_tp 1 and proc_cd 660000.
            assertEquals("1|660000", started.getStringExtra("pay_tp") + "|" + started.getStringExtra("proc_cd"));
            // Cancelling ends this payment before the next one starts.
            shadowOf(app.activity).receiveResult(started, Activity.RESULT_CANCELED, null);

            started = pay(app, answer, "{\"OrderNo\":\"A1\",\"PayAmount\":12.5,\"PayType\":3,\"CbOrderNo\":\"000123\",\"PaymentType\":1}");
            // PayType 3 with PaymentType 1 uses proc_cd 200000 and answers the systraceno as
            // OutTradeNo.
            assertEquals("200000", started.getStringExtra("proc_cd"));
            shadowOf(app.activity).receiveResult(started, Activity.RESULT_OK, result("txndetail", "{\"systraceno\":\"000124\"}"));
            assertEquals("{\"OutTradeNo\":\"000124\",\"OrderNo\":\"A1\"}", answer[0].json().toString());

            started = pay(app, answer, "{\"OrderNo\":\"A1\",\"PayAmount\":12.5,\"PayType\":3,\"CbOrderNo\":\"000123\",\"PaymentType\":2}");
            // With PaymentType 2, it uses 680000; this last payment is left without a result.
            assertEquals("680000", started.getStringExtra("proc_cd"));
        }
    }

    @Test
    public void payOrderFailures() throws Exception {
        try (App app = start()) {
            App.Answer[] answer = new App.Answer[1];
            String order = "{\"OrderNo\":\"A1\",\"PayAmount\":12.5}";
            // A cancelled result with a reason extra answers that reason as the error; without
            // data it falls back to a fixed message, and RESULT_FIRST_USER gives another.
            shadowOf(app.activity).receiveResult(pay(app, answer, order), Activity.RESULT_CANCELED, result("reason", "R"));
            assertEquals("R", answer[0].error());
            shadowOf(app.activity).receiveResult(pay(app, answer, order), Activity.RESULT_CANCELED, null);
            assertEquals("交易取消", answer[0].error());
            shadowOf(app.activity).receiveResult(pay(app, answer, order), Activity.RESULT_FIRST_USER, null);
            assertEquals("交易失败", answer[0].error());

            // A missing amount and a zero amount give the same message.
            assertEquals("金额错误，请重新输入", app.exec("LklPos", "payorder", "[{\"OrderNo\":\"A1\"}]").error());
            assertEquals("金额错误，请重新输入", app.exec("LklPos", "payorder", "[{\"OrderNo\":\"A1\",\"PayAmount\":0}]").error());
            assertEquals("订单号不能为空", app.exec("LklPos", "payorder", "[{\"PayAmount\":1}]").error());
            // PayType 3 needs a CbOrderNo.
            assertEquals("交易流水号不能为空", app.exec("LklPos", "payorder", "[{\"OrderNo\":\"A1\",\"PayAmount\":1,\"PayType\":3}]").error());
        }
    }
}
