/*
 * Starts the app once and checks what a launch sets up. MPOSApplication.CONTEXT holds the
 * application context, the screen is kept on, and the web view loads the bundled index.html with a
 * non-empty cordova.js. Each of the five plugins is registered under its class's simple name, and
 * a page served from the POS server may call them.
 */
package com.caldalin.bn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;

import com.caldalin.plugins.IBoxpay;
import com.caldalin.plugins.Landicorp;
import com.caldalin.plugins.LklPos;
import com.caldalin.plugins.MposUtils;
import com.caldalin.plugins.UdpScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsTheCordovaHostWithEveryPlugin() throws Exception {
        try (App app = App.start()) {
            assertSame(app.activity.getApplicationContext(), MPOSApplication.CONTEXT);
            // A non-zero result of the mask means FLAG_KEEP_SCREEN_ON is set on the window.
            assertNotEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            String url = shadowOf((WebView) app.webView.getView()).getLastLoadedUrl();
            assertEquals("file:///android_asset/www/index.html", url);
            try (InputStream cordovaJs = app.activity.getAssets().open("www/cordova.js")) {
                // read returns -1 only at end of stream, so this proves the file has at least one
                // byte.
                assertTrue(cordovaJs.read() >= 0);
            }

            Class<?>[] plugins = {UdpScanner.class, MposUtils.class, IBoxpay.class, LklPos.class, Landicorp.class};
            for (Class<?> plugin : plugins) {
                assertSame(plugin, app.plugin(plugin.getSimpleName()).getClass());
            }
            // The server's page that loadurl opens may call the plugins too.
            assertTrue(app.webView.getPluginManager().shouldAllowBridgeAccess("http://127.0.0.1:8081/pos"));
            System.out.println("Started " + app.activity.getClass().getName() + ", opened " + url
                    + " with plugins UdpScanner, MposUtils, IBoxpay, LklPos, Landicorp");
        }
    }
}
