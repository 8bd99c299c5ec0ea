/*
 * Shows a device's measurements as a line chart, either for one sensor or for all sensors at once,
 * over a day or a month picked by the calling screen. onCreate reads the intent extras and
 * resolves the device, then sets the title and calls initChart to set up the axes. It then loads
 * data either from the local database right away or from the cloud IoT service, whose timeseries
 * callback arrives later. Both paths replace fMeasurements and call updateChartData, which builds
 * the datasets through getChartEntries. The x-axis formatter reads fMeasurements by entry index,
 * so the list and the chart entries must stay in step. Back navigation rebuilds the caller's
 * intent from the stored selection.
 */
package com.valroren.blusensor.platform.ui.old;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.cloud.iot.BluSensorDeviceShadow;
import com.valroren.blusensor.platform.cloud.iot.BluSensorDeviceShadowTimeseries;
import com.valroren.blusensor.platform.cloud.iot.IBluSensorIOTDelegate;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.plugins.Sensor;
import com.valroren.blusensor.platform.tools.DateTools;
import com.valroren.blusensor.platform.ui.ChartCalendarActivity;
import com.valroren.blusensor.platform.ui.ChartSensorListActivity;
import com.valroren.blusensor.platform.ui.ChartTimeSelectionActivity;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

public class ChartLinesActivity extends BluSensorActivity implements IBluSensorIOTDelegate {
    //Activity parms
    String fCallingActivity;

    String fCurrentMacAddress;
    BluSensorDevice fCurrentDevice;
    /**
     * Index into the sensor plugin's sensor arrays; a value equal to or above the number of sensor
     * names selects the multi-line chart instead of a single sensor.
     */
    int fSelectedSensor;
    boolean fShowMultiLineChart = false;
    /**
     * Compared against ChartTimeSelectionActivity's TIME_RANGE_MONTHS and TIME_RANGE_DAYS; any
     * value other than months loads and titles a single day.
     */
    int fSelectedTimeRange;
    /**
     * Kept as the string received; it is passed unchanged to the database and cloud calls and to
     * the back intent, and is parsed as an ISO 8601 day only when opening the sensor list.
     */
    String fSelectedDate;

    private Toolbar fToolbar;
    private LineChart fLineChart;

    /**
     * Starts empty so the size check in updateChartData works before any data arrives; each load
     * replaces the list rather than appending to it.
     */
    private ArrayList<Measurement> fMeasurements = new ArrayList<Measurement>(0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart_lines);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Chart
        fLineChart = findViewById(R.id.lineChart);

        //Load parms
        fCurrentMacAddress = getIntent().getExtras().getString("macAddress");
        // Precondition: the launching intent must carry extras, because getExtras() is
        // dereferenced directly. Bundle.getInt returns 0 for an absent key, so a missing
        // selectedSensor charts the first sensor.
        fSelectedSensor = getIntent().getExtras().getInt("selectedSensor");
        fSelectedTimeRange = getIntent().getExtras().getInt("selectedTimeRange");
        fSelectedDate = getIntent().getExtras().getString("selectedDate");
        fCallingActivity = getIntent().getExtras().getString("callingActivity");

        fCurrentDevice = getDeviceManager().getKnownDevice(fCurrentMacAddress);
        // An unknown MAC address leaves the chart unconfigured and empty; executeBack checks for a
        // null device, so leaving the screen still works.
        if (fCurrentDevice != null) {
            //Set Title
            if (fSelectedTimeRange == ChartTimeSelectionActivity.TIME_RANGE_MONTHS)
                setTitle(DateTools.formatDisplayMonth(fSelectedDate));
            else
                setTitle(DateTools.formatDisplayDay(fSelectedDate));

            //Init chart
            initChart();

            //Load Chart Data
            if (fCurrentDevice.isDeviceIOT()) {
                // Cloud devices fill the chart later from handleIOT_DeviceShadowTimeseries, so the
                // chart is first drawn with no data.
                loadChartDataIOT();
            } else {
                loadChartDataLocalDB();
            }
        }
    }

    /**
     * Sets fShowMultiLineChart before anything else, since the axis setup below depends on it. For
     * a plugin with 3 sensor names, selectedSensor 0 to 2 gives a single line with limit lines,
     * and 3 gives one line per sensor with a right axis.
     */
    private void initChart() {
        //Chart Multiline
        fShowMultiLineChart = fSelectedSensor >= fCurrentDevice.sensorPlugin.getSensorNames().length;

        //Description
        Description description = new Description();
        description.setText("");
        fLineChart.setDescription(description);

        //Nodata
        fLineChart.setNoDataText("");

        //Background
        fLineChart.setDrawGridBackground(false);
        fLineChart.setClickable(false);
        fLineChart.setFocusable(false);
        fLineChart.setTouchEnabled(true);
        fLineChart.setDragEnabled(true);
        fLineChart.setScaleEnabled(true);
        fLineChart.setHighlightPerDragEnabled(true);
        fLineChart.setPinchZoom(true);

        //Legend
        fLineChart.getLegend().setEnabled(true);
        fLineChart.getLegend().setDrawInside(false);
        fLineChart.getLegend().setForm(Legend.LegendForm.LINE);
        fLineChart.getLegend().setTextSize(16f);
        fLineChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        fLineChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        fLineChart.getLegend().setOrientation(Legend.LegendOrientation.HORIZONTAL);
        fLineChart.getLegend().setDrawInside(false);

        //X-Axis
        fLineChart.getXAxis().setEnabled(true);
        fLineChart.getXAxis().enableGridDashedLine(3, 3, 0);
        fLineChart.getXAxis().setDrawGridLines(true);
        fLineChart.getXAxis().setTextSize(12f);
        fLineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        fLineChart.animateY(1000);
        // The value passed in is an entry's x, which getChartEntries sets to the measurement's
        // position in fMeasurements, so casting it to int finds the measurement again. Day ranges
        // show a short time and month ranges show a day name.
        fLineChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float index) {
                Measurement measurement = fMeasurements.get((int) index);
                if (fSelectedTimeRange == ChartTimeSelectionActivity.TIME_RANGE_DAYS)
                    return DateTools.formatDisplayTimeShortFromDate(measurement.getTimestamp());
                else
                    return DateTools.formatDisplayDayNameFromDate(measurement.getTimestamp());
            }

            public int getDecimalDigits() {
                return 0;
            }
        });

        //Left Axis
        fLineChart.getAxisLeft().setEnabled(true);
        fLineChart.getAxisLeft().setDrawGridLines(true);
        fLineChart.getAxisLeft().setTextSize(12f);

        //Left Axis Sensor Min/Max
        final int sensorIndex = (fShowMultiLineChart) ? 0 : fSelectedSensor;
        // In multi-line mode the left axis uses sensor 0's range and the right axis uses sensor
        // 1's range. Sensors at index 2 and above are also put on the right axis in
        // updateChartData, so they share sensor 1's scale.
        fLineChart.getAxisLeft().setAxisMinimum((float) fCurrentDevice.sensorPlugin.getSensorMIN(sensorIndex));
        fLineChart.getAxisLeft().setAxisMaximum((float) fCurrentDevice.sensorPlugin.getSensorMAX(sensorIndex));

        fLineChart.getAxisLeft().setDrawAxisLine(true);
        fLineChart.getAxisLeft().enableGridDashedLine(3, 3, 0);
        fLineChart.getAxisLeft().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The label is the float value followed by the unit string, so a value of 20
                // prints as "20.0" and then the unit.
                return value + fCurrentDevice.sensorPlugin.getSensorUnits()[sensorIndex];
            }

            public int getDecimalDigits() {
                return 0;
            }
        });

        // Only the multi-line chart uses a right axis; single-sensor charts show high and low
        // limit lines on the left axis instead.
        if (fShowMultiLineChart) {
            //Right Axis
            fLineChart.getAxisRight().setEnabled(true);
            fLineChart.getAxisRight().setTextSize(12f);
            fLineChart.getAxisRight().setEnabled(true);
            fLineChart.getAxisRight().setDrawGridLines(false);
            //Right axis sensor min/max
            fLineChart.getAxisRight().setAxisMinimum((float) fCurrentDevice.sensorPlugin.getSensorMIN(1));
            fLineChart.getAxisRight().setAxisMaximum((float) fCurrentDevice.sensorPlugin.getSensorMAX(1));
            fLineChart.getAxisRight().setDrawAxisLine(true);
            fLineChart.getAxisRight().setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return value + fCurrentDevice.sensorPlugin.getSensorUnits()[1];
                }

                public int getDecimalDigits() {
                    return 0;
                }
            });
        } else {
            //Right Axis
            fLineChart.getAxisRight().setEnabled(false);

            //Limit line
            Sensor sensor = fCurrentDevice.sensorPlugin.getPluginSensors()[fSelectedSensor];
            // Labels are the localized limits, which end with their unit. The lines themselves use
            // the numeric localized limits.
            String limitHigh = sensor.getLimitHighLocalizedString();
            String limitLow = sensor.getLimitLowLocalizedString();

            LimitLine llHigh = new LimitLine((float) sensor.getLimitHighLocalized(), limitHigh);
            llHigh.setLineWidth(2f);
            llHigh.enableDashedLine(3f, 3f, 0f);
            llHigh.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
            llHigh.setTextSize(12f);

            LimitLine llLow = new LimitLine((float) sensor.getLimitLowLocalized(), limitLow);
            llLow.setLineWidth(2f);
            llLow.enableDashedLine(3f, 3f, 0f);
            llLow.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            llLow.setTextSize(12f);

            YAxis leftAxis = fLineChart.getAxisLeft();
            leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
            leftAxis.addLimitLine(llHigh);
            leftAxis.addLimitLine(llLow);
            // Replaces the left formatter set above. The output is the same, because sensorIndex
            // equals fSelectedSensor in this branch.
            fLineChart.getAxisLeft().setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return value + fCurrentDevice.sensorPlugin.getSensorUnits()[fSelectedSensor];
                }

                public int getDecimalDigits() {
                    return 0;
                }
            });
        }
    }


    /**
     * Month ranges load the statistics rows for the month and day ranges load that day's rows. The
     * query runs on the calling thread, which is the UI thread when called from onCreate.
     */
    private void loadChartDataLocalDB() {
        if (fSelectedTimeRange == ChartTimeSelectionActivity.TIME_RANGE_MONTHS)
            fMeasurements = getDatabase().getMonthStatistics(fCurrentMacAddress, fSelectedDate);
        else
            fMeasurements = getDatabase().findForDay(fCurrentMacAddress, fSelectedDate);

        updateChartData();
    }

    /**
     * Builds one dataset per sensor name in multi-line mode, or one dataset for the selected
     * sensor, all from the same fMeasurements list.
     */
    private void updateChartData() {

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        if (fShowMultiLineChart) {
            /* CHART MULTILINE */
            for (int i = 0; i < fCurrentDevice.sensorPlugin.getSensorNames().length; i++) {
                ArrayList<Entry> values = getChartEntries(fMeasurements, i);
                LineDataSet dataSet = new LineDataSet(values, fCurrentDevice.sensorPlugin.getSensorNames()[i]);
                dataSet.setLineWidth(2.0f);
                dataSet.setDrawCircles(false);
                dataSet.setDrawValues(false);
                dataSet.setColor(getChartColor(i));
                dataSet.setFillColor(getChartColor(i));
                dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                dataSet.setDrawFilled(true);
                dataSet.setFillAlpha(30);

                // The first sensor plots against the left axis and every later sensor plots
                // against the right axis, matching the axis ranges set in initChart.
                if (i == 0) dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                else dataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);

                dataSets.add(dataSet);
            }
        } else {
            ArrayList<Entry> entries = getChartEntries(fMeasurements, fSelectedSensor);
            LineDataSet dataSet = new LineDataSet(entries, fCurrentDevice.sensorPlugin.getSensorNames()[fSelectedSensor]);
            dataSet.setLineWidth(2.0f);
            dataSet.setDrawCircles(false);
            dataSet.setDrawValues(false);
            dataSet.setColor(getChartColor(0));
            dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            dataSet.setDrawFilled(true);
            dataSet.setDrawIcons(true);
            dataSet.setFillAlpha(50);

            dataSets.add(dataSet);
        }

        //Update chart with new data
        if (fMeasurements.size() > 0 && dataSets.size() > 0 && dataSets.get(0).getEntryCount() > 0) {
            LineData data = new LineData(dataSets);
            fLineChart.setData(data);
        }
        // Redraws even when no new data was attached.
        fLineChart.invalidate();
    }

    /**
     * Indices 3 and above fall back to the first color, so a fourth sensor repeats the first
     * sensor's line color.
     */
    private int getChartColor(int index) {

        switch (index) {
            case 0:
                return ContextCompat.getColor(this, R.color.colorBlue);
            case 1:
                return ContextCompat.getColor(this, R.color.colorViolet);
            case 2:
                return ContextCompat.getColor(this, R.color.colorTeal);
            default:
                return ContextCompat.getColor(this, R.color.colorBlue);
        }
    }

    /**
     * Uses the same index mapping as getChartColor with gradient drawables, and falls back to the
     * first gradient for indices 3 and above.
     */
    private Drawable getChartFillColor(int index) {

        switch (index) {
            case 0:
                return ContextCompat.getDrawable(this, R.drawable.color_gradient_chart_1);
            case 1:
                return ContextCompat.getDrawable(this, R.drawable.color_gradient_chart_2);
            case 2:
                return ContextCompat.getDrawable(this, R.drawable.color_gradient_chart_3);
            default:
                return ContextCompat.getDrawable(this, R.drawable.color_gradient_chart_1);
        }
    }

    /**
     * Marker measurements are skipped, but x stays the list index. For example, if
     * item 2 is skipped, the entries are x = 0, 1, 3, so axis labels still map back to the right
     * measurement.
     */
    private ArrayList<Entry> getChartEntries(ArrayList<Measurement> measurements, int sensorID) {
        ArrayList<Entry> values = new ArrayList<Entry>();

        // Each non-marker measurement goes through the plugin's getMeasurementFormatted first, so
        // the y value is taken from the formatted result at sensorID and not from the stored
        // measurement.
        for (int i = 0; i < measurements.size(); i++) {
            Measurement measurement = measurements.get(i);

            if (measurement.sensorType != BluSensorDevice.DEVICE_TYPE_MARKER) {
                //Replace with formatted value
                Measurement measurementFormatResult = fCurrentDevice.sensorPlugin.getMeasurementFormatted(measurement);

                //Create new entry, x is the index into the measurement list
                Entry dataPoint = new Entry(i, (float) measurementFormatResult.getSensorValueAtIndex(sensorID));
                values.add(dataPoint);
            }
        }
        return values;
    }

    @Override
    public void onBackPressed() {
        // The hardware back button follows the same route as the toolbar's home button.
        executeBack();
    }

    /**
     * Returns to the calendar only if that is the recorded caller; any other caller goes to time
     * selection. The current selection is passed back, but the calling activity is not; this
     * screen finishes.
     */
    public void executeBack() {
        Intent backIntent;
        if (ChartCalendarActivity.class.getName().equals(fCallingActivity))
            backIntent = new Intent(this, ChartCalendarActivity.class);
        else
            backIntent = new Intent(this, ChartTimeSelectionActivity.class);

        // Without a resolved device, the target screen is started with no selection extras.
        if (fCurrentDevice != null) {
            backIntent.putExtra("macAddress", fCurrentDevice.macAddress);
            backIntent.putExtra("selectedSensor", fSelectedSensor);
            backIntent.putExtra("selectedTimeRange", fSelectedTimeRange);
            backIntent.putExtra("selectedDate", fSelectedDate);
        }
        startActivity(backIntent);
        finish();
        // Called after finish() so the slide-back animation replaces the default transition.
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The sensor-values menu exists only for day ranges; month charts show no options but
        // still return true so the menu is created.
        if (fSelectedTimeRange == ChartTimeSelectionActivity.TIME_RANGE_DAYS)
            getMenuInflater().inflate(R.menu.options_sensor_values, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent goToSensorList;
        switch (id) {
            case android.R.id.home:
                executeBack();
                return true;
            case R.id.nav_sensor_values:
                goToSensorList = new Intent(this, ChartSensorListActivity.class);
                goToSensorList.putExtra("macAddress", fCurrentDevice.macAddress);
                goToSensorList.putExtra("selectedSensor", fSelectedSensor);
                goToSensorList.putExtra("selectedTimeRange", fSelectedTimeRange);
                // Unlike the other screens, the sensor list receives the date as epoch
                // milliseconds, parsed from the ISO 8601 day string. This screen is not finished,
                // so it stays below the list.
                goToSensorList.putExtra("selectedDate", DateTools.dateFromString(fSelectedDate, DateTools.DATE_FORMAT_ISO8601_DAY).getTime());
                goToSensorList.putExtra("callingActivity", fCallingActivity);
                startActivity(goToSensorList);
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //IOT
    private void loadChartDataIOT() {
        // The delegate is registered under this class's name before the request, so the timeseries
        // response can reach handleIOT_DeviceShadowTimeseries.
        getCloudIOT().addDelegate(getClass().getName(), this);
        getCloudIOT().requestDeviceShadowDB(fCurrentDevice, fSelectedDate);
    }


    /**
     * Shadow updates are ignored; only timeseries responses change the chart.
     */
    @Override
    public void handleIOT_DeviceShadow(BluSensorDeviceShadow data) {
    }

    @Override
    public void handleIOT_DeviceShadowTimeseries(BluSensorDeviceShadowTimeseries data) {
        // Replacing fMeasurements and redrawing both happen on the UI thread, so the x-axis
        // formatter, which reads the list while drawing, never sees it change in the middle of a
        // draw.
        runOnUiThread(new Runnable() {
            public void run() {
                //Reload DB
                fMeasurements = data.deviceMeasurements;
                updateChartData();
            }
        });
    }
}
