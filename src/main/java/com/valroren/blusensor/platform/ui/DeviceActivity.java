/*
 * Shows one sensor device, chosen by the "macAddress" extra. The screen has connection and battery
 * icons, up to five named live values, a background colored by alarm level, a rolling line chart
 * of one chosen channel and a bottom app bar of device actions. In onCreate it registers as a
 * delegate with both the device manager and the device, and onDestroy removes it under the same
 * keys; their callbacks feed updateUI, updateUIForCurrentValue and the chart, each hopping to the
 * UI thread through runOnUiThread. Log download, log analysis and database import share one
 * progress dialog field: the device reports download and analysis progress, then
 * DatabaseImportTask writes the log into the database and closes the dialog. onCreate must let
 * updateAppBarMenu look up the action menu item before updateUI runs, because updateUI writes to
 * that item.
 */
package com.valroren.blusensor.platform.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.IBluSensorDatabase;
import com.valroren.blusensor.platform.database.IBluSensorDatabaseProgressDelegate;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.BluSensorLog;
import com.valroren.blusensor.platform.device.IBluSensorDeviceDelegate;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManager;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManagerDelegate;
import com.valroren.blusensor.platform.device.plugins.Sensor;
import com.valroren.blusensor.platform.tools.DeviceModelTools;
import com.valroren.blusensor.platform.tools.MathTools;
import com.valroren.blusensor.platform.ui.analytics.AnalyticsAirHumidity;
import com.valroren.blusensor.platform.ui.analytics.AnalyticsAirHumidityManual;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * Serves as device-manager, device and database-progress delegate at once, so one instance
 * receives connection changes, measurements, logger events and import progress. Subclasses can
 * reach the device and the chart container through the protected fields, and can override
 * initDetailsView, handleSensorNotificationDetailView and goBack.
 */
public class DeviceActivity extends BluSensorActivity implements IBluSensorDeviceManagerDelegate, IBluSensorDeviceDelegate, IBluSensorDatabaseProgressDelegate {

    /**
     * Device shown on this screen, resolved from the intent's "macAddress" extra. It stays null
     * when the extra is missing or the manager returns no device, and most UI paths check for that
     * before touching it.
     */
    protected BluSensorDevice fCurrentDevice;

    /**
     * Taken from the base activity in onCreate; getWeatherMeasurement also scans its known devices
     * for an outdoor reference.
     */
    private IBluSensorDeviceManager fDeviceManager;

    /**
     * Holds the most recently created progress dialog. showProgressDialog replaces it on every
     * call, so later progress updates and dismissals reach only the newest dialog.
     */
    private ProgressDialog fProgressDialog;

    private ImageView fImageViewDeviceConnection1, fImageViewDeviceConnection2, fImageViewDeviceBattery;
    private ImageView fImageViewSensorType;
    /**
     * Warning icon, shown by updateUIForCurrentValue for alarm levels from moderate upward and
     * hidden again by resetDisplay.
     */
    private ImageView fImageViewWarning;

    private TextView fTextviewStatus;

    /**
     * Five fixed name slots and five value slots, filled by index. A sensor plugin with more than
     * five channels shows only its first five.
     */
    private TextView fTextviewSensor_0, fTextviewSensor_1, fTextviewSensor_2, fTextviewSensor_3, fTextviewSensor_4;
    private TextView fTextviewValue_0, fTextviewValue_1, fTextviewValue_2, fTextviewValue_3, fTextviewValue_4;
    private ImageView fSensorBackgroundImageView;
    /**
     * Container that initDetailsView fills with the live chart; it is protected so subclasses can
     * place their own detail view there.
     */
    protected LinearLayout fDetailViewLayoutContainer;

    /**
     * Built in code by initDetailsView, so it exists only when onCreate found the macAddress
     * extra.
     */
    private LineChart fLiveChart;
    /**
     * Rolling window of the latest measurements plotted on the chart; addLiveSensorData caps it at
     * 26 entries.
     */
    private ArrayList<Measurement> fLiveSensorData;
    /**
     * Index into the plugin's name, unit and sensor arrays. It picks the channel that the chart,
     * the axis formatter and the limit lines show; it is 0 until the user picks another channel in
     * handleLiveChartTapped.
     */
    private int fLiveChannel = 0;

    /**
     * Action item of the bottom bar (play, pause or download). Every updateAppBarMenu call
     * reassigns it, and updateUI, handleDeviceEvent and actionButtonPressedDeviceAction read it.
     */
    private MenuItem fMenuItemDeviceAction;

    private Snackbar fSnackbar;

    // dialogs
    private Dialog fDialogLogNoMeasurements;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        fSensorBackgroundImageView = findViewById(R.id.sensorViewBackground);

        fImageViewDeviceConnection1 = findViewById(R.id.imageViewDeviceConnection1);
        fImageViewDeviceConnection2 = findViewById(R.id.imageViewDeviceConnection2);
        fImageViewDeviceBattery = findViewById(R.id.imageViewDeviceBattery);

        fTextviewStatus = findViewById(R.id.textViewStatus);

        fImageViewSensorType = findViewById(R.id.imageViewSensorType);
        fTextviewSensor_0 = findViewById(R.id.textViewSensorName0);
        fTextviewSensor_1 = findViewById(R.id.textViewSensorName1);
        fTextviewSensor_2 = findViewById(R.id.textViewSensorName2);
        fTextviewSensor_3 = findViewById(R.id.textViewSensorName3);
        fTextviewSensor_4 = findViewById(R.id.textViewSensorName4);

        fTextviewValue_0 = findViewById(R.id.textViewSensorValue0);
        fTextviewValue_1 = findViewById(R.id.textViewSensorValue1);
        fTextviewValue_2 = findViewById(R.id.textViewSensorValue2);
        fTextviewValue_3 = findViewById(R.id.textViewSensorValue3);
        fTextviewValue_4 = findViewById(R.id.textViewSensorValue4);

        fImageViewWarning = findViewById(R.id.imageViewWarning);

        // delegates
        fDeviceManager = getDeviceManager();
        // Registered under the runtime class name, so a subclass uses its own key. onDestroy
        // removes the delegate with the same expression, which keeps the keys matching.
        fDeviceManager.addDelegate(this.getClass().getName(), this);

        // detail view
        fDetailViewLayoutContainer = findViewById(R.id.liveViewLayout);

        // device passed by mac address
        Intent intent = getIntent();
        // Without the extra, fCurrentDevice stays null and initDetailsView never runs, so no chart
        // is created and updateUI later skips all device-specific drawing.
        if (intent.hasExtra("macAddress")) {
            String macAddress = (String) getIntent().getExtras().get("macAddress");
            fCurrentDevice = fDeviceManager.getKnownDevice(macAddress);
            // The lookup can yield null for an unknown address. The device delegate is added only
            // for a found device, while initDetailsView still runs and stops early on null.
            if (fCurrentDevice != null) {
                fCurrentDevice.addDelegate(this.getClass().getName(), this);
            }
            initDetailsView();
        }

        // The listener and the menu lookup must come before updateUI, because updateUI writes to
        // fMenuItemDeviceAction and only updateAppBarMenu assigns it.
        initAppBarMenuClickListener();
        updateAppBarMenu();

        // connect if reachable
        if (fCurrentDevice != null && fCurrentDevice.isReachableBLE && !fCurrentDevice.isConnectedBLE && !fCurrentDevice.isConnectingBLE) {
            // Connects only when the device is reachable over BLE and no connection exists or is
            // under way, so reopening the screen does not start a second connect.
            fCurrentDevice.connect();
        }

        // update ui
        updateUI();

        // dialogs
        initDialogs();

    }

    @Override
    protected void onDestroy() {
        // Removed under the keys they were added with, so a screen that is gone gets no more
        // battery, measurement or connection callbacks.
        fDeviceManager.removeDelegate(this.getClass().getName());
        if (fCurrentDevice != null) {
            fCurrentDevice.removeDelegate(this.getClass().getName());
        }
        super.onDestroy();
    }

    /**
     * Shows a horizontal progress dialog from 0 to 100, titled by a string resource. Back or an
     * outside touch cannot dismiss it; only code can, or, when showCancel is true, the Cancel
     * button, which also disconnects the device and frees the orientation again.
     */
    private void showProgressDialog(final int nlsTitle, boolean showCancel) {

        // run on ui thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Fixes the orientation while a progress dialog is up; every path that closes the
                // dialog sets SCREEN_ORIENTATION_SENSOR again. On Kindle Fire the current
                // landscape or portrait class is kept, with either direction of it allowed;
                // elsewhere the current orientation is locked.
                setRequestedOrientationLocked();

                // The new dialog replaces the field without dismissing an earlier one. Callers
                // pair each show with dismissProgressDialog or the Cancel button.
                fProgressDialog = new ProgressDialog(DeviceActivity.this, R.style.ProgressDialogStyle);
                fProgressDialog.setCancelable(false);
                fProgressDialog.setTitle(nlsTitle);
                fProgressDialog.setMessage(BluSensorPlatformApp.getInstance().getNLS(R.string.NLS_PLEASE_WAIT));
                fProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                fProgressDialog.setProgress(0);
                fProgressDialog.setMax(100);

                if (showCancel) {
                    fProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getNLS(R.string.NLS_CANCEL), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fProgressDialog.dismiss();
                            fCurrentDevice.disconnect();
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    });
                }
                fProgressDialog.show();

            }
        });
    }

    private void setRequestedOrientationLocked() {
        if (DeviceModelTools.isRunningOnKindleFire()) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }

    }

    /**
     * Dismisses whatever dialog the field holds. It always returns orientation to sensor-driven,
     * even when no dialog was ever shown.
     */
    private void dismissProgressDialog() {
        // run on ui thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fProgressDialog != null) {
                    fProgressDialog.dismiss();
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });
    }

    /**
     * Moves the bar of the current dialog. Device and database callbacks call this from their own
     * threads, so the work is posted to the UI thread, and a null field is skipped.
     */
    private void updateProgressDialog(final int progress) {
        // run on ui thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fProgressDialog != null) {
                    fProgressDialog.setProgress(progress);
                }
            }
        });
    }

    /**
     * Creates the chart, fills the container with it and sets its fixed look. The first axis range
     * comes from the plugin's channel 0; updateChartByChannel later replaces it with a limit-based
     * range for the chosen channel.
     */
    protected void initDetailsView() {

        fLiveChart = new LineChart(this);
        fLiveChart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        fDetailViewLayoutContainer.addView(fLiveChart);

        Description description = new Description();
        description.setText("");
        fLiveChart.setDescription(description);
        fLiveChart.setNoDataText("...");
        fLiveChart.setDrawGridBackground(false);
        // Dragging, zooming and scaling are turned off so the chart stays a fixed live view; only
        // a click gets through, and it opens the channel picker.
        fLiveChart.setDragEnabled(false);
        fLiveChart.setPinchZoom(false);
        fLiveChart.setClickable(false);
        fLiveChart.setFocusable(false);
        fLiveChart.setScaleXEnabled(false);
        fLiveChart.setScaleYEnabled(false);

        fLiveChart.getLegend().setEnabled(true);
        fLiveChart.getLegend().setForm(Legend.LegendForm.LINE);
        fLiveChart.getLegend().setTextSize(12f);
        fLiveChart.getLegend().setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryFont));
        fLiveChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        fLiveChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        fLiveChart.getLegend().setOrientation(Legend.LegendOrientation.HORIZONTAL);

        fLiveChart.getAxisLeft().setEnabled(true);

        fLiveChart.getAxisLeft().setDrawGridLines(true);
        // Everything below needs the device's sensor plugin. With no device the chart keeps only
        // its generic setup, and fLiveSensorData is never created.
        if (fCurrentDevice == null) {
            return;
        }
        fLiveChart.getAxisLeft().setAxisMinimum((float) fCurrentDevice.sensorPlugin.getSensorMIN(0));
        // Adds five units of headroom above the plugin's maximum for channel 0, e.g. a maximum of
        // 100 gives an axis top of 105.
        fLiveChart.getAxisLeft().setAxisMaximum((float) fCurrentDevice.sensorPlugin.getSensorMAX(0) + 5.0f);
        fLiveChart.getAxisLeft().setDrawAxisLine(true);
        fLiveChart.getAxisLeft().setTextSize(10f);
        fLiveChart.getAxisLeft().setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryFont));
        fLiveChart.getXAxis().enableGridDashedLine(3f, 3f, 0);
        fLiveChart.getXAxis().setDrawGridLines(false);

        fLiveChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLiveChartTapped();
            }
        });
        fLiveChart.getAxisLeft().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Labels each axis value with no decimals plus the unit of the current channel,
                // e.g. 23.6 becomes "24" followed by that unit. The channel is read when the label
                // is drawn, so switching channel also relabels the axis.
                return String.format("%.0f%s", value, fCurrentDevice.sensorPlugin.getSensorUnits()[fLiveChannel]);
            }
        });

        fLiveChart.getXAxis().setEnabled(false);
        fLiveChart.getAxisRight().setEnabled(false);

        fLiveSensorData = new ArrayList<>();

        // When the device is already connected, the limit lines and range are applied now;
        // otherwise the READY event in handleDeviceEvent applies them later.
        if (fCurrentDevice != null && fCurrentDevice.isConnectedBLE) {
            updateChartByChannel();
        }

    }

    /**
     * Keeps a sliding window: once the list holds 26 items the oldest is dropped before the new
     * one is added. The list therefore never exceeds 26, and the chart shifts one point per
     * measurement.
     */
    private void addLiveSensorData(Measurement pMeasurement) {

        if (fLiveSensorData.size() > 25) {
            fLiveSensorData.remove(0);
        }
        fLiveSensorData.add(pMeasurement);
        updateChart();
    }

    /**
     * Rebuilds every chart point from the window on each call, using the list position as x. x is
     * therefore a sample index from 0 to at most 25, not a time.
     */
    private void updateChart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Entry> lTmpEntries = new ArrayList<>();

                float val;
                for (int i = 0; i < fLiveSensorData.size(); i++) {
                    Measurement lMeasurement = fLiveSensorData.get(i);
                    // The plugin's formatted measurement supplies the value for the chosen
                    // channel, so the chart plots the same scaled figures that the value slots
                    // show.
                    val = (float) fCurrentDevice.sensorPlugin.getMeasurementFormatted(lMeasurement).getSensorValueAtIndex(fLiveChannel);
                    // Grows the axis to fit a point above it. The value is rounded up by
                    // MathTools.ceilNearestMultiple and padded by 30 percent of that result, e.g.
                    // a result of 50 gives a top of 65. The range only widens here;
                    // updateChartByChannel is what resets it.
                    if (fLiveChart.getAxisLeft().getAxisMaximum() < val) {
                        int lTmpNextMUltiple = MathTools.ceilNearestMultiple(val);
                        fLiveChart.getAxisLeft().setAxisMaximum(lTmpNextMUltiple + Math.abs(lTmpNextMUltiple * 0.3f));
                    }
                    // Mirror case for a point below the axis, padded downward by 30 percent of the
                    // floored result, e.g. -20 gives a bottom of -26. The abs keeps the padding
                    // outward for either sign.
                    if (fLiveChart.getAxisLeft().getAxisMinimum() > val) {
                        int lTmpNextMUltiple = MathTools.floorNearestMultiple(val);
                        fLiveChart.getAxisLeft().setAxisMinimum(lTmpNextMUltiple - Math.abs(lTmpNextMUltiple * 0.3f));
                    }
                    Entry lTmpEntry = new Entry(i, val);
                    lTmpEntries.add(lTmpEntry);
                }

                // Reuses an existing data set by replacing only its values, so the styling and
                // legend label from first creation remain. The data and the chart are both
                // notified so the chart recomputes its bounds before invalidate redraws it.
                if (fLiveChart.getData() != null && fLiveChart.getData().getDataSetCount() > 0) {

                    LineDataSet lineDataSet = (LineDataSet) fLiveChart.getData().getDataSetByIndex(0);
                    lineDataSet.setValues(lTmpEntries);

                    fLiveChart.getData().notifyDataChanged();
                    fLiveChart.notifyDataSetChanged();

                } else {
                    // First data set: labeled with the current channel's sensor name and drawn as
                    // a filled blue cubic curve without value labels.
                    LineDataSet lineDataSet = new LineDataSet(lTmpEntries, fCurrentDevice.sensorPlugin.getSensorNames()[fLiveChannel]);

                    int lTmpColor = ContextCompat.getColor(DeviceActivity.this, R.color.colorBlue);
                    lineDataSet.setLineWidth(2.0f);
                    lineDataSet.setCircleRadius(2.5f);
                    lineDataSet.setDrawValues(false);
                    lineDataSet.setCircleHoleColor(lTmpColor);
                    lineDataSet.setColor(lTmpColor);
                    lineDataSet.setCircleColor(lTmpColor);
                    lineDataSet.setHighLightColor(lTmpColor);
                    lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                    lineDataSet.setFillDrawable(ContextCompat.getDrawable(DeviceActivity.this, R.drawable.color_gradient_chart_1));
                    lineDataSet.setDrawFilled(true);
                    lineDataSet.setFillAlpha(80);
                    ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                    dataSets.add(lineDataSet);
                    LineData data = new LineData(dataSets);
                    fLiveChart.setData(data);

                }
                fLiveChart.invalidate();
            }
        });

    }

    /**
     * Offers the plugin's sensor names as a pick list. The tapped position becomes fLiveChannel,
     * because the list order matches the plugin's name, unit and sensor arrays.
     */
    private void handleLiveChartTapped() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(DeviceActivity.this);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(DeviceActivity.this, android.R.layout.select_dialog_item);
        String[] lSensorNames = fCurrentDevice.sensorPlugin.getSensorNames();
        for (int i = 0; i < lSensorNames.length; i++) {
            arrayAdapter.add(lSensorNames[i]);
        }

        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fLiveChannel = which;
                        // Resets the limits and range for the new channel first, then rebuilds the
                        // points from the stored measurements, so the chart switches without
                        // waiting for new data.
                        updateChartByChannel();
                        updateChart();
                    }
                });
        builderSingle.show();
    }

    /**
     * Redraws the whole device view for the current connection state on the UI thread. It starts
     * from resetDisplay, so each branch only adds what differs from the gray default with "--"
     * values.
     */
    private void updateUI() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                resetDisplay();

                if (fCurrentDevice != null) {

                    int lTmpTintColor = ContextCompat.getColor(getApplicationContext(), R.color.colorWhite);
                    int lTmpStatusTintColor = ContextCompat.getColor(getApplicationContext(), R.color.colorWhite);
                    DeviceStatusIconHelper.setDeviceStatusIcons(fCurrentDevice, fImageViewDeviceConnection1, fImageViewDeviceConnection2, fImageViewDeviceBattery, lTmpTintColor, lTmpStatusTintColor);

                    getSupportActionBar().setTitle(fCurrentDevice.name);

                    fImageViewSensorType.setImageResource(fCurrentDevice.sensorPlugin.getPluginIcon());

                    fImageViewWarning.setVisibility(View.INVISIBLE);

                    // A BLE connection gives the blue background. The status tells whether a
                    // streaming device is connected or a non-streaming one is still waiting for
                    // data, and the value slots keep "--" until a measurement arrives.
                    if (fCurrentDevice.isConnectedBLE) {

                        // update ui
                        fSensorBackgroundImageView.setImageResource(R.drawable.sensor_view_blue_overlay);

                        // update ui
                        if (fCurrentDevice.isDeviceSTREAMING()) {
                            fTextviewStatus.setText(getResources().getText(R.string.NLS_DEVICE_CONNECTED));
                        } else {
                            fTextviewStatus.setText(getResources().getText(R.string.NLS_WAITING_FOR_DATA));
                        }

                    } else if (fCurrentDevice.isConnectingBLE) {

                        // update ui
                        fTextviewStatus.setText(getResources().getText(R.string.NLS_DEVICE_CONNECTING));
                        // While connecting, only the status text changes; the second resetDisplay
                        // leaves the display at its defaults.
                        resetDisplay();
                    } else if (fCurrentDevice.isReachableIOT) {

                        resetDisplay();

                        // Over IoT, the device's stored measurement is passed through
                        // handleDeviceMeasurement. This code already runs on the UI thread, so the
                        // runOnUiThread inside it runs at once; the alarm status it sets is then
                        // overwritten by the online or offline text below.
                        Measurement lMeasurement = fCurrentDevice.getIOTMeasurement();
                        handleDeviceMeasurement(fCurrentDevice, lMeasurement);

                        if (fCurrentDevice.iotShadowDevice.online) {
                            fTextviewStatus.setText(getResources().getText(R.string.NLS_DEVICE_IOT_ONLINE));
                        } else {
                            fTextviewStatus.setText(getResources().getText(R.string.NLS_DEVICE_IOT_OFFLINE));
                            // Offline IoT devices also get the gray background, replacing the
                            // alarm color that was just applied.
                            fSensorBackgroundImageView.setImageResource(R.drawable.sensor_view_gray_disconnected);
                        }
                    } else {

                        // Reachable by neither BLE nor IoT: only the status text changes from the
                        // defaults.
                        fTextviewStatus.setText(getResources().getText(R.string.NLS_DEVICE_NOT_CONNECTED));
                        resetDisplay();

                    }

                    // menu items
                    if (!fCurrentDevice.hasDeviceActionButton()) {

                        // hide item
                        fMenuItemDeviceAction.setEnabled(false);
                        // The action item is visible only when the device has an action button and
                        // BLE is both ready and connected; the other two branches hide and disable
                        // it.
                        fMenuItemDeviceAction.setVisible(false);

                    } else if (fCurrentDevice.isReadyBLE && fCurrentDevice.isConnectedBLE) {

                        // enable item
                        fMenuItemDeviceAction.setEnabled(true);
                        fMenuItemDeviceAction.setVisible(true);

                    } else {

                        // disable/hide item
                        fMenuItemDeviceAction.setEnabled(false);
                        fMenuItemDeviceAction.setVisible(false);

                    }

                    // streaming or logs?
                    if (fCurrentDevice.isDeviceSTREAMING()) {
                        // The icon shows what a tap will do: pause while notifications run, play
                        // while they are off. Devices that are not streaming get the download
                        // icon, because their action fetches the stored log.
                        if (fCurrentDevice.isNotifyEnabledBLE) {
                            fMenuItemDeviceAction.setIcon(R.drawable.ic_pause_white_24dp);
                        } else {
                            fMenuItemDeviceAction.setIcon(R.drawable.ic_play_arrow_white_24dp);
                        }
                    } else {
                        fMenuItemDeviceAction.setIcon(R.drawable.ic_system_update_alt_white_24dp);
                    }

                    // update appbar
                    updateAppBarMenu();

                }
            }
        });

    }

    /**
     * Fills the value slots and the alarm look from one measurement. The plugin's formatted
     * strings go into the slots in order, and any slot without a string keeps what resetDisplay
     * put there.
     */
    private void updateUIForCurrentValue(final Measurement pMeasurement, final BluSensorDevice pDevice) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                int lTmpTintColor = ContextCompat.getColor(getApplicationContext(), R.color.colorWhite);
                int lTmpStatusTintColor = ContextCompat.getColor(getApplicationContext(), R.color.colorWhite);
                DeviceStatusIconHelper.setDeviceStatusIcons(pDevice, fImageViewDeviceConnection1, fImageViewDeviceConnection2, fImageViewDeviceBattery, lTmpTintColor, lTmpStatusTintColor);

                // update ui
                fTextviewStatus.setText(getResources().getText(R.string.NLS_DEVICE_CONNECTED));

                // measurements
                String[] lText = pDevice.sensorPlugin.getMeasurementFormattedString(pMeasurement);
                // Only as many slots are written as the plugin returns strings, up to the five
                // that exist.
                if (lText.length > 0) {
                    fTextviewValue_0.setText(getMeasurementAttributed(pDevice, lText[0]));
                }
                if (lText.length > 1) {
                    fTextviewValue_1.setText(getMeasurementAttributed(pDevice, lText[1]));
                }
                if (lText.length > 2) {
                    fTextviewValue_2.setText(getMeasurementAttributed(pDevice, lText[2]));
                }
                if (lText.length > 3) {
                    fTextviewValue_3.setText(getMeasurementAttributed(pDevice, lText[3]));
                }
                if (lText.length > 4) {
                    fTextviewValue_4.setText(getMeasurementAttributed(pDevice, lText[4]));
                }

                // The alarm type and message come from fCurrentDevice's plugin, while the slot
                // text comes from pDevice's plugin.
                int lTmpType = fCurrentDevice.sensorPlugin.getAlarmTypeFromMeasurement(pMeasurement);
                String lTmpMessage = fCurrentDevice.sensorPlugin.getAlarmMessageFromMeasurement(pMeasurement);
                // Replaces the "connected" status set above, so the plugin's alarm message is what
                // stays visible.
                fTextviewStatus.setText(lTmpMessage);

                // background color by alarm type
                switch (lTmpType) {
                    // None, good and excellent share the blue background with the warning hidden.
                    // Every other known level shows the warning, with a color rising from yellow
                    // through orange to red, and violet or teal for too high or too low; unknown
                    // types fall back to blue.
                    case BluSensorDevice.ALARM_TYPE_NONE:
                    case BluSensorDevice.ALARM_TYPE_GOOD:
                        fSensorBackgroundImageView.setImageResource(R.drawable.sensor_view_blue_overlay);
                        fImageViewWarning.setVisibility(View.INVISIBLE);
                        break;
                    case BluSensorDevice.ALARM_TYPE_EXCELLENT:
                        fSensorBackgroundImageView.setImageResource(R.drawable.sensor_view_blue_overlay);
                        fImageViewWarning.setVisibility(View.INVISIBLE);
                        break;
                    case BluSensorDevice.ALARM_TYPE_MODERATE:
                        fSensorBackgroundImageView.setImageResource(R.drawable.sensor_view_yellow);
                        fImageViewWarning.setVisibility(View.VISIBLE);
                        break;
                    case BluSensorDevice.ALARM_TYPE_POOR:
                    case BluSensorDevice.ALARM_TYPE_WARN:
                        fSensorBackgroundImageView.setImageResource(R.drawable.sensor_view_orange);
                        fImageViewWarning.setVisibility(View.VISIBLE);
                        break;
                    case BluSensorDevice.ALARM_TYPE_UNHEALTHY:
                    case BluSensorDevice.ALARM_TYPE_CRITICAL:
                        fSensorBackgroundImageView.setImageResource(R.drawable.sensor_view_red);
                        fImageViewWarning.setVisibility(View.VISIBLE);
                        break;
                    case BluSensorDevice.ALARM_TYPE_TOO_HIGH:
                        fSensorBackgroundImageView.setImageResource(R.drawable.sensor_view_violet);
                        fImageViewWarning.setVisibility(View.VISIBLE);
                        break;
                    case BluSensorDevice.ALARM_TYPE_TOO_LOW:
                        fSensorBackgroundImageView.setImageResource(R.drawable.sensor_view_teal);
                        fImageViewWarning.setVisibility(View.VISIBLE);
                        break;
                    default:
                        fSensorBackgroundImageView.setImageResource(R.drawable.sensor_view_blue_overlay);
                        fImageViewWarning.setVisibility(View.INVISIBLE);
                        break;

                }

            }
        });
    }

    /**
     * Shrinks each unit text found in a formatted value to 85 percent size so the number stands
     * out. Only the first occurrence of each unit gets the span, e.g. with a unit "%" the sign in
     * "45 %" shrinks while the digits stay full size.
     */
    private SpannableString getMeasurementAttributed(BluSensorDevice pDevice, String pMeasurement) {
        String[] lUnits = pDevice.sensorPlugin.getSensorUnits();
        SpannableString spanString = new SpannableString(pMeasurement);
        for (int i = 0; i < lUnits.length; i++) {
            int start = pMeasurement.indexOf(lUnits[i]);
            if (start != -1) {
                spanString.setSpan(new RelativeSizeSpan(0.85f), start, start + lUnits[i].length(), 0);
            }
        }
        return spanString;
    }

    /**
     * Sets the neutral look used before data arrives. All five slots are cleared, then names and
     * "--" placeholders are filled in for as many channels as the plugin has, up to five; the
     * background turns gray and the warning is hidden.
     */
    private void resetDisplay() {

        // clear names and values
        fTextviewSensor_0.setText("");
        fTextviewSensor_1.setText("");
        fTextviewSensor_2.setText("");
        fTextviewSensor_3.setText("");
        fTextviewSensor_4.setText("");
        fTextviewValue_0.setText("");
        fTextviewValue_1.setText("");
        fTextviewValue_2.setText("");
        fTextviewValue_3.setText("");
        fTextviewValue_4.setText("");

        // sensor names
        if (fCurrentDevice != null) {
            String[] lSensorNames = fCurrentDevice.sensorPlugin.getSensorNames();
            if (lSensorNames.length > 0) {
                fTextviewSensor_0.setText(lSensorNames[0]);
                fTextviewValue_0.setText("--");
            }
            if (lSensorNames.length > 1) {
                fTextviewSensor_1.setText(lSensorNames[1]);
                fTextviewValue_1.setText("--");
            }
            if (lSensorNames.length > 2) {
                fTextviewSensor_2.setText(lSensorNames[2]);
                fTextviewValue_2.setText("--");
            }
            if (lSensorNames.length > 3) {
                fTextviewSensor_3.setText(lSensorNames[3]);
                fTextviewValue_3.setText("--");
            }
            if (lSensorNames.length > 4) {
                fTextviewSensor_4.setText(lSensorNames[4]);
                fTextviewValue_4.setText("--");
            }
        }

        fImageViewWarning.setVisibility(View.INVISIBLE);
        fSensorBackgroundImageView.setImageResource(R.drawable.sensor_view_gray_disconnected);

    }

    /**
     * Looks up the bottom bar items again each time and stores the action item. It hides and
     * disables the six capability items, then reenables only what the device supports. The info
     * and statistics items are not touched here, so they keep their state from the menu resource.
     */
    private void updateAppBarMenu() {

        BottomAppBar lTmpBar = (BottomAppBar) findViewById(R.id.bottom_appbar_device);

        fMenuItemDeviceAction = lTmpBar.getMenu().findItem(R.id.menu_device_action);

        // items
        MenuItem lMenuItemAnalytics = lTmpBar.getMenu().findItem(R.id.menu_device_analytics);
        MenuItem lMenuItemDisconnect = lTmpBar.getMenu().findItem(R.id.menu_device_disconnect);
        MenuItem lMenuItemSettings = lTmpBar.getMenu().findItem(R.id.menu_device_settings);
        MenuItem lMenuItemTag = lTmpBar.getMenu().findItem(R.id.menu_device_tag);
        MenuItem lMenuItemSettingsWifi = lTmpBar.getMenu().findItem(R.id.menu_device_settings_wifi);
        MenuItem lMenuItemSettingsIFTTT = lTmpBar.getMenu().findItem(R.id.menu_device_settings_ifttt);

        // disable
        lMenuItemAnalytics.setEnabled(false);
        lMenuItemDisconnect.setEnabled(false);
        lMenuItemSettings.setEnabled(false);
        lMenuItemTag.setEnabled(false);
        lMenuItemSettingsWifi.setEnabled(false);
        lMenuItemSettingsIFTTT.setEnabled(false);

        // hide
        lMenuItemAnalytics.setVisible(false);
        lMenuItemDisconnect.setVisible(false);
        lMenuItemSettings.setVisible(false);
        lMenuItemTag.setVisible(false);
        lMenuItemSettingsWifi.setVisible(false);
        lMenuItemSettingsIFTTT.setVisible(false);

        // None of the capability items return unless BLE is both ready and connected. Disconnect
        // always shows then; settings, tag, Wi-Fi and IFTTT settings, and analytics each depend on
        // a device capability check.
        if (fCurrentDevice != null && fCurrentDevice.isReadyBLE && fCurrentDevice.isConnectedBLE) {

            // enable
            lMenuItemDisconnect.setEnabled(true);
            lMenuItemDisconnect.setVisible(true);

            if (fCurrentDevice.hasDeviceConfiguration()) {
                lMenuItemSettings.setEnabled(true);
                lMenuItemSettings.setVisible(true);
            }

            if (fCurrentDevice.isDeviceDATALOGGER()) {
                lMenuItemTag.setEnabled(true);
                lMenuItemTag.setVisible(true);
            }

            // iot
            if (fCurrentDevice.isDeviceIOT()) {
                lMenuItemSettingsWifi.setEnabled(true);
                lMenuItemSettingsWifi.setVisible(true);

                lMenuItemSettingsIFTTT.setEnabled(true);
                lMenuItemSettingsIFTTT.setVisible(true);
            }

            if (fCurrentDevice.supportsANALYTICS()) {
                lMenuItemAnalytics.setVisible(true);
                lMenuItemAnalytics.setEnabled(true);
            } else {
                lMenuItemAnalytics.setVisible(false);
                lMenuItemAnalytics.setEnabled(false);
            }

        }
    }

    /**
     * Routes bottom bar taps. Each screen it opens gets the device's macAddress extra so it can
     * look up the same device, and the statistics screen also gets a slide transition; unknown ids
     * return false so other handlers can see them.
     */
    private void initAppBarMenuClickListener() {

        BottomAppBar lTmpBar = (BottomAppBar) findViewById(R.id.bottom_appbar_device);
        lTmpBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.menu_device_action:
                        actionButtonPressedDeviceAction();
                        return true;
                    case R.id.menu_device_analytics:
                        showDeviceAnalytics();
                        return true;
                    case R.id.menu_device_disconnect:
                        // Disconnects only an existing connection. Nothing is redrawn here; the
                        // view changes when the connection callbacks arrive.
                        if (fCurrentDevice != null && fCurrentDevice.isConnectedBLE) {
                            fCurrentDevice.disconnect();
                        }
                        return true;
                    case R.id.menu_device_settings:
                        Intent lIntentConfig = new Intent(DeviceActivity.this, DeviceConfigActivity.class);
                        lIntentConfig.putExtra("macAddress", fCurrentDevice.macAddress);
                        startActivity(lIntentConfig);
                        return true;
                    case R.id.menu_device_info:
                        Intent lIntentInfo = new Intent(DeviceActivity.this, DeviceInfoActivity.class);
                        lIntentInfo.putExtra("macAddress", fCurrentDevice.macAddress);
                        startActivity(lIntentInfo);
                        return true;
                    case R.id.menu_device_statistics:
                        Intent lIntentStatistics = new Intent(DeviceActivity.this, ChartSensorActivity.class);
                        lIntentStatistics.putExtra("macAddress", fCurrentDevice.macAddress);
                        startActivity(lIntentStatistics);
                        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                        return true;
                    case R.id.menu_device_tag:
                        showTagDialog();
                        return true;
                    case R.id.menu_device_settings_wifi:
                        Intent lIntentConfigWifi = new Intent(DeviceActivity.this, DeviceConfigWifiActivity.class);
                        lIntentConfigWifi.putExtra("macAddress", fCurrentDevice.macAddress);
                        startActivity(lIntentConfigWifi);
                        return true;
                    case R.id.menu_device_settings_ifttt:
                        Intent lIntentConfigIFTTT = new Intent(DeviceActivity.this, DeviceConfigIFTTTActivity.class);
                        lIntentConfigIFTTT.putExtra("macAddress", fCurrentDevice.macAddress);
                        startActivity(lIntentConfigIFTTT);
                        return true;
                    default:
                        return false;
                }

            }
        });
    }

    /**
     * Opens the humidity analysis only for air-humidity devices that already hold a measurement.
     * With a weather-device measurement it opens the automatic screen; without one it opens the
     * manual screen with an empty location and zero outdoor values.
     */
    private void showDeviceAnalytics() {
        // humidity / temperature sensor
        if (fCurrentDevice.deviceType == BluSensorDevice.DEVICE_TYPE_AIR_HUMIDITY && fCurrentDevice.sensorMeasurement != null) {

            Measurement lOutdoorMeasurement = getWeatherMeasurement();

            Intent lTmpIntent;
            if (lOutdoorMeasurement != null) {

                // found outdoor station
                lTmpIntent = new Intent(DeviceActivity.this, AnalyticsAirHumidity.class);
                // The weather measurement's value_s is sent as the location text, value_0 as
                // humidity and value_1 as temperature, the same pairing used for the indoor values
                // below.
                lTmpIntent.putExtra("outdoorWeatherLocation", lOutdoorMeasurement.value_s);
                lTmpIntent.putExtra("outdoorHum", (float) lOutdoorMeasurement.value_0);
                lTmpIntent.putExtra("outdoorTemp", (float) lOutdoorMeasurement.value_1);
            } else {

                // no outdoor station found
                lTmpIntent = new Intent(DeviceActivity.this, AnalyticsAirHumidityManual.class);
                lTmpIntent.putExtra("outdoorWeatherLocation", "");
                lTmpIntent.putExtra("outdoorHum", 0.0f);
                lTmpIntent.putExtra("outdoorTemp", 0.0f);
            }

            // indoor sensor
            lTmpIntent.putExtra("indoorDeviceName", fCurrentDevice.name);
            lTmpIntent.putExtra("indoorHum", (float) fCurrentDevice.sensorMeasurement.value_0);
            lTmpIntent.putExtra("indoorTemp", (float) fCurrentDevice.sensorMeasurement.value_1);

            // device mac
            lTmpIntent.putExtra("macAddress", fCurrentDevice.macAddress);

            // start
            startActivity(lTmpIntent);
        }
    }

    /**
     * Returns on the first known virtual weather device. If it has no advertisement measurement
     * the result is null, and later devices are not checked.
     */
    private Measurement getWeatherMeasurement() {

        ArrayList<BluSensorDevice> lTmpDevices = fDeviceManager.getKnownDevices();
        for (int i = 0; i < lTmpDevices.size(); i++) {

            BluSensorDevice lTmpDevice = lTmpDevices.get(i);
            // weather station
            if (lTmpDevice.deviceType == BluSensorDevice.DEVICE_TYPE_VIRTUAL_WEATHER) {

                // The first virtual weather device in the known list ends the search, whatever its
                // measurement holds.
                return lTmpDevice.getAdvertismentMeasurement();
            }
        }

        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_device, menu);
        return true;
    }

    /**
     * Always lets the options menu show, with no per-state changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The default back handling finishes this activity; goBack then starts the main screen with
     * the device's address. The slide-back transition is applied both here and inside goBack.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
        goBack();
    }

    /**
     * Starts the main screen and passes the current device's address when there is one. It does
     * not call finish itself.
     */
    protected void goBack() {
        Intent lIntent = new Intent(DeviceActivity.this, MainActivity.class);
        if (fCurrentDevice != null) {
            lIntent.putExtra("macAddress", fCurrentDevice.macAddress);
        }
        startActivity(lIntent);
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Manager readiness, loading, discovery, save, removal and scan-end events need no action on
     * this screen.
     */
    @Override
    public void deviceManagerReady() {

    }

    @Override
    public void deviceManagerLoaded() {

    }

    @Override
    public void deviceFound(BluSensorDevice device) {
    }

    @Override
    public void deviceUpdated(BluSensorDevice device) {

        // Only events for the shown device trigger a redraw; the address comparison filters out
        // the other devices the manager reports.
        if (fCurrentDevice != null && fCurrentDevice.macAddress.equals(device.macAddress)) {
            updateUI();
        }
    }

    @Override
    public void deviceSaved(BluSensorDevice device) {

    }

    @Override
    public void deviceRemoved(BluSensorDevice device) {

    }

    @Override
    public void deviceConnected(BluSensorDevice device) {

        if (fCurrentDevice != null && fCurrentDevice.macAddress.equals(device.macAddress)) {
            updateUI();
        }
    }

    @Override
    public void deviceDisconnected(BluSensorDevice device) {

        if (fCurrentDevice != null && fCurrentDevice.macAddress.equals(device.macAddress)) {
            updateUI();
        }
    }

    @Override
    public void deviceConnecting(BluSensorDevice device) {

        if (fCurrentDevice != null && fCurrentDevice.macAddress.equals(device.macAddress)) {
            updateUI();
        }
    }

    @Override
    public void deviceScanFinished() {

    }

    /**
     * READY starts data flow for the shown device. Non-streaming devices get sensor notifications
     * at once, while streaming devices wait for the play button; alarm notifications are enabled
     * in either case.
     */
    @Override
    public void handleDeviceEvent(BluSensorDevice pDevice, int pEvent) {
        // device ready
        if (pEvent == IBluSensorDeviceDelegate.DEVICE_EVENT_READY) {
            if (fCurrentDevice.macAddress.equals(pDevice.macAddress)) {

                if (!fCurrentDevice.isDeviceSTREAMING()) {
                    fCurrentDevice.enableSensorNotifications();
                }

                // enable alarm notifications
                fCurrentDevice.enableAlarmNotifications();

                // The menu and chart changes touch views, so they are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (fCurrentDevice.hasDeviceActionButton()) {

                            // enable item
                            fMenuItemDeviceAction.setEnabled(true);
                            fMenuItemDeviceAction.setVisible(true);
                        }

                        // 3D motion devices get no limit lines or axis reset on ready.
                        if (fCurrentDevice.deviceType != BluSensorDevice.DEVICE_TYPE_MOTION_3D) {
                            updateChartByChannel();
                        }

                    }
                });
            }
        }

        // battery level
        if (pEvent == IBluSensorDeviceDelegate.DEVICE_EVENT_BATTERY) {
            // Any battery report under 75 percent shows a new warning dialog, e.g. a level of 60
            // gives a title ending "(60%)". Each such event opens another dialog.
            if (pDevice.batteryLevel < 75) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBatteryWarningDialog(pDevice.batteryLevel);
                    }
                });

            }
        }
    }

    /**
     * Resets the axis for the selected channel. Old limit lines are removed, then the range and
     * lines follow the sensor's limit type, with the sensor's localized limit strings as labels.
     */
    private void updateChartByChannel() {

        // limits
        final Sensor lTmpSensor = fCurrentDevice.sensorPlugin.getPluginSensors()[fLiveChannel];
        final String lTmpLimitHighString = lTmpSensor.getLimitHighLocalizedString();
        final String lTmpLimitLowString = lTmpSensor.getLimitLowLocalizedString();

        // axis
        final YAxis lTmpAxisLeft = fLiveChart.getAxisLeft();
        lTmpAxisLeft.removeAllLimitLines();

        // With LIMIT_TYPE_NONE there are no lines, and the range runs from the sensor's min to its
        // max plus 30 percent of |max|, e.g. a max of 100 gives an axis top of 130.
        if (lTmpSensor.limitType == Sensor.LIMIT_TYPE_NONE) {

            // no limits, just distance to min/max
            lTmpAxisLeft.setAxisMinimum((float) lTmpSensor.getValueMINLocalized());
            lTmpAxisLeft.setAxisMaximum((float) lTmpSensor.getValueMAXLocalized() + Math.abs((float) lTmpSensor.getValueMAXLocalized() * 0.3f));

        } else {

            // Every limit type other than NONE gets the high line, dashed red with its label at
            // the top right.
            LimitLine lTmpLimitHigh = new LimitLine((float) lTmpSensor.getLimitHighLocalized(), lTmpLimitHighString);
            lTmpLimitHigh.setLineWidth(1.5f);
            lTmpLimitHigh.enableDashedLine(12f, 12f, 0f);
            lTmpLimitHigh.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
            lTmpLimitHigh.setTextSize(14f);
            lTmpLimitHigh.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryRed));
            lTmpLimitHigh.setLineColor(ContextCompat.getColor(this, R.color.colorPrimaryRed));

            lTmpAxisLeft.addLimitLine(lTmpLimitHigh);

            // With LIMIT_TYPE_RANGE both lines are drawn and the range is padded 30 percent
            // outside each limit, e.g. low 20 and high 80 give an axis of 14 to 104.
            if (lTmpSensor.limitType == Sensor.LIMIT_TYPE_RANGE) {

                lTmpAxisLeft.setAxisMinimum((float) lTmpSensor.getLimitLowLocalized() - Math.abs((float) lTmpSensor.getLimitLowLocalized() * 0.3f));
                lTmpAxisLeft.setAxisMaximum((float) lTmpSensor.getLimitHighLocalized() + Math.abs((float) lTmpSensor.getLimitHighLocalized() * 0.3f));

                LimitLine lTmpLimitLow = new LimitLine((float) lTmpSensor.getLimitLowLocalized(), lTmpLimitLowString);
                lTmpLimitLow.setLineWidth(1.5f);
                lTmpLimitLow.enableDashedLine(12f, 12f, 0f);
                lTmpLimitLow.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
                lTmpLimitLow.setTextSize(14f);
                lTmpLimitLow.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryRed));
                lTmpLimitLow.setLineColor(ContextCompat.getColor(this, R.color.colorPrimaryRed));

                lTmpAxisLeft.addLimitLine(lTmpLimitLow);

            } else {

                // Any other limit type anchors the axis at 0 and pads 30 percent above the high
                // limit, e.g. a limit of 50 gives an axis of 0 to 65.
                lTmpAxisLeft.setAxisMinimum(0.0f);
                lTmpAxisLeft.setAxisMaximum((float) lTmpSensor.getLimitHighLocalized() + Math.abs((float) lTmpSensor.getLimitHighLocalized() * 0.3f));
            }
        }
    }

    /**
     * Each measurement updates the value slots first and then the chart. Subclasses change only
     * the chart side by overriding handleSensorNotificationDetailView.
     */
    @Override
    public void handleDeviceMeasurement(BluSensorDevice pDevice, Measurement pMeasurement) {
        updateUIForCurrentValue(pMeasurement, pDevice);
        handleSensorNotificationDetailView(pDevice, pMeasurement);
    }

    /**
     * The default detail view appends the measurement to the rolling chart window, which redraws
     * the chart.
     */
    protected void handleSensorNotificationDetailView(BluSensorDevice pDevice, Measurement pMeasurement) {
        addLiveSensorData(pMeasurement);
    }

    @Override
    public void handleAlarmNotification(final BluSensorDevice pDevice, int pAlarmType, String pAlarmMessage) {
    }

    /**
     * Download progress: values under 100 move the bar, and 100 or more closes the dialog that the
     * action button opened.
     */
    @Override
    public void handleLoggerDataProgress(BluSensorDevice pDevice, int pProgress) {
        if (pProgress >= 100) {

            // dismiss
            dismissProgressDialog();

        } else {

            // show progress
            updateProgressDialog(pProgress);
        }
    }

    /**
     * Analysis progress: a report of 0 opens a new dialog titled for log analysis, every report
     * under 100 moves its bar, and 100 or more closes it.
     */
    @Override
    public void handleLoggerDataProcessing(BluSensorDevice pDevice, int pProgress) {
        if (pProgress >= 100) {

            // dismiss
            dismissProgressDialog();

        } else {

            if (pProgress == 0) {

                // show progress
                showProgressDialog(R.string.NLS_ANALYZE_LOG, false);
            }

            // update progress
            updateProgressDialog(pProgress);
        }
    }

    /**
     * Opens the import dialog, then imports the finished log off the UI thread; the task's
     * onPostExecute closes the dialog.
     */
    @Override
    public void handleLoggerData(BluSensorDevice pDevice, final BluSensorLog pLog) {

        // show progress
        showProgressDialog(R.string.NLS_IMPORT_LOG, false);

        // import log data to database and save it
        new DatabaseImportTask(pDevice, pLog).execute();
    }

    /**
     * The database reports import progress here because DatabaseImportTask passes this activity to
     * importData as the progress delegate.
     */
    @Override
    public void handleDatabaseProgress(final int progress) {
        updateProgressDialog(progress);
    }

    /**
     * A plain notice: the OK button only closes it.
     */
    private void showBatteryWarningDialog(int pBatteryLevel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("bluSensor Battery (" + pBatteryLevel + "%)");
        builder.setMessage(getResources().getText(R.string.NLS_BATTERY_LOW_TEXT));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for free text and saves it as a tag for the shown device. Cancel stores nothing, while
     * Add stores whatever was typed, including an empty string.
     */
    private void showTagDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.NLS_ADD_TAG));
        builder.setMessage(getResources().getText(R.string.NLS_ENTER_TAG_NAME));

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton(getResources().getText(R.string.NLS_ADD), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The text is read when Add is pressed, not when the dialog opens.
                addTagToDatabase(input.getText().toString());
            }
        });
        builder.setNegativeButton(getResources().getText(R.string.NLS_CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void addTagToDatabase(String pValue) {

        Measurement lTmpMeasurement = new Measurement();
        lTmpMeasurement.deviceMAC = fCurrentDevice.macAddress;
        lTmpMeasurement.deviceName = fCurrentDevice.name;
        // A tag is stored as a marker Measurement, with zeroed values and the text in value_s.
        lTmpMeasurement.sensorType = BluSensorDevice.DEVICE_TYPE_MARKER;
        lTmpMeasurement.value_0 = 0.0;
        lTmpMeasurement.value_1 = 0.0;
        lTmpMeasurement.value_2 = 0.0;
        lTmpMeasurement.value_3 = 0.0;
        lTmpMeasurement.value_s = pValue;
        lTmpMeasurement.setTimestampNow();

        // Without a location fix, the tag is stored with coordinates 0, 0.
        Location lLocation = getGpsManager().getLocation();
        if (lLocation == null) {
            lTmpMeasurement.setGPSFromDouble(0.0, 0.0);
        } else {
            lTmpMeasurement.setGPSFromDouble(lLocation.getLatitude(), lLocation.getLongitude());
        }

        // save measurement for device
        getDatabase().saveData(lTmpMeasurement);

    }

    /**
     * Needs both a ready manager and a device. Otherwise a snackbar asks the user to wait and
     * nothing is sent to the device.
     */
    private void actionButtonPressedDeviceAction() {

        if (getDeviceManager().isReady() && fCurrentDevice != null) {
            if (fCurrentDevice.isDeviceSTREAMING()) {
                // Streaming devices toggle notifications and swap the icon at once; only the pause
                // path also redraws the whole view.
                if (fCurrentDevice.isNotifyEnabledBLE) {

                    // disable notifications
                    fCurrentDevice.disableSensorNotifications();

                    // update ui
                    fMenuItemDeviceAction.setIcon(R.drawable.ic_play_arrow_white_24dp);
                    updateUI();
                } else {

                    // enable notifications
                    fCurrentDevice.enableSensorNotifications();

                    // update ui
                    fMenuItemDeviceAction.setIcon(R.drawable.ic_pause_white_24dp);

                }
            } else {

                // download logs
                fCurrentDevice.requestLog();

                // show progress
                showProgressDialog(R.string.NLS_DOWNLOAD_LOG, true);
                // The download dialog offers Cancel and starts at 0; handleLoggerDataProgress then
                // moves the bar and closes the dialog.
                updateProgressDialog(0);
            }

        } else {

            // show snackbar
            View lTmpRootView = findViewById(android.R.id.content);
            fSnackbar = Snackbar.make(lTmpRootView, "Device nor ready! Please wait...", Snackbar.LENGTH_LONG).setAction("Action", null);
            fSnackbar.show();

        }

    }

    /**
     * Builds the empty-log dialog once. onCreate calls this last, before any import can try to
     * show the dialog.
     */
    private void initDialogs() {

        // no measurements
        fDialogLogNoMeasurements = new Dialog(this);
        fDialogLogNoMeasurements.setContentView(R.layout.dialog_logger_no_measurements);
        Button lTmpButtonOK = fDialogLogNoMeasurements.findViewById(R.id.button_logger_no_measurements_ok);
        lTmpButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fDialogLogNoMeasurements.dismiss();
            }
        });

    }

    /**
     * Posted to the UI thread because DatabaseImportTask calls this from its background thread.
     */
    private void showDialogNoMeasurements() {
        // show dialog on ui thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                fDialogLogNoMeasurements.show();
            }
        });
    }

    /**
     * Imports a downloaded log off the UI thread. The device and log are captured in the
     * constructor, and onPostExecute closes the progress dialog whether or not the import
     * succeeded.
     */
    private class DatabaseImportTask extends AsyncTask<String, String, String> {

        BluSensorDevice device;
        BluSensorLog log;

        public DatabaseImportTask(BluSensorDevice device, BluSensorLog log) {
            this.device = device;
            this.log = log;
        }

        @Override
        protected String doInBackground(String... strings) {
            // An empty log writes nothing and only shows the no-measurements dialog.
            if (log.getMeasurements().size() == 0) {

                // show dialog
                showDialogNoMeasurements();
            } else {

                // import to database
                IBluSensorDatabase lTmpDatabase = getDatabase();
                // Passes the device's last import timestamp to importData along with the
                // measurements, and passes this activity as the progress delegate.
                boolean importSuccessful = lTmpDatabase.importData(log.getMeasurements(), device.lastImportTimestamp, DeviceActivity.this);
                if (importSuccessful && log.getMeasurements().size() >= 1) {

                    // update device timestamp
                    // get the timestamp of the most recent measurement
                    Measurement lTmpLatestMeasurement = log.getMeasurements().get(log.getMeasurements().size() - 1);
                    // After a successful import, the last list entry's timestamp becomes the
                    // device's import mark, and updateDevice saves it so the next import starts
                    // from it.
                    device.lastImportTimestamp = lTmpLatestMeasurement.timestampString;
                    lTmpDatabase.updateDevice(device);
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread after the background work and closes the import dialog.
         */
        @Override
        protected void onPostExecute(String s) {

            // finished, dismiss progress dialog
            dismissProgressDialog();
        }
    }
}
