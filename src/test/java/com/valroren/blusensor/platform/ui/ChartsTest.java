/*
 * Opens the statistics, values list, detail, calendar and older chart screens under Robolectric
 * with native graphics, against measurements stored in SQLite before each test. The stored device
 * is a simulated humidity device named Living room with three readings today (08:00, 12:00 and
 * 16:00 at 40, 50 and 80 % and 20, 21 and 22 °C) and one reading on the same day a month ago (30
 * %, 18 °C). Each screen is built from the intent the screen before it started, read back with
 * getNextStartedActivity, so every step checks both the hand-over and the next screen. Charts are
 * checked by drawing them onto Drawn, a Canvas that records every text and its colour, and
 * background work such as the CSV export is awaited with waitUntil.
 */
package com.valroren.blusensor.platform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.chip.Chip;
import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.BluSensorDeviceSim;
import com.valroren.blusensor.platform.tools.DateTools;
import com.valroren.blusensor.platform.ui.custom.CustomCalendarView;
import com.valroren.blusensor.platform.ui.old.ChartBarsHorizontalActivity;
import com.valroren.blusensor.platform.ui.old.ChartLinesActivity;
import com.valroren.blusensor.platform.ui.old.ChartSensorSelectionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Statistics and charts of a saved device, read from the measurements stored in SQLite. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsTest {

    /**
     * The address of the main device; every stored measurement and most intents use it.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:07";
    private final BluSensorPlatformApp app = BluSensorPlatformApp.getInstance();
    /**
     * Taken when the test instance is created; the stored readings and the expected titles derive
     * from it.
     */
    private final Date today = new Date();
    /** The same day a month ago. */
    private final Date monthAgo = DateTools.previousMonth(today);
    /**
     * Set in the setup method; tests read its sensor plugin for expected counts and names.
     */
    private BluSensorDevice device;

    @Before
    public void saveDeviceWithMeasurements() throws Exception {
        // FileProvider keeps the folders it found first in a static cache, and each test has other
        // temporary folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Reflection reaches the private static field sCache; clearing it makes FileProvider
        // rebuild its roots from this test's folders.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // the user has let the app write its CSV exports
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // as the database creates a stored simulator device (category 1, model id at least 1)
        device = new BluSensorDeviceSim(BluSensorDevice.DEVICE_TYPE_AIR_HUMIDITY);
        device.macAddress = MAC;
        device.name = "Living room";
        device.deviceModelID = BluSensorDevice.DEVICE_MODEL_ID_BSP01AIR;
        device.init();
        app.getDeviceManager().saveDevice(device);
        // Idling after the save lets any work it posted to the main looper finish before
        // measurements are stored.
        ShadowLooper.idleMainLooper();
        // The humidity of 80 at 16:00 is the reading the values list shows with the too-humid
        // alarm.
        store(today, "08:00", 40, 20);
        store(today, "12:00", 50, 21);
        store(today, "16:00", 80, 22);
        store(monthAgo, "09:00", 30, 18);
    }

    // -- 1. ChartSensorActivity ------------------------------------------------------------------

    @Test
    public void statisticsChartADayOrAMonthPerSensorAndTheMarkerShowsTheTappedValue() {
        // setup() takes the activity through create, start and resume; idling then lets the charts
        // fill.
        ChartSensorActivity charts = Robolectric.buildActivity(ChartSensorActivity.class, statisticsIntent()).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = charts.findViewById(R.id.chartListView);
        // One chart per plugin sensor, humidity first.
        assertEquals(device.sensorPlugin.getPluginSensors().length, list.getAdapter().getCount());
        LineChart humidity = (LineChart) list.getAdapter().getItem(0);
        assertEquals(DateTools.formatDisplayDayFromDate(today), charts.getTitle().toString());
        assertEquals(3, humidity.getData().getEntryCount());
        Drawn drawn = draw(humidity);
        assertTrue(drawn.texts.toString(), drawn.texts.containsAll(List.of("08:00", "12:00", "16:00")));
        // texts and colors share indexes, so the index of "12:00" gives the colour that label was
        // drawn in.
        assertEquals(ContextCompat.getColor(charts, R.color.colorPrimaryFontLight), (int) drawn.colors.get(drawn.texts.indexOf("12:00")));

        // the lowest point sits nearest the bottom left corner
        tap(humidity, 0, humidity.getHeight() - 1);
        // The tap at the bottom left corner selects the lowest point, 40.0% at 08:00, whose marker
        // text appears in the next draw.
        assertTrue(draw(humidity).texts.toString(), draw(humidity).texts.contains("40.0%"));

        // In the day scale one step back is yesterday, which has no readings.
        charts.findViewById(R.id.floatingActionButtonChartListBackward).performClick();
        assertEquals(DateTools.formatDisplayDayFromDate(DateTools.previousDay(today)), charts.getTitle().toString());
        assertEquals(0, humidity.getData().getEntryCount());
        charts.findViewById(R.id.floatingActionButtonChartListForward).performClick();
        assertEquals(3, humidity.getData().getEntryCount());

        // In the month scale the title is the month's name and the x labels include today's day
        // name.
        charts.findViewById(R.id.chipChartListScaleMonths).performClick();
        assertEquals(DateTools.formatDisplayMonthNameFromDate(today), charts.getTitle().toString());
        assertTrue(draw(humidity).texts.contains(DateTools.formatDisplayDayNameFromDate(today)));
        // The month a month ago holds only the 09:00 reading.
        charts.findViewById(R.id.floatingActionButtonChartListBackward).performClick();
        assertEquals(DateTools.formatDisplayMonthNameFromDate(monthAgo), charts.getTitle().toString());
        assertEquals(1, humidity.getData().getEntryCount());

        // Picking the month-ago day in the date picker jumps to that day and switches back to the
        // day scale.
        charts.findViewById(R.id.floatingActionButtonChartListCalendar).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.setTime(monthAgo);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DateTools.formatDisplayDayFromDate(monthAgo), charts.getTitle().toString());
        assertTrue(((Chip) charts.findViewById(R.id.chipChartListScaleDays)).isChecked());
        assertEquals(1, humidity.getData().getEntryCount());

        // the list hands the shown row over to the second chart while that chart is in another row
        View shown = list.getChildAt(0);
        // Row 1 is first built fresh, then rebuilt into row 0's recycled view; the chart of item 1
        // must then sit in that view's chart layout.
        list.getAdapter().getView(1, null, list);
        list.getAdapter().getView(1, shown, list);
        assertEquals(shown.findViewById(R.id.lineChartLayoutView), ((View) list.getAdapter().getItem(1)).getParent());
    }

    @Test
    public void statisticsOfAMotionSensorScaleTheAxisFromTheLowestToAboveTheHighestValue() {
        BluSensorDevice motion = new BluSensorDeviceSim(BluSensorDevice.DEVICE_TYPE_MOTION);
        motion.macAddress = "AA:BB:CC:DD:EE:06";
        motion.name = "Arm";
        motion.deviceModelID = BluSensorDevice.DEVICE_MODEL_ID_BSP01MOTION;
        motion.init();
        // A second device, of the motion type, with no measurements stored for it.
        app.getDeviceManager().saveDevice(motion);
        ShadowLooper.idleMainLooper();
        ChartSensorActivity charts = Robolectric.buildActivity(ChartSensorActivity.class,
                new Intent(app, ChartSensorActivity.class).putExtra("macAddress", motion.macAddress)).setup().get();
        LineChart accelerationX = (LineChart) ((ListView) charts.findViewById(R.id.chartListView)).getAdapter().getItem(0);
        // The bounds are compared with zero tolerance, so the axis must hold exactly these values.
        assertEquals(-20f, accelerationX.getAxisLeft().getAxisMinimum(), 0f);
        assertEquals(26f, accelerationX.getAxisLeft().getAxisMaximum(), 0f);
    }

    // -- 2. ChartSensorListActivity and its detail screen -----------------------------------------

    @Test
    public void valuesListShowsTheDaysMeasurementsOpensTheirDetailAndMailsTheCsv() throws Exception {
        ChartSensorActivity charts = Robolectric.buildActivity(ChartSensorActivity.class, statisticsIntent()).setup().get();
        // The list item of the chart screen's menu starts the values list; its intent carries the
        // device and the day.
        shadowOf(charts).clickMenuItem(R.id.menu_device_chart_list);
        Intent values = shadowOf(charts).getNextStartedActivity();
        ChartSensorListActivity list = Robolectric.buildActivity(ChartSensorListActivity.class, values).setup().get();
        ListView rows = list.findViewById(R.id.sensorValueList);
        // Three rows: only today's readings, the month-ago one left out.
        assertEquals(3, rows.getAdapter().getCount());
        // Row 2 is the 16:00 reading, humidity 80, shown with the too-humid alarm.
        View row = rows.getAdapter().getView(2, null, rows);
        assertEquals(DateTools.formatDisplayDayFromDate(today), text(row, R.id.textViewSensorValueDate));
        assertEquals("16:00", text(row, R.id.textViewSensorValueTime));
        assertTrue(text(row, R.id.textViewSensorValue).contains("80"));
        assertEquals(list.getString(R.string.NLS_AIR_TOO_HUMID), text(row, R.id.textViewSensorValueAlarm));

        // a measurement whose time is not the clock's, so the list's day (taken at the clock's
        // time) and the measurement tell apart
        int tapped = DateTools.formatDisplayTimeShortFromDate(new Date()).equals("08:00") ? 1 : 0;
        rows.performItemClick(rows.getAdapter().getView(tapped, null, rows), tapped, tapped);
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        ChartSensorListDetailActivity detail = Robolectric.buildActivity(ChartSensorListDetailActivity.class, detailIntent).setup().get();
        ListView details = detail.findViewById(R.id.sensorValueListDetails);
        assertEquals("Living room", detail.getTitle().toString());
        // Detail rows 1 to 3 hold date, time and humidity, each as name, a space and value; row 0
        // is not checked.
        assertEquals("Date " + DateTools.formatDisplayDayFromDate(today) + "|Time " + (tapped == 0 ? "08:00" : "12:00") + "|Humidity " + (tapped == 0 ? "40.0%" : "50.0%"),
                detailRow(details, 1) + "|" + detailRow(details, 2) + "|" + detailRow(details, 3));

        shadowOf(list).clickMenuItem(R.id.menu_chart_list_export_mail);
        // The export runs in the background; the chooser intent is awaited before it is read.
        waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("bluSensor-Living room.csv", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri csv = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.valroren.blusensor.air.provider", csv.getAuthority());
        // The CSV lies in the external cache folder under the URI's last path segment and is read
        // as windows-1252.
        List<String> lines = Files.readAllLines(new File(list.getExternalCacheDir(), csv.getLastPathSegment()).toPath(), Charset.forName("windows-1252"));
        // a title line, the two limit lines and the device's four measurements
        assertEquals(lines.toString(), 7, lines.size());
        // The last line is the 16:00 reading, so the lines run oldest first, with the month-ago
        // reading before today's.
        assertTrue(lines.get(6), lines.get(6).startsWith("Living room;" + DateTools.formatDisplayDayFromDate(today) + " 16:00:00;80"));

        // a device the manager does not know: the list opens empty, and its detail goes back to it
        String unknown = "12:34:56:78:9A:BC";
        // A copy of the values intent with only the MAC replaced.
        ChartSensorListActivity none = Robolectric.buildActivity(ChartSensorListActivity.class, new Intent(values).putExtra("macAddress", unknown)).setup().get();
        // No adapter is set at all, rather than an empty one.
        assertNull(((ListView) none.findViewById(R.id.sensorValueList)).getAdapter());
        ChartSensorListDetailActivity noDetail = Robolectric.buildActivity(ChartSensorListDetailActivity.class,
                new Intent(detailIntent).putExtra("macAddress", unknown)).setup().get();
        // Back from the detail of the unknown device starts the values list screen.
        noDetail.onBackPressed();
        assertEquals(ChartSensorListActivity.class.getName(), shadowOf(noDetail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void csvValueColumnIsTitledWithTheNameOfTheValueItHolds() throws Exception {
        // the first value column holds value_0: CO2 of an air quality sensor, the usage index of a usage tracker
        for (int type : new int[]{BluSensorDevice.DEVICE_TYPE_AIR_QUALITY_CO2, BluSensorDevice.DEVICE_TYPE_MOTION_COUNT}) {
            // Each type gets its own address, its own device and one stored reading.
            BluSensorDevice other = new BluSensorDeviceSim(type);
            other.macAddress = "AA:BB:CC:DD:EE:" + type;
            other.name = "Hall";
            other.init();
            // 812 and 120 go into value_0 and value_1, whatever the helper's parameter names say
            // for this device's kind.
            Measurement m = measurement(today, "10:00", 812, 120);
            // Re-pointed to the other device; deviceName and sensorType still come from the main
            // device.
            m.deviceMAC = other.macAddress;
            app.getDatabase().saveData(m);
            List<String> lines = Files.readAllLines(app.getDatabase().exportDeviceDataAsCSV(other).toPath(), Charset.forName("windows-1252"));
            // The third column of the header is titled after the plugin's first sensor name, and
            // the last data line's third column starts with 812.
            assertEquals(other.sensorPlugin.getSensorNames()[0], lines.get(0).split(";")[2]);
            assertTrue(lines.toString(), lines.get(lines.size() - 1).split(";")[2].startsWith("812"));
        }
    }

    // -- 3. ChartCalendarActivity -----------------------------------------------------------------

    @Test
    public void calendarMarksDaysByTheirAlarmPagesAndOpensOnlyPastDays() {
        // Days 2 and 3 of last month hold the readings below.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        ArrayList<Measurement> log = new ArrayList<>();
        // Twenty-five readings on day 2, at 10:00 to 10:24, all at 80 % humidity.
        for (int i = 0; i < 25; i++) {
            log.add(measurement(dayOf(lastMonth, 2), String.format("10:%02d", i), 80, 20));
        }
        // Two readings on day 3 at 50 %.
        log.add(measurement(dayOf(lastMonth, 3), "10:00", 50, 20));
        log.add(measurement(dayOf(lastMonth, 3), "11:00", 50, 20));
        app.getDatabase().importData(log, null, null);

        Intent intent = new Intent(app, ChartCalendarActivity.class).putExtra("macAddress", MAC);
        ChartCalendarActivity calendar = Robolectric.buildActivity(ChartCalendarActivity.class, intent).setup().get();
        CustomCalendarView previous = calendar.findViewById(R.id.calendarView1);
        CustomCalendarView current = calendar.findViewById(R.id.calendarView2);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // The marks are set asynchronously, so the wait covers day 2 of the previous calendar and
        // today in the current one.
        waitUntil(() -> previous.findViewWithTag(2).getBackground() != null && current.findViewWithTag(day).getBackground() != null);
        // Day 2 with its 25 readings at 80 % is violet; day 3 and today, which holds a single 80 %
        // reading among three, are blue.
        assertEquals(R.drawable.calendar_circle_violet, shadowOf(previous.findViewWithTag(2).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.calendar_circle_blue, shadowOf(previous.findViewWithTag(3).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.calendar_circle_blue, shadowOf(current.findViewWithTag(day).getBackground()).getCreatedFromResId());
        // the reading of a month ago is its day's only one, and after the 3rd that day ends the list
        Calendar monthAgoDay = Calendar.getInstance();
        monthAgoDay.setTime(monthAgo);
        assertNotNull(previous.findViewWithTag(monthAgoDay.get(Calendar.DAY_OF_MONTH)).getBackground());

        // The left arrow moves the previous calendar one month further back; header child 1 shows
        // that month, and day 2 there has no mark.
        arrow(previous, 0).performClick();
        Calendar before = (Calendar) lastMonth.clone();
        before.add(Calendar.MONTH, -1);
        assertEquals(DateTools.stringFromDate(before.getTime(), DateTools.DATE_FORMAT_DISPLAY_MONTH), ((TextView) ((ViewGroup) previous.getChildAt(0)).getChildAt(1)).getText().toString());
        assertNull(previous.findViewWithTag(2).getBackground());
        // The right arrow returns to last month, whose marks come back asynchronously.
        arrow(previous, 2).performClick();
        waitUntil(() -> previous.findViewWithTag(2).getBackground() != null);
        assertEquals(R.drawable.calendar_circle_violet, shadowOf(previous.findViewWithTag(2).getBackground()).getCreatedFromResId());

        // The current calendar moves to next month; its day 1 lies in the future, so tapping it
        // starts nothing.
        arrow(current, 2).performClick();
        current.findViewWithTag(1).performClick();
        assertNull(shadowOf(calendar).getNextStartedActivity());
        // A past day starts the lines chart with that day as an ISO date.
        previous.findViewWithTag(2).performClick();
        Intent lines = shadowOf(calendar).getNextStartedActivity();
        assertEquals(ChartLinesActivity.class.getName(), lines.getComponent().getClassName());
        assertEquals(DateTools.stringFromDate(dayOf(lastMonth, 2), DateTools.DATE_FORMAT_ISO8601_DAY), lines.getStringExtra("selectedDate"));

        // Mailing the log exports the same CSV file name as the values list.
        shadowOf(calendar).clickMenuItem(R.id.menu_calendar_log_email);
        waitUntil(() -> shadowOf(calendar).peekNextStartedActivity() != null);
        Intent mail = shadowOf(calendar).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("bluSensor-Living room.csv", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    // -- 4. The older screens ----------------------------------------------------------------------

    @Test
    public void sensorAndTimeSelectionListTheSensorsAndTheStoredDaysMonthsAndYears() {
        Intent intent = new Intent(app, ChartCalendarActivity.class).putExtra("macAddress", MAC);
        ChartCalendarActivity calendar = Robolectric.buildActivity(ChartCalendarActivity.class, intent).setup().get();
        // The calendar's statistics item starts the sensor selection.
        shadowOf(calendar).clickMenuItem(R.id.menu_calendar_statistics);
        ChartSensorSelectionActivity sensors = Robolectric.buildActivity(ChartSensorSelectionActivity.class,
                shadowOf(calendar).getNextStartedActivity()).setup().get();
        ListView sensorList = sensors.findViewById(R.id.sensorSelectionList);
        // One row per sensor name, in the plugin's order.
        assertEquals(device.sensorPlugin.getSensorNames().length, sensorList.getAdapter().getCount());
        assertEquals(device.sensorPlugin.getSensorNames()[1], sensorList.getAdapter().getItem(1));

        // Picks sensor 1 by position.
        sensorList.performItemClick(null, 1, 1);
        ChartTimeSelectionActivity times = Robolectric.buildActivity(ChartTimeSelectionActivity.class,
                shadowOf(sensors).getNextStartedActivity()).setup().get();
        ListView timeList = times.findViewById(R.id.sensorSelectionList);
        assertEquals(device.sensorPlugin.getSensorNames()[1], times.getSupportActionBar().getTitle());
        // One entry per stored day, today first, then the month-ago day.
        assertEquals(List.of(DateTools.stringFromDate(today, DateTools.DATE_FORMAT_DISPLAY_DAY_MONTH),
                DateTools.stringFromDate(monthAgo, DateTools.DATE_FORMAT_DISPLAY_DAY_MONTH)), items(timeList));
        // The month item switches the list to one entry per stored month.
        shadowOf(times).clickMenuItem(R.id.nav_time_month);
        assertEquals(List.of(DateTools.stringFromDate(today, DateTools.DATE_FORMAT_DISPLAY_MONTH),
                DateTools.stringFromDate(monthAgo, DateTools.DATE_FORMAT_DISPLAY_MONTH)), items(timeList));
        // Position 0 is today's month; the started intent carries it as an ISO month together with
        // sensor 1.
        timeList.performItemClick(null, 0, 0);
        Intent month = shadowOf(times).getNextStartedActivity();
        assertEquals(ChartLinesActivity.class.getName(), month.getComponent().getClassName());
        assertEquals(DateTools.stringFromDate(today, DateTools.DATE_FORMAT_ISO8601_MONTH), month.getStringExtra("selectedDate"));
        assertEquals(1, month.getIntExtra("selectedSensor", -1));

        // the bar chart's back asks for the years
        Intent years = new Intent(app, ChartTimeSelectionActivity.class).putExtra("macAddress", MAC)
                .putExtra("selectedSensor", 0).putExtra("selectedTimeRange", ChartTimeSelectionActivity.TIME_RANGE_YEARS);
        // Built directly with the years range; position 0 opens the bar chart.
        ChartTimeSelectionActivity yearSelection = Robolectric.buildActivity(ChartTimeSelectionActivity.class, years).setup().get();
        ListView yearList = yearSelection.findViewById(R.id.sensorSelectionList);
        assertTrue(items(yearList).contains(DateTools.stringFromDate(today, DateTools.DATE_FORMAT_ISO8601_YEAR)));
        yearList.performItemClick(null, 0, 0);
        assertEquals(ChartBarsHorizontalActivity.class.getName(), shadowOf(yearSelection).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linesChartOfOneSensorForADayHandsItsDayToTheValuesList() {
        // Time range 0 with today's ISO day selects a single day; sensor 1 is the temperature.
        Intent intent = new Intent(app, ChartLinesActivity.class).putExtra("macAddress", MAC).putExtra("selectedSensor", 1)
                .putExtra("selectedTimeRange", 0).putExtra("selectedDate", DateTools.stringFromDate(today, DateTools.DATE_FORMAT_ISO8601_DAY));
        ChartLinesActivity lines = Robolectric.buildActivity(ChartLinesActivity.class, intent).setup().get();
        LineChart chart = lines.findViewById(R.id.lineChart);
        assertEquals(DateTools.formatDisplayDayFromDate(today), lines.getTitle().toString());
        assertEquals(1, chart.getData().getDataSetCount());
        // 20, 21 and 22 °C, in time order.
        assertEquals(List.of(20f, 21f, 22f), yValues(chart, 0));
        // the limit lines' labels, each with its unit once
        Drawn drawn = draw(chart);
        // Both axis times and the two limit labels, each with its unit.
        assertTrue(drawn.texts.toString(), drawn.texts.containsAll(List.of("08:00", "16:00", "35°C", "10°C")));

        // The values item hands the same day on to the values list.
        shadowOf(lines).clickMenuItem(R.id.nav_sensor_values);
        ChartSensorListActivity list = Robolectric.buildActivity(ChartSensorListActivity.class, shadowOf(lines).getNextStartedActivity()).setup().get();
        assertEquals(DateTools.formatDisplayDayFromDate(today), list.getTitle().toString());
        assertEquals(3, ((ListView) list.findViewById(R.id.sensorValueList)).getAdapter().getCount());
    }

    @Test
    public void linesChartOfAllSensorsForAMonth() {
        // A sensor index one past the last gives one data set per sensor, as asserted below; time
        // range 1 selects the month.
        Intent intent = new Intent(app, ChartLinesActivity.class).putExtra("macAddress", MAC)
                .putExtra("selectedSensor", device.sensorPlugin.getSensorNames().length)
                .putExtra("selectedTimeRange", 1).putExtra("selectedDate", DateTools.stringFromDate(monthAgo, DateTools.DATE_FORMAT_ISO8601_MONTH));
        ChartLinesActivity lines = Robolectric.buildActivity(ChartLinesActivity.class, intent).setup().get();
        LineChart chart = lines.findViewById(R.id.lineChart);
        assertEquals(DateTools.stringFromDate(monthAgo, DateTools.DATE_FORMAT_DISPLAY_MONTH), lines.getTitle().toString());
        assertEquals(device.sensorPlugin.getSensorNames().length, chart.getData().getDataSetCount());
        // The month a month ago has one reading: 30 % in set 0 and 18 °C in set 1.
        assertEquals(List.of(30f), yValues(chart, 0));
        assertEquals(List.of(18f), yValues(chart, 1));
    }

    @Test
    public void barChartShowsTheMonthlyAveragesOfAYear() {
        String year = DateTools.stringFromDate(today, DateTools.DATE_FORMAT_ISO8601_YEAR);
        Intent intent = new Intent(app, ChartBarsHorizontalActivity.class).putExtra("macAddress", MAC).putExtra("selectedSensor", 0)
                .putExtra("selectedTimeRange", ChartTimeSelectionActivity.TIME_RANGE_YEARS).putExtra("selectedDate", year);
        ChartBarsHorizontalActivity bars = Robolectric.buildActivity(ChartBarsHorizontalActivity.class, intent).setup().get();
        HorizontalBarChart chart = bars.findViewById(R.id.barChart);
        // One bar per month of the year.
        assertEquals(12, chart.getData().getEntryCount());
        int month = Calendar.getInstance().get(Calendar.MONTH);
        // This month's bar is the mean of today's three humidity readings: (40 + 50 + 80) / 3 =
        // 56.67; Calendar months count from 0, like the entries.
        assertEquals(170f / 3, chart.getData().getDataSetByIndex(0).getEntryForIndex(month).getY(), 0.01f);
        assertTrue(draw(chart).texts.contains(DateTools.formatDisplayMonthNameFromDate(today)));

        shadowOf(bars).clickMenuItem(R.id.nav_sensor_values);
        ChartSensorListActivity list = Robolectric.buildActivity(ChartSensorListActivity.class, shadowOf(bars).getNextStartedActivity()).setup().get();
        // The values list for a year opens at its first day, titled "01.01." plus the year.
        assertEquals("01.01." + year, list.getTitle().toString());

        // back opens the year selection in place of the chart
        bars.onBackPressed();
        assertEquals(ChartTimeSelectionActivity.class.getName(), shadowOf(bars).getNextStartedActivity().getComponent().getClassName());
        assertTrue(bars.isFinishing());
    }

    // -- helpers ------------------------------------------------------------------------------------

    /** The intent of the device screen's statistics item. */
    private Intent statisticsIntent() {
        // Builds the device screen, presses its statistics item, checks the target class and
        // returns the intent, from which the test builds the chart screen.
        DeviceActivity deviceScreen = Robolectric.buildActivity(DeviceActivity.class,
                new Intent(app, DeviceActivity.class).putExtra("macAddress", MAC)).setup().get();
        ((BottomAppBar) deviceScreen.findViewById(R.id.bottom_appbar_device)).getMenu().performIdentifierAction(R.id.menu_device_statistics, 0);
        Intent intent = shadowOf(deviceScreen).getNextStartedActivity();
        assertEquals(ChartSensorActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Stores one reading of the main device for the given day and time.
     */
    private void store(Date day, String time, double humidity, double temperature) {
        app.getDatabase().saveData(measurement(day, time, humidity, temperature));
    }

    /**
     * Builds an unsaved measurement of the main device; callers save it or import it in a batch.
     */
    private Measurement measurement(Date day, String time, double humidity, double temperature) {
        Measurement m = new Measurement();
        m.deviceMAC = MAC;
        m.deviceName = device.name;
        m.sensorType = device.deviceType;
        // Today with "08:00" gives the day's ISO string followed by " 08:00:00.000".
        m.timestampString = DateTools.stringFromDate(day, DateTools.DATE_FORMAT_ISO8601_DAY) + " " + time + ":00.000";
        m.value_0 = humidity;
        m.value_1 = temperature;
        m.gpsString = "48.137,11.575";
        return m;
    }

    private static Date dayOf(Calendar month, int day) {
        // The clone leaves the caller's calendar unchanged; the time of day is kept from it.
        Calendar c = (Calendar) month.clone();
        c.set(Calendar.DAY_OF_MONTH, day);
        return c.getTime();
    }

    /** The calendar's left (0) or right (2) arrow. */
    private static View arrow(CustomCalendarView calendar, int index) {
        // Child 0 of the calendar is its header row, whose child 1 holds the month title read in
        // the calendar test.
        return ((ViewGroup) calendar.getChildAt(0)).getChildAt(index);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String detailRow(ListView details, int position) {
        // Builds the row fresh, then joins its name and value with a space, as in "Time 08:00".
        View row = details.getAdapter().getView(position, null, details);
        return text(row, R.id.textViewSensorDetailName) + " " + text(row, R.id.textViewSensorDetailValue);
    }

    /**
     * The adapter's items, in adapter order.
     */
    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        return items;
    }

    /**
     * The y values of one data set, by entry index.
     */
    private static List<Float> yValues(LineChart chart, int set) {
        List<Float> values = new ArrayList<>();
        for (int i = 0; i < chart.getData().getDataSetByIndex(set).getEntryCount(); i++) {
            values.add(chart.getData().getDataSetByIndex(set).getEntryForIndex(i).getY());
        }
        return values;
    }

    private static void tap(View view, float x, float y) {
        // A DOWN and an UP 50 ms apart at the same point make a tap, which the chart turns into a
        // highlighted value.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The texts a chart draws, with their colours: axis labels, limit labels, marker. */
    private static Drawn draw(BarLineChartBase<?> chart) {
        // The chart's laid-out size; Bitmap.createBitmap would throw for a chart of zero width or
        // height.
        Drawn canvas = new Drawn(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        return canvas;
    }

    /**
     * The overrides don't call super, so texts are recorded but never drawn into the bitmap, while
     * lines and shapes still are.
     */
    private static class Drawn extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();

        Drawn(Bitmap bitmap) {
            super(bitmap);
        }

        /**
         * The text and the paint's colour are added together, so both lists stay aligned by index.
         */
        private void add(CharSequence text, Paint paint) {
            texts.add(text.toString());
            colors.add(paint.getColor());
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            add(text, paint);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            add(text.subSequence(start, end), paint);
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            add(new String(text, index, count), paint);
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
            add(text.subSequence(start, end), paint);
        }

        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
            add(new String(text, index, count), paint);
        }
    }

    /** Background work reaches the screen through the main looper. */
    private static void waitUntil(BooleanSupplier done) {
        // Polls for up to 3000 ms of wall time, idling the main looper and sleeping 10 ms between
        // polls; on timeout it returns without failing, and the next assertion reports it.
        long end = System.currentTimeMillis() + 3000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interruption becomes an AssertionError, so callers need no throws clause.
                throw new AssertionError(e);
            }
        }
    }
}
