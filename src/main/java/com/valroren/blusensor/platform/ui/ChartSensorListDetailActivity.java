/*
 * Shows one stored measurement in detail, as a list of labelled values above a map. onCreate reads
 * the intent extras and builds fList: fixed GPS, Date and Time rows first, then one row per plugin
 * sensor. It attaches fList to the inner adapter and asks for the map asynchronously. When the map
 * is ready, onMapReady puts a marker at the parsed GPS position. The up button and the back key
 * both go through executeBack, which restarts the list screen with the time range and date it was
 * opened with.
 */
package com.valroren.blusensor.platform.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.plugins.Sensor;
import com.valroren.blusensor.platform.tools.DateTools;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

public class ChartSensorListDetailActivity extends BluSensorActivity
        implements OnMapReadyCallback {
    private SensorValuesDetailsListAdapter fListAdapter;
    BluSensorDevice fCurrentDevice;
    ArrayList<String> fSensorValues = new ArrayList<String>(5);
    /**
     * Rows in display order. The first three are GPS, Date and Time; sensor rows follow only when
     * the device is known. fList is filled once in onCreate before the adapter is attached, and
     * after that it is only read.
     */
    ArrayList<SensorMeasurementDetail> fList = new ArrayList<SensorMeasurementDetail>(8);
    String fGpsString;
    Date fSelectedDate;
    String fMeasurementTimestamp;
    int fSelectedTimeRange;

    /**
     * One list row, holding a label and an already formatted text value.
     */
    class SensorMeasurementDetail {
        public String detailName;
        public String detailValue;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart_sensor_list_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Assumes the launching intent carries extras. selectedDate arrives as milliseconds and is
        // passed back unchanged by executeBack.
        fSelectedTimeRange = getIntent().getExtras().getInt("selectedTimeRange");
        fSelectedDate = new Date(getIntent().getExtras().getLong("selectedDate"));
        fGpsString = getIntent().getExtras().getString("gpsString");
        fMeasurementTimestamp = getIntent().getExtras().getString("measurementTimestamp");
        String deviceId = (String) getIntent().getExtras().get("macAddress");
        fCurrentDevice = getDeviceManager().getKnownDevice(deviceId);
        SensorMeasurementDetail gps = new SensorMeasurementDetail();
        gps.detailName = "GPS";
        gps.detailValue = fGpsString;
        fList.add(gps);
        SensorMeasurementDetail dateDisplay = new SensorMeasurementDetail();
        dateDisplay.detailName = "Date";
        // The same timestamp string is parsed twice, once for the day text and once for the short
        // time text.
        dateDisplay.detailValue = DateTools.formatDisplayDayFromDate(DateTools.dateFromString(fMeasurementTimestamp));
        fList.add(dateDisplay);
        SensorMeasurementDetail timeDisplay = new SensorMeasurementDetail();
        timeDisplay.detailName = "Time";
        timeDisplay.detailValue = DateTools.formatDisplayTimeShortFromDate(DateTools.dateFromString(fMeasurementTimestamp));
        fList.add(timeDisplay);
        // For an unknown MAC address there is no title and no sensor rows, so the list shows only
        // the three fixed rows.
        if (fCurrentDevice != null) {
            setTitle(fCurrentDevice.name);
            String measurementValues = getIntent().getExtras().getString("measurementValues");
            // StringTokenizer drops empty tokens. "21.5;;40" yields two values, so a value after a
            // gap moves up one sensor position.
            StringTokenizer listOfValues = new StringTokenizer(measurementValues, ";");
            Sensor[] sensorList = fCurrentDevice.sensorPlugin.getPluginSensors();
            while (listOfValues.hasMoreTokens()) {
                fSensorValues.add(listOfValues.nextToken());
            }
            int index;
            // Values are paired with sensors by position. With three sensors and "21.5;40", the
            // third row gets "--". Values beyond the sensor count are ignored.
            for (index = 0; index < sensorList.length; index++) {
                SensorMeasurementDetail smDetail = new SensorMeasurementDetail();
                smDetail.detailName = sensorList[index].name;
                if (index < fSensorValues.size()) {
                    smDetail.detailValue = fSensorValues.get(index);
                } else {
                    smDetail.detailValue = "--";
                }
                fList.add(smDetail);
            }
        }
        fListAdapter = new SensorValuesDetailsListAdapter();
        ListView listView = (ListView) findViewById(R.id.sensorValueListDetails);
        listView.setAdapter(fListAdapter);
        fListAdapter.notifyDataSetChanged();
        MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
        // The map loads asynchronously, and onMapReady on this activity is called once it is
        // available.
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home arrow is handled exactly like the back key.
        switch(item.getItemId()) {
            case android.R.id.home:
                executeBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        executeBack();
    }

    /**
     * Starts the list screen explicitly and finishes, and passes back device (if known), time
     * range and date (as millis) so it can rebuild the same selection.
     */
    private void executeBack() {
        Intent returnIntent = new Intent(this, ChartSensorListActivity.class);
        if (fCurrentDevice != null) {
            returnIntent.putExtra("macAddress", fCurrentDevice.macAddress);
        }
        returnIntent.putExtra("selectedTimeRange", fSelectedTimeRange);
        returnIntent.putExtra("selectedDate", fSelectedDate.getTime());
        startActivity(returnIntent);
        finish();
        // Called after finish so the return uses the slide animation instead of the default
        // transition.
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    // ===> Map handling
    @Override public void onMapReady(GoogleMap googleMap) {
        double latitude;
        double longitude;

        if (fGpsString != null) {
            // expected format: "latitude,longitude"
            StringTokenizer listOfValues = new StringTokenizer(fGpsString, ",");
            // A marker is placed only for exactly two comma-separated parts; "48.1,11.5" gives
            // latitude 48.1 and longitude 11.5. Any other count leaves the map unpositioned. A
            // non-numeric part makes new Double throw NumberFormatException.
            if (listOfValues.countTokens() == 2) {
                latitude = new Double(listOfValues.nextToken()).doubleValue();
                longitude = new Double(listOfValues.nextToken()).doubleValue();

                LatLng pos = new LatLng(latitude, longitude);

                // The marker title is null when the device is unknown.
                Marker marker = googleMap.addMarker(new MarkerOptions().position(pos).title(fCurrentDevice != null ? fCurrentDevice.name : null));
                marker.setVisible(true);
                // Opens the title bubble immediately instead of waiting for a tap.
                marker.showInfoWindow();

                // Centres the camera on the marker at zoom level 10, without animation.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 10));
            }
        }
    }
    // <=== Map handling

    // ----------------------------------------------------------------------------------
    // Adapter for holding the measurement details.
    private class SensorValuesDetailsListAdapter extends BaseAdapter {
        /**
         * The adapter has no data of its own: it reads the activity's fList directly, and the row
         * position serves as the item id.
         */
        private LayoutInflater   mInflator;

        public SensorValuesDetailsListAdapter() {
            super();
            mInflator = ChartSensorListDetailActivity.this.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return fList.size();
        }

        @Override
        public Object getItem(int i) {
            return fList.get(i);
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
                // Inflated without a parent; the ListView attaches the row itself.
                view = mInflator.inflate(R.layout.listitem_sensor_value_detail, null);
                viewHolder = new ViewHolder();
                viewHolder.sensorDetailName = (TextView) view.findViewById(R.id.textViewSensorDetailName);
                viewHolder.sensorDetailValue = (TextView) view.findViewById(R.id.textViewSensorDetailValue);
                // The holder is stored in the view's tag so that recycled rows skip the
                // findViewById lookups.
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.sensorDetailName.setText(fList.get(i).detailName);
            viewHolder.sensorDetailValue.setText(fList.get(i).detailValue);
            return view;
        }
    }

    /**
     * Caches the two text views of one row for reuse through the view tag.
     */
    static class ViewHolder {
        TextView sensorDetailName;
        TextView sensorDetailValue;
    }
}
