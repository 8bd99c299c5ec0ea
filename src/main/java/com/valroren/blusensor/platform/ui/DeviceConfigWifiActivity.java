/*
 * Lets the user point a known device at a Wi-Fi network or turn its Wi-Fi off. onCreate finds the
 * device from the "macAddress" extra, colours a status banner from the device's Wi-Fi mode and
 * connection state, and builds the rows the inner adapter draws. The rows are a Wi-Fi-off entry,
 * the device's stored SSID, the phone's current SSID when it differs, and a manual-input entry
 * last. onItemClick picks a dialog by row position. Confirming a dialog passes the settings to the
 * device and then shows a dialog whose OK reboots it and calls executeBackToDeviceList.
 * fDialogConfirm holds whichever input or disable dialog was built last, so its cancel button can
 * close it.
 */
package com.valroren.blusensor.platform.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManager;
import com.valroren.blusensor.platform.tools.WifiTools;

import java.util.ArrayList;

public class DeviceConfigWifiActivity extends BluSensorActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener  {
    /**
     * Row order is what onItemClick depends on: index 0 is Wi-Fi off, the last index is manual
     * input, and any rows between are SSIDs. The capacity of 10 only sizes the initial array.
     */
    private ArrayList<WifiInfo> fDeviceConfigWifis = new ArrayList<>(10);
    private DeviceConfigWifiListAdapter fDeviceConfigWifiListAdapter;
    private ListView fDeviceConfigWifiListView;
    private BluSensorDevice fCurrentDevice;
    /**
     * Holds the most recently built input or disable dialog; both cancel buttons close the dialog
     * through this field.
     */
    private Dialog fDialogConfirm;
    private IBluSensorDeviceManager fDeviceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_config_wifi);

        // The adapter reads fDeviceConfigWifis directly instead of copying it, so rows added
        // further down in onCreate are the ones the list shows.
        fDeviceConfigWifiListAdapter = new DeviceConfigWifiListAdapter();
        fDeviceConfigWifiListView = (ListView)findViewById(R.id.listViewDeviceConfigWifi);
        fDeviceConfigWifiListView.setAdapter(fDeviceConfigWifiListAdapter);
        fDeviceConfigWifiListView.setOnItemClickListener(this);
        fDeviceConfigWifiListView.setOnItemLongClickListener(this);

        if (getIntent().hasExtra("macAddress")) {
            final Bundle extras = getIntent().getExtras();
            final String macAddress = (String) extras.get("macAddress");
            // The device is looked up through the app singleton's device manager. A missing extra
            // or unknown device leaves the list empty and the banner untouched.
            fCurrentDevice = getApp().getDeviceManager().getKnownDevice(macAddress);

            if (fCurrentDevice != null) {
                getSupportActionBar().setTitle(fCurrentDevice.name);

                TextView textViewStatus = (TextView) findViewById(R.id.textViewDeviceConfigWifiStatus);
                ImageView imageViewStatusBackground = (ImageView)findViewById(R.id.imageViewDeviceConfigWifiBackgroundOverlay);
                ImageView imageViewStatus = (ImageView)findViewById(R.id.imageViewDeviceConfigWifiStatus);
                // With Wi-Fi disabled the banner is red with the Wi-Fi-off text and no status
                // icon, and the connection state is not consulted.
                if (fCurrentDevice.wifiMode == BluSensorDevice.WIFI_DISABLED) {
                    imageViewStatusBackground.setImageResource(R.drawable.sensor_view_red);
                    textViewStatus.setText(getNLS(R.string.NLS_WIFI_OFF));
                    imageViewStatus.setVisibility(View.INVISIBLE);
                }
                else {
                    textViewStatus.setText(fCurrentDevice.getStatusCodeConnectionNLS());
                    // Every enabled case shows the device's connection status text. The five error
                    // states (Wi-Fi auth, SSID, general Wi-Fi, IoT connect, IoT subscribe) add a
                    // red background with the icon, the two connecting states use gray, and any
                    // other state uses blue.
                    if (fCurrentDevice.deviceStateConnection == BluSensorDevice.STATE_CONNECTIVITY_WIFI_CONNECTING_ERROR_AUTH ||
                        fCurrentDevice.deviceStateConnection == BluSensorDevice.STATE_CONNECTIVITY_WIFI_CONNECTING_ERROR_SSID ||
                        fCurrentDevice.deviceStateConnection == BluSensorDevice.STATE_CONNECTIVITY_WIFI_CONNECTING_ERROR ||
                        fCurrentDevice.deviceStateConnection == BluSensorDevice.STATE_CONNECTIVITY_IOT_BLUSENSOR_CONNECTING_ERROR ||
                        fCurrentDevice.deviceStateConnection == BluSensorDevice.STATE_CONNECTIVITY_IOT_BLUSENSOR_SUBSCRIBE_ERROR) {
                        imageViewStatusBackground.setImageResource(R.drawable.sensor_view_red);
                        imageViewStatus.setVisibility(View.VISIBLE);
                    }
                    else if (fCurrentDevice.deviceStateConnection == BluSensorDevice.STATE_CONNECTIVITY_IOT_BLUSENSOR_CONNECTING ||
                             fCurrentDevice.deviceStateConnection == BluSensorDevice.STATE_CONNECTIVITY_WIFI_CONNECTING) {
                        imageViewStatusBackground.setImageResource(R.drawable.sensor_view_gray_disconnected);
                        imageViewStatus.setVisibility(View.INVISIBLE);
                    }
                    else {
                        imageViewStatusBackground.setImageResource(R.drawable.sensor_view_blue_overlay);
                        imageViewStatus.setVisibility(View.INVISIBLE);
                    }
                }

                // The Wi-Fi-off row always goes first because onItemClick sends position 0 to the
                // disable dialog.
                WifiInfo wifiInfo = new WifiInfo();
                wifiInfo.name = getNLS(R.string.NLS_DEVICE_WIFI_OFF);
                wifiInfo.icon = R.drawable.ic_baseline_wifi_off_24;
                fDeviceConfigWifis.add(wifiInfo);

                // The stored SSID row is marked configured, which makes the adapter show its
                // selection icon.
                if (fCurrentDevice.wifiSSID != null && fCurrentDevice.wifiSSID.length() > 0) {
                    wifiInfo = new WifiInfo();
                    wifiInfo.name = fCurrentDevice.wifiSSID;
                    wifiInfo.icon = R.drawable.ic_baseline_wifi_24;
                    if (fCurrentDevice.wifiMode == BluSensorDevice.WIFI_ENABLED) {
                        wifiInfo.configued = true;
                    }
                    else {
                        wifiInfo.configued = true;
                    }
                    fDeviceConfigWifis.add(wifiInfo);
                }
                // The phone's SSID is added only when it is known and differs from the stored one.
                // For example, stored "Home" with the phone on "Home" gives one row, not two. A
                // null stored SSID never equals a real name, so the phone's SSID is added.
                final String currentWifiSsid = WifiTools.getCurrentWifiSSID(this);
                if (currentWifiSsid != null && !currentWifiSsid.equals(fCurrentDevice.wifiSSID)) {
                    wifiInfo = new WifiInfo();
                    wifiInfo.name = currentWifiSsid;
                    wifiInfo.icon = R.drawable.ic_baseline_wifi_24;
                    fDeviceConfigWifis.add(wifiInfo);
                }

                // The manual row always goes last; with no stored or phone SSID the list has just
                // two rows, off and manual.
                wifiInfo = new WifiInfo();
                wifiInfo.name = getNLS(R.string.NLS_DEVICE_WIFI_SSID_MANUAL_INPUT);
                wifiInfo.icon = R.drawable.ic_baseline_wifi_24;
                fDeviceConfigWifis.add(wifiInfo);
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Example with four rows (off, stored, phone, manual): position 0 opens the disable
        // dialog, position 3 opens a blank input, and position 1 or 2 prefills that SSID. With two
        // rows, position 1 is the manual entry.
        if (position == 0) {
            showDialogDisableWifi();
        }
        else if (position == fDeviceConfigWifis.size() - 1) {
            showDialogInputWifi("");
        }
        else {
            WifiInfo wifiInfo = fDeviceConfigWifis.get(position);
            showDialogInputWifi(wifiInfo.name);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false reports the long press as not handled, so this screen takes no
        // long-press action.
        return false;
    }

    /**
     * Builds the SSID/password dialog with the SSID prefilled. Saving passes both typed strings as
     * entered, sets the mode to enabled, and then shows the reboot dialog, in that order.
     */
    private void showDialogInputWifi(final String wifiSsid) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(fCurrentDevice.name);
        builder.setMessage(R.string.NLS_DEVICE_WIFI_REBOOT_INFO);

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_baseline_wifi_24);
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.colorPrimary));
        builder.setIcon(drawable);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_user_input, null);
        final EditText userInput0 =  dialogView.findViewById(R.id.editTextUserInput0);
        final EditText userInput1 =  dialogView.findViewById(R.id.editTextUserInput1);
        userInput0.setText(wifiSsid);
        userInput0.setHint("Wi-Fi Name");
        // The transformation only masks the password on screen; getText still returns the typed
        // characters for configureWifi.
        userInput1.setTransformationMethod(PasswordTransformationMethod.getInstance());
        userInput1.setHint("Wi-Fi Password");

        builder.setView(dialogView);

        builder.setPositiveButton(R.string.NLS_SAVE_AND_REBOOT, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (fCurrentDevice != null) {
                    fCurrentDevice.configureWifi(userInput0.getText().toString(), userInput1.getText().toString());
                    fCurrentDevice.configureWifiMode(BluSensorDevice.WIFI_ENABLED);
                    showConfigRunningDialog();
                }
            }
        });

        builder.setNegativeButton(R.string.NLS_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fDialogConfirm.cancel();
            }
        });

        fDialogConfirm = builder.create();
        fDialogConfirm.show();
    }

    /**
     * Confirming only sets the mode to disabled; this screen does not clear the stored SSID, so it
     * still appears as a row next time.
     */
    private void showDialogDisableWifi() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(fCurrentDevice.name);
        builder.setMessage(R.string.NLS_DEVICE_WIFI_DISABLE_CONFIRMATION);

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_baseline_wifi_off_24);
        DrawableCompat.setTint(drawable,
                ContextCompat.getColor(this, R.color.colorPrimary));
        builder.setIcon(drawable);

        builder.setPositiveButton(R.string.NLS_SAVE_AND_REBOOT, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (fCurrentDevice != null) {
                    fCurrentDevice.configureWifiMode(BluSensorDevice.WIFI_DISABLED);
                    showConfigRunningDialog();
                }
            }
        });

        builder.setNegativeButton(R.string.NLS_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fDialogConfirm.cancel();
            }
        });

        fDialogConfirm = builder.create();
        fDialogConfirm.show();
    }

    @Override
    public void onBackPressed() {
        executeBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                executeBack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void executeBack() {
        Intent activityIntent = null;
        // device type 14 has its own detail screen
        if (fCurrentDevice != null && fCurrentDevice.deviceType == BluSensorDevice.DEVICE_TYPE_IR_ARRAY) {
            activityIntent = new Intent(this, DeviceActivityIRCAM.class);
        }
        else {
            activityIntent = new Intent(this, DeviceActivity.class);
        }
        // The MAC address lets the detail screen reload the device; it is left out only when no
        // device was found.
        if (fCurrentDevice != null) activityIntent.putExtra("macAddress", fCurrentDevice.macAddress);
        startActivity(activityIntent);
        this.overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    /**
     * The reboot waits for OK, so the configure calls made before this dialog reach the device
     * before it restarts.
     */
    private void showConfigRunningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.NLS_DEVICE_CONFIG_STARTED);
        builder.setMessage(R.string.NLS_PRESS_OK_CONTINUE);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                fCurrentDevice.rebootDevice();
                executeBackToDeviceList();
            }});
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Every device lookup in this activity goes through this shared app instance.
     */
    private BluSensorPlatformApp getApp() {
        return BluSensorPlatformApp.getInstance();
    }

    /**
     * Draws fDeviceConfigWifis row by row; each item id is simply the row position.
     */
    private class DeviceConfigWifiListAdapter extends BaseAdapter {
        private LayoutInflater mInflator;

        public DeviceConfigWifiListAdapter() {
            super();
            mInflator = DeviceConfigWifiActivity.this.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return fDeviceConfigWifis.size();
        }

        @Override
        public Object getItem(int i) {
            return fDeviceConfigWifis.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled row view reuses the child views cached in its tag, so each view is
            // inflated and searched only once.
            if (convertView == null) {
                convertView = mInflator.inflate(R.layout.listitem_device_wifi, null);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView)convertView.findViewById(R.id.imageViewWifiIcon);
                viewHolder.name = (TextView)convertView.findViewById(R.id.textViewWifiName);
                viewHolder.selectedIcon = (ImageView)convertView.findViewById(R.id.imageViewWifiSelection);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            WifiInfo wifiInfo = fDeviceConfigWifis.get(position);
            viewHolder.icon.setImageResource(wifiInfo.icon);
            viewHolder.name.setText(wifiInfo.name);
            // Both branches set the visibility because a recycled view may still show the
            // selection icon from an earlier row.
            if (wifiInfo.configued) {
                viewHolder.selectedIcon.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.selectedIcon.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

    /**
     * One list row: the display text, a drawable resource id for its icon, and whether to show the
     * selection mark.
     */
    class WifiInfo {
        String name;
        int icon;
        boolean configued;
    }

    static class ViewHolder {
        TextView name;
        ImageView icon;
        ImageView selectedIcon;
    }

}
