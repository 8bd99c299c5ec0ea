/*
 * Shows a list of one known device's measurements for a day, month or year, chosen by the extras
 * macAddress, selectedTimeRange and selectedDate. onCreate looks up the device, wires the ListView
 * to the inner adapter and fills it in one of two ways: from the local database with a date query
 * string, or from the cloud IOT timeseries, which is used at once when cached or otherwise arrives
 * later through the delegate callback. Tapping a non-marker row opens a detail screen with the
 * formatted values, and going back restarts the chart screen with the same extras. The options
 * menu exports the device's data as CSV on a worker thread, with a progress dialog and results
 * posted to the UI thread, and shows a prebuilt dialog for upload.
 */
package com.valroren.blusensor.platform.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.cloud.iot.BluSensorDeviceShadow;
import com.valroren.blusensor.platform.cloud.iot.BluSensorDeviceShadowTimeseries;
import com.valroren.blusensor.platform.cloud.iot.IBluSensorIOTDelegate;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.tools.DateTools;
import com.valroren.blusensor.platform.tools.StringTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity is its own item click, long-click and IOT delegate, so both the list view and the
 * cloud client call back into this instance.
 */
public class ChartSensorListActivity extends BluSensorActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, IBluSensorIOTDelegate {

    /**
     * Stays null when the MAC address from the extras is not a known device, and most methods
     * below check it or depend on onCreate having set up the list only in the non-null case.
     */
    BluSensorDevice fCurrentDevice;
    /**
     * Holds one of the ChartTimeSelectionActivity TIME_RANGE_ constants, and is passed on
     * unchanged to the detail and chart screens.
     */
    int fSelectedTimeRange;
    Date fSelectedDate;
    private SensorValuesListAdapter fSensorValuesListAdapter;
    private ProgressDialog fProgressDialog;
    private Dialog fDialogNoCloudAvailable;

    /**
     * The list last assigned by a loader; onItemClick indexes it by row position, while the
     * adapter keeps its own copy built by addMeasurements.
     */
    private ArrayList<Measurement> fMeasurements;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chart_sensor_list);

        requestPermissions();

        initDialogs();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The date arrives as epoch milliseconds and is rebuilt into a Date here. It is sent back
        // out the same way by executeBack and onItemClick.
        fSelectedTimeRange = getIntent().getExtras().getInt("selectedTimeRange");
        fSelectedDate = new Date(getIntent().getExtras().getLong("selectedDate"));

        final String macAddress = (String) getIntent().getExtras().get("macAddress");

        // When the address is unknown the list is never wired or loaded, and onPrepareOptionsMenu
        // then hides export and upload.
        fCurrentDevice = getDeviceManager().getKnownDevice(macAddress);

        if (fCurrentDevice != null) {

            fSensorValuesListAdapter = new SensorValuesListAdapter();
            ListView lv = (ListView) findViewById(R.id.sensorValueList);
            lv.setAdapter(fSensorValuesListAdapter);
            lv.setOnItemClickListener(this);
            lv.setOnItemLongClickListener(this);

            // Month ranges are titled with the month name; days and every other range are titled
            // with the day.
            if (fSelectedTimeRange == ChartTimeSelectionActivity.TIME_RANGE_MONTHS) {
                setTitle(DateTools.formatDisplayMonthNameFromDate(fSelectedDate));
            } else {
                setTitle(DateTools.formatDisplayDayFromDate(fSelectedDate));
            }

            // IOT devices are filled from the cloud timeseries, all others from the local
            // measurement database.
            if (fCurrentDevice.isDeviceIOT()) {
                loadListDataIOT();
            } else {
                loadListDataLocalDB();
            }

        }

    }

    /**
     * The no-cloud dialog is built once here and reused by every later call to
     * showDialogNoCloudFeature; its OK button only dismisses it.
     */
    private void initDialogs() {
        fDialogNoCloudAvailable = new Dialog(this);
        fDialogNoCloudAvailable.setContentView(R.layout.dialog_cloud_upload_not_available);

        Button btnOk = (Button) fDialogNoCloudAvailable.findViewById(R.id.button_air_cloud_not_available_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fDialogNoCloudAvailable.dismiss();

            }
        });
    }

    /**
     * The adapter list is emptied, the new query result is added and then the list view is
     * refreshed.
     */
    private void loadListDataLocalDB() {
        fSensorValuesListAdapter.clear();

        // A range that matches none of the three constants leaves fMeasurements as it was before
        // this call.
        if (fSelectedTimeRange == ChartTimeSelectionActivity.TIME_RANGE_DAYS) {
            fMeasurements = BluSensorPlatformApp.getInstance().getDatabase().findForDay(fCurrentDevice.macAddress, getQueryStringForSelectedDate());
        } else if (fSelectedTimeRange == ChartTimeSelectionActivity.TIME_RANGE_MONTHS) {
            fMeasurements = BluSensorPlatformApp.getInstance().getDatabase().findForMonth(fCurrentDevice.macAddress, getQueryStringForSelectedDate());
        } else if (fSelectedTimeRange == ChartTimeSelectionActivity.TIME_RANGE_YEARS) {
            fMeasurements = BluSensorPlatformApp.getInstance().getDatabase().findForYear(fCurrentDevice.macAddress, getQueryStringForSelectedDate());
        }

        fSensorValuesListAdapter.addMeasurements(fMeasurements);
        fSensorValuesListAdapter.notifyDataSetChanged();
    }

    /**
     * Picks the pattern by range: the month pattern for months, and the day pattern for days and
     * for every other range, years included. The same string feeds the local queries and the cloud
     * request in loadListDataIOT.
     */
    private String getQueryStringForSelectedDate() {
        String paramDate = null;
        if (fSelectedTimeRange == ChartTimeSelectionActivity.TIME_RANGE_DAYS) {
            paramDate = DateTools.stringFromDate(fSelectedDate, DateTools.DATE_FORMAT_ISO8601_DAY);
        } else if (fSelectedTimeRange == ChartTimeSelectionActivity.TIME_RANGE_MONTHS) {
            paramDate = DateTools.stringFromDate(fSelectedDate, DateTools.DATE_FORMAT_ISO8601_MONTH);
        } else {
            paramDate = DateTools.stringFromDate(fSelectedDate, DateTools.DATE_FORMAT_ISO8601_DAY);
        }
        return paramDate;
    }

    @Override
    public void onBackPressed() {
        // The back key goes through executeBack so it gets the same restart and slide animation as
        // the action bar's up button.
        executeBack();
    }

    /**
     * This starts the chart screen again and finishes, passing back the same range and
     * date so it reopens where the user left it. When the device is unknown, those extras are
     * omitted.
     */
    private void executeBack() {
        Intent intent = new Intent(this, ChartSensorActivity.class);

        if (fCurrentDevice != null) {
            intent.putExtra("macAddress", fCurrentDevice.macAddress);
            intent.putExtra("selectedTimeRange", fSelectedTimeRange);
            intent.putExtra("selectedDate", fSelectedDate.getTime());
        }
        startActivity(intent);
        finish();
        // Slides in from the left and out to the right, the reverse of the transition used when
        // onItemClick opens the detail screen.
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_device_chart_list, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // These items come from the menu inflated in onCreateOptionsMenu; this method runs before
        // the menu is shown, so visibility follows the current device.
        MenuItem menuExport = menu.findItem(R.id.menu_chart_list_export_mail);
        MenuItem menuUpload = menu.findItem(R.id.menu_chart_list_upload);

        // Export and upload are shown only for a known datalogger or streaming device.
        if (fCurrentDevice != null && (fCurrentDevice.isDeviceDATALOGGER() || fCurrentDevice.isDeviceSTREAMING())) {
            menuExport.setEnabled(true);
            menuExport.setVisible(true);
            menuUpload.setEnabled(true);
            menuUpload.setVisible(true);
        } else {
            menuExport.setEnabled(false);
            menuExport.setVisible(false);
            menuUpload.setEnabled(false);
            menuUpload.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                executeBack();
                return true;
            case R.id.menu_chart_list_export_mail:
                // This runs on the UI thread, so runOnUiThread shows the progress dialog at once.
                // The export runs on its own thread, so the dialog can draw meanwhile.
                showProgressDialog();
                // The worker thread reads fCurrentDevice, which export is only offered for when it
                // is non-null. All dialog work is posted back to the UI thread by the helper
                // methods.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File csvFile = getDatabase().exportDeviceDataAsCSV(fCurrentDevice);
                        // The dialog is dismissed before the branch, so it closes whether the
                        // export produced a file or not.
                        dismissProgressDialog();
                        if (csvFile != null) {
                            // The attachment name is built from the device name; a device named
                            // Kitchen gives bluSensor-Kitchen.csv. A null file means the export
                            // failed, and the error dialog is shown instead.
                            getMailManager().sendCSV("bluSensor-" + fCurrentDevice.name + ".csv", csvFile, ChartSensorListActivity.this);
                        } else {
                            showErrorDialogExport();
                        }

                    }
                }).start();

                return true;
            case R.id.menu_chart_list_upload:
                showDialogNoCloudFeature();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Creates a new, non-cancelable spinner dialog on each call and stores it so
     * dismissProgressDialog can close it. Work is posted with runOnUiThread, so callers on any
     * thread may use it.
     */
    private void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fProgressDialog = new ProgressDialog(ChartSensorListActivity.this, R.style.ProgressDialogStyle);
                fProgressDialog.setCancelable(false);
                fProgressDialog.setTitle("CSV Export");
                fProgressDialog.setMessage(BluSensorPlatformApp.getInstance().getNLS(R.string.NLS_PLEASE_WAIT));
                fProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                fProgressDialog.show();
            }
        });
    }

    private void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check covers a dismiss that arrives before any dialog was ever created.
                if (fProgressDialog != null) {
                    fProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Posted to the UI thread because it is called from the export worker. Its OK button asks for
     * the storage permissions again before closing, since the export needs them.
     */
    private void showErrorDialogExport() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChartSensorListActivity.this);
                builder.setTitle(R.string.NLS_CSV_EXPORT_FAILED);
                builder.setMessage(R.string.NLS_CSV_EXPORT_FAILED_DETAIL);
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermissions();
                        dialog.cancel();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Shows the dialog built in initDialogs; posting keeps the call valid from any thread.
     */
    private void showDialogNoCloudFeature() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fDialogNoCloudAvailable.show();
            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
        // Returning false leaves the long press unconsumed, so it does nothing on this screen.
        return false;
    }

    /**
     * Asks for both storage permissions together if either one is not granted, with request code
     * 0. It is called on create and again from the export error dialog.
     */
    private void requestPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                    },
                    0);


        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

        // The row position indexes the activity's fMeasurements, the list last set by
        // loadListDataLocalDB or handleIOT_DeviceShadowTimeseries.
        Measurement m = fMeasurements.get(pos);
        Intent intent = new Intent(this, ChartSensorListDetailActivity.class);

        // marker (tag) entries have no detail view
        if (m.sensorType == BluSensorDevice.DEVICE_TYPE_MARKER) {
            return;
        }

        // Each formatted value is followed by a semicolon, so values 21.5 and 40 give the string
        // "21.5;40;" with a trailing separator.
        String[] sensorValues = fCurrentDevice.sensorPlugin.getMeasurementFormattedString(m);
        StringBuffer sbValues = new StringBuffer();

        for (int i = 0; i < sensorValues.length; i++) {
            sbValues.append(sensorValues[i]);
            sbValues.append(";");
        }

        // Range and date are passed along so the detail screen can hand them back when it returns.
        intent.putExtra("macAddress", fCurrentDevice.macAddress);
        intent.putExtra("selectedTimeRange", fSelectedTimeRange);
        intent.putExtra("selectedDate", fSelectedDate.getTime());
        intent.putExtra("measurementValues", sbValues.toString());
        intent.putExtra("measurementTimestamp", m.timestampString);
        intent.putExtra("gpsString", m.gpsString);
        startActivity(intent);
        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
    }

    /**
     * A timeseries already cached on the device is shown at once. Otherwise this activity
     * registers as delegate under its class name and requests the data for the selected date
     * string, and the answer arrives later through handleIOT_DeviceShadowTimeseries.
     */
    private void loadListDataIOT() {
        if (fCurrentDevice.iotShadowDeviceTimeseries != null) {
            handleIOT_DeviceShadowTimeseries(fCurrentDevice.iotShadowDeviceTimeseries);
        } else {
            BluSensorPlatformApp.getInstance().getCloudIOT().addDelegate(getClass().getName(), this);
            BluSensorPlatformApp.getInstance().getCloudIOT().requestDeviceShadowDB(fCurrentDevice, getQueryStringForSelectedDate());
        }
    }

    /**
     * Single shadow updates are ignored here; only the timeseries callback changes the list.
     */
    @Override
    public void handleIOT_DeviceShadow(BluSensorDeviceShadow data) {

    }

    @Override
    public void handleIOT_DeviceShadowTimeseries(BluSensorDeviceShadowTimeseries data) {

        // The callback may come from the cloud client's thread, so the list update is posted to
        // the UI thread. The same path is used for the direct call from loadListDataIOT.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fSensorValuesListAdapter.clear();

                // The received list replaces fMeasurements, so row clicks index the same data the
                // adapter was filled from.
                fMeasurements = data.deviceMeasurements;
                fSensorValuesListAdapter.addMeasurements(fMeasurements);
                fSensorValuesListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Keeps its own measurement list, which is only filled through addMeasurements and emptied
     * through clear. Callers must call notifyDataSetChanged afterwards to refresh the list view.
     */
    private class SensorValuesListAdapter extends BaseAdapter {
        private ArrayList<Measurement> fMeasurements;
        private LayoutInflater mInflator;

        public SensorValuesListAdapter() {
            super();
            fMeasurements = new ArrayList<>();
            mInflator = getLayoutInflater();
        }

        /**
         * Appends each measurement that contains does not already report, so the result depends on
         * Measurement's equals. For example, a list holding a and b that receives b and c ends as
         * a, b, c. The argument must not be null.
         */
        public void addMeasurements(ArrayList<Measurement> measurements) {
            for (int i = 0; i < measurements.size(); i++) {
                Measurement m = measurements.get(i);
                if (!fMeasurements.contains(m)) {
                    fMeasurements.add(m);
                }
            }
        }

        public void clear() {
            fMeasurements.clear();
        }

        @Override
        public int getCount() {
            return fMeasurements.size();
        }

        @Override
        public Object getItem(int i) {
            return fMeasurements.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_sensor_value, null);
                viewHolder = new ViewHolder();
                viewHolder.sensorValueDate = (TextView) view.findViewById(R.id.textViewSensorValueDate);
                viewHolder.sensorValueTime = (TextView) view.findViewById(R.id.textViewSensorValueTime);
                viewHolder.sensorValues = (TextView) view.findViewById(R.id.textViewSensorValue);
                viewHolder.sensorValueAlarm = (TextView) view.findViewById(R.id.textViewSensorValueAlarm);
                viewHolder.sensorValueLayout = (LinearLayout) view.findViewById(R.id.sensorValueLayout);
                viewHolder.sensorValueMarker = (ImageView) view.findViewById(R.id.imageViewSensorValueMarker);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            Measurement m = fMeasurements.get(i);

            // Marker (tag) rows show only value_s, in black on a light grey row with an empty
            // alarm text. Date, time and marker are not set for them.
            if (m.sensorType == BluSensorDevice.DEVICE_TYPE_MARKER) {
                viewHolder.sensorValues.setText(m.value_s);
                viewHolder.sensorValues.setBackgroundColor(ContextCompat.getColor(ChartSensorListActivity.this, R.color.colorClear));
                viewHolder.sensorValues.setTextColor(ContextCompat.getColor(ChartSensorListActivity.this, R.color.colorBlack));
                viewHolder.sensorValueAlarm.setText("");
                viewHolder.sensorValueLayout.setBackgroundColor(ContextCompat.getColor(ChartSensorListActivity.this, R.color.colorGreyLight));
            } else {

                // Alarm text, compact values, units and alarm type all come from the device's
                // sensor plugin, so fCurrentDevice must be set whenever rows are drawn.
                String alarmMessage = fCurrentDevice.sensorPlugin.getAlarmMessageFromMeasurement(m);

                // Resets the row background to clear, because a recycled view may have been a grey
                // marker row before.
                viewHolder.sensorValueLayout.setBackgroundColor(ContextCompat.getColor(ChartSensorListActivity.this, R.color.colorClear));
                viewHolder.sensorValueAlarm.setText(alarmMessage);

                String sensorValues = fCurrentDevice.sensorPlugin.getMeasurementFormattedCompact(m);
                final String[] units = fCurrentDevice.sensorPlugin.getSensorUnits();
                viewHolder.sensorValues.setText(StringTools.getMeasurementAttributed(sensorValues, units));

                viewHolder.sensorValueDate.setText(DateTools.formatDisplayDayFromDate(m.getTimestamp()));
                viewHolder.sensorValueTime.setText(DateTools.formatDisplayTimeShortFromDate(m.getTimestamp()));

                int alarmType = fCurrentDevice.sensorPlugin.getAlarmTypeFromMeasurement(m);

                // Marker colour by alarm type: too low is teal, too high and warn are yellow,
                // critical is red, any other value is blue.
                switch (alarmType) {
                    case BluSensorDevice.ALARM_TYPE_TOO_LOW:
                        viewHolder.sensorValueMarker.setImageDrawable(ContextCompat.getDrawable(ChartSensorListActivity.this, R.drawable.sensor_single_value_marker_teal));
                        break;
                    case BluSensorDevice.ALARM_TYPE_TOO_HIGH:
                        viewHolder.sensorValueMarker.setImageDrawable(ContextCompat.getDrawable(ChartSensorListActivity.this, R.drawable.sensor_single_value_marker_yellow));
                        break;
                    case BluSensorDevice.ALARM_TYPE_CRITICAL:
                        viewHolder.sensorValueMarker.setImageDrawable(ContextCompat.getDrawable(ChartSensorListActivity.this, R.drawable.sensor_single_value_marker_red));
                        break;
                    case BluSensorDevice.ALARM_TYPE_WARN:
                        viewHolder.sensorValueMarker.setImageDrawable(ContextCompat.getDrawable(ChartSensorListActivity.this, R.drawable.sensor_single_value_marker_yellow));
                        break;
                    default:
                        viewHolder.sensorValueMarker.setImageDrawable(ContextCompat.getDrawable(ChartSensorListActivity.this, R.drawable.sensor_single_value_marker_blue));
                        break;
                }
            }

            return view;
        }
    }

    /**
     * Holds the child views of one row, attached as the view's tag in getView and read back when
     * that view is recycled.
     */
    static class ViewHolder {
        TextView sensorValues;
        TextView sensorValueAlarm;
        TextView sensorValueDate;
        TextView sensorValueTime;
        ImageView sensorValueMarker;
        LinearLayout sensorValueLayout;
    }
}
