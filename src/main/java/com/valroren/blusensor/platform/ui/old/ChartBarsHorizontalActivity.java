/*
 * Shows a year's statistics for one known device as a horizontal bar chart, with one bar per
 * measurement row. onCreate reads the selection from the intent extras, looks up the device and,
 * only if it is known, calls initChart and then loadChartData. That order matters because
 * initChart sets fShowMultiLineChart, which loadChartData reads. A sensor index at or past the
 * sensor count selects a combined view with one data set per sensor and a second axis, while a
 * valid index shows a single sensor with high and low limit lines. Back and the home button return
 * to the time selection screen, and a menu item opens the sensor list.
 */
package com.valroren.blusensor.platform.ui.old;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.plugins.Sensor;
import com.valroren.blusensor.platform.ui.ChartSensorListActivity;
import com.valroren.blusensor.platform.ui.ChartTimeSelectionActivity;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;

public class ChartBarsHorizontalActivity extends com.valroren.blusensor.platform.BluSensorActivity {

    /**
     * True when fSelectedSensor does not name a single sensor. Set in initChart and read again by
     * loadChartData to choose how many data sets to build.
     */
    boolean fShowMultiLineChart = false;

    /**
     * These selection values are copied from the launching intent and handed on unchanged, or
     * converted, when navigating away.
     */
    String fCurrentMacAddress;
    BluSensorDevice fCurrentDevice;
    int fSelectedSensor;
    int fSelectedTimeRange;
    String fSelectedDate;

    /**
     * The position of a row in this list is also the x value of its bar, which is how the x-axis
     * formatter maps a bar back to its timestamp.
     */
    private ArrayList<com.valroren.blusensor.platform.database.Measurement> fMeasurements;
    private HorizontalBarChart fHorizontalBarChart;

    //android interface
    private Toolbar fToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chart_bars_horizontal);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        fHorizontalBarChart = (HorizontalBarChart) findViewById(R.id.barChart);

        fCurrentMacAddress = getIntent().getExtras().getString("macAddress");
        fSelectedSensor = getIntent().getExtras().getInt("selectedSensor");
        fSelectedTimeRange = getIntent().getExtras().getInt("selectedTimeRange");
        fSelectedDate = getIntent().getExtras().getString("selectedDate");

        // When the device is not known, the title, the chart setup and the data load are all
        // skipped, so the chart view stays empty.
        fCurrentDevice = getDeviceManager().getKnownDevice(fCurrentMacAddress);
        if (fCurrentDevice != null)
        {
            setTitle(fSelectedDate);
            initChart();
            loadChartData();
        }
    }

    /**********************************************************************************************/
    // Chart Bar methods
    private void initChart()
    {
        // For example, with three sensor names, fSelectedSensor 3 gives the combined chart, while
        // 0 to 2 show one sensor.
        fShowMultiLineChart = fSelectedSensor >= fCurrentDevice.sensorPlugin.getSensorNames().length;

        // Animates the bars growing along the value axis over 1500 milliseconds.
        fHorizontalBarChart.animateY(1500);

        Description description = new Description();
        description.setText("");
        fHorizontalBarChart.setDescription(description);
        fHorizontalBarChart.setNoDataText("");
        fHorizontalBarChart.setDrawGridBackground(false);
        fHorizontalBarChart.setDragEnabled(true);
        fHorizontalBarChart.setPinchZoom(true);
        fHorizontalBarChart.setClickable(false);
        fHorizontalBarChart.setFocusable(false);

        fHorizontalBarChart.getLegend().setEnabled(true);
        fHorizontalBarChart.getLegend().setDrawInside(true);
        fHorizontalBarChart.getLegend().setOrientation(Legend.LegendOrientation.VERTICAL);
        fHorizontalBarChart.getLegend().setDirection(Legend.LegendDirection.RIGHT_TO_LEFT);
        fHorizontalBarChart.getLegend().setYOffset(20f);

        fHorizontalBarChart.getXAxis().setEnabled(true);
        fHorizontalBarChart.getXAxis().enableGridDashedLine(3, 3, 0);
        fHorizontalBarChart.getXAxis().setDrawGridLines(true);
        fHorizontalBarChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // The x axis carries the bar positions. A value such as 2.0 is cast to index 2 and
        // labelled with the month name of fMeasurements.get(2)'s timestamp, so this list must be
        // loaded before the chart draws.
        fHorizontalBarChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return com.valroren.blusensor.platform.tools.DateTools.formatDisplayMonthNameFromDate(fMeasurements.get((int) value).getTimestamp());
            }

            public int getDecimalDigits() {
                return 0;
            }
        });

        fHorizontalBarChart.getAxisLeft().setEnabled(true);
        fHorizontalBarChart.getAxisLeft().setDrawGridLines(true);
        // In the combined view, the left axis takes sensor 0's range and unit and the right axis
        // takes sensor 1's. In the single view, both come from the selected sensor.
        int fixedSensorIndex = fShowMultiLineChart ? 0 : fSelectedSensor;
        // The axis range is fixed from the plugin's sensor limits rather than from the data, so
        // bar lengths stay comparable between years.
        fHorizontalBarChart.getAxisLeft().setAxisMinValue((float)fCurrentDevice.sensorPlugin.getSensorMIN(fixedSensorIndex));
        fHorizontalBarChart.getAxisLeft().setAxisMaxValue((float)fCurrentDevice.sensorPlugin.getSensorMAX(fixedSensorIndex));
        fHorizontalBarChart.getAxisLeft().setDrawAxisLine(true);
        fHorizontalBarChart.getAxisLeft().enableGridDashedLine(3, 3, 0);
        fHorizontalBarChart.getAxisLeft().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The float is concatenated as is, so a value of 20 shows as "20.0" followed by
                // the unit, whatever getDecimalDigits returns.
                return value + fCurrentDevice.sensorPlugin.getSensorUnits()[fixedSensorIndex];
            }

            public int getDecimalDigits() {
                return 0;
            }
        });

        // In the combined view, the right axis is labelled with sensor 1's minimum, maximum and
        // unit.
        if (fShowMultiLineChart)
        {
            fHorizontalBarChart.getAxisRight().setEnabled(true);
            fHorizontalBarChart.getAxisRight().setEnabled(true);
            fHorizontalBarChart.getAxisRight().setDrawGridLines(false);
            fHorizontalBarChart.getAxisRight().setAxisMinValue((float)fCurrentDevice.sensorPlugin.getSensorMIN(1));
            fHorizontalBarChart.getAxisRight().setAxisMaxValue((float)fCurrentDevice.sensorPlugin.getSensorMAX(1));
            fHorizontalBarChart.getAxisRight().setDrawAxisLine(true);
            fHorizontalBarChart.getAxisRight().setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return value + fCurrentDevice.sensorPlugin.getSensorUnits()[1];
                }

                public int getDecimalDigits() {
                    return 0;
                }
            });
        }
        else
        {
            // In the single-sensor view, the right axis is hidden and the sensor's localized high
            // and low limits are drawn on the left axis as dashed lines.
            fHorizontalBarChart.getAxisRight().setEnabled(false);

            // Indexed directly by fSelectedSensor, which this branch only reaches when it is below
            // the sensor name count.
            Sensor sensor = fCurrentDevice.sensorPlugin.getPluginSensors()[fSelectedSensor];
            String limitTextHigh = sensor.getLimitHighLocalizedString();
            String limitTextLow = sensor.getLimitLowLocalizedString();
            LimitLine limitLineHigh = new LimitLine((float)sensor.getLimitHighLocalized(), limitTextHigh);
            limitLineHigh.setLineWidth(2);
            limitLineHigh.enableDashedLine(3, 3, 0);
            limitLineHigh.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
            limitLineHigh.setTextSize(12f);

            LimitLine limitLineLow = new LimitLine((float)sensor.getLimitLowLocalized(), limitTextLow);
            limitLineLow.setLineWidth(2);
            limitLineLow.enableDashedLine(3, 3, 0);
            limitLineLow.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            limitLineLow.setTextSize(12f);

            YAxis leftAxis = fHorizontalBarChart.getAxisLeft();
            // Existing limit lines are cleared first, so that running the setup again does not
            // stack duplicate lines.
            leftAxis.removeAllLimitLines();
            leftAxis.addLimitLine(limitLineHigh);
            leftAxis.addLimitLine(limitLineLow);

            // This replaces the left-axis formatter set above. In this branch fSelectedSensor
            // equals fixedSensorIndex, so the labels keep the same unit.
            fHorizontalBarChart.getAxisLeft().setValueFormatter(new ValueFormatter() {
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

    private void loadChartData()
    {
        // Fetches the year's statistics rows for this device and date string. The list is stored
        // in the field before setData so that the x-axis formatter can resolve labels.
        fMeasurements = getDatabase().getYearStatistics(fCurrentMacAddress, fSelectedDate);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        if (fShowMultiLineChart) {

            // Builds one data set per sensor name, each labelled with that name and coloured by
            // its index, so the legend shows every sensor.
            for (int sensorIndex = 0; sensorIndex < fCurrentDevice.sensorPlugin.getSensorNames().length; sensorIndex++)
            {
                ArrayList<BarEntry> entries = getChartEntries(fMeasurements, sensorIndex);
                BarDataSet dataSet = new BarDataSet(entries, fCurrentDevice.sensorPlugin.getSensorNames()[sensorIndex]);
                dataSet.setDrawValues(false);
                dataSet.setColor(getChartColor(sensorIndex));

                dataSets.add(dataSet);
            }
        } else {

            ArrayList<BarEntry> entries = getChartEntries(fMeasurements, fSelectedSensor);
            BarDataSet dataSet = new BarDataSet(entries, fCurrentDevice.sensorPlugin.getSensorNames()[fSelectedSensor]);
            dataSet.setDrawValues(false);
            // A single sensor always gets the index-0 colour, whichever sensor is selected.
            dataSet.setColor(getChartColor(0));

            dataSets.add(dataSet);
        }

        BarData data = new BarData(dataSets);
        // Entries sit one x unit apart, so each bar fills 0.3 of that spacing.
        data.setBarWidth(0.3f);
        fHorizontalBarChart.setData(data);
        // Forces a redraw with the new data.
        fHorizontalBarChart.invalidate();
    }

    /**
     * Maps a sensor index to a colour: 0 is blue, 1 is violet and 2 is teal. Any other index, such
     * as 3, falls back to blue.
     */
    private int getChartColor(int sensorIndex) {
        switch(sensorIndex) {
            case 0:
                return ContextCompat.getColor(this, R.color.colorBlue);

            case 1:
                return ContextCompat.getColor(this, R.color.colorViolet);

            case 2:
                return ContextCompat.getColor(this, R.color.colorTeal);

        }
        return ContextCompat.getColor(this, R.color.colorBlue);
    }

    /**
     * Turns each row into a bar whose x is the row index and whose y is the value at sensorIndex,
     * read after the plugin's getMeasurementFormatted has processed the row. An empty list yields
     * no bars.
     */
    private ArrayList<BarEntry> getChartEntries(ArrayList<com.valroren.blusensor.platform.database.Measurement> measurements, int sensorIndex)
    {
        ArrayList<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < measurements.size(); i++) {
            com.valroren.blusensor.platform.database.Measurement measurement = measurements.get(i);
            com.valroren.blusensor.platform.database.Measurement measurementFormatted = fCurrentDevice.sensorPlugin.getMeasurementFormatted(measurement);
            entries.add(new BarEntry(i, (float)measurementFormatted.getSensorValueAtIndex(sensorIndex)));
        }

        return entries;
    }

    /**********************************************************************************************/
    // Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is routed through executeBack instead of the default handling, so the time
        // selection screen is always restored.
        executeBack();
    }

    private void executeBack() {

        // Back starts the time selection screen again, passes the current selection along and
        // finishes this screen. It does not call the default back handling.
        Intent intent = new Intent(this, ChartTimeSelectionActivity.class);
        // The selection extras are only attached when the device is known. Otherwise the time
        // selection screen starts without them.
        if (fCurrentDevice != null)
        {
            intent.putExtra("macAddress", fCurrentDevice.macAddress);
            intent.putExtra("selectedSensor", fSelectedSensor);
            intent.putExtra("selectedTimeRange", fSelectedTimeRange);
            intent.putExtra("selectedDate", fSelectedDate);
        }
        startActivity(intent);
        finish();
        // The slide plays left-in and right-out, the reverse of the forward transition used for
        // the sensor list.
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    /**
     * Manages menu option selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Intent intent;
        switch (id) {
            case android.R.id.home:
                executeBack();
                return true;

            // Opens the sensor list for the same device, sensor and time range.
            case R.id.nav_sensor_values:
                intent = new Intent(this, ChartSensorListActivity.class);
                intent.putExtra("macAddress", fCurrentDevice.macAddress);
                intent.putExtra("selectedSensor", fSelectedSensor);
                intent.putExtra("selectedTimeRange", fSelectedTimeRange);
                // Unlike executeBack, this passes the date as epoch milliseconds, parsed from the
                // year-format string, rather than as the string itself.
                intent.putExtra("selectedDate", com.valroren.blusensor.platform.tools.DateTools.dateFromString(fSelectedDate, com.valroren.blusensor.platform.tools.DateTools.DATE_FORMAT_ISO8601_YEAR).getTime());
                startActivity(intent);
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);

                return true;
        }

        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
