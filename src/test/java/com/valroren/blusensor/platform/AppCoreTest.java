/*
 * Robolectric tests that start the application from its manifest and check its core. One test
 * checks that the app builds its managers, one that the device manager knows exactly two devices
 * of the expected types, and one that a saved device can be read back from the database. The
 * remaining two check that sensor plugins turn a measurement into JSON with the values under "d",
 * and that written settings are read back. Each test reaches the app through
 * BluSensorPlatformApp.getInstance() or Robolectric's RuntimeEnvironment.
 */
package com.valroren.blusensor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.BluSensorDevicePlatform;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManager;
import com.valroren.blusensor.platform.device.plugins.SensorPlugin;
import com.valroren.blusensor.platform.device.plugins.SensorPluginUnkown;
import com.valroren.blusensor.platform.device.plugins.dev.SensorPluginMOTION;
import com.valroren.blusensor.platform.device.plugins.dev.SensorPluginMOTION_3D;
import com.valroren.blusensor.platform.settings.IBluSensorSettingsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {

    @Test
    public void applicationStartsFromManifestAndBuildsItsManagers() {
        BluSensorPlatformApp app = (BluSensorPlatformApp) RuntimeEnvironment.getApplication();
        // Identity, not equality: the object Robolectric created from the manifest must be the one
        // the static getInstance hands out.
        assertTrue(app == BluSensorPlatformApp.getInstance());
        assertNotNull(app.getPermissionsManager());
        assertNotNull(app.getSettingsManager());
        assertNotNull(app.getDatabase());
        assertNotNull(app.getGpsManager());
        assertNotNull(app.getMailManager());
        assertNotNull(app.getNotificationManager());
        assertNotNull(app.getCloudLIVE());
        assertNotNull(app.getCloudIOT());
    }

    @Test
    public void deviceManagerLoadsTheTwoVirtualDevices() {
        IBluSensorDeviceManager manager = BluSensorPlatformApp.getInstance().getDeviceManager();
        // Pending main-looper tasks run before the known devices are read, so any loading the
        // manager posted there has taken effect.
        ShadowLooper.idleMainLooper();
        ArrayList<BluSensorDevice> known = manager.getKnownDevices();
        assertNotNull(manager.getKnownDevice("00:00:00:00:00:01"));
        assertEquals(200, manager.getKnownDevice("00:00:00:00:00:01").deviceType);
        assertEquals(204, manager.getKnownDevice("00:00:00:00:00:02").deviceType);
        assertEquals(2, known.size());
    }

    @Test
    public void savedDeviceIsStoredInSQLiteAndLoadsAgain() {
        BluSensorPlatformApp app = BluSensorPlatformApp.getInstance();
        BluSensorDevice device = new BluSensorDevicePlatform(BluSensorDevice.DEVICE_TYPE_AIR_HUMIDITY);
        device.macAddress = "AA:BB:CC:DD:EE:01";
        device.name = "Living room";
        device.init();
        app.getDeviceManager().saveDevice(device);

        // The device is read back through the database by its MAC address rather than from the
        // manager, so the check covers what was actually stored.
        BluSensorDevice stored = app.getDatabase().findDeviceForAddress("AA:BB:CC:DD:EE:01");
        assertEquals("Living room", stored.name);
        assertEquals(BluSensorDevice.DEVICE_TYPE_AIR_HUMIDITY, stored.deviceType);
    }

    @Test
    public void measurementsPublishedToTheCloudAreJsonObjects() throws Exception {
        Measurement m = new Measurement();
        m.value_3 = 4.5;
        m.value_s = "turning";
        m.gpsString = "50.734,7.099";
        // the generic form (motion sensor), an unknown sensor's and the 3D motion sensor's with its texts
        for (SensorPlugin plugin : new SensorPlugin[]{new SensorPluginMOTION(), new SensorPluginUnkown(), new SensorPluginMOTION_3D()}) {
            // Each plugin form nests the values under "d"; value_3 must come back as exactly 4.5,
            // since the delta is 0.
            assertEquals(4.5, new JSONObject(plugin.getMeasurementJSON(m)).getJSONObject("d").getDouble("value_3"), 0);
        }
        // Only the 3D motion plugin is checked for the text value and for gpsString, which appears
        // under the key "gps" rather than its field name.
        JSONObject motion = new JSONObject(new SensorPluginMOTION_3D().getMeasurementJSON(m)).getJSONObject("d");
        assertEquals("turning", motion.getString("value_s"));
        assertEquals("50.734,7.099", motion.getString("gps"));
    }

    @Test
    public void settingsWrittenAreReadBack() {
        IBluSensorSettingsManager settings = BluSensorPlatformApp.getInstance().getSettingsManager();
        // Metric units are expected to be on before this test turns them off.
        assertTrue(settings.isEnabledMetricUnits());
        settings.enableMetricUnits(false);
        settings.setCloudMQTT_Port(8883);
        settings.setMailingListEmail("anna@mail.example");
        assertFalse(settings.isEnabledMetricUnits());
        assertEquals(8883, settings.getCloudMQTT_Port());
        assertEquals("anna@mail.example", settings.getMailingListEmail());
    }
}
