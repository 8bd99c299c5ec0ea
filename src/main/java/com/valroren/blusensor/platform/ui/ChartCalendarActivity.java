/*
 * Shows two month calendars for one device, last month on the left and this month on the right,
 * and colours each day by the alarm level its measurements reached. Marking runs off the UI
 * thread. For a local device, CalendarMarkAsyncTask reads the month from the database and marks
 * the view directly. For an IoT device, it registers this activity as delegate and requests the
 * month, and handleIOT_DeviceShadowTimeseries later marks each view whose shown month matches the
 * answer. markSensorAlarmsCalendar counts alarm codes per day in shared fields, reduces them to
 * one level when a day ends, then resets them. The menu also opens statistics and, for non-IoT
 * devices, CSV export by mail.
 */
package com.valroren.blusensor.platform.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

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
import com.valroren.blusensor.platform.device.IBluSensorDeviceManager;
import com.valroren.blusensor.platform.tools.CalendarTools;
import com.valroren.blusensor.platform.tools.DateTools;
import com.valroren.blusensor.platform.ui.custom.CustomCalendarView;
import com.valroren.blusensor.platform.ui.old.ChartLinesActivity;
import com.valroren.blusensor.platform.ui.old.ChartSensorSelectionActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ChartCalendarActivity extends BluSensorActivity implements CustomCalendarView.CustomCalendarListener, IBluSensorIOTDelegate {

    /**
     * A day gets an alarm colour only when at least 25 of its measurements carry that alarm type.
     * Below that in every type, the day is marked as no alarm.
     */
    private static final int ALARM_CODE_DAY_THRESHOLD = 25;
    private Menu fMenu;
    private BluSensorDevice fCurrentDevice;
    private ProgressDialog fProgressDialog;
    private IBluSensorDeviceManager fDeviceManager;
    private CustomCalendarView fCalendarView1;
    private CustomCalendarView fCalendarView2;
    private Dialog fDialogNoMeasurements;
    private Dialog fDialogNoCloudAvailable;

    /**
     * The creation-time date. onDayClick ignores days that CalendarTools.isAfterDay reports as
     * after it.
     */
    private Calendar fCurrentMonth;
    private String fThisMonthISO8601;
    private String fLastMonthISO8601;

    /**
     * Per-day counters shared by every marking pass. addAlarmCodeForEvaluation fills them and
     * resetAlarmCodeEvaluated clears them after each day.
     */
    private int fAlarmTooLow = 0;
    private int fAlarmTooHigh = 0;
    private int fAlarmWarning = 0;
    private int fAlarmCritical = 0;

    /**
     * Level of the day just completed, as picked by updateAlarmCodeEvaluated.
     */
    private int fAlarmCodeEvaluated = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart_calendar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        requestPermissions();
        fDeviceManager = getDeviceManager();
        // This extra is needed in practice, because the marking tasks, the menu and day clicks all
        // read fCurrentDevice without a null check. The title line also assumes getKnownDevice
        // found the address.
        if (getIntent().hasExtra("macAddress")) {
            String address = (String) getIntent().getExtras().get("macAddress");
            fCurrentDevice = fDeviceManager.getKnownDevice(address);
            getSupportActionBar().setTitle(fCurrentDevice.name);
        }

        initDialogs();

        // The no-measurements dialog appears only for a device that is not reachable via IoT and
        // has no rows in the local database.
        if(fCurrentDevice!=null && !fCurrentDevice.isReachableIOT) {
            if(!getDatabase().deviceHasMeasurements(fCurrentDevice.macAddress)) {
                showDialogNoMeasurements();
            }
        }

        fCalendarView1 = (CustomCalendarView) findViewById(R.id.calendarView1);
        fCalendarView1.setCustomCalendarListener(this);
        fCalendarView1.setShortWeekDays(false);
        fCalendarView1.showDateTitle(true);
        fCalendarView1.updateView();

        fCalendarView2 = (CustomCalendarView) findViewById(R.id.calendarView2);
        fCalendarView2.setCustomCalendarListener(this);
        fCalendarView2.setShortWeekDays(false);
        fCalendarView2.showDateTitle(true);
        fCalendarView2.updateView();

        fCurrentMonth = getThisMonth();
        Calendar thisMonth = getThisMonth();
        Calendar lastMonth = getLastMonth();
        // The left view shows last month and the right view shows this month. The two ISO strings
        // below are the months first loaded for them.
        fCalendarView1.setCalendar(lastMonth);
        fCalendarView2.setCalendar(thisMonth);

        fThisMonthISO8601 = getMonthISO8601(thisMonth);
        fLastMonthISO8601 = getMonthISO8601(lastMonth);

        // execute() queues tasks on AsyncTask's serial executor, so these two run one after the
        // other and do not share the per-day counters at the same time.
        new CalendarMarkAsyncTask(fCalendarView1, fLastMonthISO8601).execute();
        new CalendarMarkAsyncTask(fCalendarView2, fThisMonthISO8601).execute();
    }

    /**
     * Asks for both storage permissions together if either one is missing. It is called at start
     * and again from the export-failure dialog's OK button.
     */
    private void requestPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }

    private Calendar getThisMonth() {
        return Calendar.getInstance();
    }

    private Calendar getLastMonth() {
        Calendar lastMonth = Calendar.getInstance();
        // Calendar.add also steps the year back in January, and it clamps a day-of-month that the
        // shorter month lacks to that month's last day.
        lastMonth.add(Calendar.MONTH,-1);
        return lastMonth;
    }

    private String getMonthISO8601(Calendar aCalendar) {
        // This string is the month key for both database queries and IoT requests, and
        // handleIOT_DeviceShadowTimeseries compares it for equality with queryDateISO.
        return DateTools.stringFromDate(aCalendar.getTime(),DateTools.DATE_FORMAT_ISO8601_MONTH);
    }

    private String getDayISO8601(Calendar aCalendar) {
        return DateTools.stringFromDate(aCalendar.getTime(),DateTools.DATE_FORMAT_ISO8601_DAY);
    }

    @Override
    public void onDayClick(Calendar aDay) {
        if(CalendarTools.isAfterDay(aDay, fCurrentMonth)) {
            return;
        }
        String currentSelectedDate = getDayISO8601(aDay);

        Intent intent = new Intent(this, ChartLinesActivity.class);

        // More than three sensor names gives 0; otherwise the count itself is passed. For example,
        // 2 names give 2 and 5 names give 0.
        int selectedSensor = (fCurrentDevice.sensorPlugin.getSensorNames().length > 3) ? 0 : fCurrentDevice.sensorPlugin.getSensorNames().length;

        intent.putExtra("macAddress", fCurrentDevice.macAddress);
        intent.putExtra("selectedSensor", selectedSensor);
        intent.putExtra("selectedTimeRange", 0);
        intent.putExtra("selectedDate", currentSelectedDate);
        intent.putExtra("callingActivity", ChartCalendarActivity.class.getName());

        startActivity(intent);
        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
    }

    @Override
    public void onRightButtonClick(CustomCalendarView aView) {
        // Reloads marks for whatever month the view reports as current when the button event
        // arrives. Each click starts a new query.
        String month = getMonthISO8601(aView.getCurrentCalendar());
        new CalendarMarkAsyncTask(aView, month).execute();
    }

    @Override
    public void onLeftButtonClick(CustomCalendarView aView) {
        String month = getMonthISO8601(aView.getCurrentCalendar());
        new CalendarMarkAsyncTask(aView, month).execute();
    }

    @Override
    public void onDayLongClick(Calendar aDay) {
    }


    /**
     * Expects measurements ordered by timestamp, so that one day's rows are adjacent, and
     * timestamps whose first ten characters identify the day. For example, 30 critical rows on one
     * day followed by 10 warning rows on the next mark the first day red and the second blue,
     * since 10 is below the threshold.
     */
    private void markSensorAlarmsCalendar(final CustomCalendarView calendarView, ArrayList<Measurement> listMeasurements) {
        // The capacity of 31 is only a sizing hint for one month of days.
        final ArrayList<Drawable> drawables = new ArrayList<>(31);
        final ArrayList<Calendar> calendars = new ArrayList<>(31);
        Measurement previousValue = null;
        // one step past the list's end closes its last day
        for(int i=0; i<= listMeasurements.size();i++) {
            // At i == size, value is the null sentinel.
            Measurement value = i < listMeasurements.size() ? listMeasurements.get(i) : null;
            if(previousValue!=null) {
                // a day is complete when the date part changes or the list has ended
                if(value==null || !value.timestampString.startsWith(previousValue.timestampString.substring(0,10))) {
                    updateAlarmCodeEvaluated();
                    Drawable iconDrawable = getAlarmDrawable(fAlarmCodeEvaluated);
                    // The calendar comes from previousValue, because value already belongs to the
                    // next day or is null.
                    Calendar previousCalendarDay = convertToCalendar(previousValue);
                    drawables.add(iconDrawable);
                    calendars.add(previousCalendarDay);
                    // Resets the counters so that the next day starts from zero.
                    resetAlarmCodeEvaluated();
                }
            }
            // On an empty list, the loop runs once with value null and marks nothing.
            if(value==null) {
                break;
            }
            // Codes outside the four counted types add to no counter.
            int alarmCode = fCurrentDevice.sensorPlugin.getAlarmTypeFromMeasurement(value);
            addAlarmCodeForEvaluation(alarmCode);
            previousValue = value;
        }

        // Both lists are complete before posting, so the UI thread only reads them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for(int i=0; i<calendars.size(); i++) {
                    calendarView.markBackground(calendars.get(i), drawables.get(i));
                }
            }
        });
    }

    private void addAlarmCodeForEvaluation(int aAlarmCode) {
        // Any other code, such as ALARM_TYPE_NONE, changes no counter.
        switch(aAlarmCode) {
            case BluSensorDevice.ALARM_TYPE_TOO_HIGH: {
                //too high
                fAlarmTooHigh++;
            } break;
            case BluSensorDevice.ALARM_TYPE_TOO_LOW: {
                //too low
                fAlarmTooLow++;
            } break;
            case BluSensorDevice.ALARM_TYPE_WARN: {
                //warning
                fAlarmWarning++;
            } break;
            case BluSensorDevice.ALARM_TYPE_CRITICAL: {
                //critical
                fAlarmCritical++;
            } break;
        }
    }

    private void updateAlarmCodeEvaluated() {
        // The checks run in priority order: critical, warning, too high, too low. For example, 30
        // warning and 26 too-high rows give WARN, while 24 critical rows and nothing else give
        // NONE.
        if(fAlarmCritical >= ALARM_CODE_DAY_THRESHOLD) { fAlarmCodeEvaluated = BluSensorDevice.ALARM_TYPE_CRITICAL; }
        else if(fAlarmWarning >= ALARM_CODE_DAY_THRESHOLD) { fAlarmCodeEvaluated = BluSensorDevice.ALARM_TYPE_WARN; }
        else if(fAlarmTooHigh >= ALARM_CODE_DAY_THRESHOLD) { fAlarmCodeEvaluated = BluSensorDevice.ALARM_TYPE_TOO_HIGH; }
        else if(fAlarmTooLow >= ALARM_CODE_DAY_THRESHOLD) { fAlarmCodeEvaluated = BluSensorDevice.ALARM_TYPE_TOO_LOW; }
        else { fAlarmCodeEvaluated = BluSensorDevice.ALARM_TYPE_NONE; }
    }

    private void resetAlarmCodeEvaluated() {
        fAlarmTooLow = 0;
        fAlarmTooHigh = 0;
        fAlarmWarning = 0;
        fAlarmCritical = 0;
        fAlarmCodeEvaluated = BluSensorDevice.ALARM_TYPE_NONE;
    }

    private Calendar convertToCalendar(Measurement aMeasurement) {
        // Parses with the day format, so the result points at the measurement's day.
        Date date = DateTools.dateFromString(aMeasurement.timestampString, DateTools.DATE_FORMAT_ISO8601_DAY);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private Drawable getAlarmDrawable(int aCode) {
        Drawable ret = null;

        switch(aCode) {
            case BluSensorDevice.ALARM_TYPE_TOO_HIGH: { ret = ContextCompat.getDrawable(this, R.drawable.calendar_circle_violet); } break;
            case BluSensorDevice.ALARM_TYPE_TOO_LOW: { ret = ContextCompat.getDrawable(this, R.drawable.calendar_circle_teal); } break;
            case BluSensorDevice.ALARM_TYPE_WARN: { ret = ContextCompat.getDrawable(this, R.drawable.calendar_circle_orange); } break;
            case BluSensorDevice.ALARM_TYPE_CRITICAL: { ret = ContextCompat.getDrawable(this, R.drawable.calendar_circle_red); } break;
            // ALARM_TYPE_NONE and any unlisted code fall to blue.
            default: { ret = ContextCompat.getDrawable(this, R.drawable.calendar_circle_blue); }
        }

        return ret;
    }

    /**
     * Loads one month's data for one view. The month string is fixed at construction, so a later
     * page change does not alter it.
     */
    private class CalendarMarkAsyncTask extends AsyncTask<String, String, String> {
        String month;
        CustomCalendarView calendarView;
        public CalendarMarkAsyncTask(CustomCalendarView aCalendarView, String aMonth) {
            super();
            month = aMonth;
            calendarView = aCalendarView;
        }

        @Override
        protected String doInBackground(String... params) {
            // For IoT devices, this branch only sends a request, and the marks arrive later
            // through handleIOT_DeviceShadowTimeseries. getClass() here is the task class, so
            // every task registers under the same key.
            if(fCurrentDevice.isDeviceIOT()) {
                getCloudIOT().addDelegate(getClass().getName(),ChartCalendarActivity.this);
                getCloudIOT().requestDeviceShadowDB(fCurrentDevice, month);
            }
            else {
                ArrayList<Measurement> listMeasurements = getDatabase().findForMonth(fCurrentDevice.macAddress, month);
                markSensorAlarmsCalendar(calendarView, listMeasurements);
            }
            // The result is unused, and onPostExecute does nothing.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        fMenu = menu;
        getMenuInflater().inflate(R.menu.options_calendar, menu);

        MenuItem vMenuItemItemExportUpload = fMenu.findItem(R.id.menu_calendar_log_upload);
        MenuItem vMenuItemItemExportEmail = fMenu.findItem(R.id.menu_calendar_log_email);

        // Export items are hidden and disabled for IoT devices and shown for all others.
        if(fCurrentDevice.isDeviceIOT()) {
            vMenuItemItemExportUpload.setEnabled(false);
            vMenuItemItemExportUpload.setVisible(false);
            vMenuItemItemExportEmail.setEnabled(false);
            vMenuItemItemExportEmail.setVisible(false);
        }
        else {
            vMenuItemItemExportUpload.setEnabled(true);
            vMenuItemItemExportUpload.setVisible(true);
            vMenuItemItemExportEmail.setEnabled(true);
            vMenuItemItemExportEmail.setVisible(true);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home :{
                executeBack();
                return true;
            }
            case R.id.menu_calendar_statistics:{
                Intent intent = new Intent(this, ChartSensorSelectionActivity.class);
                intent.putExtra("macAddress", fCurrentDevice.macAddress);
                startActivity(intent);
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                return true;

            }
            case R.id.menu_calendar_log_upload: {
                // Upload only tells the user that the cloud feature is not available.
                showDialogNoCloudFeature();
                return true;
            }
            case R.id.menu_calendar_log_email: {
                showProgressDialog();
                // The export runs on its own thread, so the spinner can turn meanwhile.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed before either outcome, so it closes whether the
                        // mail is sent or the error dialog opens.
                        File outFile = getDatabase().exportDeviceDataAsCSV(fCurrentDevice);
                        dismissProgressDialog();
                        if(outFile != null) {
                            // The attachment name comes from the device name, e.g.
                            // bluSensor-Kitchen.csv.
                            getMailManager().sendCSV("bluSensor-" + fCurrentDevice.name + ".csv", outFile, ChartCalendarActivity.this);
                        }
                        else {
                            // A null file counts as a failed export. The error dialog's OK asks
                            // again for storage permissions.
                            showErrorDialogExport();
                        }
                    }
                }).start();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called; executeBack starts a new DeviceActivity and finishes this one.
        executeBack();
    }

    /**
     * The MAC extra is added only when a device is known. finish() removes this screen after the
     * new one starts.
     */
    private void executeBack() {
        Intent intent = new Intent(this, DeviceActivity.class);
        if(fCurrentDevice != null) {
            intent.putExtra("macAddress", fCurrentDevice.macAddress);
        }
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    private void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Builds a new dialog on each call and replaces the field, so
                // dismissProgressDialog closes the latest one.
                fProgressDialog= new ProgressDialog(ChartCalendarActivity.this, R.style.ProgressDialogStyle);
                fProgressDialog.setCancelable(false);
                fProgressDialog.setTitle("CSV Export");
                final String pleaseWait = BluSensorPlatformApp.getInstance().getNLS(R.string.NLS_PLEASE_WAIT);
                fProgressDialog.setMessage(pleaseWait);
                fProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                fProgressDialog.show();
            }
        });
    }

    private void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both runnables pass through the UI queue in order, so the show always runs
                // before this dismiss.
                if(fProgressDialog!=null) {
                    fProgressDialog.dismiss();
                }
            }
        });
    }


    private void showErrorDialogExport() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder vAlertDialogBuilder = new AlertDialog.Builder(ChartCalendarActivity.this);
                vAlertDialogBuilder.setTitle(R.string.NLS_CSV_EXPORT_FAILED);
                vAlertDialogBuilder.setMessage(R.string.NLS_CSV_EXPORT_FAILED_DETAIL);
                vAlertDialogBuilder.setNegativeButton("OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface aDialog, int which) {
                        requestPermissions();
                        aDialog.cancel();
                    }
                });

                AlertDialog alertDialog = vAlertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Builds both dialogs once, in onCreate, so the show methods can reuse them later.
     */
    private void initDialogs() {
        fDialogNoMeasurements = new Dialog(this);
        fDialogNoMeasurements.setContentView(R.layout.dialog_logger_no_measurements);
        final Button vButtonOKNoMeasurements = (Button)fDialogNoMeasurements.findViewById(R.id.button_logger_no_measurements_ok);
        vButtonOKNoMeasurements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fDialogNoMeasurements.dismiss();
            }
        });

        fDialogNoCloudAvailable = new Dialog(this);
        fDialogNoCloudAvailable.setContentView(R.layout.dialog_cloud_upload_not_available);
        final Button vButtonOKNoCloudAvailable = (Button)fDialogNoCloudAvailable.findViewById(R.id.button_air_cloud_not_available_ok);
        vButtonOKNoCloudAvailable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fDialogNoCloudAvailable.dismiss();
            }
        });
    }

    /**
     * Uses runOnUiThread so it can be called from any thread.
     */
    private void showDialogNoMeasurements() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fDialogNoMeasurements.show();
            }
        });
    }

    private void showDialogNoCloudFeature() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fDialogNoCloudAvailable.show();
            }
        });
    }

    /**
     * The IoT layer may call this off the UI thread. Inside the runnable, markSensorAlarmsCalendar
     * runs on the UI thread and posts its marks once more.
     */
    @Override
    public void handleIOT_DeviceShadowTimeseries(final BluSensorDeviceShadowTimeseries aTimeseriesData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Results are matched against the month each view shows now, paged or not, and mark
                // every view that shows it.
                if(getMonthISO8601(fCalendarView2.getCurrentCalendar()).equals(aTimeseriesData.queryDateISO)) {
                    markSensorAlarmsCalendar(fCalendarView2, aTimeseriesData.deviceMeasurements);
                }
                if(getMonthISO8601(fCalendarView1.getCurrentCalendar()).equals(aTimeseriesData.queryDateISO)) {
                    markSensorAlarmsCalendar(fCalendarView1, aTimeseriesData.deviceMeasurements);
                }
            }
        });
    }

    /**
     * Single shadow updates are not used by this screen.
     */
    @Override
    public void handleIOT_DeviceShadow(final BluSensorDeviceShadow aShadowData) {}

}
