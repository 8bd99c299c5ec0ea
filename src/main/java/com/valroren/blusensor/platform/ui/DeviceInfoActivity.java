/*
 * Shows a details screen for one known sensor device, picked by the "macAddress" intent extra, as
 * a list of rows that each have an icon, a name and a value; some rows also trigger device
 * actions. onCreate looks up the device once and builds fDeviceInfos in a fixed order that depends
 * on the device's capabilities and connection. It also records the positions of the action rows,
 * and the inner adapter draws from that same list. onItemClick compares the tapped position with
 * the recorded positions to blink the LED, or to confirm a firmware update, reset or calibration
 * through dialogs. Rows are filled only in onCreate, and back navigation from the hardware button
 * or the action bar home opens the device screen for the same MAC address.
 */
package com.valroren.blusensor.platform.ui;

import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Acts as its own click and long-click listener for the list, so the handlers below share
 * fCurrentDevice and the action indices set in onCreate.
 */
public class DeviceInfoActivity extends BluSensorActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private IBluSensorDeviceManager fDeviceManager;
    /**
     * Set in onCreate from the device manager; it stays null when the extra is missing or the MAC
     * address is unknown, and then no rows are added.
     */
    private BluSensorDevice fCurrentDevice;

    /**
     * Rows in display order. The adapter reads this list directly, and each action index is taken
     * as size()-1 right after its row is added, so rows must only be appended in onCreate and
     * never reordered.
     */
    private ArrayList<DeviceInfo> fDeviceInfos = new ArrayList<>(10);
    private DeviceInfoListAdapter fDeviceInfoListAdapter;
    private ListView fDeviceInfoListView;

    /**
     * Positions of the action rows in fDeviceInfos, or -1 when the row was not added; list
     * positions start at 0, so -1 never matches a tap. Example: a BLE-connected device with
     * calibration and battery, but neither IOT nor datalogger, gets blink 0, calibration 1, state
     * 2, battery 3, firmware 4, model 5, Bluetooth 6, reset 7.
     */
    private int fActionFirmwareIndex = -1;
    private int fActionBlinkIndex = -1;
    private int fActionResetIndex = -1;
    private int fActionCalibrationIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);

        // The adapter is attached before any rows exist; it reads fDeviceInfos on each call, so
        // the rows appended later in onCreate appear when the list first lays out.
        fDeviceInfoListAdapter = new DeviceInfoListAdapter();
        fDeviceInfoListView = (ListView) findViewById(R.id.listViewDeviceInfo);

        fDeviceInfoListView.setAdapter(fDeviceInfoListAdapter);
        fDeviceInfoListView.setOnItemClickListener(this);
        fDeviceInfoListView.setOnItemLongClickListener(this);

        // Try to get the remote MAC address from the intent
        if (getIntent().hasExtra("macAddress")) {
            String MACAddress = (String) getIntent().getExtras().get("macAddress");
            fCurrentDevice = getApp().getDeviceManager().getKnownDevice(MACAddress);

            // Exit if the device is not available
            if (fCurrentDevice==null)
                return;

            getSupportActionBar().setTitle(fCurrentDevice.name);

            TextView textViewStatus = (TextView) findViewById(R.id.textViewDeviceInfoStatus);
            // BSP01AIR models show their MAC address under the title; every other model shows its
            // serial number.
            if (fCurrentDevice.deviceModelID == BluSensorDevice.DEVICE_MODEL_ID_BSP01AIR) {
                textViewStatus.setText(fCurrentDevice.macAddress);
            }
            else {
                textViewStatus.setText(fCurrentDevice.serialnr);
            }

            // Find-device and calibration rows are offered only over an active BLE connection,
            // which matches the isConnectedBLE gate in onItemClick.
            if (fCurrentDevice.isConnectedBLE) {
                DeviceInfo findDevice = new DeviceInfo();
                findDevice.icon = R.drawable.ic_baseline_highlight_24;
                findDevice.name = getNLS(R.string.NLS_FIND_DEVICE);
                findDevice.value = "";
                fDeviceInfos.add(findDevice);
                // Taken right after the add, so the index equals this row's list position.
                fActionBlinkIndex = fDeviceInfos.size() - 1;

                if (fCurrentDevice.supportsCALIBRATION()) {
                    DeviceInfo deviceCalibration = new DeviceInfo();
                    deviceCalibration.icon = R.drawable.ic_baseline_blur_off_24;
                    deviceCalibration.name = getNLS(R.string.NLS_DEVICE_CALIBRATION);
                    deviceCalibration.value = "";
                    fDeviceInfos.add(deviceCalibration);
                    fActionCalibrationIndex = fDeviceInfos.size() - 1;
                }

            }

            DeviceInfo deviceStatus = new DeviceInfo();
            deviceStatus.icon = R.drawable.ic_baseline_offline_bolt_24;
            deviceStatus.name = getNLS(R.string.NLS_DEVICE_STATE);
            deviceStatus.value = fCurrentDevice.getStatusCodeNLS();
            fDeviceInfos.add(deviceStatus);

            // Added only for battery-powered devices, so the positions of all later rows shift by
            // one depending on this check.
            DeviceInfo battery = new DeviceInfo();
            if (fCurrentDevice.isDeviceBattery()) {
                battery.icon = R.drawable.ic_baseline_battery_full_24;
                battery.name = getNLS(R.string.NLS_BATTERY_STATUS);
                battery.value = fCurrentDevice.batteryLevel + "%";
                fDeviceInfos.add(battery);
            }

            // IOT devices get connection state, boot time and cloud sync time rows; the two
            // timestamps come from the shadow data, or show "--" when there is none.
            if (fCurrentDevice.isDeviceIOT()) {
                DeviceInfo deviceConnectionState = new DeviceInfo();
                deviceConnectionState.icon = R.drawable.ic_baseline_wifi_24;
                deviceConnectionState.name = getNLS(R.string.NLS_DEVICE_CONNECTION_STATE);
                deviceConnectionState.value = getDeviceConnectionState();
                fDeviceInfos.add(deviceConnectionState);

                DeviceInfo deviceBootTime = new DeviceInfo();
                deviceBootTime.icon = R.drawable.ic_baseline_access_time_24;
                deviceBootTime.name = getNLS(R.string.NLS_DEVICE_BOOT_TIME);
                deviceBootTime.value = getDeviceBootTimestamp();
                fDeviceInfos.add(deviceBootTime);

                DeviceInfo deviceSyncTime = new DeviceInfo();
                deviceSyncTime.icon = R.drawable.ic_baseline_cloud_24;
                deviceSyncTime.name = getNLS(R.string.NLS_DEVICE_CLOUD_SYNC_TIME);
                deviceSyncTime.value = getDeviceSyncTimestamp();
                fDeviceInfos.add(deviceSyncTime);
            }

            if (fCurrentDevice.isDeviceDATALOGGER()) {
                // Create info entries
                DeviceInfo loggerFlash = new DeviceInfo();
                loggerFlash.icon = R.drawable.ic_baseline_memory_24;
                loggerFlash.name = getNLS(R.string.NLS_DEVICE_MEMORY);
                // Capacity in measurements is the flash size divided by the size of one BLE sensor
                // record, using integer division; for example, 12000 bytes with 12-byte records
                // gives "1000" followed by the localized measurements word.
                loggerFlash.value = (fCurrentDevice.loggerFlashSize / fCurrentDevice.sensorPlugin.getSensorDataLenBLE()) +  " " + getNLS(R.string.NLS_MEASUREMENTS);

                // The cast applies to loggerFlashUsage before the division, so the count is
                // truncated: 3005 bytes used with 12-byte records gives 250.
                int loggerTotalMeasurements = (int) fCurrentDevice.loggerFlashUsage / fCurrentDevice.sensorPlugin.getSensorDataLenBLE();

                DeviceInfo loggerMeasurements = new DeviceInfo();
                loggerMeasurements.icon = R.drawable.ic_baseline_bar_chart_24;
                loggerMeasurements.name = getNLS(R.string.NLS_MEASUREMENTS);
                loggerMeasurements.value = "" + loggerTotalMeasurements;

                DeviceInfo loggerUsage = new DeviceInfo();
                loggerUsage.icon = R.drawable.ic_baseline_bar_chart_24;
                loggerUsage.name = getNLS(R.string.NLS_LOGGER_USAGE);
                // The percentage is computed in floating point and then truncated: 3000 of 12000
                // bytes gives 25.0, shown as "25%".
                loggerUsage.value = (int)(((double)fCurrentDevice.loggerFlashUsage*100.0) / (double)fCurrentDevice.loggerFlashSize) + "%";

                DeviceInfo loggerStartTime = new DeviceInfo();
                loggerStartTime.icon = R.drawable.ic_baseline_access_time_24;
                loggerStartTime.name = getNLS(R.string.NLS_LOGGER_START_TIME);
                // A zero start time shows a placeholder. Otherwise loggerTimeDate is formatted as
                // day.month.year with 24-hour time in the device's default time zone.
                if (fCurrentDevice.loggerTimeSince1970Sec == 0) {
                    loggerStartTime.value = "-- --";
                }
                else {
                    SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                    sdfDate.setTimeZone(TimeZone.getDefault());
                    loggerStartTime.value = sdfDate.format(fCurrentDevice.loggerTimeDate);
                }

                // Add info entries to main list
                fDeviceInfos.add(loggerFlash);
                fDeviceInfos.add(loggerMeasurements);
                fDeviceInfos.add(loggerUsage);
                fDeviceInfos.add(loggerStartTime);
            }

            // The firmware row is added whenever the device exists, so fActionFirmwareIndex is
            // always set then; onItemClick decides whether a tap on it does anything.
            DeviceInfo deviceFirmware = new DeviceInfo();
            deviceFirmware.icon = R.drawable.ic_baseline_archive_24;
            deviceFirmware.name = getNLS(R.string.NLS_DEVICE_FIRMWARE);
            deviceFirmware.value = getFirmwareVersion();
            fDeviceInfos.add(deviceFirmware);
            fActionFirmwareIndex = fDeviceInfos.size() - 1;

            DeviceInfo deviceHardware = new DeviceInfo();
            deviceHardware.icon = R.drawable.ic_baseline_info_24;
            deviceHardware.name = getNLS(R.string.NLS_DEVICE_MODEL);
            deviceHardware.value = getModel();
            fDeviceInfos.add(deviceHardware);

            // Bluetooth, Wi-Fi and reset rows come last and only for a BLE-connected device; the
            // Wi-Fi MAC row also requires an IOT device.
            if (fCurrentDevice.isConnectedBLE) {
                DeviceInfo deviceBluetooth = new DeviceInfo();
                deviceBluetooth.icon = R.drawable.ic_baseline_bluetooth_24;
                deviceBluetooth.name = "Bluetooth";
                deviceBluetooth.value = fCurrentDevice.macAddress;
                fDeviceInfos.add(deviceBluetooth);

                if (fCurrentDevice.isDeviceIOT()) {
                    DeviceInfo deviceWiFi = new DeviceInfo();
                    deviceWiFi.icon = R.drawable.ic_baseline_wifi_24;
                    deviceWiFi.name = "Wi-Fi";
                    deviceWiFi.value = fCurrentDevice.getMacAddressWiFi();
                    fDeviceInfos.add(deviceWiFi);
                }

                DeviceInfo deviceReset = new DeviceInfo();
                deviceReset.icon = R.drawable.ic_baseline_cancel_presentation_24;
                deviceReset.name = getNLS(R.string.NLS_RESET_DEVICE);
                deviceReset.value = "";
                fDeviceInfos.add(deviceReset);
                // Reset is the final row, so its index is the last position in the list.
                fActionResetIndex = fDeviceInfos.size() - 1;

            }

        }
    }

    /**
     * Returns the boot timestamp as reported in the shadow data, or "--" when the device has no
     * shadow.
     */
    private String getDeviceBootTimestamp() {
        if (fCurrentDevice.iotShadowDevice!=null) {
            return fCurrentDevice.iotShadowDevice.timestamp_boot;
        }
        else
            return "--";
    }

    /**
     * Same pattern as the boot timestamp, using the shadow's sync timestamp.
     */
    private String getDeviceSyncTimestamp() {
        if (fCurrentDevice.iotShadowDevice!=null) {
            return fCurrentDevice.iotShadowDevice.timestamp_sync;
        }
        else
            return "--";
    }

    /**
     * A live BLE connection takes precedence, so its connection status text is shown even when
     * shadow data exists. Otherwise the shadow's online flag picks the online or offline text, and
     * "--" means neither source is available.
     */
    private String getDeviceConnectionState()
    {
        if (fCurrentDevice.isConnectedBLE) {
            return fCurrentDevice.getStatusCodeConnectionNLS();
        }
        else if (fCurrentDevice.iotShadowDevice!=null) {
            if (fCurrentDevice.iotShadowDevice.online)
                return getNLS(R.string.NLS_DEVICE_IOT_ONLINE);
            else
                return getNLS(R.string.NLS_DEVICE_IOT_OFFLINE);
        }
        else {
            return "--";
        }
    }
    /**
     * Prefers the version held on the device object. The shadow's firmware is used only when that
     * version is null and a shadow exists; "--" covers a null version with no shadow.
     */
    private String getFirmwareVersion() {
        if (fCurrentDevice.firmwareVersion==null && fCurrentDevice.iotShadowDevice != null) {
            return fCurrentDevice.iotShadowDevice.firmware;
        }
        else {
            if (fCurrentDevice.firmwareVersion==null)
                return "--";
            else
                return fCurrentDevice.firmwareVersion;
        }
    }

    /**
     * Same precedence as getFirmwareVersion: the device's own model first, then the shadow's
     * model, then "--".
     */
    private String getModel() {
        if (fCurrentDevice.model==null && fCurrentDevice.iotShadowDevice != null) {
            return fCurrentDevice.iotShadowDevice.model;
        }
        else {
            if (fCurrentDevice.model==null)
                return "--";
            else
                return fCurrentDevice.model;
        }
    }

    /**
     * True only for the five connectivity states listed. Any other state, including a BLE-only
     * link, makes the firmware row show the no-Wi-Fi notice instead of the update prompt.
     */
    private boolean canPerformFirmwareUpdate() {
        // Firmware update is only allowed while the device is connected to Wi-Fi, the BluSensor
        // cloud or an MQTT broker.
        return (fCurrentDevice.deviceStateConnection==BluSensorDevice.STATE_CONNECTIVITY_WIFI_CONNECTED)
                || (fCurrentDevice.deviceStateConnection==BluSensorDevice.STATE_CONNECTIVITY_IOT_BLUSENSOR_CONNECTED)
                || (fCurrentDevice.deviceStateConnection==BluSensorDevice.STATE_CONNECTIVITY_IOT_BLUSENSOR_SUBSCRIBED)
                || (fCurrentDevice.deviceStateConnection==BluSensorDevice.STATE_CONNECTIVITY_IOT_MQTT_CONNECTED)
                || (fCurrentDevice.deviceStateConnection==BluSensorDevice.STATE_CONNECTIVITY_IOT_MQTT_SUBSCRIBED);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Every action requires a live BLE connection; taps while disconnected, or on plain info
        // rows, do nothing. The else-if chain means one tap triggers at most one action.
        if (fCurrentDevice.isConnectedBLE) {
            if (position == fActionBlinkIndex) {
                // The find-device row blinks the LED at once, with no confirmation dialog.
                fCurrentDevice.ledBlink();
            }
            else if (position == fActionFirmwareIndex) {
                // Firmware taps act only on IOT devices; on any other device the tap is ignored.
                if (fCurrentDevice.isDeviceIOT()) {
                        if (canPerformFirmwareUpdate()) {
                            // Only the Yes button opens the firmware screen, and it passes the MAC
                            // address so that screen can look up the same device.
                            AlertDialog.Builder alertFirmware = new AlertDialog.Builder(this);
                            alertFirmware.setTitle(R.string.NLS_DEVICE_FIRMWARE);
                            alertFirmware.setMessage(R.string.NLS_DEVICE_FIRMWARE_UPDATE_CONFIRMATION);
                            alertFirmware.setPositiveButton(getResources().getText(R.string.NLS_YES), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent jumpToDeviceInfoFirmware = new Intent(DeviceInfoActivity.this, DeviceInfoFirmwareActivity.class);

                                    if (fCurrentDevice != null)
                                        jumpToDeviceInfoFirmware.putExtra("macAddress", fCurrentDevice.macAddress);

                                    // Start activity
                                    startActivity(jumpToDeviceInfoFirmware);
                                    // Animation
                                    overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                                }
                            });

                            alertFirmware.setNegativeButton(getResources().getText(R.string.NLS_CANCEL), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel ();
                                }
                            });

                            AlertDialog dialog = alertFirmware.create();
                            dialog.show();
                        }
                        else {
                            // Without a network link, an informational dialog is shown whose only
                            // button closes it.
                            AlertDialog.Builder alertFirmware = new AlertDialog.Builder(this);
                            alertFirmware.setTitle("Firmware Update");
                            alertFirmware.setMessage(R.string.NLS_DEVICE_FIRMWARE_UPDATE_NO_WIFI);
                            alertFirmware.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                            alertFirmware.show();
                        }
                }
            }
            else if (position == fActionResetIndex) {
                // Reset asks for confirmation first. Confirming calls resetDevice and then
                // executeBackToDeviceList, so this screen is left once the command is sent.
                AlertDialog.Builder alertReset = new AlertDialog.Builder(this);

                alertReset.setTitle(R.string.NLS_RESET_DEVICE_CONFIRM);
                alertReset.setMessage(R.string.NLS_RESET_DEVICE_INFO);

                alertReset.setPositiveButton(getResources().getText(R.string.NLS_RESET_DEVICE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fCurrentDevice.resetDevice();
                        executeBackToDeviceList();
                    }
                });

                alertReset.setNegativeButton(getResources().getText(R.string.NLS_CANCEL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel ();
                    }
                });

                AlertDialog dialog = alertReset.create();
                dialog.show();
            }
            else if (position == fActionCalibrationIndex) {
                AlertDialog.Builder alertCalibrate = new AlertDialog.Builder(this);

                alertCalibrate.setTitle(R.string.NLS_DEVICE_CALIBRATION);
                alertCalibrate.setMessage(R.string.NLS_DEVICE_CALIBRATION_CONFIRM);

                alertCalibrate.setPositiveButton(getResources().getText(R.string.NLS_YES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the user confirms, calibration is configured with true, and the
                        // screen then leaves through executeBackToDeviceList, the same way as
                        // reset.
                        fCurrentDevice.configureSensorCalibration(true);

                        executeBackToDeviceList();
                    }
                });

                alertCalibrate.setNegativeButton(getResources().getText(R.string.NLS_CANCEL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel ();
                    }
                });

                AlertDialog dialog = alertCalibrate.create();
                dialog.show();
            }
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Returning false leaves long presses unconsumed; no row has a long-press action.
        return false;
    }

    /**
     * Row model: icon is a drawable resource id, name is the label, and value is the text shown
     * beside it. Action rows use an empty value.
     */
    class DeviceInfo {
        int icon;
        String name;
        String value;
    }
    /**
     * Backed directly by fDeviceInfos, so the count and row contents reflect the list as it is at
     * each call.
     */
    private class DeviceInfoListAdapter extends BaseAdapter {
        private LayoutInflater mInflator;

        public DeviceInfoListAdapter() {
            super();
            mInflator = DeviceInfoActivity.this.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return fDeviceInfos.size();
        }

        @Override
        public Object getItem(int i) {
            return fDeviceInfos.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, because rows carry no identity of their own.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_device_info, null);
                viewHolder = new ViewHolder();

                viewHolder.icon = (ImageView) view.findViewById(R.id.imageViewDeviceInfoIcon);
                viewHolder.name = (TextView) view.findViewById(R.id.textViewDeviceInfoName);
                viewHolder.value = (TextView) view.findViewById(R.id.imageViewDeviceInfoValue);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            DeviceInfo entry = fDeviceInfos.get(i);
            viewHolder.icon.setImageResource(entry.icon);
            viewHolder.name.setText(entry.name);
            viewHolder.value.setText(entry.value);

            return view;
        }
    }
    /**
     * Holds the three child views of one row so getView can skip findViewById for recycled rows.
     */
    static class ViewHolder {
        ImageView icon;
        TextView name;
        TextView value;
    }

    /**
     * Back goes to executeBack instead of the default behaviour, which opens the device screen for
     * this MAC address.
     */
    @Override
    public void onBackPressed() {
        executeBack();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar home button behaves like back; all other items go to the base class.
        if (id == android.R.id.home) {
            executeBack();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Picks the IR array screen for IR array devices and the general device screen otherwise. The
     * MAC address is passed when a device was found; with no device, the general screen opens
     * without the extra.
     */
    public void executeBack() {
        Intent jumpToDevice;
        if (fCurrentDevice != null && fCurrentDevice.deviceType == BluSensorDevice.DEVICE_TYPE_IR_ARRAY)
            jumpToDevice = new Intent(this, DeviceActivityIRCAM.class);
        else
            jumpToDevice = new Intent(this, DeviceActivity.class);

        if (fCurrentDevice != null)
            jumpToDevice.putExtra("macAddress", fCurrentDevice.macAddress);

        startActivity(jumpToDevice);
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    /**
     * Shortcut to the application singleton that provides the device manager used in onCreate.
     */
    private BluSensorPlatformApp getApp() {
        return BluSensorPlatformApp.getInstance();
    }
}
