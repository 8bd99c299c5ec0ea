/*
 * Runs end-to-end checks of the simulated sensors the device manager offers when the build looks
 * like an emulator. A scan needs location permission and ends after ten seconds. Adding a found
 * sensor stores it in the app database, where a new device manager finds it again, and a long
 * press deletes it. An opened sensor connects, shows values and charts them, and stops charting
 * once its screen is torn down. startMainScreen sets the main and list fields that addSensor and
 * device act on, and time moves by idling the main looper for set spans.
 */
package com.valroren.blusensor.platform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.IBluSensorDatabase;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.BluSensorDeviceManager;
import com.valroren.blusensor.platform.device.BluSensorDeviceSim;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The emulator build identity makes the device manager feed its own simulated sensors. */
@RunWith(RobolectricTestRunner.class)
public class SimulatorDevicesTest {

    /**
     * The first scan result, so addSensor(0, ...) always saves this sensor.
     */
    private static final String SENSOR_01 = "00:00:00:FF:FF:01"; // humidity sensor, model BSP01AIR
    /**
     * The app singleton's database is the one the screens write to, so their records can be
     * checked here.
     */
    private final IBluSensorDatabase database = BluSensorPlatformApp.getInstance().getDatabase();
    private MainActivity main;
    private ListView list;

    @Before
    public void emulator() {
        // This has to be set before startMainScreen, so the screens and device manager see the
        // emulator identity.
        ShadowBuild.setManufacturer("unknown");
    }

    @Test
    public void scanShowsTheSimulatedSensorsOnlyWithLocationAccessAndEndsAfterTenSeconds() {
        startMainScreen();
        // Without granted location access, opening the main screen starts no scan.
        assertEquals("no automatic scan without location access", 0, list.getAdapter().getCount());
        View search = main.findViewById(R.id.menu_discover);
        search.performClick();
        // The first press only asks for fine location, which the shadow records and never answers,
        // and shows the app's missing-permission dialog.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        Dialog missing = ShadowDialog.getLatestDialog();
        assertTrue(missing.isShowing());
        missing.findViewById(R.id.button_permissions_close).performClick();
        assertFalse(missing.isShowing());
        // Closing that dialog does not start a scan either.
        assertEquals(0, list.getAdapter().getCount());

        grantLocation();
        // The start time is taken before the press, so the ten seconds are measured from the
        // click.
        long started = SystemClock.uptimeMillis();
        search.performClick();
        // 300 ms of looper time is enough for the simulated devices to be listed.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertNotNull("search icon spins while scanning", search.getAnimation());
        // Expected type icon per list position: position i holds the address ending in 0(i+1), so
        // position 0 is FF:01 with the drop icon and position 7 is FF:08 with the thermometer.
        int[] icons = {R.drawable.ic_icon_drop, R.drawable.ic_icon_drop, R.drawable.ic_icon_corona, R.drawable.ic_icon_corona,
                R.drawable.ic_icon_corona, R.drawable.ic_icon_corona, R.drawable.ic_grain_white_24dp, R.drawable.ic_icon_thermometer};
        assertEquals(icons.length, list.getAdapter().getCount());
        for (int i = 0; i < icons.length; i++) {
            assertEquals("00:00:00:FF:FF:0" + (i + 1), device(i).macAddress);
            View row = list.getAdapter().getView(i, null, list);
            // Every unsaved row shows the unknown-device name and the grey status.
            assertEquals(main.getString(R.string.NLS_DEVICE_UNKOWN), text(row, R.id.textViewDeviceName));
            assertEquals(icons[i], resId(((ImageView) row.findViewById(R.id.imageViewSensorType)).getDrawable()));
            assertEquals(R.drawable.sensor_listview_status_grey_dark, resId(((ImageView) row.findViewById(R.id.imageViewDeviceStatus)).getDrawable()));
            assertFalse(text(row, R.id.textViewDeviceInfo).isEmpty());
        }
        // The first row shows one-decimal humidity and temperature, such as "54.3% 21.7°C".
        assertTrue(text(list.getAdapter().getView(0, null, list), R.id.textViewSensorValues).matches("\\d+\\.\\d% \\d+\\.\\d°C"));

        // Idles up to 9.9 s after the press. For example, if 350 ms have passed since started,
        // this idles 9550 ms.
        ShadowLooper.idleMainLooper(started + 9900 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertNotNull("still scanning before 10 s", search.getAnimation());
        // Another 200 ms passes the 10 s mark: the spinning animation is cleared, but the found
        // devices stay listed.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertNull("scan over after 10 s", search.getAnimation());
        assertEquals(icons.length, list.getAdapter().getCount());
    }

    @Test
    public void addedSensorIsStoredComesBackAfterRestartAndLongPressRemovesIt() {
        grantLocation();
        startMainScreen();
        addSensor(0, "Kitchen");
        // The saved sensor stays at the top of the list under its new name.
        assertEquals("Kitchen", text(list.getChildAt(0), R.id.textViewDeviceName));
        BluSensorDevice stored = database.findDeviceForAddress(SENSOR_01);
        assertEquals("Kitchen", stored.name);
        assertEquals(BluSensorDevice.DEVICE_CATEGORY_SIM, stored.deviceCategory);
        assertEquals(BluSensorDevice.DEVICE_TYPE_AIR_HUMIDITY, stored.deviceType);

        // A new manager initialised from the database stands in for an app restart. It is separate
        // from the app's own manager, which is checked further down.
        BluSensorDeviceManager restarted = new BluSensorDeviceManager();
        restarted.initDeviceManager(RuntimeEnvironment.getApplication());
        BluSensorDevice again = restarted.getKnownDevice(SENSOR_01);
        assertTrue(again instanceof BluSensorDeviceSim);
        assertEquals("Kitchen", again.name);
        assertTrue(again.isKnown);
        assertEquals(R.drawable.ic_icon_drop, again.sensorPlugin.getPluginIcon());

        // A long press on a saved row asks for confirmation; the positive button deletes the
        // sensor.
        list.getChildAt(0).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The sensor is removed both from the database and from the app's device manager.
        assertNull(database.findDeviceForAddress(SENSOR_01));
        assertNull(BluSensorPlatformApp.getInstance().getDeviceManager().getKnownDevice(SENSOR_01));
        // 8 found minus the deleted one leaves 7, and none of them has the deleted address.
        assertEquals(7, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertFalse(SENSOR_01.equals(device(i).macAddress));
        }
    }

    @Test
    public void openedSensorConnectsShowsLiveValuesAndChartsThem() throws InterruptedException {
        grantLocation();
        startMainScreen();
        addSensor(0, "Kitchen");
        // a new search lists the saved sensor first, and the list follows its values from now on
        main.findViewById(R.id.menu_discover).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // An item click on a saved sensor starts DeviceActivity rather than the add dialog.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), open.getComponent().getClassName());
        DeviceActivity screen = Robolectric.buildActivity(DeviceActivity.class, open).setup().get();

        assertEquals("Kitchen", screen.getSupportActionBar().getTitle());
        assertEquals(screen.getString(R.string.NLS_HUMIDITY), text(screen, R.id.textViewSensorName0));
        assertEquals(screen.getString(R.string.NLS_TEMPERATURE), text(screen, R.id.textViewSensorName1));
        // Before the first value, the screen shows "--" and the waiting status.
        assertEquals("--", text(screen, R.id.textViewSensorValue0));
        assertEquals(screen.getString(R.string.NLS_WAITING_FOR_DATA), text(screen, R.id.textViewStatus));
        ImageView ble = screen.findViewById(R.id.imageViewDeviceConnection2);
        assertEquals(View.VISIBLE, ble.getVisibility());
        assertEquals(R.drawable.ic_baseline_bluetooth_24, resId(ble.getDrawable()));

        // device ready after 2 s, first value 2 s later, then one every 2 s
        ShadowLooper.idleMainLooper(4100, TimeUnit.MILLISECONDS);
        // After 4.1 s the device is ready (at 2 s) and the first value has arrived (at 4 s).
        assertTrue(text(screen, R.id.textViewSensorValue0).matches("\\d+\\.\\d%"));
        assertTrue(text(screen, R.id.textViewSensorValue1).matches("\\d+\\.\\d°C"));
        LineChart chart = (LineChart) ((ViewGroup) screen.findViewById(R.id.liveViewLayout)).getChildAt(0);
        assertEquals("one value, though the device list started the notifications too", 1, line(chart).getEntryCount());
        // 60 more seconds bring about 30 values at one per 2 s, more than the 26 the chart keeps.
        // Its last entry matches the shown humidity to within 0.01, since the text has one
        // decimal.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("rolling window of 26 values", 26, line(chart).getEntryCount());
        String humidity = text(screen, R.id.textViewSensorValue0);
        assertEquals(Float.parseFloat(humidity.replace("%", "")), line(chart).getEntryForIndex(25).getY(), 0.01f);
        for (int i = 0; i < 26; i++) {
            assertTrue(line(chart).getEntryForIndex(i).getY() >= 50); // humidity 50..80 %
        }

        // Tapping the chart opens a chooser of 5 channels. Picking position 1, temperature,
        // redraws the window with temperature values, all at most 30.
        chart.performClick();
        AlertDialog channels = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(5, channels.getListView().getAdapter().getCount());
        assertEquals(screen.getString(R.string.NLS_TEMPERATURE), channels.getListView().getAdapter().getItem(1));
        channels.getListView().performItemClick(null, 1, 1);
        for (int i = 0; i < 26; i++) {
            assertTrue(line(chart).getEntryForIndex(i).getY() <= 30); // temperature 10..30 °C
        }

        // the simulated sensors do not stream, so the action button is the log download (SimulatorSensorJobsTest)
        MenuItem action = ((BottomAppBar) screen.findViewById(R.id.bottom_appbar_device)).getMenu().findItem(R.id.menu_device_action);
        assertTrue(action.isVisible() && action.isEnabled());
        assertEquals(R.drawable.ic_system_update_alt_white_24dp, resId(action.getIcon()));

        // notifications off and on again, as a streaming sensor's pause and play button does: values come again
        screen.fCurrentDevice.disableSensorNotifications();
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        // Taken after 2.1 s with notifications off, so this is the last measurement before the
        // restart.
        Measurement last = screen.fCurrentDevice.sensorMeasurement;
        screen.fCurrentDevice.enableSensorNotifications();
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        // assertNotSame compares identity: a new Measurement object arrived within 2.1 s of
        // re-enabling.
        assertNotSame(last, screen.fCurrentDevice.sensorMeasurement);
    }

    @Test
    public void leftSensorScreenTakesNoMoreValues() {
        grantLocation();
        startMainScreen();
        addSensor(0, "Kitchen");
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The controller is kept so the test can drive the screen's teardown itself.
        ActivityController<DeviceActivity> screen = Robolectric.buildActivity(DeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper(4100, TimeUnit.MILLISECONDS);
        LineChart chart = (LineChart) ((ViewGroup) screen.get().findViewById(R.id.liveViewLayout)).getChildAt(0);
        int values = line(chart).getEntryCount();
        assertTrue(values >= 1);

        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        // Ten seconds would normally add about five values, but none reach the chart that is still
        // referenced here.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(values, line(chart).getEntryCount());
    }

    private void startMainScreen() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 300 ms lets posted work run and, if location is already granted, lets scan results
        // arrive.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        list = main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView().findViewById(R.id.listView);
    }

    private void addSensor(int position, String name) {
        // The position is passed as both the row's position and its id.
        list.performItemClick(list.getChildAt(position), position, position);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's EditText is found by a tree search from the window's decor view.
        findEditText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the save and the list refresh run.
        ShadowLooper.idleMainLooper();
    }

    private BluSensorDevice device(int position) {
        return (BluSensorDevice) list.getAdapter().getItem(position);
    }

    private static ILineDataSet line(LineChart chart) {
        // Data set 0 is the channel the chart currently shows.
        return chart.getData().getDataSetByIndex(0);
    }

    private static void grantLocation() {
        // Grants both location permissions to the whole application, so any later permission check
        // passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static int resId(Drawable drawable) {
        // The shadow records which resource the drawable was created from, so it can be compared
        // with R.drawable ids.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first EditText, or null.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
