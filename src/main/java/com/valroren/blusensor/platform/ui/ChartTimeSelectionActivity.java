/*
 * Lets the user pick a day, month or year for which to chart one sensor, or the combined view, of
 * a device. onCreate resolves the device from the MAC extra, sets the title and icon from the
 * selectedSensor extra, and fills the list through showAvailableDays, showAvailableMonths or
 * showAvailableYears. Each of these stores raw date keys in fAvailableDates, records
 * fCurrentTimeRange, and hands display strings to showRangesInList. For IoT devices the keys are
 * generated backwards from the current date; otherwise they come from the database in reversed
 * order. A click sends the raw key at the clicked position to a chart screen, and back returns to
 * sensor selection.
 */
package com.valroren.blusensor.platform.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManager;
import com.valroren.blusensor.platform.tools.DateTools;
import com.valroren.blusensor.platform.ui.old.ChartBarsHorizontalActivity;
import com.valroren.blusensor.platform.ui.old.ChartLinesActivity;
import com.valroren.blusensor.platform.ui.old.ChartSensorSelectionActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ChartTimeSelectionActivity extends BluSensorActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private IBluSensorDeviceManager fDeviceManager;
    private BluSensorDevice fCurrentDevice;
    private TimeRangeListAdapter fTimeRageListAdapter;
    /**
     * Raw date keys for the current range; onItemClick reads this list by the clicked row
     * position.
     */
    private ArrayList<String> fAvailableDates;
    private int fSelectedSensor;
    /**
     * Drawable resource shown in every row. It stays 0 when no selectedSensor extra was given.
     */
    private int fSelectedSensorIcon;
    /**
     * One of the TIME_RANGE values. It is set by each show method and later decides which chart
     * screen opens and what is passed on as selectedTimeRange.
     */
    private int fCurrentTimeRange;

    // possible time ranges
    public static final int TIME_RANGE_DAYS = 0;
    /**
     * These values travel between screens as the selectedTimeRange extra.
     */
    public static final int TIME_RANGE_MONTHS = 1;
    public static final int TIME_RANGE_YEARS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_time_selection);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        fDeviceManager = getDeviceManager();
        // Without a macAddress extra no device, adapter or listeners are set up, and the list
        // stays empty.
        if (getIntent().hasExtra("macAddress")) {
            String deviceId = (String) getIntent().getExtras().get("macAddress");
            fCurrentDevice = fDeviceManager.getKnownDevice(deviceId);
            fTimeRageListAdapter = new TimeRangeListAdapter();
            final ListView listView = (ListView) findViewById(R.id.sensorSelectionList);
            listView.setAdapter(fTimeRageListAdapter);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
            // update icon and title
            if (getIntent().hasExtra("selectedSensor")) {
                fSelectedSensor = getIntent().getExtras().getInt("selectedSensor");
                // combined sensors selected
                if (fSelectedSensor >= fCurrentDevice.sensorPlugin.getSensorNames().length) {
                    getSupportActionBar().setTitle(R.string.NLS_SENSOR_COMBINED);
                    fSelectedSensorIcon = R.drawable.ic_timeline_color_primary_24dp;
                } else {
                    getSupportActionBar().setTitle(fCurrentDevice.sensorPlugin.getSensorNames()[fSelectedSensor]);
                    fSelectedSensorIcon = fCurrentDevice.sensorPlugin.getPluginSensors()[fSelectedSensor].icon;
                }
            }
            // show selected items if exists else show days
            if (getIntent().hasExtra("selectedTimeRange")) {
                fCurrentTimeRange = getIntent().getExtras().getInt("selectedTimeRange");
                if (fCurrentTimeRange == TIME_RANGE_DAYS) {
                    showAvailableDays();
                } else if (fCurrentTimeRange == TIME_RANGE_MONTHS) {
                    showAvailableMonths();
                } else if (fCurrentTimeRange == TIME_RANGE_YEARS) {
                    showAvailableYears();
                }
            } else {
                showAvailableDays();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_time_selection, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public void onBackPressed() {
        executeBack();
    }

    /**
     * Restarts sensor selection explicitly and passes only the device MAC address, which is all
     * that screen is given here.
     */
    private void executeBack() {
        Intent i = new Intent(this, ChartSensorSelectionActivity.class);
        if (fCurrentDevice != null) {
            i.putExtra("macAddress", fCurrentDevice.macAddress);
        }
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                executeBack();
                return true;
            case R.id.nav_time_days:
                showAvailableDays();
                return true;
            case R.id.nav_time_month:
                showAvailableMonths();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showAvailableDays() {
        ArrayList<String> availableTimes;
        ArrayList<String> niceFormattedDays;
        // IoT devices get 90 generated day keys (today plus the 89 days before it), newest first,
        // without any database lookup.
        if (fCurrentDevice.isDeviceIOT()) {
            // first create a empty list
            availableTimes = new ArrayList<String>(1);
            // Today
            GregorianCalendar cal = new GregorianCalendar();
            // Uses the device's local time zone, so "today" and each day boundary follow local
            // time.
            cal.setTimeZone(TimeZone.getDefault());
            cal.setTime(new Date());
            availableTimes.add(DateTools.stringFromDate(cal.getTime(), DateTools.DATE_FORMAT_ISO8601_DAY));
            // Yesterdays
            for (int index = 0; index < 89; index++) {
                // Stepping back one day at a time; rollover into the previous month or year is
                // handled by the calendar.
                cal.add(Calendar.DATE, -1);
                availableTimes.add(DateTools.stringFromDate(cal.getTime(), DateTools.DATE_FORMAT_ISO8601_DAY));
            }
            fAvailableDates = availableTimes;
        }
        // stored days in database
        else {
            // Database days are reversed, so they appear in the opposite order to the one the
            // query returns.
            availableTimes = getDatabase().findDays(fCurrentDevice.macAddress);
            Collections.reverse(availableTimes);
            fAvailableDates = availableTimes;
        }

        // build UI day's list
        niceFormattedDays = new ArrayList<String>(availableTimes.size());
        // Each display string is built at the same index as its raw key, so row i shows the text
        // for fAvailableDates entry i.
        for (int index = 0; index < availableTimes.size(); index++) {
            niceFormattedDays.add(DateTools.formatDisplayDayMonthName(availableTimes.get(index)));
        }
        // The range is recorded before the list refresh, so a click afterwards uses the matching
        // chart type.
        fCurrentTimeRange = TIME_RANGE_DAYS;
        showRangesInList(niceFormattedDays);
    }

    private void showAvailableMonths() {
        ArrayList<String> availableTimes;
        ArrayList<String> niceFormattedMonth;
        if (fCurrentDevice.isDeviceIOT()) {
            // first create a empty list
            availableTimes = new ArrayList<String>(1);
            // Today
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeZone(TimeZone.getDefault());
            cal.setTime(new Date());
            availableTimes.add(DateTools.stringFromDate(cal.getTime(), DateTools.DATE_FORMAT_ISO8601_MONTH));
            // Yesterdays
            for (int index = 0; index < 11; index++) {
                // Twelve month keys in total: the current month plus the 11 before it, newest
                // first.
                cal.add(Calendar.MONTH, -1);
                availableTimes.add(DateTools.stringFromDate(cal.getTime(), DateTools.DATE_FORMAT_ISO8601_MONTH));
            }
            fAvailableDates = availableTimes;
        }
        // stored months in database
        else {
            availableTimes = getDatabase().findMonths(fCurrentDevice.macAddress);
            Collections.reverse(availableTimes);
            fAvailableDates = availableTimes;
        }

        // build UI month's list
        niceFormattedMonth = new ArrayList<String>(availableTimes.size());
        for (int index = 0; index < availableTimes.size(); index++) {
            niceFormattedMonth.add(DateTools.formatDisplayMonth(availableTimes.get(index)));
        }
        fCurrentTimeRange = TIME_RANGE_MONTHS;
        showRangesInList(niceFormattedMonth);
    }

    private void showAvailableYears() {
        ArrayList<String> availableTimes;
        if (fCurrentDevice.isDeviceIOT()) {
            // first create a empty list
            availableTimes = new ArrayList<String>(1);
            // only current year
            availableTimes.add(DateTools.stringFromDate(new Date(), DateTools.DATE_FORMAT_ISO8601_YEAR));
            fAvailableDates = availableTimes;
        }
        // stored years in database
        else {
            availableTimes = getDatabase().findYears(fCurrentDevice.macAddress);
            Collections.reverse(availableTimes);
            fAvailableDates = availableTimes;
        }

        fCurrentTimeRange = TIME_RANGE_YEARS;
        // Year keys are shown as they are, without a display-formatting step.
        showRangesInList(fAvailableDates);
    }

    private void showRangesInList(ArrayList<String> listContent) {
        // The adapter is cleared first; otherwise its duplicate check would keep the previous
        // range's entries mixed in.
        fTimeRageListAdapter.clear();
        fTimeRageListAdapter.addTimeRanges(listContent);
        fTimeRageListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent chartIntent;

        // Years open the horizontal bar chart; days and months open the lines chart.
        if (fCurrentTimeRange == ChartTimeSelectionActivity.TIME_RANGE_YEARS) {
            chartIntent = new Intent(this, ChartBarsHorizontalActivity.class);
        } else {
            chartIntent = new Intent(this, ChartLinesActivity.class);
        }
        // add extras
        chartIntent.putExtra("macAddress", fCurrentDevice.macAddress);
        chartIntent.putExtra("selectedSensor", fSelectedSensor);
        chartIntent.putExtra("selectedTimeRange", fCurrentTimeRange);
        // Passes the raw key string of the clicked row, not its display text.
        chartIntent.putExtra("selectedDate", fAvailableDates.get(i));

        startActivity(chartIntent);
        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Returning false leaves the long press unconsumed, so the list does its normal handling.
        return false;
    }

    // ----------------------------------------------------------------------------------
    // Adapter for holding time items.
    private class TimeRangeListAdapter extends BaseAdapter {
        /**
         * The display strings shown in the list, kept in insertion order without duplicates.
         */
        private ArrayList<String> fTimeRanges;
        private LayoutInflater mInflator;

        public TimeRangeListAdapter() {
            super();
            fTimeRanges = new ArrayList<String>();
            mInflator = ChartTimeSelectionActivity.this.getLayoutInflater();
        }

        public void addTimeRange(String aTimeRange) {
            // Adding a string that is already present is ignored.
            if (!fTimeRanges.contains(aTimeRange)) {
                fTimeRanges.add(aTimeRange);
            }
        }

        /**
         * Applies the same duplicate check in list order; ["a","b","a"] leaves ["a","b"].
         */
        public void addTimeRanges(ArrayList<String> listContent) {
            for (int i = 0; i < listContent.size(); i++) {
                String toAdd = listContent.get(i);
                if (!fTimeRanges.contains(toAdd)) {
                    fTimeRanges.add(toAdd);
                }
            }
        }

        public String getTimeRage(int position) {
            return fTimeRanges.get(position);
        }

        public void removeTimeRange(int position) {
            fTimeRanges.remove(position);
        }

        public void clear() {
            fTimeRanges.clear();
        }

        @Override
        public int getCount() {
            return fTimeRanges.size();
        }

        @Override
        public Object getItem(int i) {
            return fTimeRanges.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_time, null);
                viewHolder = new ViewHolder();
                viewHolder.timeRangeName = (TextView) view.findViewById(R.id.textViewTimeInterval);
                viewHolder.sensorIcon = (ImageView) view.findViewById(R.id.imageViewSensorIcon);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            String timeRange = fTimeRanges.get(i);
            viewHolder.timeRangeName.setText(timeRange);
            // Every row shows the same icon, the one chosen for the selected sensor in onCreate.
            viewHolder.sensorIcon.setImageResource(fSelectedSensorIcon);

            return view;
        }
    }

    /**
     * Caches a row's text and icon views for reuse through the view tag.
     */
    static class ViewHolder {
        TextView timeRangeName;
        ImageView sensorIcon;
    }
}
