/*
 * Lists a device's sensors with their icons and sends the tapped sensor on to time selection.
 * onCreate resolves the device from the macAddress extra and fills a SensorListAdapter from the
 * plugin's sensors. It then attaches the click listeners. The tapped row's position becomes the
 * selectedSensor index used by the chart screens, so row order must match the plugin's sensor
 * array order. Back goes to the calendar screen.
 */
package com.valroren.blusensor.platform.ui.old;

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
import com.valroren.blusensor.platform.device.plugins.Sensor;
import com.valroren.blusensor.platform.ui.ChartCalendarActivity;
import com.valroren.blusensor.platform.ui.ChartTimeSelectionActivity;

import java.util.ArrayList;

public class ChartSensorSelectionActivity extends BluSensorActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
    private IBluSensorDeviceManager fDeviceManager;
    private BluSensorDevice fCurrentDevice;
    private SensorListAdapter fSensorListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_sensor_selection);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        fDeviceManager = getDeviceManager();
        // Without a macAddress extra no adapter is attached, so the list stays empty and no item
        // click can happen.
        if (getIntent().hasExtra("macAddress")) {
            String macAddress = (String) getIntent().getExtras().get("macAddress");
            fCurrentDevice = fDeviceManager.getKnownDevice(macAddress);

            // Precondition: the MAC address must belong to a known device, because the result is
            // dereferenced without a null check.
            getSupportActionBar().setTitle(fCurrentDevice.name);

            //Setup sensor list
            fSensorListAdapter = new SensorListAdapter();
            ListView listView = (ListView) findViewById(R.id.sensorSelectionList);
            listView.setAdapter(fSensorListAdapter);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);

            //Clear view
            fSensorListAdapter.clear();
            // Adds one row per plugin sensor in array order. addSensor skips repeated names, so a
            // duplicate name would shift later rows away from their sensor indices.
            for (Sensor sensor : fCurrentDevice.sensorPlugin.getPluginSensors()) {
                fSensorListAdapter.addSensor(sensor.name, sensor.icon);
            }
            //Update ListView
            fSensorListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_sensor_selection, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        executeBack();
    }

    /**
     * Back always leads to the calendar and finishes this screen; only the device's MAC address
     * is passed.
     */
    private void executeBack() {
        Intent goToCalendar = new Intent(this, ChartCalendarActivity.class);
        if (fCurrentDevice != null) {
            goToCalendar.putExtra("macAddress", fCurrentDevice.macAddress);
        }
        startActivity(goToCalendar);
        finish();
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                executeBack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only the device and the sensor position are passed on; the time range and date are
        // chosen on the next screen. This screen is not finished, so it stays on the back stack.
        Intent timeSelection = new Intent(this, ChartTimeSelectionActivity.class);
        timeSelection.putExtra("macAddress", fCurrentDevice.macAddress);
        timeSelection.putExtra("selectedSensor", position);
        startActivity(timeSelection);
        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Returning false leaves the long press unconsumed, so it has no effect here.
        return false;
    }

    //Listadapter
    private class SensorListAdapter extends BaseAdapter {
        /**
         * Parallel to fSensorIcons: a name and its icon share the same index, which getView relies
         * on.
         */
        private ArrayList<String> fSensors;
        private ArrayList<Integer> fSensorIcons;
        private LayoutInflater mInflator;

        public SensorListAdapter() {
            super();
            fSensors = new ArrayList<String>();
            fSensorIcons = new ArrayList<>();
            mInflator = ChartSensorSelectionActivity.this.getLayoutInflater();
        }

        /**
         * Appends the name and the icon together, or neither when the name is already listed, so
         * the two lists keep the same length.
         */
        public void addSensor(String sensorName, int sensorIconID) {
            if (!fSensors.contains(sensorName)) {
                fSensors.add(sensorName);
                fSensorIcons.add(new Integer(sensorIconID));
            }
        }

        /**
         * Pairs names and icons by array index. Precondition: sensorIconIDs must be at least as
         * long as sensorNames, or adding a new name throws ArrayIndexOutOfBoundsException.
         */
        public void addSensors(String[] sensorNames, int[] sensorIconIDs) {
            for (int i = 0; i < sensorNames.length; i++) {
                String sensorName = sensorNames[i];
                if (!fSensors.contains(sensorName)) {
                    fSensors.add(sensorName);
                    fSensorIcons.add(new Integer(sensorIconIDs[i]));
                }
            }
        }

        public String getSensor(int positon) {
            return fSensors.get(positon);
        }

        public void removeSensor(int position) {
            fSensors.remove(position);
        }

        public void clear() {
            fSensors.clear();
        }

        @Override
        public int getCount() {
            // The row count comes from the name list only.
            return fSensors.size();
        }

        @Override
        public Object getItem(int position) {
            return fSensors.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row through the ViewHolder stored in its tag, and inflates a new row
         * only when none is given.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_sensor, null);
                viewHolder = new ViewHolder();
                viewHolder.sensorName = (TextView) view.findViewById(R.id.textViewSensorName);
                viewHolder.sensorIcon = (ImageView) view.findViewById(R.id.imageViewSensorIcon);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            //Load values
            String sensorName = fSensors.get(position);
            // Read at the same position as the name, so the two lists must be aligned.
            Integer sensorIcon = fSensorIcons.get(position);

            viewHolder.sensorName.setText(sensorName);
            viewHolder.sensorIcon.setImageResource(sensorIcon);

            return view;
        }
    }

    //ViewHolder for listview
    static class ViewHolder {
        /**
         * Caches the row's child views so a reused row skips findViewById.
         */
        TextView sensorName;
        ImageView sensorIcon;
    }
}
