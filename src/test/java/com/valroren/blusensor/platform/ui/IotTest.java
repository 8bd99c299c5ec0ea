/*
 * Tests how the app shows a sensor that is reached through the IoT service instead of Bluetooth.
 * Before each test a local IotServer is started and the app's cloud address setting is pointed at
 * it; the test then posts the sensor's JSON reports to it over HTTP. Each test first makes the
 * sensor known, either by pairing a BleSensorStandIn over the shadowed Bluetooth adapter or by
 * saving a device straight into the app database. It then opens the main screen and follows the
 * device list, device, info, chart, value list and calendar screens through ScreenTools.Front. The
 * server is stopped after every test.
 */
package com.valroren.blusensor.platform.ui;

import static com.valroren.blusensor.platform.ui.ScreenTools.deviceList;
import static com.valroren.blusensor.platform.ui.ScreenTools.find;
import static com.valroren.blusensor.platform.ui.ScreenTools.press;
import static com.valroren.blusensor.platform.ui.ScreenTools.text;
import static com.valroren.blusensor.platform.ui.ScreenTools.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;


import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.BluSensorDevicePlatform;
import com.valroren.blusensor.platform.tools.DateTools;
import com.valroren.blusensor.platform.ui.custom.CustomCalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import blesensor.BleSensorStandIn;
import iotservice.IotServer;

/**
 * An IoT sensor (model BSP02AIR, which has Wi-Fi) out of the phone's Bluetooth reach, seen through
 * the IoT service: the stand-in of stubs/iotservice, which the app's setting points at. The sensor's
 * cloud link is played by the test, which reports to the service as the sensor would.
 */
@RunWith(RobolectricTestRunner.class)
public class IotTest {

    /**
     * The MAC is how the database and the device manager find the device, and every report is
     * posted under the serial. The saved device carries this same serial, so the reports belong to
     * it.
     */
    private static final String MAC = "C4:4F:33:5A:10:09";
    private static final String SERIAL = "BSP02AIR-0009";

    private final BluSensorPlatformApp app = BluSensorPlatformApp.getInstance();
    private IotServer iot;
    /**
     * Used to start the main screen and to get the screen that each action opens next.
     */
    private final ScreenTools.Front front = new ScreenTools.Front();

    @Before
    public void phoneWithBluetoothOnAndTheIotServiceStandIn() throws IOException {
        // Bluetooth is on and both location permissions are held before any screen starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The server is built with 0 and its address is then read back through getAddress, so the
        // setting points at wherever this server actually listens rather than at a fixed port.
        iot = new IotServer(0);
        app.getSettingsManager().setCloudIOT_Address(iot.getAddress());
    }

    @After
    public void stopTheIotService() {
        // Every test starts its own server in @Before, so each one is stopped here.
        iot.stop();
    }

    @Test
    public void afterAScanASensorOutOfBluetoothReachShowsOnlineOverTheCloudWithTheValuesOfItsShadow() throws Exception {
        // the user adds the sensor and opens it once: the app reads its serial number
        BleSensorStandIn sensor = new BleSensorStandIn(MAC, 1, 9, SERIAL);
        // The sensor is switched on before the main screen starts, so the first scan finds it and
        // the list's single row is this sensor.
        sensor.switchOn();
        MainActivity main = front.startMain();
        ListView list = deviceList(main);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The first click on an unnamed sensor opens a naming dialog. Its only EditText receives
        // the name, and the positive button confirms it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Office");
        press(DialogInterface.BUTTON_POSITIVE);
        // The test waits until the device is reachable over Bluetooth before the second click,
        // which then opens the device screen.
        waitFor(() -> ((BluSensorDevice) list.getAdapter().getItem(0)).isReachableBLE);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        DeviceActivity screen = (DeviceActivity) front.next(main);
        BluSensorDevice device = app.getDeviceManager().getKnownDevice(MAC);
        // Waits until the device is ready over Bluetooth, the point the scenario needs to reach
        // before the sensor leaves.
        waitFor(() -> device.isReadyBLE);

        // taken to the office, out of reach, it reports over Wi-Fi; back in the list, a new scan
        sensor.leaveReach();
        sensor.temperature = 19.5;
        sensor.humidity = 52;
        // The values go out with one decimal each, so 19.5 and 52 are sent as "tem":19.5 and
        // "hum":52.0, stamped with the current time.
        report(String.format("{\"timestamp\":\"%s\",\"tem\":%.1f,\"hum\":%.1f}", DateTools.stringFromDate(new Date()), sensor.temperature, sensor.humidity));
        // Going back gives a main screen that is read through front.next, and its list is queried
        // afresh below.
        screen.onBackPressed();
        ListView rescanned = deviceList((MainActivity) front.next(screen));
        // The row text gives humidity first and temperature second, each with one decimal: 52.0%
        // and then 19.5°C.
        waitFor(() -> text(rescanned.getAdapter().getView(0, null, rescanned), R.id.textViewSensorValues).equals("52.0% 19.5°C"));
        // the water vapour pressure of 52 % at 19.5 °C, in hPa
        assertEquals(11.8, device.getIOTMeasurement().value_4, 0.05);
        // A fresh row view is fetched for the icon checks, after the values have shown.
        View row = rescanned.getAdapter().getView(0, null, rescanned);
        ImageView cloud = row.findViewById(R.id.imageViewConnection1);
        assertEquals(View.VISIBLE, cloud.getVisibility());
        // The cloud icon is visible and the Bluetooth icon shows its disabled drawable: the device
        // is online over the cloud and out of Bluetooth reach.
        assertEquals(R.drawable.ic_baseline_cloud_24, shadowOf(cloud.getDrawable()).getCreatedFromResId());
        ImageView bluetooth = row.findViewById(R.id.imageViewConnection2);
        assertEquals(R.drawable.ic_baseline_bluetooth_disabled_24, shadowOf(bluetooth.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deviceInfoShowsFirmwareModelBootAndLastSyncFromTheShadow() throws Exception {
        // The device is saved as known and out of reach, and the report is sent before the main
        // screen starts, so the service already holds it.
        knownSensor();
        report("{\"timestamp_boot\":\"2025-03-02 06:00:00.000\",\"firmware\":\"1.2.0\",\"model\":\"BSP02AIR\","
                + "\"timestamp\":\"2025-03-02 07:15:00.000\",\"tem\":20.5,\"hum\":48.0}");
        MainActivity main = front.startMain();
        ListView list = deviceList(main);
        // The device is opened only once the device manager marks it reachable over IoT.
        waitFor(() -> app.getDeviceManager().getKnownDevice(MAC).isReachableIOT);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        DeviceActivity screen = (DeviceActivity) front.next(main);
        ((BottomAppBar) screen.findViewById(R.id.bottom_appbar_device)).getMenu().performIdentifierAction(R.id.menu_device_info, 0);
        // The info screen's list is turned into a map from row name to value, and the rows are
        // looked up below by their localized names.
        Map<String, String> info = rows(front.next(screen).findViewById(R.id.listViewDeviceInfo));
        assertEquals(text(R.string.NLS_DEVICE_IOT_ONLINE), info.get(text(R.string.NLS_DEVICE_CONNECTION_STATE)));
        assertEquals("1.2.0", info.get(text(R.string.NLS_DEVICE_FIRMWARE)));
        assertEquals("BSP02AIR", info.get(text(R.string.NLS_DEVICE_MODEL)));
        // The boot time and the last cloud sync are shown exactly as the report's timestamp
        // strings.
        assertEquals("2025-03-02 06:00:00.000", info.get(text(R.string.NLS_DEVICE_BOOT_TIME)));
        assertEquals("2025-03-02 07:15:00.000", info.get(text(R.string.NLS_DEVICE_CLOUD_SYNC_TIME)));
    }

    @Test
    public void chartsValuesListAndCalendarShowDaysAndMonthsFromTheTimeSeries() throws Exception {
        knownSensor();
        // lastMonth is set to day 2 of the previous month and then moved back one more month. Day
        // 2 exists in every month, so the dates never roll over.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 2);
        String today = DateTools.stringFromDate(new Date(), DateTools.DATE_FORMAT_ISO8601_DAY);
        String before = DateTools.stringFromDate(lastMonth.getTime(), DateTools.DATE_FORMAT_ISO8601_DAY);
        lastMonth.add(Calendar.MONTH, -1);
        String earlier = DateTools.stringFromDate(lastMonth.getTime(), DateTools.DATE_FORMAT_ISO8601_DAY);
        // Today's reports are sent out of time order (12:00, 08:00, 08:30). For example,
        // measurement(today + " 08:00", 40, 20) sends tem 20.0 and hum 40.0.
        report(measurement(today + " 12:00", 60, 22));
        report(measurement(today + " 08:00", 40, 20));
        report(measurement(today + " 08:30", 50, 21));
        report(measurement(before + " 10:00", 45, 19));
        report(measurement(before + " 11:00", 55, 19));
        report(measurement(earlier + " 09:00", 50, 18));

        // the device screen's statistics: today, then its values
        MainActivity main = front.startMain();
        ListView list = deviceList(main);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        DeviceActivity screen = (DeviceActivity) front.next(main);
        ((BottomAppBar) screen.findViewById(R.id.bottom_appbar_device)).getMenu().performIdentifierAction(R.id.menu_device_statistics, 0);
        ChartSensorActivity charts = (ChartSensorActivity) front.next(screen);
        // The first item of the chart list is a LineChart taken straight from the adapter. Its
        // data arrives later, so the test waits for three entries, one for each of today's
        // reports.
        LineChart humidity = (LineChart) ((ListView) charts.findViewById(R.id.chartListView)).getAdapter().getItem(0);
        waitFor(() -> humidity.getData() != null && humidity.getData().getEntryCount() == 3);
        // The entries come out in time order (08:00, 08:30, 12:00), so the humidities read 40, 50
        // and 60 even though they were reported in a different order.
        assertEquals(List.of(40f, 50f, 60f), yValues(humidity));
        shadowOf(charts).clickMenuItem(R.id.menu_device_chart_list);
        ChartSensorListActivity values = (ChartSensorListActivity) front.next(charts);
        ListView rows = values.findViewById(R.id.sensorValueList);
        waitFor(() -> rows.getAdapter().getCount() == 3);
        // Row 1 is the middle one of today's three values, the report from 08:30.
        assertEquals("08:30", text(rows.getAdapter().getView(1, null, rows), R.id.textViewSensorValueTime));

        // back to the chart: the day before has none; this month has an average per hour, the next none yet
        values.onBackPressed();
        ChartSensorActivity chart = (ChartSensorActivity) front.next(values);
        LineChart days = (LineChart) ((ListView) chart.findViewById(R.id.chartListView)).getAdapter().getItem(0);
        waitFor(() -> days.getData() != null && days.getData().getEntryCount() == 3);
        chart.findViewById(R.id.floatingActionButtonChartListBackward).performClick();
        // Paging shows a progress dialog, and the later steps wait on this same dialog object to
        // close.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        assertEquals(0, days.getData().getEntryCount());
        // Forward returns the chart to today before the scale is switched to months.
        chart.findViewById(R.id.floatingActionButtonChartListForward).performClick();
        waitFor(() -> !progress.isShowing());
        chart.findViewById(R.id.chipChartListScaleMonths).performClick();
        waitFor(() -> !progress.isShowing());
        assertEquals(List.of(45f, 60f), yValues(days));
        chart.findViewById(R.id.floatingActionButtonChartListForward).performClick();
        waitFor(() -> !progress.isShowing());
        assertEquals(0, days.getData().getEntryCount());

        // the calendar marks the days of last month and of this month that have measurements
        ChartCalendarActivity calendar = (ChartCalendarActivity) front.start(new Intent(app, ChartCalendarActivity.class).putExtra("macAddress", MAC));
        CustomCalendarView previous = calendar.findViewById(R.id.calendarView1);
        CustomCalendarView current = calendar.findViewById(R.id.calendarView2);
        // The day views are tagged with their day-of-month numbers: tag 2 in the previous-month
        // view and today's day in the current one.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // The wait ends only when both marked days have a background.
        waitFor(() -> previous.findViewWithTag(2).getBackground() != null && current.findViewWithTag(day).getBackground() != null);
        assertEquals(R.drawable.calendar_circle_blue, shadowOf(previous.findViewWithTag(2).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.calendar_circle_blue, shadowOf(current.findViewWithTag(day).getBackground()).getCreatedFromResId());
        // Day 3 of last month has no measurement, so it stays unmarked.
        assertNull(previous.findViewWithTag(3).getBackground());
        // paged back a month, it marks that month's day too
        ((ViewGroup) previous.getChildAt(0)).getChildAt(0).performClick();
        waitFor(() -> previous.findViewWithTag(2).getBackground() != null);
        assertEquals(R.drawable.calendar_circle_blue, shadowOf(previous.findViewWithTag(2).getBackground()).getCreatedFromResId());
    }

    @Test
    public void particulateAndAirQualityIndexSensorsTakeTheCloudValuesIntoTheirChannels() throws Exception {
        // Two devices, each with its own MAC, serial, type and model. Each report below goes to
        // one device's serial only.
        knownSensor(MAC, SERIAL, BluSensorDevice.DEVICE_TYPE_AIR_PM, BluSensorDevice.DEVICE_MODEL_ID_BSP03PM);
        knownSensor("C4:4F:33:5A:10:0B", "BSP02AIX-0011", BluSensorDevice.DEVICE_TYPE_AIR_QUALITY_INDEX, BluSensorDevice.DEVICE_MODEL_ID_BSP02AIX);
        report("{\"timestamp\":\"2025-03-02 07:15:00.000\",\"pm1\":5,\"pm2\":12,\"pm4\":20,\"pm10\":30}");
        report("BSP02AIX-0011", "{\"timestamp\":\"2025-03-02 07:15:00.000\",\"voc\":100,\"tem\":20.0,\"hum\":50.0}");
        front.startMain();
        // Both devices must be reachable over IoT before their measurements are read.
        waitFor(() -> app.getDeviceManager().getKnownDevice(MAC).isReachableIOT && app.getDeviceManager().getKnownDevice("C4:4F:33:5A:10:0B").isReachableIOT);
        // PM1, PM2.5, PM4 and PM10, in this order
        Measurement pm = app.getDeviceManager().getKnownDevice(MAC).getIOTMeasurement();
        // The four particulate values land in value_0 to value_3, following pm1, pm2, pm4 and
        // pm10.
        assertEquals(List.of(5.0, 12.0, 20.0, 30.0), List.of(pm.value_0, pm.value_1, pm.value_2, pm.value_3));
        // the absolute humidity of 50 % at 20 °C, in g/m³
        assertEquals(8.6, app.getDeviceManager().getKnownDevice("C4:4F:33:5A:10:0B").getIOTMeasurement().value_4, 0.05);
    }

    // H E L P E R S -------------------------------------------------------------------------------

    /**
     * The sensor as the app keeps it after an earlier visit, when it read its serial number over
     * Bluetooth; it is now out of reach.
     */
    private void knownSensor() {
        // The humidity sensor with this test's own MAC and serial.
        knownSensor(MAC, SERIAL, BluSensorDevice.DEVICE_TYPE_AIR_HUMIDITY, BluSensorDevice.DEVICE_MODEL_ID_BSP02AIR);
    }

    private void knownSensor(String mac, String serial, int type, int model) {
        // The fields are set by hand to what an earlier Bluetooth visit would have left behind.
        // serialnr is what ties the device to the reports that are posted under that serial.
        BluSensorDevice device = new BluSensorDevicePlatform(type);
        device.macAddress = mac;
        device.name = "Office";
        device.deviceCategory = 3;
        device.deviceModelID = model;
        device.serialnr = serial;
        // The device is only written to the database; no BleSensorStandIn is switched on for it,
        // so it stays out of Bluetooth reach.
        app.getDatabase().saveDevice(device);
    }

    private static String measurement(String minute, double humidity, double temperature) {
        // The parameters come as humidity and then temperature, but the JSON writes tem before
        // hum. minute gives the date and the hour:minute, and ":00.000" completes it.
        return String.format("{\"timestamp\":\"%s:00.000\",\"tem\":%.1f,\"hum\":%.1f}", minute, temperature, humidity);
    }

    /**
     * What the sensor's cloud link sends: one report to the IoT service.
     */
    private void report(String json) throws IOException {
        // Posts under the default serial.
        report(SERIAL, json);
    }

    private void report(String serial, String json) throws IOException {
        // The request goes to the server address followed by /devices/, the serial and /report.
        HttpURLConnection post = (HttpURLConnection) new URL(iot.getAddress() + "/devices/" + serial + "/report").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        // The stream is closed before getResponseCode, which sends the request and reads the
        // status.
        try (OutputStream out = post.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test at once, before any screen waits on a report
        // that was not taken.
        assertEquals(200, post.getResponseCode());
        post.disconnect();
    }




    /**
     * The rows of a list of names and values, by name.
     */
    private static Map<String, String> rows(ListView list) {
        // If two rows share a name, the later row's value wins.
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The value is read as text from the row's imageViewDeviceInfoValue view.
            rows.put(text(row, R.id.textViewDeviceInfoName), text(row, R.id.imageViewDeviceInfoValue));
        }
        return rows;
    }

    private static List<Float> yValues(LineChart chart) {
        List<Float> values = new ArrayList<>();
        // Only the first data set is read, in entry order.
        for (int i = 0; i < chart.getData().getDataSetByIndex(0).getEntryCount(); i++)
            values.add(chart.getData().getDataSetByIndex(0).getEntryForIndex(i).getY());
        return values;
    }}
