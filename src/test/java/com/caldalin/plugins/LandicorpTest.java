/*
 * Runs the Landicorp and MposUtils actions on a Robolectric device whose system properties name it
 * an A8, while Printer records each printed item as a string. The shared PRINTER log is cleared
 * before each test. DeviceService.loggedIn shows whether an action left the device logged in.
 */
package com.caldalin.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caldalin.bn.App;
import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.device.Printer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;

/** A Landi A8 (its product name and serial), with the stand-in device API. */
@RunWith(RobolectricTestRunner.class)
public class LandicorpTest {
    /**
     * Printer.getInstance() is shared by every test, which is why makeALandiA8 clears its log.
     */
    private static final Printer PRINTER = Printer.getInstance();

    @Before
    public void makeALandiA8() {
        // getdeviceconfig reports ro.serialno as sn.
        ShadowSystemProperties.override("ro.product.name", "APOS A8");
        ShadowSystemProperties.override("ro.serialno", "A8-SN-1");
        PRINTER.printed.clear();
    }

    @Test
    public void reportsTheDeviceAndAnswersTheSimpleActions() throws Exception {
        try (App app = App.start()) {
            assertEquals(MposUtils.DEVICETYPE_LANDICORP, app.exec("MposUtils", "getdeviceconfig", "[]").json().getInt("deviceType"));
            assertEquals("A8-SN-1", app.exec("MposUtils", "getdeviceconfig", "[]").json().getString("sn"));
            assertTrue(app.exec("Landicorp", "checkenv", "[]").ok());
            assertEquals("设备不支持支付！", app.exec("Landicorp", "payorder", "[{}]").error());
            assertEquals("没有传入打印数据", app.exec("Landicorp", "printticket", "[]").error());
            // Set by hand so clearonexit has a login to end.
            DeviceService.loggedIn = true;
            assertTrue(app.exec("Landicorp", "clearonexit", "[]").ok());
            assertFalse(DeviceService.loggedIn);
        }
    }

    @Test
    public void printTestPrintsTextBarcodeAndQrCode() throws Exception {
        try (App app = App.start()) {
            // A ticket logs out when it ends; the test print logs in for itself.
            assertTrue(app.exec("Landicorp", "printticket", "[[{\"text\":\"T\",\"type\":1}]]").ok());
            // Cleared so the test print's lines start at index 0.
            PRINTER.printed.clear();
            assertTrue(app.exec("Landicorp", "printtest", "[]").ok());
            // Each text entry records the alignment, the width x height scale and the text.
            assertEquals("text:LEFT:SC2x2:测试\n", PRINTER.printed.get(0));
            assertEquals("text:LEFT:SC1x1:------------------------------\n", PRINTER.printed.get(1));
            assertTrue(PRINTER.printed.contains("barcode:1234567890"));
            assertTrue(PRINTER.printed.contains("qr:CENTER:http://www.sample-site.example"));
        }
    }

    @Test
    public void printTicketPrintsEachItem() throws Exception {
        HttpServer images = App.imageServer();
        String ticket = "[[{\"text\":\"T1\",\"type\":1},{\"text\":\"Big\",\"type\":1,\"size\":2},{\"text\":\"https://q\",\"type\":4},"
                + "{\"text\":\"1234567890\",\"type\":3}],[{\"text\":\"http://127.0.0.1:" + images.getAddress().getPort() + "/logo.png\",\"type\":2}]]";
        try (App app = App.start()) {
            assertTrue(app.exec("Landicorp", "printticket", ticket).ok());
            // 1-bit BMP: 62-byte header, 10 rows of 40 dots padded to 8 bytes
            assertEquals(Arrays.asList("text:LEFT:SC1x1:T1\n", "text:LEFT:SC2x2:Big\n", "qr:CENTER:https://q", "barcode:1234567890",
                    "image:CENTER:142"), PRINTER.printed);
            // The 142 above is 62 + 10 × 8, since each 40-dot row takes 5 bytes padded to 8; the
            // bytes handed to the printer open with the BMP signature.
            assertEquals("BM", new String(PRINTER.images.get(0), 0, 2, "US-ASCII"));

            // Status 4 makes the next ticket fail; it is set back to 0 because Printer.status is
            // static.
            Printer.status = 4;
            assertEquals("打印失败", app.exec("Landicorp", "printticket", "[[{\"text\":\"T\",\"type\":1}]]").error());
            Printer.status = 0;
        } finally {
            images.stop(0);
        }
    }
}
