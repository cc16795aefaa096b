/*
 * Checks that a Landicorp printer reporting a fault at startup makes printtest fail on an
 * otherwise recognized device.
 */
package com.caldalin.plugins;

import static org.junit.Assert.assertEquals;

import com.caldalin.bn.App;
import com.landicorp.android.eptapi.device.Printer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** A Landi A8 whose printer reports a fault when the app starts. */
@RunWith(RobolectricTestRunner.class)
public class LandicorpPrinterFaultTest {
    @Test
    public void printTestIsRefused() throws Exception {
        ShadowSystemProperties.override("ro.product.name", "APOS A8");
        ShadowSystemProperties.override("ro.serialno", "A8-SN-2");
        // Set before App.start, so the printer already reports this status when the app starts.
        Printer.status = 3;
        try (App app = App.start()) {
            assertEquals("设备不支持打印", app.exec("Landicorp", "printtest", "[]").error());
        }
    }
}
