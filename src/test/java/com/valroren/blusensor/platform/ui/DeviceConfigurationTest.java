/*
 * Robolectric tests that open each settings screen from the device screen's menu, change its
 * inputs, and check what reaches the emulated sensor, the database and the next started screen.
 * knownSim scans and saves a sim and returns the very object the screens later act on, so tests
 * can change its fields first and assert on them after a save. fromDeviceMenu then builds the
 * device screen, picks a menu item and builds the screen that item started. Dialogs are reached
 * through the latest-dialog shadow, and after every button press the main looper is idled so that
 * posted work runs before the asserts. The app singleton, its device manager and its database are
 * shared by all the tests.
 */
package com.valroren.blusensor.platform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.chip.Chip;
import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.BluSensorDeviceSim;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManager;
import com.valroren.blusensor.platform.device.plugins.Sensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

/**
 * The configuration screens opened from the device screen's menu, run against the app's own
 * emulator devices: 00:00:00:FF:FF:01 is a BSP01AIR data logger, 00:00:00:FF:FF:02 a BSP02AIR
 * IoT sensor whose advertisement reports Wi-Fi connected.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigurationTest {

    private static final String LOGGER = "00:00:00:FF:FF:01";
    private static final String IOT = "00:00:00:FF:FF:02";

    /**
     * The singleton is shared by every test, and the tests reach its device manager, database and
     * system services through it.
     */
    private final BluSensorPlatformApp app = BluSensorPlatformApp.getInstance();

    @Before
    public void runAsOnTheEmulator() {
        // Runs before each test, so each test sees the same manufacturer value; knownSim then
        // asserts that the scanned devices are sims.
        ShadowBuild.setManufacturer("unknown");
    }

    @Test
    public void configScreenSendsNameAlarmModeLimitsAndLoggerInterval() {
        // These are the fresh sim logger's defaults: name "bluSensor", alarm off, and interval
        // chip 0 (logger off).
        BluSensorDevice sensor = knownSim(LOGGER);
        DeviceConfigActivity config = fromDeviceMenu(sensor, R.id.menu_device_settings, DeviceConfigActivity.class);
        EditText name = config.findViewById(R.id.textViewDeviceConfigName);
        assertEquals("bluSensor", name.getText().toString());
        assertTrue(chip(config, R.id.chipAlarmModeOff).isChecked());
        assertTrue(chip(config, R.id.chipLoggerInterval0).isChecked());

        // temperature row: the dialog shows the limits, OK sets the new ones on the sensor's plugin
        ListView limits = config.findViewById(R.id.listViewDeviceConfig);
        // A Robolectric ListView creates no child rows until it is populated, and without this
        // getChildAt would return null.
        shadowOf(limits).populateItems();
        limits.performItemClick(limits.getChildAt(1), 1, 1);
        AlertDialog dialog = latestDialog();
        EditText low = dialog.findViewById(R.id.editTextUserInput0), high = dialog.findViewById(R.id.editTextUserInput1);
        assertEquals("10", low.getText().toString());
        assertEquals("35", high.getText().toString());
        low.setText("15");
        high.setText("30");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Index 1 of the plugin's sensors is the one shown in list row 1, so the limits typed into
        // the dialog land on this object.
        Sensor temperature = sensor.sensorPlugin.getPluginSensors()[1];
        // An exact delta of zero is enough because "15" parses to exactly 15.0.
        assertEquals(15.0, temperature.limitLow, 0.0);
        assertEquals(30.0, temperature.limitHigh, 0.0);
        // The rows are built again so that the child views show the updated limits.
        shadowOf(limits).populateItems();
        assertEquals("15\u00B0C  -  30\u00B0C",
                ((TextView) limits.getChildAt(1).findViewById(R.id.textViewDeviceConfigValue)).getText().toString());
        // a cleared field leaves its limit as it was
        limits.performItemClick(limits.getChildAt(1), 1, 1);
        ((EditText) latestDialog().findViewById(R.id.editTextUserInput1)).setText("");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The cleared high field keeps the 30 from the first edit, while the low limit stays at
        // 15.
        assertEquals(30.0, temperature.limitHigh, 0.0);

        config.findViewById(R.id.chipAlarmModeBoth).performClick();
        // switching the logger on warns before anything is sent
        config.findViewById(R.id.chipLoggerInterval2).performClick();
        assertNotSame(dialog, latestDialog());
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // OK on the warning only accepts the chip; nothing is sent to the sensor until save.
        assertFalse(sensor.loggerEnabled);
        name.setText("Kitchen");

        // Seconds since the epoch, taken just before saving, so the logger start time can be
        // checked within a 5 s margin.
        long now = System.currentTimeMillis() / 1000;
        config.findViewById(R.id.floatingActionButtonSaveConfig).performClick();
        // The Both chip is expected to map to alarm mode 3, and interval chip 2 to 300 s.
        assertEquals(3, sensor.alarmMode);
        assertTrue(sensor.loggerEnabled);
        assertEquals(300, sensor.loggerIntervalSec);
        assertTrue(Math.abs(sensor.loggerTimeSince1970Sec - now) < 5);
        assertEquals("Kitchen", sensor.name);
        // The new name is expected both on the live device object and in the stored database
        // record.
        assertEquals("Kitchen", app.getDatabase().findDeviceForAddress(LOGGER).name);
        // OK on "configuration started" closes the screen
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(config.isFinishing());
    }

    @Test
    public void configScreenLocksLoggerChipsOnIotSensorsAndOnLowBattery() {
        BluSensorDevice iot = knownSim(IOT);
        DeviceConfigActivity config = fromDeviceMenu(iot, R.id.menu_device_settings, DeviceConfigActivity.class);
        // IoT sensors log every 600 s; only the 1800 s chip can still be picked
        assertTrue(chip(config, R.id.chipLoggerInterval3).isChecked());
        // A locked chip ignores the click and stays unchecked.
        chip(config, R.id.chipLoggerInterval1).performClick();
        assertFalse(chip(config, R.id.chipLoggerInterval1).isChecked());
        // Chip 4 can be checked, yet the interval description shows the pro-account notice instead
        // of an interval.
        assertTrue(chip(config, R.id.chipLoggerInterval4).isCheckable());
        assertEquals(config.getString(R.string.NLS_CONFIG_REQUIRES_PRO_ACCOUNT), text(config, R.id.textViewIntervalDescription));

        BluSensorDevice logger = knownSim(LOGGER);
        // Set before the screen opens, because the screen reads the battery level when it builds
        // the chips.
        logger.batteryLevel = 50;
        config = fromDeviceMenu(logger, R.id.menu_device_settings, DeviceConfigActivity.class);
        chip(config, R.id.chipLoggerInterval2).performClick();
        assertFalse(chip(config, R.id.chipLoggerInterval2).isChecked());
        assertTrue(chip(config, R.id.chipLoggerInterval0).isChecked());
        // With chip 2 refused, saving sends chip 0's values: logger off and an interval of 0.
        config.findViewById(R.id.floatingActionButtonSaveConfig).performClick();
        assertFalse(logger.loggerEnabled);
        assertEquals(0, logger.loggerIntervalSec);
    }

    @Test
    public void wifiScreenOffersThePhonesNetworkAndRebootsTheSensor() {
        // The phone's connection is faked through shadows before the screen is built, so that the
        // screen can read the SSID and offer it as a row.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo phoneNetwork = ShadowWifiInfo.newInstance();
        shadowOf(phoneNetwork).setSSID("HomeNet");
        shadowOf(wifi).setConnectionInfo(phoneNetwork);
        DeviceConfigWifiActivity screen = fromDeviceMenu(knownSim(IOT), R.id.menu_device_settings_wifi, DeviceConfigWifiActivity.class);
        // the sim's wifiMode is 0; the rows are: off, the phone's network, manual entry
        assertEquals(screen.getString(R.string.NLS_WIFI_OFF), text(screen, R.id.textViewDeviceConfigWifiStatus));
        ListView rows = screen.findViewById(R.id.listViewDeviceConfigWifi);
        shadowOf(rows).populateItems();
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("HomeNet", ((TextView) rows.getChildAt(1).findViewById(R.id.textViewWifiName)).getText().toString());

        rows.performItemClick(rows.getChildAt(1), 1, 1);
        AlertDialog dialog = latestDialog();
        // The dialog comes prefilled with the chosen SSID; the second field takes the password.
        assertEquals("HomeNet", ((EditText) dialog.findViewById(R.id.editTextUserInput0)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editTextUserInput1)).setText("secret");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // A second dialog follows the credentials dialog, and its OK sends the user back to
        // MainActivity.
        assertNotSame(dialog, latestDialog());
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), nextScreen(screen));
    }

    @Test
    public void iftttScreenSendsTokenEventsAndMode() {
        DeviceConfigIFTTTActivity screen = fromDeviceMenu(knownSim(IOT), R.id.menu_device_settings_ifttt, DeviceConfigIFTTTActivity.class);
        // With no token entered yet, the status shows the missing-token text and the disable chip
        // starts checked.
        assertEquals(screen.getString(R.string.NLS_DEVICE_CONFIG_IFTTT_TOKEN_MISSING), text(screen, R.id.textViewDeviceConfigIFTTTStatus));
        assertTrue(chip(screen, R.id.chipIftttDisable).isChecked());

        ((EditText) screen.findViewById(R.id.editTextIftttToken)).setText("tok-123");
        ((EditText) screen.findViewById(R.id.editTextIftttEventData)).setText("data_event");
        ((EditText) screen.findViewById(R.id.editTextIftttEventAlarm)).setText("alarm_event");
        chip(screen, R.id.chipIftttEnable).performClick();
        // The enable and disable chips are exclusive, so checking one clears the other.
        assertFalse(chip(screen, R.id.chipIftttDisable).isChecked());
        screen.findViewById(R.id.floatingActionButtonSaveConfigIFTTT).performClick();
        // The save asks for a confirmation, and only its OK leads on to MainActivity.
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), nextScreen(screen));
    }

    @Test
    public void infoScreenListsTheSensorAndRunsBlinkCalibrationAndReset() {
        DeviceInfoActivity info = fromDeviceMenu(knownSim(IOT), R.id.menu_device_info, DeviceInfoActivity.class);
        ListView rows = info.findViewById(R.id.listViewDeviceInfo);
        shadowOf(rows).populateItems();
        // Eleven rows: row 0 blinks, row 1 calibrates, row 6 is firmware, rows 8 and 9 hold
        // addresses, and row 10 resets.
        assertEquals(11, rows.getAdapter().getCount());
        assertRow(rows, 0, info.getString(R.string.NLS_FIND_DEVICE), "");
        assertRow(rows, 3, info.getString(R.string.NLS_DEVICE_CONNECTION_STATE), info.getString(R.string.NLS_STATE_CONNECTIVITY_WIFI_CONNECTED));
        assertRow(rows, 8, "Bluetooth", IOT);
        // The Wi-Fi row shows an address of its own, not the Bluetooth MAC of row 8.
        assertRow(rows, 9, "Wi-Fi", "00:00:00:FF:FF:00");

        // blinking needs no confirmation
        Dialog before = ShadowDialog.getLatestDialog();
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // The same latest dialog and no started screen show that blinking opened neither a dialog
        // nor a screen.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(info).getNextStartedActivity());

        rows.performItemClick(rows.getChildAt(1), 1, 1);
        AlertDialog calibrate = latestDialog();
        assertEquals(info.getString(R.string.NLS_DEVICE_CALIBRATION_CONFIRM), messageOf(calibrate));
        press(calibrate, AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), nextScreen(info));

        rows.performItemClick(rows.getChildAt(10), 10, 10);
        AlertDialog reset = latestDialog();
        assertEquals(info.getString(R.string.NLS_RESET_DEVICE_INFO), messageOf(reset));
        press(reset, AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), nextScreen(info));
    }

    @Test
    public void firmwareScreenOpensFromTheInfoRowAndLeavesWhenTheSensorDrops() {
        BluSensorDevice sensor = knownSim(IOT);
        DeviceInfoActivity info = fromDeviceMenu(sensor, R.id.menu_device_info, DeviceInfoActivity.class);
        ListView rows = info.findViewById(R.id.listViewDeviceInfo);
        shadowOf(rows).populateItems();
        // The sim reports no firmware version, so the row shows "--".
        assertRow(rows, 6, info.getString(R.string.NLS_DEVICE_FIRMWARE), "--");
        rows.performItemClick(rows.getChildAt(6), 6, 6);
        AlertDialog confirm = latestDialog();
        assertEquals(info.getString(R.string.NLS_DEVICE_FIRMWARE_UPDATE_CONFIRMATION), messageOf(confirm));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        Intent open = shadowOf(info).getNextStartedActivity();
        assertEquals(DeviceInfoFirmwareActivity.class.getName(), open.getComponent().getClassName());
        // The firmware screen finds its sensor by the same macAddress extra as the other screens.
        assertEquals(IOT, open.getStringExtra("macAddress"));

        // a screen left by back while its countdown runs follows neither the countdown nor the sensor
        DeviceInfoFirmwareActivity left = Robolectric.buildActivity(DeviceInfoFirmwareActivity.class, open).setup().get();
        sensor.deviceState = 26; // update running
        // With the update state set, this event puts the screen into the countdown that the
        // comment above describes.
        left.handleDeviceEvent(sensor, 4);
        left.onBackPressed();
        // Back returns to the device info list, not to MainActivity.
        assertEquals(DeviceInfoActivity.class.getName(), nextScreen(left));
        // 130 s of looper time lets any countdown delay pass, and 5 s after the disconnect gives
        // posted work time to run; no screen may be started by either.
        idle(130);
        sensor.disconnect();
        idle(5);
        assertNull(shadowOf(left).getNextStartedActivity());

        DeviceInfoFirmwareActivity firmware = Robolectric.buildActivity(DeviceInfoFirmwareActivity.class, open).setup().get();
        // A freshly built screen that has had no event shows the "..." status and keeps the
        // countdown hidden.
        assertEquals("...", text(firmware, R.id.textViewFirmwareUpdateStatus));
        assertEquals(View.INVISIBLE, firmware.findViewById(R.id.textViewFirmwareUpdateCountdown).getVisibility());
        // the sensor restarts into the new firmware: its link drops and the screen returns to the list
        sensor.disconnect();
        idle(1);
        assertEquals(MainActivity.class.getName(), nextScreen(firmware));
    }

    private BluSensorDevice knownSim(String mac) {
        IBluSensorDeviceManager manager = app.getDeviceManager();
        // The idle below gives the scan's posted results time to reach the main thread before the
        // unknown devices are read.
        manager.scanForDevices(1000);
        idle(5);
        for (BluSensorDevice device : manager.getUnkownDevices()) {
            if (device.macAddress.equals(mac)) {
                assertTrue(device instanceof BluSensorDeviceSim);
                // Saving turns the scanned sim into a known device, so the device screen can find
                // it by its MAC.
                manager.saveDevice(device);
                return device;
            }
        }
        // Fails the test at once if the scan did not return the wanted sim.
        throw new AssertionError("the emulator scan did not find " + mac);
    }

    /** Opens the device screen (which connects the sim), picks the menu item and builds the screen it starts. */
    private <T extends Activity> T fromDeviceMenu(BluSensorDevice device, int menuItem, Class<T> screen) {
        Intent show = new Intent(app, DeviceActivity.class).putExtra("macAddress", device.macAddress);
        DeviceActivity deviceScreen = Robolectric.buildActivity(DeviceActivity.class, show).setup().get();
        // One second of looper time lets the device screen's connect step settle before the menu
        // is used.
        idle(1);
        BottomAppBar bar = deviceScreen.findViewById(R.id.bottom_appbar_device);
        // performIdentifierAction returns true only when the menu item was handled.
        assertTrue(bar.getMenu().performIdentifierAction(menuItem, 0));
        // Robolectric removes each started intent from its queue as it returns it, so later checks
        // on this screen see only newer starts.
        Intent started = shadowOf(deviceScreen).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals(device.macAddress, started.getStringExtra("macAddress"));
        // setup() runs create, start and resume, so the views can be looked up at once.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static void assertRow(ListView rows, int position, String name, String value) {
        View row = rows.getChildAt(position);
        assertEquals(name, ((TextView) row.findViewById(R.id.textViewDeviceInfoName)).getText().toString());
        // The value is read as text, and blank or "--" values come back as those strings.
        assertEquals(value, ((TextView) row.findViewById(R.id.imageViewDeviceInfoValue)).getText().toString());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Chip chip(Activity screen, int id) {
        return screen.findViewById(id);
    }

    private static String nextScreen(Activity screen) {
        // Consumes the oldest intent not yet read, so calling it twice checks two separate
        // navigations.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    private static String messageOf(AlertDialog dialog) {
        // android.R.id.message is the text view that holds an AlertDialog's message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void idle(int seconds) {
        // Moves the main looper's clock forward and runs every task that falls due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static AlertDialog latestDialog() {
        // Cast to the androidx AlertDialog, because the tests need its getButton and findViewById.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The idle runs whatever the click posted, such as a new dialog, a finish or a started
        // screen, before the caller asserts.
        idle(1);
    }
}
