/*
 * Calls MposUtils actions through App.exec on a Robolectric device that no device plugin
 * recognizes, and checks the answers, the dialogs and the WebView. The ajax tests run a local
 * HttpServer that records each request into a list. Dialog actions are called from a separate
 * thread by fromBridge, and App.idle() then runs what they posted so the dialog can be found and
 * tapped. MposUtils keeps the shop settings in static fields, which loadShopConfigKeepsNameAndMask
 * reads back directly.
 */
package com.caldalin.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.webkit.WebView;

import com.caldalin.bn.App;
import com.caldalin.bn.NetUtil;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/** MposUtils actions on a normal device, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class MposUtilsTest {
    /** An HTTP server on 127.0.0.1: /json echoes, /text answers plain text, /slow answers after 3 s. */
    private static HttpServer server(List<String> seen) throws Exception {
        // Port 0 lets the system pick a free port, which callers read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a request sleeping in /slow does not hold up the next one.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                // Reads the whole request body before answering.
                for (int b; (b = in.read()) >= 0; ) {
                    body.write(b);
                }
            }
            // Each request is recorded as METHOD URI X-Shop body; a missing header shows as null.
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Shop")
                    + " " + body.toString("UTF-8"));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // If interrupted, the exchange is left unanswered.
                    return;
                }
            }
            byte[] reply = (path.equals("/text") ? "plain" : "{\"ok\":true}").getBytes(StandardCharsets.UTF_8);
            // Sends the exact length, so the client reads exactly the reply.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void ajaxSendsGetAndPostAndReturnsTheJsonReply() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        HttpServer server = server(seen);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try (App app = App.start()) {
            // For a GET, data goes into the query string and headers onto the request; the empty
            // body leaves the record ending in a space.
            JSONObject reply = app.exec("MposUtils", "ajax", "[{\"url\":\"" + url + "/json\",\"type\":\"get\","
                    + "\"data\":{\"a\":\"1\",\"b\":\"2\"},\"headers\":{\"X-Shop\":\"S1\"}}]").json();
            assertTrue(reply.getBoolean("ok"));
            assertEquals("GET /json?a=1&b=2 S1 ", seen.get(0));

            assertTrue(app.exec("MposUtils", "ajax", "[{\"url\":\"" + url + "/json\",\"type\":\"post\",\"data\":{\"a\":\"1\"}}]").ok());
            // For a POST, data is sent form-encoded as the body, and no X-Shop header was given.
            assertEquals("POST /json null a=1", seen.get(1));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void ajaxErrors() throws Exception {
        HttpServer server = server(new CopyOnWriteArrayList<>());
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try (App app = App.start()) {
            // A reply that is not JSON fails, with the raw text appended to the message.
            assertEquals("返回数据解析出错：plain", app.exec("MposUtils", "ajax", "[{\"url\":\"" + url + "/text\",\"type\":\"get\"}]").error());
            assertEquals("请求URL为空", app.exec("MposUtils", "ajax", "[{\"url\":\"\"}]").error());
            assertEquals("请求内容为空", app.exec("MposUtils", "ajax", "[]").error());
            // Without the 1 s timeout the client waits the default 10 s and gets the JSON reply.
            app.exec("MposUtils", "ajax", "[{\"url\":\"" + url + "/slow\",\"type\":\"get\",\"timeout\":1000}]").error();
            int closed;
            // Opening and at once closing a socket on a free port leaves a port where nothing
            // listens, so the connection below is refused.
            try (ServerSocket free = new ServerSocket(0)) {
                closed = free.getLocalPort();
            }
            // The message is not compared.
            app.exec("MposUtils", "ajax", "[{\"url\":\"http://127.0.0.1:" + closed + "/\",\"type\":\"get\"}]").error();
        } finally {
            server.stop(0);
        }
    }

    /** Calls the action from a thread of its own, as Cordova's bridge does, then runs what it posted. */
    private static App.Answer fromBridge(App app, String action, String args) throws Exception {
        // A one-element array lets the lambda hand the Answer back.
        App.Answer[] answer = new App.Answer[1];
        Thread bridge = new Thread(() -> {
            try {
                answer[0] = app.exec("MposUtils", action, args);
            } catch (Exception e) {
                // A Runnable cannot throw checked exceptions, so they are wrapped; join() still
                // returns, and answer[0] then stays null.
                throw new IllegalStateException(e);
            }
        });
        bridge.start();
        // join() waits only until exec returns, not for the answer; App.idle() then runs the
        // dialog work the action posted.
        bridge.join();
        App.idle();
        return answer[0];
    }

    @Test
    public void alertDialogAnswersTheButtonTapped() throws Exception {
        try (App app = App.start()) {
            App.Answer yes = fromBridge(app, "showalertdialog", "[{\"message\":\"M\",\"title\":\"T\",\"ok\":\"Yes\",\"cancel\":\"No\"}]");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("T", shadowOf(dialog).getTitle().toString());
            assertEquals("M", shadowOf(dialog).getMessage().toString());
            // The cancel text sits on the positive button and the ok text on the negative one, so
            // tapping negative picks Yes and answers 1.
            assertEquals("No", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals("1", yes.await().getMessage());

            // Called straight from the test thread; with no title, ok or cancel given, the dialog
            // uses its default texts.
            App.Answer no = app.exec("MposUtils", "showalertdialog", "[{\"message\":\"M\"}]");
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("提示", shadowOf(dialog).getTitle().toString());
            assertEquals("确认", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Positive, which is the cancel button, answers 0.
            assertEquals("0", no.await().getMessage());

            // An empty message and a missing argument fail with different messages.
            assertEquals("请输入信息", app.exec("MposUtils", "showalertdialog", "[{\"message\":\"\"}]").error());
            assertEquals("没有传入数据", app.exec("MposUtils", "showalertdialog", "[]").error());
        }
    }

    @Test
    public void loadShopConfigKeepsNameAndMask() throws Exception {
        try (App app = App.start()) {
            assertTrue(app.exec("MposUtils", "loadshopconfig", "[{\"ShopName\":\"S\",\"MagcardMaskNumber\":\"1100\"}]").ok());
            // Static fields, so these values stay for the rest of the JVM.
            assertEquals("S", MposUtils.SHOPNAME);
            assertEquals("1100", MposUtils.MagcardMaskNumber);
            assertEquals("没有传入店铺数据", app.exec("MposUtils", "loadshopconfig", "[]").error());
        }
    }

    @Test
    public void deviceFactsOfANormalDevice() throws Exception {
        try (App app = App.start()) {
            JSONObject config = app.exec("MposUtils", "getdeviceconfig", "[]").json();
            // Read here and compared with what the narrower actions report.
            String mac = config.getString("mac");
            assertEquals(NetUtil.getIP(), config.getString("ip"));
            // model is Build.MODEL lowercased; sn is empty and deviceType 0 when no device plugin
            // recognizes the device.
            assertEquals(Build.MODEL.toLowerCase(), config.getString("model"));
            assertEquals("", config.getString("sn"));
            assertEquals(0, config.getInt("deviceType"));

            JSONObject ipMac = app.exec("MposUtils", "getipmacaddress", "[]").json();
            assertEquals(mac, ipMac.getString("mac"));
            assertEquals(NetUtil.getIP(), ipMac.getString("ip"));
            // getmacaddress and getipaddress answer plain text, not JSON.
            assertEquals(mac, app.exec("MposUtils", "getmacaddress", "[]").text());
            assertEquals(NetUtil.getIP(), app.exec("MposUtils", "getipaddress", "[]").text());
        }
    }

    @Test
    public void devicePluginsRefuseANormalDevice() throws Exception {
        try (App app = App.start()) {
            // getmagcardnum in MposUtils refuses with the same message as LklPos.
            assertEquals("非拉卡拉设备, 无法处理请求", app.exec("MposUtils", "getmagcardnum", "[]").error());
            assertEquals("非盒子设备, 无法处理请求", app.exec("IBoxpay", "checkenv", "[]").error());
            assertEquals("非拉卡拉设备, 无法处理请求", app.exec("LklPos", "printtest", "[]").error());
            assertEquals("非商联迪设备, 无法处理请求", app.exec("Landicorp", "printtest", "[]").error());
        }
    }

    @Test
    public void loadUrlLoadsTheServerPage() throws Exception {
        try (App app = App.start()) {
            assertTrue(app.exec("MposUtils", "loadurl", "[{\"ServerUrl\":\"http://127.0.0.1:8081/pos\"}]").ok());
            // The load is posted, so App.idle() runs it before the WebView is checked.
            App.idle();
            assertEquals("http://127.0.0.1:8081/pos", shadowOf((WebView) app.webView.getView()).getLastLoadedUrl());

            // An empty URL, a missing key and no arguments each get their own message.
            assertEquals("没有服务器地址", app.exec("MposUtils", "loadurl", "[{\"ServerUrl\":\"\"}]").error());
            assertEquals("没有获取到服务器地址", app.exec("MposUtils", "loadurl", "[{}]").error());
            assertEquals("没有传入服务器地址", app.exec("MposUtils", "loadurl", "[]").error());
        }
    }

    @Test
    public void exitAppAsksFirstAndCancelStays() throws Exception {
        try (App app = App.start()) {
            // exitapp counts as handled at once, and the question is asked through a dialog.
            assertTrue(fromBridge(app, "exitapp", "[]").handled);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("确定要退出吗?", shadowOf(dialog).getMessage().toString());
            // Here confirm is on the positive button, the reverse of showalertdialog's defaults.
            assertEquals("确认", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            // Tapping cancel closes the dialog, and the activity keeps running.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            App.idle();
            assertFalse(dialog.isShowing());
            assertFalse(app.activity.isFinishing());

            // An unknown action is reported as not handled.
            assertFalse(app.exec("MposUtils", "nosuchaction", "[]").handled);
        }
    }
}
