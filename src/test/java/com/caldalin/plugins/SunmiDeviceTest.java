/*
 * Fakes a Sunmi V1's manufacturer, model and serial property before each test, then starts the app
 * and checks the device type, serial and model that the MposUtils getdeviceconfig call returns as
 * JSON.
 */
package com.caldalin.plugins;

import static org.junit.Assert.assertEquals;

import com.caldalin.bn.App;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

/** A Sunmi V1, made by its Build values and serial property. */
@RunWith(RobolectricTestRunner.class)
public class SunmiDeviceTest {
    @Before
    public void makeASunmiV1() {
        ShadowBuild.setManufacturer("SUNMI");
        ShadowBuild.setModel("V1s");
        ShadowSystemProperties.override("ro.serialno", "SUNMI-SN-1");
    }

    @Test
    public void reportsTheSunmiTypeAndSerial() throws Exception {
        // The app is closed even when an assertion fails.
        try (App app = App.start()) {
            JSONObject config = app.exec("MposUtils", "getdeviceconfig", "[]").json();
            assertEquals(MposUtils.DEVICETYPE_SUNMI_V1, config.getInt("deviceType"));
            assertEquals("SUNMI-SN-1", config.getString("sn"));
            // The model was set as "V1s", so it is expected back in lower case.
            assertEquals("v1s", config.getString("model"));
        }
    }
}
