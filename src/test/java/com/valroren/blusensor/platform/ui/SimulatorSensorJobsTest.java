/*
 * Runs the device screen's menu jobs against the emulator's simulated logger: log download with
 * progress, import and statistics, a tag stored with its text and GPS position, airing advice with
 * and without weather values, and the calculator in Fahrenheit. openSavedSimSensor is the common
 * setup. It scans through the app's device manager, saves the sensor, opens DeviceActivity and
 * waits until the device reports ready; menu then fires bottom-bar items by id. Work on background
 * tasks is awaited by idling the main looper in steps with real sleeps between them.
 */
package com.valroren.blusensor.platform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.IBluSensorDatabase;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.BluSensorDeviceSim;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManager;
import com.valroren.blusensor.platform.device.pluginsvirtual.SensorPluginVirtualWeather;
import com.valroren.blusensor.platform.gps.BluSensorGpsManagerBasic;
import com.valroren.blusensor.platform.tools.DateTools;
import com.valroren.blusensor.platform.ui.analytics.AnalyticsAirHumidity;
import com.valroren.blusensor.platform.ui.analytics.AnalyticsAirHumidityManual;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The emulator's simulated sensors, set up as a user does (scan, add, open), driven through the
 * device screen's menu. "00:00:00:FF:FF:01" is the emulator's BSP01AIR: a humidity data logger.
 */
@RunWith(RobolectricTestRunner.class)
public class SimulatorSensorJobsTest {

    private static final String LOGGER = "00:00:00:FF:FF:01";

    private final BluSensorPlatformApp app = BluSensorPlatformApp.getInstance();
    private final IBluSensorDatabase database = app.getDatabase();

    @Before
    public void runAsOnTheEmulator() {
        // Set before each test, so the scan in openSavedSimSensor returns simulated devices.
        ShadowBuild.setManufacturer("unknown");
    }

    @Test
    public void logDownloadImportsTheLogAndTheStatisticsShowIt() {
        DeviceActivity device = openSavedSimSensor(LOGGER);
        // For a simulated sensor, the action item is the log download.
        menu(device, R.id.menu_device_action);
        ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(download.isShowing());
        assertEquals(device.getString(R.string.NLS_DOWNLOAD_LOG), shadowOf(download).getTitle().toString());
        // 600 ms into the download the progress reads 40; by 1.6 s the progress dialog has closed.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(40, download.getProgress());

        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse(download.isShowing());
        // The import still runs on another task afterwards, so the test waits until no dialog is
        // showing.
        waitUntilNoDialogShows();

        ArrayList<Measurement> rows = database.findByMAC(LOGGER);
        assertEquals(45000, rows.size());
        // oldest first, each half an hour after the one before, while live values came in
        long time = DateTools.dateFromString(rows.get(rows.size() - 1).timestampString).getTime();
        for (int i = rows.size() - 1; i >= 0; i--, time -= 1800000) {
            assertEquals(DateTools.stringFromDate(new Date(time)), rows.get(i).timestampString);
        }
        // the newest reading is the mark, so a second download adds only the one logged since
        assertEquals(rows.get(rows.size() - 1).timestampString, device.fCurrentDevice.lastImportTimestamp);
        menu(device, R.id.menu_device_action);
        // The same 1.6 s as the first download; the only new row is the one logged after the mark.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        waitUntilNoDialogShows();
        assertEquals(45001, database.findByMAC(LOGGER).size());

        menu(device, R.id.menu_device_statistics);
        Intent statistics = shadowOf(device).getNextStartedActivity();
        assertEquals(ChartSensorActivity.class.getName(), statistics.getComponent().getClassName());
        ChartSensorActivity charts = Robolectric.buildActivity(ChartSensorActivity.class, statistics).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse("the no-measurements dialog shows", ShadowDialog.getLatestDialog().isShowing());
        // the day before today is fully covered by the log: one reading every 30 minutes (46 to 50
        // where the time zone changes clocks)
        charts.findViewById(R.id.floatingActionButtonChartListBackward).performClick();
        ListView list = charts.findViewById(R.id.chartListView);
        // One chart per sensor of the plugin.
        assertEquals(device.fCurrentDevice.sensorPlugin.getPluginSensors().length, list.getAdapter().getCount());
        LineDataSet humidity = (LineDataSet) ((LineChart) list.getAdapter().getItem(0)).getData().getDataSetByIndex(0);
        assertTrue(humidity.getEntryCount() >= 46);
        for (int i = 0; i < humidity.getEntryCount(); i++) {
            float value = humidity.getEntryForIndex(i).getY();
            // Every logged humidity on that day lies between 50 and 70.
            assertTrue("humidity " + value, value >= 50 && value <= 70);
        }
    }

    @Test
    public void tagIsStoredWithItsTextAndPosition() throws Exception {
        // the position as the app's own LocationManager-based GPS manager reads it
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.8094912);
        here.setLongitude(13.0550117);
        // The location goes into the shadow LocationManager before initGPS, so the new GPS manager
        // can read it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        BluSensorGpsManagerBasic gps = new BluSensorGpsManagerBasic();
        gps.initGPS();
        // Reflection replaces the app's private sGpsManager, so the tag reads the position from
        // this manager.
        setField(app, "sGpsManager", gps);
        DeviceActivity device = openSavedSimSensor(LOGGER);
        menu(device, R.id.menu_device_tag);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText("window opened");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ArrayList<Measurement> stored = database.findByMAC(LOGGER);
        // No log was downloaded, so the tag is the only stored row.
        assertEquals(1, stored.size());
        assertEquals(255, stored.get(0).sensorType);
        assertEquals("window opened", stored.get(0).value_s);
        // The position is stored as "latitude,longitude" with the digits given above.
        assertEquals("47.8094912,13.0550117", stored.get(0).gpsString);
    }

    @Test
    public void airingAdviceWithoutWeatherValuesOpensTheCalculatorWithTheSensorValues() {
        // with location permission and no location fix the weather device publishes nothing (without
        // the permission its poll publishes its unset values, 0 % and 0 °C, as a station's)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DeviceActivity device = openSavedSimSensor(LOGGER);
        // 2.1 s of setup plus 2.5 s here passes the first value at 4 s, so a measurement exists.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        Measurement indoor = device.fCurrentDevice.sensorMeasurement;
        assertNotNull(indoor);
        menu(device, R.id.menu_device_analytics);
        Intent next = shadowOf(device).getNextStartedActivity();
        // With no weather values, the analytics item opens the manual calculator.
        assertEquals(AnalyticsAirHumidityManual.class.getName(), next.getComponent().getClassName());

        Robolectric.buildActivity(AnalyticsAirHumidityManual.class, next).setup();
        AlertDialog calculator = (AlertDialog) ShadowDialog.getLatestDialog();
        // Indoor values are shown as floats with a unit; for example, 55.3 becomes "55.3 %".
        assertEquals((float) indoor.value_0 + " %", text(calculator, R.id.textViewHumIndoor));
        assertEquals((float) indoor.value_1 + " °C", text(calculator, R.id.textViewTempIndoor));
        // No weather was published, so the outdoor humidity reads 0.0.
        assertEquals("0.0 %", text(calculator, R.id.textViewHumWeather));
        calculator.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(device.getString(R.string.NLS_CALCULATOR_RESULT_OK), text(result, R.id.textViewCalculationStatus));
    }

    @Test
    public void airingAdviceWithAWeatherStationJudgesItsValues() throws Exception {
        DeviceActivity device = openSavedSimSensor(LOGGER);
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        Measurement indoor = device.fCurrentDevice.sensorMeasurement;
        // The virtual weather device is looked up by its address. Its private fields are set by
        // reflection, then publishWeather sends them out as a station's values.
        BluSensorDevice weather = app.getDeviceManager().getKnownDevice("00:00:00:00:00:01");
        SensorPluginVirtualWeather plugin = (SensorPluginVirtualWeather) weather.sensorPlugin;
        setField(plugin, "currentHumidty", 95f);
        setField(plugin, "currentTemperature", 30f);
        setField(plugin, "currentStationLocation", "Salzburg");
        plugin.publishWeather();

        menu(device, R.id.menu_device_analytics);
        Intent next = shadowOf(device).getNextStartedActivity();
        assertEquals(AnalyticsAirHumidity.class.getName(), next.getComponent().getClassName());
        // The advice intent carries the published outdoor humidity and the sensor's indoor
        // humidity.
        assertEquals(95f, next.getFloatExtra("outdoorHum", -1f), 0.01f);
        assertEquals((float) indoor.value_0, next.getFloatExtra("indoorHum", -1f), 0.01f);

        AnalyticsAirHumidity advice = Robolectric.buildActivity(AnalyticsAirHumidity.class, next).setup().get();
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        // 95 % outdoors at 30 °C gives the warning result.
        assertEquals(device.getString(R.string.NLS_CALCULATOR_RESULT_WARNING), text(result, R.id.textViewCalculationStatus));
        assertEquals("Salzburg", advice.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void calculatorInFahrenheitReckonsInCelsius() {
        // Switches to imperial units; the extras stay in °C, so 10 °C is shown as 10 × 9/5 + 32 =
        // 50.0 °F.
        app.getSettingsManager().enableMetricUnits(false);
        Intent open = new Intent(app, AnalyticsAirHumidityManual.class).putExtra("outdoorHum", 50f).putExtra("outdoorTemp", 10f)
                .putExtra("indoorHum", 50f).putExtra("indoorTemp", 20f);
        Robolectric.buildActivity(AnalyticsAirHumidityManual.class, open).setup();
        AlertDialog calculator = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("50.0 °F", text(calculator, R.id.textViewTempWeather));
        calculator.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // outdoor air of 10 °C and 50 % comes to 27 % at 20 °C indoors
        assertEquals("27 %", text(ShadowDialog.getLatestDialog(), R.id.textViewCalculationHumNew));
    }

    /** Scan, add the found sensor as the device list's add dialog does, open it as the list does. */
    private DeviceActivity openSavedSimSensor(String mac) {
        IBluSensorDeviceManager manager = app.getDeviceManager();
        // A 10 s scan; one idle is enough to list the simulated devices.
        manager.scanForDevices(10000);
        ShadowLooper.idleMainLooper();
        BluSensorDevice found = null;
        // The last match is kept; the instanceof assertion also fails when no device matched.
        for (BluSensorDevice d : manager.getUnkownDevices()) {
            if (d.macAddress.equals(mac)) found = d;
        }
        assertTrue(found instanceof BluSensorDeviceSim);
        found.name = "Living room";
        // Saving makes the device known, so DeviceActivity can find it by its address.
        manager.saveDevice(found);

        Intent intent = new Intent(app, DeviceActivity.class).putExtra("macAddress", mac);
        DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
        // the simulator reports the device ready 2 s after connecting
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        return device;
    }

    private static void menu(DeviceActivity device, int itemId) {
        BottomAppBar bar = device.findViewById(R.id.bottom_appbar_device);
        // performIdentifierAction returns false when no enabled item with this id handles it.
        assertTrue("menu item not enabled", bar.getMenu().performIdentifierAction(itemId, 0));
    }

    /** The simulator builds the log on a background task and the import runs on another one; live values come in meanwhile. */
    private static void waitUntilNoDialogShows() {
        // Capped at 60 s of real time; each round moves the looper clock 500 ms and sleeps 20 ms.
        // There is no assertion after the loop, so a timeout only shows up in later checks.
        long end = System.currentTimeMillis() + 60000;
        do {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        } while ((ShadowDialog.getLatestDialog().isShowing()) && System.currentTimeMillis() < end);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        // getDeclaredField searches only the target's own class, not its superclasses, and throws
        // NoSuchFieldException otherwise.
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
