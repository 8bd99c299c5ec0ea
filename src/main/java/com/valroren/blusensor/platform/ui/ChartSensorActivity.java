/*
 * Shows one line chart per sensor of a known device, for a chosen day or month, in a scrolling
 * list. onCreate finds the device from the "macAddress" extra, styles one LineChart per plugin
 * sensor through initChartView, and hands the charts to ChartListAdapter. Each change of date or
 * scale goes through loadChartData. For cloud devices it downloads from the device shadow service,
 * whose reply arrives in handleIOT_DeviceShadowTimeseries; otherwise it reads the local database.
 * Both paths replace the shared fMeasurements list and end in updateChartData, which rebuilds the
 * data of every chart, where chart index matches sensor index.
 */
package com.valroren.blusensor.platform.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.cloud.iot.BluSensorDeviceShadow;
import com.valroren.blusensor.platform.cloud.iot.BluSensorDeviceShadowTimeseries;
import com.valroren.blusensor.platform.cloud.iot.IBluSensorIOTDelegate;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManager;
import com.valroren.blusensor.platform.device.plugins.Sensor;
import com.valroren.blusensor.platform.tools.DateTools;
import com.valroren.blusensor.platform.tools.MathTools;
import com.valroren.blusensor.platform.ui.charts.DateValueFormatter;
import com.valroren.blusensor.platform.ui.charts.MeasurementMarker;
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
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements the IoT delegate so the cloud client can call back with downloaded time series.
 * fCurrentDevice, fSensors, fMeasurements and the selected scale and date are the state that the
 * loaders and chart builders share.
 */
public class ChartSensorActivity extends BluSensorActivity implements IBluSensorIOTDelegate {

    // Members -------------------------------------------

    // -- IOT Services

    private boolean fDataStorageIOT;

    // -- Database

    private ArrayList<Measurement> fMeasurements = new ArrayList<>(500);

    // -- Sensor Plugin, Sensor Data

    protected BluSensorDevice fCurrentDevice;
    /**
     * Sensors of the current device's plugin. A sensor's position in this array is the index used
     * for its chart, its color, its data set name and getSensorValueAtIndex.
     */
    private Sensor[] fSensors;

    // -- Device Manager

    private IBluSensorDeviceManager fDeviceManager;

    // -- View Members

    private ChartListAdapter fChartListAdapter;
    /**
     * Bound to fChartListAdapter, whose charts are kept in the same order as fSensors.
     */
    private ListView fChartListView;

    // -- Progress Indicator

    private ProgressDialog fProgressDialog;

    // -- Dialogs

    private Dialog fDialogNoMeasurements;

    // -- Options for Sensor Charts

    public static final int TIMESCALE_DAYS = 0;
    /**
     * Values of fSelectedTimeRange. They are also sent as the "selectedTimeRange" extra and passed
     * to DateValueFormatter.
     */
    public static final int TIMESCALE_MONTHS = 1;

    /**
     * Bucket sizes for analyticsMeasurementAverages. Days group on the first 10 characters of a
     * timestamp string, hours on the first 13.
     */
    public static final int ANALYTICS_RESOLUTION_DAYS = 0;
    public static final int ANALYTICS_RESOLUTION_HOURS = 1;

    /**
     * One of the TIMESCALE constants. It decides how the arrow buttons step, which title and chip
     * are shown, which query string is built and which database query or averaging is used.
     */
    int fSelectedTimeRange;
    /**
     * Day or month being displayed. getQueryStringForSelectedDate turns it into the query for the
     * database or the cloud.
     */
    Date fSelectedDate;

    // -- UI Members

    private Chip fChipTimescaleMonths;
    private Chip fChipTimescaleDays;

    // -- Floating Action Button

    private FloatingActionButton floatingActionButtonBackward;
    private FloatingActionButton floatingActionButtonForward;
    private FloatingActionButton floatingActionButtonCalendar;


    /**
     * Order matters here. The dialogs must exist before any load can show them, and the chips must
     * be found before loadChartData checks them. The charts must be in the adapter before the
     * first loadChartData, so updateChartData finds one chart per sensor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Initialize

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chart_sensor);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Must run before loadChartData, which may show the no-measurements dialog or the progress
        // dialog.
        initDialogs();

        // Setup Charts

        fChartListView = (ListView) findViewById(R.id.chartListView);
        fChartListView.setAdapter(fChartListAdapter);

        // -- Extract chart options from intent data

        if (getIntent().hasExtra("selectedTimeRange")) {

            // Scale and date can arrive as extras under the same keys that onOptionsItemSelected
            // sends. Without them the screen opens on today at the daily scale.
            fSelectedTimeRange = getIntent().getExtras().getInt("selectedTimeRange");

        } else {

            fSelectedTimeRange = TIMESCALE_DAYS;
        }

        if (getIntent().hasExtra("selectedDate")) {

            // The date is carried as epoch milliseconds, matching fSelectedDate.getTime() as sent
            // when the list screen is opened.
            fSelectedDate = new Date(getIntent().getExtras().getLong("selectedDate"));

        } else {

            fSelectedDate = new Date();
        }

        // -- Selectors

        floatingActionButtonForward = findViewById(R.id.floatingActionButtonChartListForward);
        floatingActionButtonForward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The arrows step by the unit of the current scale, a month on the monthly view
                // and a day otherwise, and then reload.
                if (fSelectedTimeRange == TIMESCALE_MONTHS) {

                    fSelectedDate = DateTools.nextMonth(fSelectedDate);

                } else {

                    fSelectedDate = DateTools.nextDay(fSelectedDate);

                }

                loadChartData();
            }
        });

        floatingActionButtonBackward = findViewById(R.id.floatingActionButtonChartListBackward);
        floatingActionButtonBackward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (fSelectedTimeRange == TIMESCALE_MONTHS) {

                    fSelectedDate = DateTools.previousMonth(fSelectedDate);

                } else {

                    fSelectedDate = DateTools.previousDay(fSelectedDate);

                }

                loadChartData();
            }
        });

        floatingActionButtonCalendar = findViewById(R.id.floatingActionButtonChartListCalendar);
        floatingActionButtonCalendar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The picker opens on the current date, not on fSelectedDate.
                Calendar calendar = Calendar.getInstance();

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(ChartSensorActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                                // Starts from the current time and sets only year, month and day,
                                // so the time of day at the moment of picking is kept. DatePicker
                                // months are zero-based like Calendar.MONTH, so month goes in
                                // unchanged.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, month);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                fSelectedDate = calendar.getTime();
                                // Picking a date always switches to the daily scale.
                                fSelectedTimeRange = TIMESCALE_DAYS;

                                loadChartData();
                            }

                        }, year, month, day);

                datePickerDialog.show();
            }
        });

        // -- Setup Chips - Tabs Chips

        fChipTimescaleDays = findViewById(R.id.chipChartListScaleDays);
        fChipTimescaleMonths = findViewById(R.id.chipChartListScaleMonths);

        // The days chip starts checked to match the default scale. loadChartData checks the chip
        // of the active scale again on every load.
        fChipTimescaleDays.setChecked(true);

        fChipTimescaleMonths.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Switching scale keeps the selected date, so the monthly view shows the month
                // that contains the selected day.
                fSelectedTimeRange = TIMESCALE_MONTHS;
                loadChartData();
            }
        });

        fChipTimescaleDays.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                fSelectedTimeRange = TIMESCALE_DAYS;
                loadChartData();
            }
        });

        // -- Setup Chart List View

        fChartListAdapter = new ChartListAdapter();

        // -- Setup List dynamically based on the number of charts to display

        fChartListView = (ListView) findViewById(R.id.chartListView);
        // The adapter is attached here, once it exists. Charts are added below, and
        // notifyDataSetChanged makes the list build its rows.
        fChartListView.setAdapter(fChartListAdapter);

        // -- Create the charts based on the sensor plugin

        if (getIntent().hasExtra("macAddress")) {

            // Without a "macAddress" extra, no device, sensors or charts are set up and no data is
            // loaded.
            String macAddress = (String) getIntent().getExtras().get("macAddress");

            fDeviceManager = getDeviceManager();
            // The result is used without a null check, so the address must belong to a device the
            // manager knows.
            fCurrentDevice = fDeviceManager.getKnownDevice(macAddress);
            fSensors = fCurrentDevice.sensorPlugin.getPluginSensors();

            // One chart per sensor, added in sensor order. updateChartData relies on the chart at
            // index i belonging to sensor i.
            for (int i = 0; i < fSensors.length; i++) {

                // -- Create and init chart view

                LineChart lineChart = new LineChart(this);

                initChartView(lineChart, i);

                fChartListAdapter.addChart(lineChart);
            }

            fChartListAdapter.notifyDataSetChanged();

            // -- Which storage source

            if (fCurrentDevice.isDeviceIOT()) {

                // The storage source is fixed once, here. loadChartData still checks isDeviceIOT
                // on every load.
                fDataStorageIOT = true;

            } else {

                fDataStorageIOT = false;
            }

            // -- Load and display measurement data for chart

            loadChartData();
        }
    }

    /**
     * Builds both dialogs once. The loaders only show them later.
     */
    private void initDialogs() {

        // -- Progress Dialog

        fProgressDialog = new ProgressDialog(ChartSensorActivity.this, R.style.AppCompatAlertDialogStyle);

        // -- Err Dialog -- NO Measurements

        fDialogNoMeasurements = new Dialog(this);
        fDialogNoMeasurements.setContentView(R.layout.dialog_logger_no_measurements);
        // The OK button only dismisses the dialog. Loading still goes ahead and draws whatever the
        // query returns.
        Button button = (Button) fDialogNoMeasurements.findViewById(R.id.button_logger_no_measurements_ok);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                fDialogNoMeasurements.dismiss();
            }
        });
    }

    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    private void showDialogNoMeasurements() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                fDialogNoMeasurements.show();
            }
        });
    }

    /**
     * Shared reload for every control. It sets the title and chip for the scale, then picks the
     * data source.
     */
    void loadChartData() {

        // -- Set Chart Date and Chips depending on Time Range

        if (fSelectedTimeRange == TIMESCALE_MONTHS) {

            setTitle(DateTools.formatDisplayMonthNameFromDate(fSelectedDate));
            // Checking the chip here keeps the chips in step when the scale changes through the
            // date picker or an intent extra, not only through a chip tap.
            fChipTimescaleMonths.setChecked(true);

        } else {

            setTitle(DateTools.formatDisplayDayFromDate(fSelectedDate));
            fChipTimescaleDays.setChecked(true);
        }

        // -- If configured load data from IOT else load it form local database

        if (fDataStorageIOT) {

            // If the device no longer reports as a cloud device, no download is made and the
            // charts are redrawn from the current fMeasurements.
            if (fCurrentDevice.isDeviceIOT()) {

                loadChartDataIOT();

            } else {

              updateChartData();
            }

        } else {

            // The check takes only the device address, not the selected date. So an empty day on a
            // device with other stored data shows no dialog. Loading continues either way.
            if (!getDatabase().deviceHasMeasurements(fCurrentDevice.macAddress)) {

                showDialogNoMeasurements();
            }

            loadChartDataLocalDB();
        }
    }

    /**
     * Sets the fixed look and the starting Y range of the chart for sensor pSensorIndex.
     * updateChartData may later widen that range but does not narrow it.
     */
    private void initChartView(LineChart chart, int pSensorIndex) {

        // -- Local Variable

        final Sensor currentSensor = fSensors[pSensorIndex];

        // -- Initialize chart (for this sensor)

        Description description = new Description();
        // An empty description and empty no-data text keep the chart blank until data is set.
        description.setText("");

        chart.setDescription(description);
        chart.setNoDataText("");

        chart.setDrawGridBackground(false);
        chart.setClickable(false);
        chart.setFocusable(false);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setHighlightPerDragEnabled(true);
        chart.setPinchZoom(true);

        // The marker popup uses the same per-sensor color as the line.
        MeasurementMarker marker = new MeasurementMarker(this,
                currentSensor,
                R.layout.chart_marker_measurement,
                getChartColor(pSensorIndex));

        marker.setChartView(chart);

        chart.setMarker(marker);

        // -- Legend Settings for Chart

        chart.getLegend().setEnabled(true);
        // setDrawInside is called twice. The later false call is the one that holds.
        chart.getLegend().setDrawInside(true);
        chart.getLegend().setForm(Legend.LegendForm.LINE);
        chart.getLegend().setTextSize(14);
        chart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        chart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        chart.getLegend().setOrientation(Legend.LegendOrientation.HORIZONTAL);
        chart.getLegend().setDrawInside(false);

        // -- X-Axis (Bottom) Settings

        chart.getXAxis().setEnabled(true);
        chart.getXAxis().enableGridDashedLine(3, 3, 0);
        chart.getXAxis().setDrawGridLines(false);
        chart.getXAxis().setTextSize(10);
        chart.getXAxis().setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryFontLight));
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // Animates the Y values over 1000 ms when the chart draws.
        chart.animateY(1000);
        chart.getXAxis().setLabelCount(4);

        // -- Y-Axis (Left) Settings

        chart.getAxisLeft().setEnabled(true);
        chart.getAxisLeft().setDrawGridLines(true);
        chart.getAxisLeft().setTextSize(10);
        chart.getAxisLeft().setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryFontLight));
        chart.getAxisLeft().setDrawAxisLine(true);
        chart.getAxisLeft().enableGridDashedLine(3, 3, 0);

        // Axis labels are rounded to whole numbers and followed by the sensor unit, e.g. 23.6
        // becomes "24" plus the unit.
        chart.getAxisLeft().setValueFormatter(new ValueFormatter() {

            @Override
            public String getFormattedValue(float pValue) {

                return String.format("%.0f%s", pValue, currentSensor.getUnitLocalizedString());
            }
        });

        // Only the left axis carries labels and limit lines.
        chart.getAxisRight().setEnabled(false);

        // -- Y-Axis: Max (High) limit, Min (Low) limit, MAX and MIN value, Average

        String strLimitMAXYAxis = currentSensor.getLimitHighLocalizedString();
        String strLimitMINYAxis = currentSensor.getLimitLowLocalizedString();

        YAxis leftAxis = chart.getAxisLeft();

        // Clears any lines already on the axis, so the axis ends up with only the limit lines
        // added below.
        leftAxis.removeAllLimitLines();

        // LIMIT_TYPE_NONE scales the axis from the sensor's value range, with 30% headroom on top
        // only. LIMIT_TYPE_RANGE draws both limit lines and pads both limits. Any other type draws
        // only the upper line and pins the axis minimum at zero.
        if (currentSensor.limitType == Sensor.LIMIT_TYPE_NONE) {

            // E.g. a maximum of 100 gives an axis top of 130. The abs keeps the headroom upward
            // for negative maxima: -10 gives -7.
            leftAxis.setAxisMinimum((float) currentSensor.getValueMINLocalized());
            leftAxis.setAxisMaximum((float) currentSensor.getValueMAXLocalized() + Math.abs(((float) currentSensor.getValueMAXLocalized() * 0.3f)));

        } else {

            // The upper limit line is drawn for every type except NONE and is labelled with the
            // localized high limit text.
            LimitLine upperLimit = new LimitLine((float) currentSensor.getLimitHighLocalized(), strLimitMAXYAxis);
            upperLimit.setLineWidth(1f);
            upperLimit.enableDashedLine(12, 12, 0);
            upperLimit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
            upperLimit.setTextSize(12f);
            upperLimit.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryRed));
            upperLimit.setLineColor(ContextCompat.getColor(this, R.color.colorPrimaryRed));
            leftAxis.addLimitLine(upperLimit);

            if (currentSensor.limitType == Sensor.LIMIT_TYPE_RANGE) {

                // E.g. limits of 20 and 80 give an axis from 14 to 104, with both limit lines
                // inside it.
                leftAxis.setAxisMinimum((float) currentSensor.getLimitLowLocalized() - Math.abs(((float) currentSensor.getLimitLowLocalized() * 0.3f)));
                leftAxis.setAxisMaximum((float) currentSensor.getLimitHighLocalized() + Math.abs(((float) currentSensor.getLimitHighLocalized() * 0.3f)));

                LimitLine lowerLimit = new LimitLine((float)currentSensor.getLimitLowLocalized(), strLimitMINYAxis);
                lowerLimit.setLineWidth(1f);
                lowerLimit.enableDashedLine(12, 12, 0);
                lowerLimit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
                lowerLimit.setTextSize(12f);
                lowerLimit.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryRed));
                lowerLimit.setLineColor(ContextCompat.getColor(this, R.color.colorPrimaryRed));
                leftAxis.addLimitLine(lowerLimit);

            } else {

                // E.g. an upper limit of 50 gives an axis from 0 to 65.
                leftAxis.setAxisMinimum(0f);
                leftAxis.setAxisMaximum((float) currentSensor.getLimitHighLocalized() + Math.abs(((float) currentSensor.getLimitHighLocalized() * 0.3f)));
            }
        }

        leftAxis = chart.getAxisLeft();
        // Replaces the identical formatter set above. The last formatter set on the axis is the
        // one used.
        leftAxis.setValueFormatter(new ValueFormatter() {

            @Override
            public String getFormattedValue(float pValue) {

                return String.format("%.0f%s", pValue, currentSensor.getUnitLocalizedString());
            }
        });
    }

    /**
     * Rebuilds every chart from fMeasurements, reading each sensor's value through the plugin's
     * formatting. It must run on the UI thread because it changes the chart views.
     */
    private void updateChartData() {

        // -- Update the charts according to the sensor plugin

        for (int sensorIndex = 0; sensorIndex<fSensors.length; sensorIndex++) {

            Sensor currentSensor = fSensors[sensorIndex];

            // Each chart gets exactly one data set, wrapped in the list that LineData takes.
            ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();

            // -- Init chart axis for this sensor

            double totalMaxY = Integer.MIN_VALUE;
            // Starts at opposite extremes so the first value sets both bounds. If every entry is a
            // marker, the bounds stay at these extremes and neither axis check below fires.
            double totalMinY = Integer.MAX_VALUE;

            // -- Create chart data for this sensor

            ArrayList<Entry> chartEntries = new ArrayList<>();

            for (int index=0; index<fMeasurements.size(); index++) {

                Measurement measurement = fMeasurements.get(index);

                // -- Skip marker (tag) measurements

                if (measurement.sensorType == BluSensorDevice.DEVICE_TYPE_MARKER) {

                    // Markers are neither plotted nor counted toward the Y bounds.
                    continue;
                }

                // -- ... create entry for newly created Line Chart Data

                float value = (float) fCurrentDevice.sensorPlugin.getMeasurementFormatted(measurement).getSensorValueAtIndex(sensorIndex);

                if (value > totalMaxY) {

                    totalMaxY = value;
                }

                if (value < totalMinY) {

                    totalMinY = value;
                }

                // The x value is the position in fMeasurements, not a time. Skipped marker
                // entries leave gaps instead of shifting later points, so every x still matches
                // its own element in the list given to DateValueFormatter.
                chartEntries.add(new Entry((float) index, value));
            }

            // -- In case there are no measurement to display ... force minimum and maximum values

            if (fMeasurements.size() == 0) {

                // With no data, the limits plus 30% are used, e.g. limits of 20 and 80 give 14 and
                // 104. They only change the axis if they reach past its current range.
                totalMinY = currentSensor.getLimitLowLocalized() - Math.abs(currentSensor.getLimitLowLocalized() * 0.3f);
                totalMaxY = currentSensor.getLimitHighLocalized() + Math.abs(currentSensor.getLimitHighLocalized() * 0.3f);
            }

            // -- Create, format and attach the new line chart data object

            LineDataSet lineDataSet = new LineDataSet(chartEntries, fCurrentDevice.sensorPlugin.getSensorNames()[sensorIndex]);
            // Thin line with no point circles or value labels. The area under the curve is filled
            // with a gradient from the sensor color to white, at alpha 50.
            lineDataSet.setLineWidth(2);
            lineDataSet.setDrawCircles(false);
            lineDataSet.setDrawValues(false);
            lineDataSet.setColor(getChartColor(sensorIndex));
            lineDataSet.setFillDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { getChartColor(sensorIndex), Color.WHITE }));
            lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            lineDataSet.setDrawFilled(true);
            lineDataSet.setDrawIcons(true);
            lineDataSet.setFillAlpha(50);

            lineDataSets.add(lineDataSet);

            // -- Attach line chart data to the chart

            LineChart currentChart = fChartListAdapter.getCharts().get(sensorIndex);
            // The formatter gets the same list whose positions are the x values, so each label is
            // found by index. It is replaced on every update because each load assigns a new list
            // to fMeasurements.
            currentChart.getXAxis().setValueFormatter(new DateValueFormatter(fMeasurements, fSelectedTimeRange));

            // -- Adjust Y-Axis (rescaling chart)

            if (currentChart.getAxisLeft().getAxisMaximum() < totalMaxY) {

                // The axis only grows. When the data exceed the current maximum, the value is
                // rounded by MathTools.ceilNearestMultiple and given 30% headroom. A later,
                // smaller range does not lower it again.
                totalMaxY = MathTools.ceilNearestMultiple(totalMaxY);
                currentChart.getAxisLeft().setAxisMaximum((float)totalMaxY + Math.abs(((float)totalMaxY * 0.3f)));
            }

            if (currentChart.getAxisLeft().getAxisMinimum() > totalMinY) {

                // Likewise the minimum only drops. It is rounded by MathTools.floorNearestMultiple
                // and padded by 30% of its size.
                totalMinY = MathTools.floorNearestMultiple(totalMinY);
                currentChart.getAxisLeft().setAxisMinimum((float)totalMinY - Math.abs(((float)totalMinY * 0.3f)));
            }

            // -- Create and display data for all supported measurements

            currentChart.setData(new LineData(lineDataSets));
            currentChart.invalidate(); // refresh
        }
    }

    /**
     * The plugin gives a color resource per sensor index, and this resolves it to a color value
     * for the current theme.
     */
    private int getChartColor(int pSensorIndex) {

        return ContextCompat.getColor(ChartSensorActivity.this, fCurrentDevice.sensorPlugin.getColorForIndex(pSensorIndex));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_device_chart, menu);
        return true;
    }

    @Override
    public void onBackPressed() {

        // Runs the default back handling, then also opens the device screen through goBack.
        super.onBackPressed();

        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
        goBack();
    }

    /**
     * Opens the device screen for the same device rather than returning through the back stack,
     * and finishes this one.
     */
    protected void goBack() {

        Intent intent = new Intent(ChartSensorActivity.this, DeviceActivity.class);
        // Passes the same "macAddress" key this screen reads, so the device screen gets the same
        // device.
        intent.putExtra("macAddress", fCurrentDevice.macAddress);

        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The action bar home button takes the same route as back.
        if (id == android.R.id.home) {

            goBack();

            return true;

        } else if (id == R.id.menu_device_chart_list) {

            // Sends the current scale, and the date as epoch milliseconds, so the list screen can
            // open on the same range. This screen is not finished.
            Intent intent = new Intent(ChartSensorActivity.this, ChartSensorListActivity.class);
            intent.putExtra("macAddress", fCurrentDevice.macAddress);
            intent.putExtra("selectedTimeRange", fSelectedTimeRange);
            intent.putExtra("selectedDate", fSelectedDate.getTime());

            startActivity(intent);
            overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shows the menu as inflated, with no changes before display.
        return true;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // region ..:: Local Database ::..
    // ----------------------------------------------------------------------------------------------------------------

    private void loadChartDataLocalDB() {

        // The monthly scale queries getMonthStatistics and the daily scale findForDay, both with
        // the query string for that scale. Either result replaces fMeasurements before the redraw.
        if (fSelectedTimeRange == TIMESCALE_MONTHS) {

            fMeasurements = getDatabase().getMonthStatistics(fCurrentDevice.macAddress, getQueryStringForSelectedDate());

        } else {

            fMeasurements = getDatabase().findForDay(fCurrentDevice.macAddress, getQueryStringForSelectedDate());
        }

        updateChartData();
    }

    // ----------------------------------------------------------------------------------------------------------------
    // endregion
    // ----------------------------------------------------------------------------------------------------------------

    // ----------------------------------------------------------------------------------------------------------------
    // region ..:: Device Shadow API Analytics ::..
    // ----------------------------------------------------------------------------------------------------------------

    private void loadChartDataIOT() {

        // The progress dialog stays up until the time series reply dismisses it.
        fProgressDialog.setMessage(getNLS(R.string.NLS_DOWNLOAD_LOG));
        fProgressDialog.show();

        // The reply comes back to this object through handleIOT_DeviceShadowTimeseries. The query
        // string is a day or a month, depending on the scale.
        getCloudIOT().addDelegate(getClass().getName(), this);
        getCloudIOT().requestDeviceShadowDB(fCurrentDevice, getQueryStringForSelectedDate());
    }

    /**
     * Whole-shadow replies are ignored on this screen.
     */
    @Override
    public void handleIOT_DeviceShadow(BluSensorDeviceShadow pDeviceShadow) {

    }

    @Override
    public void handleIOT_DeviceShadowTimeseries(BluSensorDeviceShadowTimeseries pDeviceShadow) {

        // The callback may arrive off the UI thread, so dismissing the dialog and touching the
        // charts are posted with runOnUiThread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // -- Hide Progress Dialog

                if (fProgressDialog.isShowing()) {

                    fProgressDialog.dismiss();
                }

                // -- Download successful, handle measurements ...

                if (fSelectedTimeRange == TIMESCALE_MONTHS) {

                    // Monthly downloads are reduced to hourly means before charting, giving one
                    // point per hour that has data. Daily downloads are charted as received.
                    fMeasurements = analyticsMeasurementAverages(pDeviceShadow.deviceMeasurements, ANALYTICS_RESOLUTION_HOURS);

                } else {

                    fMeasurements = pDeviceShadow.deviceMeasurements;
                }

                updateChartData();
            }
        });
    }

    private String getQueryStringForSelectedDate() {

        SimpleDateFormat dateFormat;
        String currentDateString = "";

        // Any scale other than the two known ones falls back to the day format.
        if (fSelectedTimeRange == TIMESCALE_DAYS) {

            dateFormat = DateTools.DATE_FORMAT_ISO8601_DAY;
            currentDateString = DateTools.stringFromDate(fSelectedDate, dateFormat);

        } else if (fSelectedTimeRange == TIMESCALE_MONTHS) {

            dateFormat = DateTools.DATE_FORMAT_ISO8601_MONTH;
            currentDateString = DateTools.stringFromDate(fSelectedDate, dateFormat);

        } else {

            dateFormat = DateTools.DATE_FORMAT_ISO8601_DAY;
            currentDateString = DateTools.stringFromDate(fSelectedDate, dateFormat);
        }

        return currentDateString;
    }

    /**
     * Collapses time-ordered measurements into one mean per time bucket; the bucket key is a
     * fixed-length prefix of timestampString. An empty input gives no means. Only consecutive
     * measurements with equal keys are grouped, so the input must already be sorted by time.
     */
    private ArrayList<Measurement> analyticsMeasurementAverages(ArrayList<Measurement> pMeasurementData, int pResolution) {

        // -- Local Variables

        ArrayList<Measurement> averageMeasurements = new ArrayList<Measurement>(pMeasurementData.size());

        // resolutionChar is the length of the timestamp prefix that forms a bucket key.
        // resolutionTXT is appended to the key to build the bucket's timestamp.
        String resolutionTXT = " 00:00:00.000";
        int resolutionChar = 0;

        if (pResolution == ANALYTICS_RESOLUTION_DAYS) {

            // Days: a 10-character key, with a suffix that supplies a midnight time.
            resolutionChar = 10;
            resolutionTXT = " 00:00:00.000";

        } else {

            // Hours: a 13-character key, with a suffix that supplies zero minutes, seconds and
            // milliseconds.
            resolutionChar = 13;
            resolutionTXT = ":00:00.000";
        }

        // -- Initialize

        if (pMeasurementData.isEmpty()) return averageMeasurements;
        Measurement measurementStart = pMeasurementData.get(0);

        // Every timestampString must be at least resolutionChar characters long, or substring
        // throws StringIndexOutOfBoundsException.
        String measurementDay = measurementStart.timestampString.substring(0, resolutionChar);

        // The first measurement seeds the nine running sums, which is why the count starts at one
        // and the loop starts at index 1.
        double measurementSum_0 = measurementStart.value_0;
        double measurementSum_1 = measurementStart.value_1;
        double measurementSum_2 = measurementStart.value_2;
        double measurementSum_3 = measurementStart.value_3;
        double measurementSum_4 = measurementStart.value_4;
        double measurementSum_5 = measurementStart.value_5;
        double measurementSum_6 = measurementStart.value_6;
        double measurementSum_7 = measurementStart.value_7;
        double measurementSum_8 = measurementStart.value_8;

        // Number of measurements in the current bucket. It is a double, so the divisions below are
        // floating point.
        double averageDivisor = 1.0f;

        // -- Create Average Measurements over all Measurements of the month

        // One step past the last measurement, whose empty key closes the last bucket.
        for (int i=1; i<=pMeasurementData.size(); i++) {

            // -- Get the day of the current measurement

            Measurement measurementX = pMeasurementData.get(Math.min(i, pMeasurementData.size() - 1));

            // At the final step the index is clamped to the last element only to avoid an
            // out-of-range get. Its values reseed the sums after the last write but are never
            // stored again.
            String measurementXday = (i < pMeasurementData.size()) ? measurementX.timestampString.substring(0, resolutionChar) : "";

            // E.g. three measurements with value_0 of 2, 4 and 9, where the first two share a key.
            // i=1 adds 4 (sum 6, count 2). i=2 has a new key, so the mean 3 is stored and 9 seeds
            // the next bucket. i=3 gets the empty key and stores 9.
            if (measurementDay.equals(measurementXday)) {

                // -- ... On the SAME Day

                measurementSum_0 = measurementSum_0 + measurementX.value_0;
                measurementSum_1 = measurementSum_1 + measurementX.value_1;
                measurementSum_2 = measurementSum_2 + measurementX.value_2;
                measurementSum_3 = measurementSum_3 + measurementX.value_3;
                measurementSum_4 = measurementSum_4 + measurementX.value_4;
                measurementSum_5 = measurementSum_5 + measurementX.value_5;
                measurementSum_6 = measurementSum_6 + measurementX.value_6;
                measurementSum_7 = measurementSum_7 + measurementX.value_7;
                measurementSum_8 = measurementSum_8 + measurementX.value_8;

                averageDivisor++;

            } else {

                // -- ... On a DIFFERENT Day, store the average

                Measurement newMeasurement = new Measurement();
                // A bucket is written out when a measurement with a different key arrives or the
                // measurements end.
                // The stored timestamp is the bucket key plus the suffix, not the time of any
                // single measurement.
                newMeasurement.timestampString = String.format("%s%s", measurementDay, resolutionTXT);
                // Each of the nine values gets its own mean over the same count.
                newMeasurement.value_0 = measurementSum_0 / averageDivisor;
                newMeasurement.value_1 = measurementSum_1 / averageDivisor;
                newMeasurement.value_2 = measurementSum_2 / averageDivisor;
                newMeasurement.value_3 = measurementSum_3 / averageDivisor;
                newMeasurement.value_4 = measurementSum_4 / averageDivisor;
                newMeasurement.value_5 = measurementSum_5 / averageDivisor;
                newMeasurement.value_6 = measurementSum_6 / averageDivisor;
                newMeasurement.value_7 = measurementSum_7 / averageDivisor;
                newMeasurement.value_8 = measurementSum_8 / averageDivisor;

                averageMeasurements.add(newMeasurement);

                // -- Init for next average

                measurementDay = measurementXday;

                // The measurement that opened the new bucket is its first member, hence a count of
                // one and sums seeded from its values.
                averageDivisor = 1.0f;

                measurementSum_0 = measurementX.value_0;
                measurementSum_1 = measurementX.value_1;
                measurementSum_2 = measurementX.value_2;
                measurementSum_3 = measurementX.value_3;
                measurementSum_4 = measurementX.value_4;
                measurementSum_5 = measurementX.value_5;
                measurementSum_6 = measurementX.value_6;
                measurementSum_7 = measurementX.value_7;
                measurementSum_8 = measurementX.value_8;
            }
        }

        return averageMeasurements;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // endregion
    // ----------------------------------------------------------------------------------------------------------------

    // ----------------------------------------------------------------------------------------------------------------
    // region ..:: Classes ::..
    // ----------------------------------------------------------------------------------------------------------------

    static class ViewHolder {

        // -- View Members

        LinearLayout lineChartLayoutView;
    }

    /**
     * Holds the chart views themselves rather than data. Rows only host them, so the same
     * LineChart object is shown again each time its row is built.
     */
    private class ChartListAdapter extends BaseAdapter {

        // -- Local Members

        private ArrayList<LineChart> fCharts;
        private LayoutInflater mInflator;

        // -- Methods

        public ChartListAdapter() {

            super();

            fCharts = new ArrayList<LineChart>();
            mInflator = ChartSensorActivity.this.getLayoutInflater();
        }

        public ArrayList<LineChart> getCharts() {

            return fCharts;
        }

        public void addChart(LineChart pLineChartView) {

            // A chart that is already held is ignored, so repeated adds create no extra rows.
            if (!fCharts.contains(pLineChartView)) {

                fCharts.add(pLineChartView);
            }
        }

        @Override
        public int getCount() {

            return fCharts.size();
        }

        @Override
        public Object getItem(int i) {

            return fCharts.get(i);
        }

        @Override
        public long getItemId(int i) {

            // Position serves as the id. Charts are only added during onCreate, so positions stay
            // stable afterwards.
            return i;
        }

        /**
         * Rows are recycled through ViewHolder. The row's container is emptied and the chart is
         * taken from a row that still holds it before it is attached, so a reused row never shows
         * two charts.
         */
        @Override
        public View getView(int i, View pView, ViewGroup pViewGroup) {

            ViewHolder viewHolder;

            // New rows are inflated without a parent and tagged with a ViewHolder that caches the
            // chart container.
            if (pView == null) {
                pView = mInflator.inflate(R.layout.listitem_chart, null);

                viewHolder = new ViewHolder();
                viewHolder.lineChartLayoutView = (LinearLayout) pView.findViewById(R.id.lineChartLayoutView);

                pView.setTag(viewHolder);

            } else {

                viewHolder = (ViewHolder) pView.getTag();
            }

            // -- Fetch the matching charts

            LineChart chart = fCharts.get(i);

            // -- Set layout and add the chart to the list

            chart.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            viewHolder.lineChartLayoutView.removeAllViews();
            // A View can have only one parent, and addView throws IllegalStateException if the
            // chart is still attached to another row.
            if (chart.getParent() != null) {
                ((ViewGroup) chart.getParent()).removeView(chart);
            }
            viewHolder.lineChartLayoutView.addView(chart);

            return pView;
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // endregion
    // ----------------------------------------------------------------------------------------------------------------
}
