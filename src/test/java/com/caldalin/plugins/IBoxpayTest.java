/*
 * Drives the IBoxpay plugin through App.exec on a Robolectric device set up to look like a box
 * terminal, and checks each answer together with what Cashbox, OrderServer and PrintManager
 * record. The static block starts one OrderServer for the whole JVM and reroutes every https URL
 * to it, so the pre-order request made by payorder lands on 127.0.0.1. Before each test, a proxy
 * fetcher under iboxpay_print hands out this instance's PrintManager and Cashbox.pluginInstalled
 * is set back to true. After each test the fetcher is removed. Cashbox counters are static, so
 * tests compare them against values read when the test starts.
 */
package com.caldalin.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.SystemServiceRegistry;

import com.caldalin.bn.App;
import com.iboxpay.cashbox.sdk.launcher.Cashbox;
import com.iboxpay.print.PrintManager;
import com.iboxpay.print.model.CharacterParams;
import com.iboxpay.print.model.PrintItemJobInfo;
import com.iboxpay.print.model.PrintJobInfo;
import com.iboxpay.tpf.OrderServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;

/** A box terminal: the stand-in print service registered as iboxpay_print, the pre-order server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class IBoxpayTest {
    /**
     * Static because URL.setURLStreamHandlerFactory can be set only once per JVM, so the one
     * handler and the server it points at must outlive every test instance.
     */
    private static final OrderServer ORDER_SERVER;
    /**
     * A JSON member, not an object, with no trailing comma; order() appends it last, and payErrors
     * builds orders that leave it out or drop its ApiKey.
     */
    private static final String BOX_CONFIG = "\"BoxConfig\":{\"AppCode\":\"APP1\",\"ApiKey\":\"key1\",\"Md5Salt\":\"SALT1\",\"CallbackUrl\":\"\"}";
    /**
     * A new PrintManager per test, since JUnit creates a test object for each test method;
     * makeABoxDevice registers it and printsTestAndTickets reads the jobs it collects.
     */
    private final PrintManager printManager = new PrintManager();

    static {
        try {
            // Built with SALT1, the same value as Md5Salt in BOX_CONFIG.
            ORDER_SERVER = new OrderServer("SALT1");
        } catch (IOException e) {
            // A static initializer cannot throw the checked IOException, so it is wrapped and the
            // class fails to load.
            throw new ExceptionInInitializerError(e);
        }
        // The code's https URL of the pre-order server is routed to the stand-in.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // url.getFile() keeps the path and query, so only the scheme, host and port
                // change; the request goes over plain http to ORDER_SERVER's port.
                return new URL("http", "127.0.0.1", ORDER_SERVER.getPort(), url.getFile()).openConnection();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> serviceFetchers() throws Exception {
        // SYSTEM_SERVICE_FETCHERS is a private static map from service name to fetcher, so it is
        // reached by reflection; get(null) works because the field is static.
        Field fetchers = SystemServiceRegistry.class.getDeclaredField("SYSTEM_SERVICE_FETCHERS");
        fetchers.setAccessible(true);
        return (Map<String, Object>) fetchers.get(null);
    }

    @Before
    public void makeABoxDevice() throws Exception {
        // ServiceFetcher is a hidden nested interface, loaded by name so the proxy can implement
        // it.
        Class<?> fetcher = Class.forName("android.app.SystemServiceRegistry$ServiceFetcher");
        // The invocation handler answers every method with printManager, so whatever the registry
        // asks this fetcher, the iboxpay_print service is this test's manager.
        serviceFetchers().put("iboxpay_print", Proxy.newProxyInstance(fetcher.getClassLoader(),
                new Class<?>[]{fetcher}, (proxy, method, args) -> printManager));
        // Reset here because several tests set this static flag to false.
        Cashbox.pluginInstalled = true;
    }

    /** Robolectric's reset between tests knows only the platform's fetchers. */
    @After
    public void removeTheBoxService() throws Exception {
        // Without this removal, a later test in the same JVM would still find an iboxpay_print
        // service.
        serviceFetchers().remove("iboxpay_print");
    }

    private static String order(String fields) {
        // fields must be empty or end with a comma; order("") gives
        // [{"OrderNo":"A1","PayAmount":12.5,"BoxConfig":{...}}].
        return "[{\"OrderNo\":\"A1\",\"PayAmount\":12.5," + fields + BOX_CONFIG + "}]";
    }

    @Test
    public void checkEnvAndAuth() throws Exception {
        try (App app = App.start()) {
            assertTrue(app.exec("IBoxpay", "checkenv", "[]").ok());
            // With the plugin missing, checkenv still succeeds and installs it once, as the count
            // shows.
            Cashbox.pluginInstalled = false;
            int installs = Cashbox.installCount;
            assertTrue(app.exec("IBoxpay", "checkenv", "[]").ok());
            assertEquals(installs + 1, Cashbox.installCount);

            assertTrue(app.exec("IBoxpay", "authbox", "[{\"IBoxApiKey\":\"k\"}]").ok());
            // A config object without IBoxApiKey and an empty argument list fail with different
            // messages.
            assertEquals("未配置盒子支付的api key", app.exec("IBoxpay", "authbox", "[{}]").error());
            assertEquals("请配置盒子认证信息!", app.exec("IBoxpay", "authbox", "[]").error());

            // A refused auth-only request leaves the next payment's auth to go on to the trade.
            Cashbox.pluginInstalled = true;
            // Makes the next auth come back refused.
            Cashbox.nextAuthStatus = Cashbox.STATUS_AUTH_FAILED;
            assertEquals("api key 无效", app.exec("IBoxpay", "authbox", "[{\"IBoxApiKey\":\"k\"}]").error());
            assertTrue(app.exec("IBoxpay", "clearonexit", "[]").ok());
            // CbOrderNo is AppCode, OrderNo and PayAmount in hundredths joined by dashes: APP1, A1
            // and 12.5 × 100 = 1250.
            assertEquals("APP1-A1-1250", app.exec("IBoxpay", "payorder", order("")).json().getString("CbOrderNo"));
        }
    }

    @Test
    public void payAuthsSignsAPreOrderAndTrades() throws Exception {
        try (App app = App.start()) {
            // Drops any auth left from an earlier test, so the first payment below must auth.
            assertTrue(app.exec("IBoxpay", "clearonexit", "[]").ok());
            // Cashbox counters are static, so only the difference from this starting value is
            // checked.
            int auths = Cashbox.authCount;
            JSONObject paid = app.exec("IBoxpay", "payorder", order("")).json();
            assertEquals("{\"CbOrderNo\":\"APP1-A1-1250\",\"PaymentType\":\"1\"}", paid.toString());
            assertEquals(auths + 1, Cashbox.authCount);
            // The last query OrderServer received; the amount goes as 1250, the same hundredths as
            // in CbOrderNo.
            String query = ORDER_SERVER.queries.get(ORDER_SERVER.queries.size() - 1);
            assertTrue(query, query.contains("&orderAmount=1250&orderNo=A1&") && query.contains("&signType=MD5&sign="));

            // A second payment reuses the auth, so the count stays at auths + 1.
            assertTrue(app.exec("IBoxpay", "payorder", order("")).ok());
            assertEquals(auths + 1, Cashbox.authCount);
            // 19.99 becomes 1999.
            assertEquals("APP1-A2-1999", app.exec("IBoxpay", "payorder",
                    "[{\"OrderNo\":\"A2\",\"PayAmount\":19.99," + BOX_CONFIG + "}]").json().getString("CbOrderNo"));

            // After the token expires, one payment fails with the server's reason and the next one
            // auths again and succeeds, bringing the count to auths + 2.
            ORDER_SERVER.expireToken();
            assertEquals("支付业务失败：token已过期", app.exec("IBoxpay", "payorder", order("")).error());
            assertTrue(app.exec("IBoxpay", "payorder", order("")).ok());
            assertEquals(auths + 2, Cashbox.authCount);

            // PayType 3 with a CbOrderNo answers an OutTradeNo, here R- followed by CB9.
            JSONObject repealed = app.exec("IBoxpay", "payorder", order("\"PayType\":3,\"CbOrderNo\":\"CB9\",")).json();
            assertEquals("R-CB9", repealed.getString("OutTradeNo"));

            // clearonexit drops the auth, so the next payment auths a third time.
            assertTrue(app.exec("IBoxpay", "clearonexit", "[]").ok());
            assertTrue(app.exec("IBoxpay", "payorder", order("")).ok());
            assertEquals(auths + 3, Cashbox.authCount);
        }
    }

    @Test
    public void otherActionsLeaveAPaymentInFlight() throws Exception {
        try (App app = App.start()) {
            // exec hands back the Answer while the payment is still pending; printtest is answered
            // in the meantime, and the payment's result is read afterwards.
            App.Answer paying = app.exec("IBoxpay", "payorder", order(""));
            assertTrue(app.exec("IBoxpay", "printtest", "[]").ok());
            assertEquals("APP1-A1-1250", paying.json().getString("CbOrderNo"));

            // checkenv resets the plugin: the pre-order that returns after it is dropped.
            app.exec("IBoxpay", "payorder", order(""));
            assertTrue(app.exec("IBoxpay", "checkenv", "[]").ok());
            // About one second of 10 ms sleeps, each followed by App.idle() to run what was
            // posted, so the late pre-order reply is handled; the test passes as long as nothing
            // throws.
            for (int i = 0; i < 100; i++) {
                Thread.sleep(10);
                App.idle();
            }
        }
    }

    @Test
    public void payErrors() throws Exception {
        try (App app = App.start()) {
            // The order has no OrderNo.
            assertEquals("单号不能为空", app.exec("IBoxpay", "payorder", "[{\"PayAmount\":12.5," + BOX_CONFIG + "}]").error());
            // PayType 3 needs a CbOrderNo.
            assertEquals("交易流水号不能为空", app.exec("IBoxpay", "payorder", order("\"PayType\":3,")).error());
            // Each entry opens the order object; "{" alone leaves PayAmount out, so a missing
            // amount and 0 share one message, while 5 and 20000 share the range message.
            String[] amounts = {"{", "{\"PayAmount\":0,", "{\"PayAmount\":5,", "{\"PayAmount\":20000,"};
            String[] amountErrors = {"交易金额必须为正数", "交易金额必须为正数", "交易金额必须在10~10000之间", "交易金额必须在10~10000之间"};
            for (int i = 0; i < amounts.length; i++) {
                assertEquals(amountErrors[i], app.exec("IBoxpay", "payorder", "[" + amounts[i] + "\"OrderNo\":\"A1\"," + BOX_CONFIG + "}]").error());
            }
            // A missing BoxConfig and a BoxConfig without ApiKey give the same message.
            assertEquals("交易支付参数必须传入", app.exec("IBoxpay", "payorder", "[{\"OrderNo\":\"A1\",\"PayAmount\":12.5}]").error());
            assertEquals("交易支付参数必须传入", app.exec("IBoxpay", "payorder",
                    "[{\"OrderNo\":\"A1\",\"PayAmount\":12.5,\"BoxConfig\":{\"AppCode\":\"APP1\",\"Md5Salt\":\"SALT1\"}}]").error());

            // Each trade status gives its own prefix, then a fixed text, then the status number;
            // for example, 1002 gives 支付异常:交易未完成1002.
            int[] statuses = {1001, 1002, 1003, Cashbox.STATUS_TRADE_CANCEL};
            String[] messages = {"支付失败:", "支付异常:", "支付参数错误:", "支付取消:"};
            for (int i = 0; i < statuses.length; i++) {
                Cashbox.nextTradingStatus = statuses[i];
                assertEquals(messages[i] + "交易未完成" + statuses[i], app.exec("IBoxpay", "payorder", order("")).error());
            }

            // Unlike checkenv, payorder does not install a missing plugin; it fails instead.
            Cashbox.pluginInstalled = false;
            assertEquals("支付环境未安装", app.exec("IBoxpay", "payorder", order("")).error());
        }
    }

    @Test
    public void printsTestAndTickets() throws Exception {
        try (App app = App.start()) {
            assertTrue(app.exec("IBoxpay", "printtest", "[]").ok());
            // Job 0 is the test print.
            PrintJobInfo test = printManager.jobs.get(0);
            assertEquals(2, ((CharacterParams) test.items.get(0).params).widthScale);
            assertEquals("123456789", test.items.get(4).text);

            // A ticket is an array of sections, each an array of items.
            assertTrue(app.exec("IBoxpay", "printticket", "[[{\"text\":\"Big\",\"type\":1,\"size\":2},{\"text\":\"https://q\",\"type\":4},"
                    + "{\"text\":\"123\",\"type\":3},{\"text\":\"12a\",\"type\":3}],[{\"text\":\"T\",\"type\":1}]]").ok());
            // One job for the test print and one for each of the two sections.
            assertEquals(3, printManager.jobs.size());
            PrintJobInfo ticket = printManager.jobs.get(1);
            assertEquals(4, ticket.items.size());
            PrintItemJobInfo big = ticket.items.get(0);
            // Type 1 text gets a newline appended, and size 2 sets the height scale to 2.
            assertEquals("Big\n", big.text);
            assertEquals(2, ((CharacterParams) big.params).heightScale);
            // The type 4 item is printed as a bitmap.
            assertNotNull(ticket.items.get(1).bitmap);
            assertEquals("123", ticket.items.get(2).text);
            // Of the two type 3 items, 123 keeps its text while 12a comes out as two newlines.
            assertEquals("\n\n", ticket.items.get(3).text);

            // A flat array of items, instead of an array of sections, is refused.
            assertEquals("数据类型不对", app.exec("IBoxpay", "printticket", "[{\"text\":\"x\"}]").error());
        }
    }
}
