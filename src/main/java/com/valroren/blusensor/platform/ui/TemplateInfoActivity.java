/*
 * Shows a ListView backed by an inner adapter over a list of devices, reusing row views through a
 * holder that caches their child views. The device named by the "macAddress" extra is looked up in
 * the device manager and kept in fCurrentDevice. Both the back key and the action-bar home button
 * go through executeBack. It opens the IR camera device screen or the general device screen,
 * passing the same address on, with a slide transition.
 */
package com.valroren.blusensor.platform.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManager;

import java.util.ArrayList;

/**
 * Template activity that shows a list of device info entries.
 */
public class TemplateInfoActivity extends BluSensorActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Created in onCreate and set as the list's adapter; it holds the rows that are shown.
     */
    private DeviceInfoListAdapter fDeviceInfoListAdapter;
    private ListView fDeviceInfoListView;
    /**
     * Null when the intent carried no "macAddress" extra; executeBack checks for null before
     * reading it.
     */
    private BluSensorDevice fCurrentDevice;
    private IBluSensorDeviceManager fDeviceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);

        fDeviceInfoListAdapter = new DeviceInfoListAdapter();
        fDeviceInfoListView = (ListView) findViewById(R.id.listView);
        fDeviceInfoListView.setAdapter(fDeviceInfoListAdapter);
        fDeviceInfoListView.setOnItemClickListener(this);
        fDeviceInfoListView.setOnItemLongClickListener(this);

        // The extra is read with a String cast, so callers must put the address in as a String.
        if (getIntent().hasExtra("macAddress")){
            String macAddress = (String) getIntent().getExtras().get("macAddress");
            fCurrentDevice = getApp().getDeviceManager().getKnownDevice(macAddress);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to executeBack instead of super, so this activity is not finished here; the
        // device screen is started on top of it.
        executeBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The action-bar up arrow takes the same path as the back key.
            case android.R.id.home:
                executeBack();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void executeBack() {
        // different plugins can overwrite the device activity (14: IR camera)
        Intent intent;
        // The device type decides the target screen. Without a current device, the general device
        // activity is used.
        if (fCurrentDevice != null && fCurrentDevice.deviceType == BluSensorDevice.DEVICE_TYPE_IR_ARRAY) {
            intent = new Intent(this, DeviceActivityIRCAM.class);
        }else {
            intent = new Intent(this, DeviceActivity.class);
        }

        // With no current device, the target screen starts without an address extra.
        if (fCurrentDevice != null)
            intent.putExtra("macAddress", fCurrentDevice.macAddress);

        startActivity(intent);

        // This call must follow startActivity so the named enter and exit animations apply to the
        // transition just started.
        overridePendingTransition(R.anim.move_left_in_activity,R.anim.move_right_out_activity);
    }

    /**
     * Gives a progress bar the shared blue progress colour on a light grey background, with a
     * corner radius of 10.
     */
    private void styleProgressBar(RoundCornerProgressBar progressBar){
        progressBar.setProgressColor(getResources().getColor(R.color.colorBlue));
        progressBar.setProgressBackgroundColor(getResources().getColor(R.color.colorGreyLight));
        progressBar.setRadius(10);
    }

    private BluSensorPlatformApp getApp() {
        return BluSensorPlatformApp.getInstance();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    /**
     * Returning false marks the long press as not consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        return false;
    }

    /**
     * Keeps the devices in an ArrayList that starts empty. getCount, getItem and getItemId read
     * from it, and the item id is just the row position.
     */
    private class DeviceInfoListAdapter extends BaseAdapter {
        private ArrayList<BluSensorDevice> fDevices;
        private LayoutInflater mInflator;

        public DeviceInfoListAdapter() {
            super();
            fDevices = new ArrayList<BluSensorDevice>();
            mInflator = TemplateInfoActivity.this.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return fDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return fDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A null convertView means no recycled row is available. The row layout is then
            // inflated, its child views are looked up once and stored in the tag, and later calls
            // reuse them from the tag.
            if (convertView == null) {
                convertView = mInflator.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceState = (ImageView) convertView.findViewById(R.id.imageViewDeviceStatus);
                viewHolder.deviceInfo = (TextView) convertView.findViewById(R.id.textViewDeviceInfo);
                viewHolder.deviceName = (TextView) convertView.findViewById(R.id.textViewDeviceName);
                viewHolder.sensorType = (ImageView) convertView.findViewById(R.id.imageViewSensorType);
                viewHolder.sensorValues = (TextView) convertView.findViewById(R.id.textViewSensorValues);
                viewHolder.deviceBateryImage = (ImageView)convertView.findViewById(R.id.imageViewBattery);
                viewHolder.deviceConnectionImage = (ImageView)convertView.findViewById(R.id.imageViewConnection1);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Only the sensor-type icon is bound here, taken from the device's sensor plugin. The
            // other holder views keep whatever the layout or an earlier use left in them.
            BluSensorDevice device = fDevices.get(position);
            viewHolder.sensorType.setImageResource(device.sensorPlugin.getPluginIcon());

            return convertView;
        }
    }

    /**
     * Declared static so it holds no reference to the activity; one instance is attached as the
     * tag of each inflated row.
     */
    static class ViewHolder {
        ImageView deviceState;
        TextView deviceInfo;
        TextView deviceName; // name of the device
        ImageView sensorType;
        TextView sensorValues;
        ImageView deviceBateryImage;
        ImageView deviceConnectionImage;
    }



}
