/*
 * Checks MposUtils doprint against a fake ESC/POS printer: a local ServerSocket takes one
 * connection and keeps every byte until the sender closes it. The tests then search those bytes
 * for the expected commands and text, in order. The error test uses a port with nothing listening,
 * and requests lacking data, to read the error texts the plugin answers with.
 */
package com.caldalin.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caldalin.bn.App;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** MposUtils doprint to an ESC/POS printer played on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DoPrintTest {
    private static final String GBK = "GBK";

    /** Prints printdata on a printer that keeps what arrives; returns the answer and the bytes. */
    private static byte[] print(App app, String printdata) throws Exception {
        // Port 0 picks a free port and the backlog is 1, as one connection is expected; reading
        // runs on another thread so the plugin can connect while this one waits for the answer.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = printer.accept(); InputStream in = socket.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Reading stops only when the sender closes the connection.
                    for (int b; (b = in.read()) >= 0; ) {
                        bytes.write(b);
                    }
                    return bytes.toByteArray();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            App.Answer answer = app.exec("MposUtils", "doprint", "[{\"ip\":\"127.0.0.1\",\"port\":" + printer.getLocalPort()
                    + ",\"type\":80,\"printdata\":" + printdata + "}]");
            // ok waits for the plugin's answer first; the bytes are then awaited for up to 10 s.
            assertTrue(answer.ok());
            return received.get(10, TimeUnit.SECONDS);
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        // A plain search starting at from; -1 when part is absent, so the order checks below fail
        // rather than pass by chance.
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void printsATicketInOrder() throws Exception {
        try (App app = App.start()) {
            byte[] data = print(app, "[{\"text\":\"Big title\",\"type\":1,\"size\":2},{\"text\":\"小票一行\",\"type\":1},"
                    + "{\"text\":\"https://q.example/1\",\"type\":4},{\"text\":\"1234567890\",\"type\":3}]");
            // The data must start with ESC @ and then centre alignment, 1B 40 1B 61 01.
            assertEquals(0, indexOf(data, bytes(0x1B, 0x40, 0x1B, 0x61, 1), 0));
            int big = indexOf(data, "Big title".getBytes(GBK), 0);
            // The 3-byte GS ! 0x11 double-size command sits right before the title, so its index
            // is the title's minus 3.
            assertEquals(big - 3, indexOf(data, bytes(0x1D, 0x21, 0x11), 0));
            int chinese = indexOf(data, "小票一行".getBytes(GBK), big);
            // The QR entry is found by a GS v 0 raster header placed after the Chinese line.
            int qr = indexOf(data, bytes(0x1D, 0x76, 0x30, 0x00), chinese);
            int barcode = indexOf(data, "1234567890".getBytes(GBK), qr);
            assertTrue(big > 0 && chinese > big && qr > chinese && barcode > qr);
            // The partial cut GS V 66 0 must be followed by exactly 4 more bytes, so it starts at
            // data.length minus 8.
            assertEquals(data.length - 8, indexOf(data, bytes(0x1D, 0x56, 0x42, 0x00), barcode));
        }
    }

    @Test
    public void printsAnImageFetchedFromItsUrl() throws Exception {
        HttpServer images = App.imageServer();
        try (App app = App.start()) {
            // Worked through getImageByte: width min(40, 576) is 40, height 10 x 40 / 40 is 10,
            // row bytes (40 + 7) / 8 is 5, and one band of min(24, 10) rows is 10; the index is
            // above 0 because ESC @ comes first.
            byte[] data = print(app, "[{\"text\":\"http://127.0.0.1:" + images.getAddress().getPort() + "/logo.png\",\"type\":2}]");
            // GS v 0: 5 bytes (40 dots) a row, 10 rows
            assertTrue(indexOf(data, bytes(0x1D, 0x76, 0x30, 0x00, 5, 0, 10, 0), 0) > 0);
        } finally {
            images.stop(0);
        }
    }

    @Test
    public void reportsWhatStopsThePrint() throws Exception {
        try (App app = App.start()) {
            int port;
            // Binding and closing a ServerSocket yields a port nothing listens on, so the connect
            // fails.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            String error = app.exec("MposUtils", "doprint", "[{\"ip\":\"127.0.0.1\",\"port\":" + port
                    + ",\"printdata\":[{\"text\":\"x\",\"type\":1}]}]").error();
            // Error 1 is what EscPos.print returns when connecting fails, which is the case here;
            // the IP and port are echoed back.
            assertEquals("打印失败，请检查网络，error:1,IP:127.0.0.1,port:" + port, error);
            // Empty arguments and a request without printdata each get their own error text.
            assertEquals("请求内容为空", app.exec("MposUtils", "doprint", "[]").error());
            assertTrue(app.exec("MposUtils", "doprint", "[{\"ip\":\"127.0.0.1\",\"port\":" + port + "}]").error()
                    .startsWith("打印失败，请检查打印数据"));
        }
    }
}
