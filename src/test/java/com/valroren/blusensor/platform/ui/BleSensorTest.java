/*
 * Drives the app's main list, device, settings, info, firmware, IFTTT and Wi-Fi screens under
 * Robolectric against a BleSensorStandIn that each test builds and switches on, then checks both
 * what the screens show and what the sensor object received. Before each test, Bluetooth is
 * enabled, location permissions are granted and a local IotServer is started, and its address is
 * written into the app settings; it is stopped after the test. Most tests go through addAndOpen,
 * which names the single scanned device and opens its screen, so a test needs exactly one sensor
 * in reach. BLE work reaches the screens asynchronously, so live state is checked behind waitFor
 * conditions, and idling the main looper moves virtual time forward.
 */
package com.valroren.blusensor.platform.ui;

import static com.valroren.blusensor.platform.ui.ScreenTools.deviceList;
import static com.valroren.blusensor.platform.ui.ScreenTools.find;
import static com.valroren.blusensor.platform.ui.ScreenTools.press;
import static com.valroren.blusensor.platform.ui.ScreenTools.text;
import static com.valroren.blusensor.platform.ui.ScreenTools.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;


import com.google.android.material.bottomappbar.BottomAppBar;

import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.IBluSensorDatabase;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import blesensor.BleSensorStandIn;
import iotservice.IotServer;

/**
 * The app with Bluetooth LE sensors, played by the stand-in in stubs/blesensor, driven through the
 * app's screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class BleSensorTest {

    /**
     * The one address every test's sensor uses; database lookups and getKnownDevice queries rely
     * on it.
     */
    private static final String MAC = "C4:4F:33:5A:10:01";

    /**
     * Taken from the app singleton for each test instance; the assertions read saved devices and
     * downloaded measurements through it.
     */
    private final IBluSensorDatabase db = BluSensorPlatformApp.getInstance().getDatabase();
    /**
     * Follows the activities the app starts, so a helper can reach the screen that a click opened
     * through front.next.
     */
    private final ScreenTools.Front front = new ScreenTools.Front();

    private IotServer iot;

    @Before
    public void phoneWithBluetoothOn() throws Exception {
        // This runs before any screen is started, so the app sees Bluetooth on and location
        // granted from its first check.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the IoT models' shadows are asked of the IoT service stand-in, which knows none of these sensors
        iot = new IotServer(0);
        // Points the app's IoT lookups at this test's server.
        BluSensorPlatformApp.getInstance().getSettingsManager().setCloudIOT_Address(iot.getAddress());
    }

    @After
    public void stopTheIotService() {
        // @After runs whether the test passed or failed, so the server is released either way.
        iot.stop();
    }

    @Test
    public void scanFindsTheSensorWhichCanBeAddedAndRemoved() throws Exception {
        BleSensorStandIn sensor = new BleSensorStandIn(MAC, 1, 9, "BSP02AIR-0001");
        sensor.switchOn();
        ListView list = deviceList(front.startMain());
        // The scan result arrives asynchronously; the wait expects exactly one row for the one
        // sensor in reach.
        waitFor(() -> list.getAdapter().getCount() == 1);

        // A null convertView makes the adapter build a fresh row from its current item, so the row
        // reflects the item's latest state.
        View row = list.getAdapter().getView(0, null, list);
        // An unsaved device shows the generic unknown-device name until the user names it.
        assertEquals(text(R.string.NLS_DEVICE_UNKOWN), text(row, R.id.textViewDeviceName));
        // Drawables can't be compared by content, so the check uses the resource id the icon was
        // created from.
        assertEquals(R.drawable.ic_icon_drop, shadowOf(((ImageView) row.findViewById(R.id.imageViewSensorType)).getDrawable()).getCreatedFromResId());
        // Humidity and temperature of the sensor object's defaults, joined by a space in the row.
        assertEquals("45.0% 21.5°C", text(row, R.id.textViewSensorValues));
        // model 9 has Wi-Fi: its connection icon shows
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewConnection1).getVisibility());

        // A tap on an unsaved device opens the naming dialog; the first EditText in the dialog's
        // window takes the name.
        list.performItemClick(row, 0, 0);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Kitchen");
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button saves the device under that name, so the lookup by MAC now finds it.
        assertEquals("Kitchen", db.findDeviceForAddress(MAC).name);
        // A new row is built, because the row fetched earlier still holds the unknown name.
        assertEquals("Kitchen", text(list.getAdapter().getView(0, null, list), R.id.textViewDeviceName));

        // a long press removes it
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        // Confirms the removal; after that the device is neither stored nor listed.
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(db.findDeviceForAddress(MAC));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void openedSensorIsReadUntilReadyAndItsLiveValuesShowWithUnits() throws Exception {
        BleSensorStandIn sensor = new BleSensorStandIn(MAC, 1, 9, "BSP02AIR-0001");
        sensor.switchOn();
        // Only the device screen is returned; its values appear once the connection's reads have
        // finished, hence the wait below.
        DeviceActivity screen = addAndOpen(sensor, "Kitchen");
        waitFor(() -> text(screen, R.id.textViewSensorValue1).equals("21.5°C"));
        // Slot 0 shows humidity, slot 1 temperature, and slot 4 a value derived from both.
        assertEquals(text(R.string.NLS_HUMIDITY), text(screen, R.id.textViewSensorName0));
        assertEquals("45.0%", text(screen, R.id.textViewSensorValue0));
        // the water vapour pressure of 45 % at 21.5 °C
        assertEquals("11.5Pa", text(screen, R.id.textViewSensorValue4));

        // the reads queued on connection ran: what the sensor holds is now the app's
        BluSensorDevice device = BluSensorPlatformApp.getInstance().getDeviceManager().getKnownDevice(MAC);
        // Ready means the reads queued on connection finished, so the fields below hold what the
        // sensor sent.
        assertTrue(device.isReadyBLE);
        assertEquals("BSP02AIR-0001", device.serialnr);
        // The expected model is the serial number's part before the dash: "BSP02AIR-0001" gives
        // "BSP02AIR".
        assertEquals("BSP02AIR", device.model);
        assertEquals("1.0.0", device.firmwareVersion);
        // the sensor had no name, so the app gave it the one the user chose
        assertEquals("Kitchen", sensor.text("32ec"));

        // A change on the sensor object must reach the open screen without reopening it, so the
        // values are streamed rather than read once.
        sensor.temperature = 23.4;
        waitFor(() -> text(screen, R.id.textViewSensorValue1).equals("23.4°C"));
    }

    @Test
    public void readsThatTheSensorTurnsDownHoldUpNoCommandAfterThem() throws Exception {
        BleSensorStandIn sensor = new BleSensorStandIn(MAC, 1, 9, "BSP02AIR-0001");
        // the phone's stack refuses to read its location; the sensor refuses to give its GPS position
        sensor.writeOnly.add("4ade");
        sensor.locked.add("4cb4");
        sensor.switchOn();
        DeviceActivity screen = addAndOpen(sensor, "Kitchen");
        // the reads and the notification switches queued after those two ran
        waitFor(() -> text(screen, R.id.textViewSensorValue1).equals("21.5°C"));
        // The SSID is read after the two refused reads, so finding it stored shows the queue went
        // on past them.
        assertEquals("Home", BluSensorPlatformApp.getInstance().getDeviceManager().getKnownDevice(MAC).wifiSSID);
    }

    @Test
    public void loggerDownloadGoesIntoSQLiteInTheOrderTheSensorLogged() throws Exception {
        BleSensorStandIn sensor = new BleSensorStandIn(MAC, 13, 8, "BSP01TEMP-0001");
        sensor.switchOn();
        // a cold room warms by a degree a minute; the sensor logs each minute into its ring buffer
        for (int minute = 0; minute < 12; minute++) {
            sensor.temperature = 4 + minute;
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        }
        DeviceActivity screen = addAndOpen(sensor, "Cold room");
        Menu menu = actionReady(screen);
        menu.performIdentifierAction(R.id.menu_device_action, 0);

        // The action button starts the download; the wait ends once as many rows as the sensor's
        // buffer holds are stored.
        waitFor(() -> db.findByMAC(MAC).size() == BleSensorStandIn.FLASH_RECORDS);
        List<Measurement> rows = db.findByMAC(MAC);
        List<Double> logged = sensor.loggedTemperatures();
        // Only the last eight of the twelve values are left, 8 through 15, because the first four
        // (4 to 7) were overwritten.
        assertEquals(Arrays.asList(8.0, 9.0, 10.0, 11.0, 12.0, 13.0, 14.0, 15.0), logged);
        for (int i = 0; i < rows.size(); i++) {
            // Row i must hold logged value i, so rows keep the sensor's order, oldest first; 0.001
            // allows for the double's storage.
            assertEquals(logged.get(i), rows.get(i).value_0, 0.001);
            // Consecutive rows are one logging interval apart, and 60000 ms matches the 60 s idled
            // per pass.
            if (i > 0)
                assertEquals(60000, rows.get(i).getTimestamp().getTime() - rows.get(i - 1).getTimestamp().getTime());
        }
    }

    @Test
    public void downloadThatTheSensorBreaksOffStopsReportingProgress() throws Exception {
        BleSensorStandIn sensor = new BleSensorStandIn(MAC, 13, 8, "BSP01TEMP-0001");
        sensor.switchOn();
        DeviceActivity screen = addAndOpen(sensor, "Cold room");
        Menu menu = actionReady(screen);
        menu.performIdentifierAction(R.id.menu_device_action, 0);
        // carried away before it sends its log
        sensor.leaveReach();
        // The first 3 s let any progress already in flight be logged before the count is taken.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        long reports = progressReports();
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // Twenty more seconds of virtual time must add no "download bytes=" line once the sensor
        // is gone.
        assertEquals(reports, progressReports());
    }

    @Test
    public void configurationAndDeviceActionsReachTheSensor() throws Exception {
        BleSensorStandIn sensor = new BleSensorStandIn(MAC, 1, 9, "BSP02AIR-0001");
        sensor.switchOn();
        DeviceActivity screen = addAndOpen(sensor, "Kitchen");

        // settings: alarm mode, humidity limits, name; the logger of a Wi-Fi model runs at 600 s
        DeviceConfigActivity config = (DeviceConfigActivity) menu(screen, R.id.menu_device_settings);
        config.findViewById(R.id.chipAlarmModeBoth).performClick();
        // tapRow picks the row carrying the humidity label, which opens the dialog for its two
        // limits.
        tapRow(config.findViewById(R.id.listViewDeviceConfig), text(R.string.NLS_HUMIDITY));
        Dialog limits = ShadowDialog.getLatestDialog();
        ((EditText) limits.findViewById(R.id.editTextUserInput0)).setText("30");
        ((EditText) limits.findViewById(R.id.editTextUserInput1)).setText("70");
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) config.findViewById(R.id.textViewDeviceConfigName)).setText("Office");
        // Saving writes all changes to the sensor; its name is awaited below as the sign that the
        // save arrived.
        config.findViewById(R.id.floatingActionButtonSaveConfig).performClick();
        // Seconds since the epoch, taken right after the save, so the clock value written under
        // "2636" can be checked within 5 s.
        long now = System.currentTimeMillis() / 1000;
        waitFor(() -> sensor.text("32ec").equals("Office"));
        assertEquals(3, sensor.value("2638")[0]);
        // Arrays.equals compares the bytes element by element; the first two are the limits
        // entered above, 30 and 70.
        assertTrue(Arrays.equals(new byte[]{30, 70, 10, 35}, sensor.value("2639")));
        assertEquals(600, sensor.number("2634"));
        assertEquals(now, sensor.number("2636"), 5);
        // commands lists the command codes the sensor received; code 2 must be among them after
        // the save.
        assertTrue(sensor.commands.contains(2));

        // device info: find the device (LED), calibrate, update the firmware
        DeviceInfoActivity info = (DeviceInfoActivity) menu(screen, R.id.menu_device_info);
        // The find action needs no confirmation, while calibration and the firmware update each
        // confirm through a dialog.
        tapRow(info.findViewById(R.id.listViewDeviceInfo), text(R.string.NLS_FIND_DEVICE));
        tapRow(info.findViewById(R.id.listViewDeviceInfo), text(R.string.NLS_DEVICE_CALIBRATION));
        press(DialogInterface.BUTTON_POSITIVE);
        tapRow(info.findViewById(R.id.listViewDeviceInfo), text(R.string.NLS_DEVICE_FIRMWARE));
        press(DialogInterface.BUTTON_POSITIVE);
        // The confirmed update opens its own screen, which front.next returns.
        Activity firmware = front.next(info);
        waitFor(() -> sensor.ledBlinks == 1 && sensor.commands.contains(6));
        // Waiting for running and then for finished checks the status passes through both, in that
        // order.
        waitFor(() -> text(firmware, R.id.textViewFirmwareUpdateStatus).equals(text(R.string.NLS_STATE_DEVICE_OTA_UPDATE_RUNNING)));
        waitFor(() -> text(firmware, R.id.textViewFirmwareUpdateStatus).equals(text(R.string.NLS_STATE_DEVICE_OTA_UPDATE_FINISHED)));
        // After the update the sensor reports the new firmware version.
        assertEquals("1.1.0", sensor.text("2a26"));

        // back to the list once the sensor is up again: IFTTT, then Wi-Fi, which reboots it
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The three idle seconds let the sensor come back after the update; the firmware screen
        // leads back to the list, where the device is opened again.
        screen = open((MainActivity) front.next(firmware));
        // Reopening is not enough: the settings screens are used only once the reconnection's
        // reads are done.
        waitFor(() -> BluSensorPlatformApp.getInstance().getDeviceManager().getKnownDevice(MAC).isReadyBLE);
        Activity ifttt = menu(screen, R.id.menu_device_settings_ifttt);
        ifttt.findViewById(R.id.chipIftttEnable).performClick();
        ((EditText) ifttt.findViewById(R.id.editTextIftttToken)).setText("ifttt-key");
        ((EditText) ifttt.findViewById(R.id.editTextIftttEventData)).setText("kitchen_data");
        ((EditText) ifttt.findViewById(R.id.editTextIftttEventAlarm)).setText("kitchen_alarm");
        ifttt.findViewById(R.id.floatingActionButtonSaveConfigIFTTT).performClick();
        // The last written field is awaited, then the others are checked; the enable chip sets the
        // first byte under "359e" to 1.
        waitFor(() -> sensor.text("3b84").equals("kitchen_alarm"));
        assertEquals(1, sensor.value("359e")[0]);
        assertEquals("ifttt-key", sensor.text("4336"));
        assertEquals("kitchen_data", sensor.text("395e"));

        Activity wifi = menu(screen, R.id.menu_device_settings_wifi);
        tapRow(wifi.findViewById(R.id.listViewDeviceConfigWifi), text(R.string.NLS_DEVICE_WIFI_SSID_MANUAL_INPUT));
        Dialog credentials = ShadowDialog.getLatestDialog();
        ((EditText) credentials.findViewById(R.id.editTextUserInput0)).setText("Office-AP");
        ((EditText) credentials.findViewById(R.id.editTextUserInput1)).setText("office-password");
        // Two confirmations: the credentials dialog, then the dialog that follows it.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        // Command 4 followed by a dropped connection is how the reboot shows.
        waitFor(() -> sensor.commands.contains(4) && !sensor.connected);
        assertEquals("Office-AP", sensor.text("2b4e"));
        assertEquals("office-password", sensor.text("2d38"));
        assertEquals(1, sensor.value("4516")[0]);

        // and reset it
        screen = open((MainActivity) front.next(wifi));
        // The sensor reconnects after the reboot before the info screen is used again.
        waitFor(() -> BluSensorPlatformApp.getInstance().getDeviceManager().getKnownDevice(MAC).isReadyBLE);
        info = (DeviceInfoActivity) menu(screen, R.id.menu_device_info);
        tapRow(info.findViewById(R.id.listViewDeviceInfo), text(R.string.NLS_RESET_DEVICE));
        press(DialogInterface.BUTTON_POSITIVE);
        // The reset ends the same way: command 3, then the connection drops.
        waitFor(() -> sensor.commands.contains(3) && !sensor.connected);
    }

    @Test
    public void alarmShowsInTheDeviceScreenAndInTheBackgroundAsANotificationAtMostOncePerQuarterHour() throws Exception {
        BleSensorStandIn sensor = new BleSensorStandIn(MAC, 1, 9, "BSP02AIR-0001");
        sensor.switchOn();
        DeviceActivity screen = addAndOpen(sensor, "Kitchen");
        waitFor(() -> text(screen, R.id.textViewSensorValue0).equals("45.0%"));
        // At 45% humidity the warning icon starts hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.imageViewWarning).getVisibility());

        // At 82% the screen switches to the warning icon and the too-humid status.
        sensor.humidity = 82;
        waitFor(() -> screen.findViewById(R.id.imageViewWarning).getVisibility() == View.VISIBLE);
        assertEquals(text(R.string.NLS_AIR_TOO_HUMID), text(screen, R.id.textViewStatus));

        // back to the device list, then out of the app
        screen.onBackPressed();
        MainActivity main = (MainActivity) front.next(screen);
        main.onBackPressed();
        // Pausing and stopping the activity puts the app in the background, where the alarm
        // reaches the user as a notification.
        front.controller.pause().stop();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).size() == 1);
        Notification alarm = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Kitchen", shadowOf(alarm).getContentTitle().toString());
        // The status text is followed by humidity and temperature as whole numbers, each with a
        // trailing space; 21.5°C shows as 22°C.
        assertEquals(text(R.string.NLS_AIR_TOO_HUMID) + " 82% 22°C ", shadowOf(alarm).getContentText().toString());

        // the user dismisses it; the sensor goes on alarming, but within the quarter hour no new one
        notifications.cancelAll();
        // Ten seconds of virtual time pass with the sensor still alarming, and the count stays at
        // zero.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void motion3DSensorTurnsTheCubeWithItsRollPitchAndYaw() throws Exception {
        BleSensorStandIn sensor = new BleSensorStandIn(MAC, 3, 6, "BSP01MOTION-0001");
        sensor.switchOn();
        DeviceActivity3D screen = addAndOpen(sensor, "Arm");
        Menu menu = actionReady(screen);
        GLCubeView cube = find(screen.getWindow().getDecorView(), GLCubeView.class);
        // The cube's lines before any sample, kept to compare with later poses.
        List<String> still = lines(cube);

        // streaming starts with the play button
        menu.performIdentifierAction(R.id.menu_device_action, 0);
        // the sample reaches the screen after the sensor sent it: the cube stands as the sensor
        waitFor(() -> sensor.yaw >= 30 && lines(cube).equals(pose(screen, cube, sensor)));
        // The cube has left its starting pose.
        assertNotEquals(still, lines(cube));

        // the same button pauses the live values, and resumes them
        menu.performIdentifierAction(R.id.menu_device_action, 0);
        // the sensor stops once the request reaches it, and the cube shows its last sample
        double[] seen = {Double.NaN};
        // seen starts as NaN, which equals nothing, so the first poll never counts as stopped; a
        // stop needs two polls in a row with the same yaw and a cube matching it.
        waitFor(() -> {
            boolean stopped = sensor.yaw == seen[0] && lines(cube).equals(pose(screen, cube, sensor));
            seen[0] = sensor.yaw;
            return stopped;
        });
        double pausedYaw = sensor.yaw;
        List<String> paused = lines(cube);
        // While paused, three more seconds change neither the sensor's yaw nor the cube.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(pausedYaw, sensor.yaw, 0);
        assertEquals(paused, lines(cube));
        menu.performIdentifierAction(R.id.menu_device_action, 0);
        // After resuming, the yaw must move at least another 30 past where it stopped, with the
        // cube following.
        waitFor(() -> sensor.yaw >= pausedYaw + 30 && lines(cube).equals(pose(screen, cube, sensor)));
        assertNotEquals(paused, lines(cube));
    }

    @Test
    public void irArraySensorBuildsTheHeatMapFromItsChunks() throws Exception {
        BleSensorStandIn sensor = new BleSensorStandIn(MAC, 14, 0, "BSP00DEV-0014");
        sensor.switchOn();
        DeviceActivityIRCAM screen = addAndOpen(sensor, "Door");
        // One warm pixel among 64 at background: with 20 and 36, (63 × 20 + 36) / 64 = 20.25,
        // shown as AVG=20.3°C.
        float average = (63 * sensor.irBackground + sensor.irSpot) / 64f;
        String stats = String.format("MIN=%.1f°C AVG=%.1f°C MAX=%.1f°C", (float) sensor.irBackground, average, (float) sensor.irSpot);
        // The status line, built only once all chunks have arrived, is awaited before the bitmap
        // is read.
        waitFor(() -> text(screen, R.id.textViewStatus).equals(stats));

        // the warm spot is the last pixel: the corner of the map, hotter than the scale's top
        Bitmap map = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imageViewIRCam)).getDrawable()).getBitmap();
        // Pixel (127,127) is the corner diagonally opposite (0,0); (127,0) is a third corner,
        // which must not be red either.
        assertEquals(Color.RED, map.getPixel(127, 127));
        assertNotEquals(Color.RED, map.getPixel(0, 0));
        assertNotEquals(Color.RED, map.getPixel(127, 0));
    }

    // H E L P E R S -------------------------------------------------------------------------------


    /**
     * Finds the sensor in the device list, adds it under the name and opens it.
     */
    private <T extends Activity> T addAndOpen(BleSensorStandIn sensor, String name) throws Exception {
        MainActivity main = front.startMain();
        ListView list = deviceList(main);
        // One row is awaited before tapping, as the list starts empty until the scan finds the
        // sensor.
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
        // open waits again, this time for the saved device to be in reach.
        return open(main);
    }

    /**
     * Opens the first sensor of the device list once it is in reach.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(MainActivity main) throws Exception {
        ListView list = deviceList(main);
        // The wait also needs isReachableBLE, so the device screen is opened only for a sensor
        // currently in range.
        waitFor(() -> list.getAdapter().getCount() == 1 && ((BluSensorDevice) list.getAdapter().getItem(0)).isReachableBLE);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Unchecked cast to the caller's type; a wrong type surfaces as a ClassCastException where
        // the result is assigned.
        return (T) front.next(main);
    }

    /**
     * Runs one bottom-bar item of the device screen and returns the activity that item started.
     */
    private Activity menu(DeviceActivity screen, int item) throws Exception {
        ((BottomAppBar) screen.findViewById(R.id.bottom_appbar_device)).getMenu().performIdentifierAction(item, 0);
        return front.next(screen);
    }

    /** The device screen's bottom menu, once its action button is enabled. */
    private static Menu actionReady(DeviceActivity screen) throws InterruptedException {
        Menu menu = ((BottomAppBar) screen.findViewById(R.id.bottom_appbar_device)).getMenu();
        // Waits until the action item is enabled; the tests press it right after this returns.
        waitFor(() -> menu.findItem(R.id.menu_device_action).isEnabled());
        return menu;
    }

    /** How often the app has worked out the download's progress. */
    private static long progressReports() {
        // Counts the lines under the app's log tag that contain "download bytes=", one per
        // progress calculation.
        return ShadowLog.getLogsForTag("BluSensorDevicePlatform").stream().filter(log -> log.msg.contains("download bytes=")).count();
    }

    private static void tapRow(ListView list, String text) {
        // Each row is built fresh and searched for a view with the given text; the first match is
        // clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ArrayList<View> found = new ArrayList<>();
            row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                list.performItemClick(row, i, i);
                // Idling lets the dialog or screen that the click opens exist before the caller
                // goes on.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // No row carried the text, so the test fails here with that text in the message.
        throw new AssertionError("no row " + text);
    }

    /**
     * The lines that the view draws.
     */
    /** The lines of a cube turned as the sensor stands now. */
    private static List<String> pose(Activity screen, GLCubeView cube, BleSensorStandIn sensor) {
        // A separate cube at the shown cube's size, turned to the sensor's current angles, gives
        // the lines the shown cube should draw.
        GLCubeView turned = new GLCubeView(screen);
        turned.layout(0, 0, cube.getWidth(), cube.getHeight());
        turned.rotateCube((float) sensor.roll, (float) sensor.pitch, (float) sensor.yaw);
        return lines(turned);
    }

        private static List<String> lines(View view) {
        // Bitmap.createBitmap refuses a zero width or height, so a view not yet laid out gets a
        // 1×1 bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> lines = new ArrayList<>();
        // ShadowCanvas records each drawLine; one decimal per coordinate, as in
        // "10.0,20.0-30.0,40.0", lets two draws be compared as strings.
        for (int i = 0; i < drawn.getLinePaintHistoryCount(); i++) {
            ShadowCanvas.LinePaintHistoryEvent line = drawn.getDrawnLine(i);
            lines.add(String.format("%.1f,%.1f-%.1f,%.1f", line.startX, line.startY, line.stopX, line.stopY));
        }
        return lines;
    }
}
