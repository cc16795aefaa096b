/*
 * Drives the real app under Robolectric for the tests: start builds MainActivity through its full
 * setup and finds the Cordova web view it shows, and exec calls a plugin by service name with an
 * Answer as its callback. Answer gathers every result the plugin sends, from any thread, and its
 * helpers wait for the first one while running the main looper. close must be called, usually
 * through try-with-resources, to take the activity down.
 */
package com.caldalin.bn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * The app as a user starts it: MainActivity with its Cordova web view; plugins are taken from its
 * PluginManager by their config.xml names and called as the page calls them.
 */
public final class App implements AutoCloseable {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView webView;

    private App(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of the content view is the Cordova engine's view, which leads back to
        // the CordovaWebView that holds the plugin manager.
        this.webView = ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView();
    }

    public static App start() {
        // setup takes the activity through create, start, resume and visible, as a launch would,
        // before the constructor looks for the web view.
        return new App(Robolectric.buildActivity(MainActivity.class).setup());
    }

    public CordovaPlugin plugin(String service) {
        return webView.getPluginManager().getPlugin(service);
    }

    /** Calls service.action(args) and returns its answer, which may still be coming. */
    public Answer exec(String service, String action, String args) throws Exception {
        Answer answer = new Answer();
        // handled is what execute returns, telling whether the plugin knows the action; the
        // results themselves may arrive later on the Answer.
        answer.handled = plugin(service).execute(action, new JSONArray(args), answer);
        return answer;
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Serves a 40 x 10 PNG at /logo.png on 127.0.0.1. */
    public static HttpServer imageServer() throws IOException {
        // Port 0 takes a free port, read back through getAddress; the caller must stop the server.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/logo.png", exchange -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Pixels of a new BufferedImage are zero, so the PNG is all black.
            ImageIO.write(new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        images.start();
        return images;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A page's callback: keeps each result the plugin sends. */
    public static final class Answer extends CallbackContext {
        /**
         * Copy-on-write so a plugin thread can add results while the test thread reads them.
         */
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();
        public boolean handled;

        Answer() {
            // The callback id is a fixed label; with sendPluginResult overridden, no web view is
            // needed to receive results.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        /** Waits (idling the main looper) up to 10 s for the first result. */
        public PluginResult await() throws InterruptedException {
            // 1000 rounds of 10 ms give the 10 s limit; each round idles the main looper so
            // results posted to the main thread get delivered.
            for (int i = 0; i < 1000 && results.isEmpty(); i++) {
                idle();
                Thread.sleep(10);
            }
            if (results.isEmpty()) {
                throw new AssertionError("no answer");
            }
            return results.get(0);
        }

        public boolean ok() throws InterruptedException {
            // getStatus gives an int, so it is compared with the ordinal of OK.
            return await().getStatus() == PluginResult.Status.OK.ordinal();
        }

        public String text() throws InterruptedException {
            return await().getStrMessage();
        }

        public JSONObject json() throws Exception {
            return new JSONObject(await().getMessage());
        }

        /** The error text, failing when the answer is a success. */
        public String error() throws InterruptedException {
            if (ok()) {
                throw new AssertionError("expected an error, got " + await().getMessage());
            }
            return text();
        }
    }
}
