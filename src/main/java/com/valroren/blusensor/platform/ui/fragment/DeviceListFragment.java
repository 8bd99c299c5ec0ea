/*
 * Shows a dashboard of sensor devices: a list of known and freshly scanned Bluetooth devices, plus
 * a header of weather and air quality readings fed by virtual devices. The fragment registers as a
 * delegate with the device manager and with each listed device. Manager callbacks rebuild or
 * refresh the list, and device callbacks push measurements into visible rows or header labels,
 * always posting view work to the UI thread. The inner adapter owns the list of shown devices and
 * draws rows through a cached view holder. Taps open a detail activity chosen by device type,
 * unknown devices are named and saved first, and long presses offer removal. A scan starts from
 * the toolbar or on view creation, and the search icon rotates until the manager reports the scan
 * finished.
 */
package com.valroren.blusensor.platform.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.core.content.ContextCompat;

import com.valroren.blusensor.platform.BluSensorFragment;
import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.BluSensorLog;
import com.valroren.blusensor.platform.device.IBluSensorDeviceDelegate;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManager;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManagerDelegate;
import com.valroren.blusensor.platform.settings.BluSensorSettingsManager;
import com.valroren.blusensor.platform.tools.DeviceModelTools;
import com.valroren.blusensor.platform.tools.LogTools;
import com.valroren.blusensor.platform.tools.StringTools;
import com.valroren.blusensor.platform.ui.DeviceActivity;
import com.valroren.blusensor.platform.ui.DeviceActivity3D;
import com.valroren.blusensor.platform.ui.DeviceActivityIRCAM;
import com.valroren.blusensor.platform.ui.DeviceActivityWeather;
import com.valroren.blusensor.platform.ui.DeviceActivityWeatherAiq;
import com.valroren.blusensor.platform.ui.DeviceStatusIconHelper;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * Acts as delegate for the device manager (discovery, connection state) and for individual devices
 * (events, measurements, alarms), and as the click and long-click handler of its own list.
 */
public class DeviceListFragment extends BluSensorFragment implements IBluSensorDeviceManagerDelegate, IBluSensorDeviceDelegate, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Toolbar view of the search menu item, looked up when a scan starts and kept so the
     * scan-finished callback can stop its rotation; it is null when the lookup found nothing.
     */
    public ActionMenuItemView fActionMenuItemViewSearch;
    /**
     * Built once in onCreate and reused for every scan.
     */
    public RotateAnimation fRotateAnimation;
    /**
     * Created in onCreateView; every list change goes through it, so callbacks arriving before
     * that point would find it null.
     */
    private DeviceListAdapter fDeviceListAdapter;
    private ListView fDeviceListView;
    /**
     * Fetched in onCreateView, where this fragment registers with it under its own class name;
     * openDeviceDetail unregisters with the same key.
     */
    private IBluSensorDeviceManager fDeviceManager;
    /**
     * Last "Bluetooth not available" message; stopSearchAnimation dismisses it when a scan
     * finishes.
     */
    private Snackbar fSnackbar;
    private Dialog fDialogAiringAssistantNoDevice;
    private Dialog fDialogAiringAssistant;
    private Dialog fDialogMissingPermissions;
    private TextView fWeatherLocation;
    private TextView fWeatherThermometer;
    private TextView fWeatherHumidity;
    private TextView fWeatherUVIndex;
    private TextView fWeatherAirQuality;

    private OnFragmentInteractionListener mListener;
    private float fAiringAssistantOutdoorHum = 0;
    private float fAiringAssistantOutdoorTemp = 0;
    private float fAiringAssistantIndoorHum = 0;
    private float fAiringAssistantIndoorTemp = 0;
    String fAiringAssistantWeatherLocation = null;
    private String fAiringAssistantDeviceName = null;

    public DeviceListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create animation for search button
        fRotateAnimation = new RotateAnimation(
                0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // One full turn from 0 to 360 degrees around the view's centre every 1000 ms at constant
        // speed, repeated until stopSearchAnimation calls clearAnimation.
        fRotateAnimation.setDuration(1000);
        fRotateAnimation.setInterpolator(new LinearInterpolator());
        fRotateAnimation.setRepeatCount(Animation.INFINITE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setup activity title
        AppCompatActivity lAppCompatActivity = (AppCompatActivity) getActivity();
        // Assumes the host is an AppCompatActivity with a support action bar; with another host
        // the cast or the title call fails.
        lAppCompatActivity.getSupportActionBar().setTitle("Dashboard");
        View lView = inflater.inflate(R.layout.fragment_device_list, container, false);
        // setup weather labels
        fWeatherLocation = lView.findViewById(R.id.textViewWeatherLocation);
        fWeatherThermometer = lView.findViewById(R.id.textViewThermometer);
        fWeatherHumidity = lView.findViewById(R.id.textViewHumidity);
        fWeatherUVIndex = lView.findViewById(R.id.textViewUV);
        fWeatherAirQuality = lView.findViewById(R.id.textViewAirQuality);
        // Placeholders stay until the first weather or air quality measurement reaches
        // handleDeviceMeasurement.
        fWeatherLocation.setText("--");
        fWeatherThermometer.setText("...");
        fWeatherHumidity.setText("...");
        fWeatherUVIndex.setText("...");
        fWeatherAirQuality.setText("...");
        // A tap on the header opens the weather device, a tap on its air quality label the air
        // quality device, as a tap on their row would.
        View.OnClickListener lWeatherClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the known device under one of two fixed addresses, picked by whether
                // the tapped view is the air quality label, and opens it through openDeviceDetail,
                // the path a list tap takes.
                openDeviceDetail(fDeviceManager.getKnownDevice(view == fWeatherAirQuality ? "00:00:00:00:00:02" : "00:00:00:00:00:01"));
            }
        };
        fWeatherLocation.setOnClickListener(lWeatherClickListener);
        fWeatherThermometer.setOnClickListener(lWeatherClickListener);
        fWeatherHumidity.setOnClickListener(lWeatherClickListener);
        fWeatherUVIndex.setOnClickListener(lWeatherClickListener);
        fWeatherAirQuality.setOnClickListener(lWeatherClickListener);
        // setup list adapter
        fDeviceListAdapter = new DeviceListAdapter();
        fDeviceListView = lView.findViewById(R.id.listView);
        // The adapter reads the host activity's inflater in its constructor, so it can only be
        // built while the fragment is attached.
        fDeviceListView.setAdapter(fDeviceListAdapter);
        fDeviceListView.setOnItemClickListener(this);
        fDeviceListView.setOnItemLongClickListener(this);
        // setup device manager
        fDeviceManager = getDeviceManager();
        // Registering before the reload lets manager callbacks that follow, such as deviceFound
        // during the first scan, reach this fragment.
        fDeviceManager.addDelegate(getClass().getName(), this);
        // Shows known devices and unknown devices the manager already holds; addDevices also makes
        // this fragment the delegate of each newly added device.
        reloadAllDevices();
        // show warning on device models with BLE/WiFi issues while WiFi is enabled
        if (DeviceModelTools.isDeviceWithBleWifiIssue() && BluSensorPlatformApp.getInstance().isWifiEnabled()) {
            // show warning message
            showDeviceModelIssuesDialog();
        } else {
            // start scan in background
            if (fDeviceManager.isReady()) {
                // A scan on open happens only if the manager is already ready; otherwise
                // deviceManagerReady later reloads the list and the user scans from the toolbar.
                // This call runs before initDialogs, which is why actionButtonPressedScan
                // null-checks the permissions dialog.
                actionButtonPressedScan();
            }
        }
        // enable the options menu
        setHasOptionsMenu(true);
        // initialize dialogs
        initDialogs();
        return lView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initDialogs() {
        // load dialog no devices found from layout
        initDialogAiringAssistantNoDevice();
        // load dialog missing permissions
        initDialogPermissionsMissing();
        //load dialog
        fDialogAiringAssistant = new Dialog(getContext());
        fDialogAiringAssistant.setContentView(R.layout.dialog_air_assistant_scan);
    }

    private void initDialogAiringAssistantNoDevice() {
        // setup and initialize airing assistant dialog
        fDialogAiringAssistantNoDevice = new Dialog(getContext());
        // Offers two buttons: Buy opens the shop link, Close only dismisses the dialog.
        fDialogAiringAssistantNoDevice.setContentView(R.layout.dialog_air_assistant_no_device);
        // setup dialog buttons
        Button buttonBuy = fDialogAiringAssistantNoDevice.findViewById(R.id.button_air_assistant_buy);
        Button buttonClose = fDialogAiringAssistantNoDevice.findViewById(R.id.button_air_assistant_close);
        buttonBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW with the shop URL from string resources lets the system pick an app
                // to open it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.WEBLINK_BLUSENSOR_SHOP)));
                startActivity(intent);
            }
        });
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fDialogAiringAssistantNoDevice.dismiss();
            }
        });
    }

    private void initDialogPermissionsMissing() {
    /*
     * no permissions dialog
     */
        // setup and initialize missing permissions dialog
        fDialogMissingPermissions = new Dialog(getContext());
        // Shown by actionButtonPressedScan when location permission is still missing after the
        // request.
        fDialogMissingPermissions.setContentView(R.layout.dialog_permissions_missing);
        // setup dialog buttons
        Button buttonClose = fDialogMissingPermissions.findViewById(R.id.button_permissions_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fDialogMissingPermissions.dismiss();
            }
        });
    }

    /**
     * Offered on device models flagged for BLE/WiFi conflicts while WiFi is on. The positive
     * button turns WiFi off through the app object, and cancel only closes; neither starts a scan.
     */
    private void showDeviceModelIssuesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Warning");
        builder.setMessage(getResources().getText(R.string.NLS_DEVICE_MODE_ISSUE_BLE_WIFI));
        builder.setPositiveButton(getResources().getText(R.string.NLS_DEVICE_WIFI_OFF), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BluSensorPlatformApp.getInstance().enableWifi(false);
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu holds the menu_discover item, which both onOptionsItemSelected and
        // startSearchAnimation rely on.
        inflater.inflate(R.menu.options_device_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the discover item is handled here; every other item goes to the superclass.
        switch (id) {
            case R.id.menu_discover:
                actionButtonPressedScan();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Starts a scan only after three gates: Bluetooth enabled (not checked on an emulator),
     * location permission granted, and manager ready. When Bluetooth is off it only asks the
     * system to enable it, with request code 1, and does not scan, so the user must press scan
     * again afterwards.
     */
    private void actionButtonPressedScan() {
        // is bluetooth enabled?
        if (!getDeviceManager().isRunningOnEmulator() && !getDeviceManager().isBluetoothEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        } else {
            // check permissions
            if (!getPermissionsManager().isLocationPermissionOk(getContext())) {
                // request location permission which are required for scanning
                getPermissionsManager().requestLocationPermissions(getActivity());
            }
            // check again
            if (getPermissionsManager().isLocationPermissionOk(getContext())) {
                // Permission is checked a second time after the request. Only if it is now present
                // does the scan path run; otherwise the missing-permissions dialog is shown.
                if (getDeviceManager().isReady()) {
                    // Scan length in milliseconds: 10000 by default, 20000 on models flagged with
                    // BLE/WiFi issues.
                    int duration = 10000;
                    if (DeviceModelTools.isDeviceWithBleWifiIssue()) {
                        duration = 20000;
                    }
                    // start animation
                    startSearchAnimation();
                    // Unknown devices are dropped before scanning and known ones kept, so each
                    // unknown device seen again reappears through deviceFound.
                    removeAllUnkownDevices();
                    // start scan
                    getDeviceManager().scanForDevices(duration);
                } else {
                    // Anchored to the list view; stored so stopSearchAnimation can dismiss it.
                    fSnackbar = Snackbar.make(fDeviceListView, "Bluetooth not available!", Snackbar.LENGTH_LONG)
                            .setAction("Action", null);
                    fSnackbar.show();
                }
            } else {
                LogTools.e("DeviceListFragment", "missing location permissions!");
                // Null when reached from onCreateView, because initDialogs runs after the first
                // scan attempt there.
                if (fDialogMissingPermissions != null) {
                    fDialogMissingPermissions.show();
                }
            }
        }
    }

    /**
     * A scan can start from onCreateView before the options menu exists, so the toolbar view is
     * looked up 250 ms later on the main looper. If the fragment is detached by then, nothing
     * happens. If the view is still missing, the field becomes null and stopSearchAnimation has
     * nothing to stop.
     */
    private void startSearchAnimation() {
        // look up the menu item view after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                                       @Override
                                                                       public void run() {
                                                                           if (getActivity() != null) {
                                                                               fActionMenuItemViewSearch = getActivity().findViewById(R.id.menu_discover);
                                                                               if (fActionMenuItemViewSearch != null) {
                                                                                   fActionMenuItemViewSearch.startAnimation(fRotateAnimation);
                                                                               }
                                                                           }
                                                                       }
                                                                   }, 250
        );
    }

    /**
     * Runs when the manager reports the scan finished. It stops the rotation and also dismisses a
     * pending Bluetooth snackbar.
     */
    private void stopSearchAnimation() {
        if (fSnackbar != null) {
            fSnackbar.dismiss();
        }
        if (fActionMenuItemViewSearch != null) {
            fActionMenuItemViewSearch.clearAnimation();
        }
    }
    /***********************************************************************************************
     * IBluSensorDeviceManager Delegate
     **********************************************************************************************/

    @Override
    public void deviceManagerReady() {
        // Manager ready: show known and unknown devices.
        reloadAllDevices();
    }

    @Override
    public void deviceManagerLoaded() {
        // Manager loaded: show known devices only, dropping unknown ones shown so far.
        reloadKnownDevices();
    }

    @Override
    public void deviceScanFinished() {
        stopSearchAnimation();
    }

    @Override
    public void deviceFound(final BluSensorDevice device) {
        // ui update must happen in main thread
        Activity lActivity = getActivity();
        // The callback may arrive off the UI thread, so adding and redrawing are posted there;
        // when detached, the found device is not shown. addDevice only skips devices already
        // listed. Unlike addDevices, it neither filters virtual devices nor registers this
        // fragment as the device's delegate.
        if (lActivity != null) {
            lActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fDeviceListAdapter.addDevice(device);
                    fDeviceListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void deviceUpdated(BluSensorDevice device) {
        // State changes trigger a full redraw only; getView reads each device's current flags.
        notifyDataSetChanged();
    }

    @Override
    public void deviceConnected(BluSensorDevice device) {
        notifyDataSetChanged();
    }

    @Override
    public void deviceDisconnected(BluSensorDevice device) {
        notifyDataSetChanged();
    }

    /**
     * Left empty: the dialogs in onItemClick and onItemLongClick update the list themselves after
     * saving or removing.
     */
    @Override
    public void deviceSaved(BluSensorDevice device) {
    }

    @Override
    public void deviceRemoved(BluSensorDevice device) {
    }

    @Override
    public void deviceConnecting(BluSensorDevice device) {
        notifyDataSetChanged();
    }

    /***********************************************************************************************
     * Update list
     **********************************************************************************************/

    private void notifyDataSetChanged() {
        // ui update must happen in main thread
        Activity lActivity = getActivity();
        // Posts the redraw to the UI thread; when detached, getActivity is null and the redraw is
        // skipped.
        if (lActivity != null) {
            lActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fDeviceListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /***********************************************************************************************
     * IBluSensorDevice Delegate
     **********************************************************************************************/

    @Override
    public void handleDeviceEvent(BluSensorDevice device, int event) {
        // start device notifications
        if (event == DEVICE_EVENT_READY) {
            // enable sensor notifications if not streaming
            if (!device.isDeviceSTREAMING()) {
                device.enableSensorNotifications();
            }
            // Alarm notifications are enabled on every ready event, streaming or not; all other
            // events are ignored.
            device.enableAlarmNotifications();
        }
    }

    @Override
    public void handleDeviceMeasurement(final BluSensorDevice device, final Measurement measurement) {
        // show device data inside list only if not in STREAMING mode
        if (!device.isDeviceSTREAMING()) {
            // ui update must happen in main thread
            Activity lActivity = getActivity();
            // Measurements from streaming devices never reach the list; all others are posted to
            // the UI thread, and dropped if the fragment is detached.
            if (lActivity != null) {
                lActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // update the list
                        if (device.deviceType == BluSensorDevice.DEVICE_TYPE_VIRTUAL_WEATHER) {
                            // Weather measurements fill the header, not a row. Formatted index 1
                            // goes to the thermometer label, 0 to humidity and 3 to UV, and a
                            // valid value_s becomes the location text, else a no-location text. A
                            // null measurement leaves the header unchanged.
                            if (measurement != null) {
                                String[] formattedValues = device.sensorPlugin.getMeasurementFormattedString(measurement);
                                fWeatherThermometer.setText(formattedValues[1]);
                                fWeatherHumidity.setText(formattedValues[0]);
                                fWeatherUVIndex.setText(formattedValues[3]);
                                if (StringTools.isValidString(measurement.value_s)) {
                                    fWeatherLocation.setText(measurement.value_s);
                                } else {
                                    fWeatherLocation.setText(getResources().getText(R.string.NLS_NO_LOCATION));
                                }
                            }
                        } else if (device.deviceType == BluSensorDevice.DEVICE_TYPE_VIRTUAL_AIRQUALITY) {
                            // Only formatted index 0 is shown, in the air quality header label.
                            if (measurement != null) {
                                String[] formattedValues = device.sensorPlugin.getMeasurementFormattedString(measurement);
                                fWeatherAirQuality.setText(formattedValues[0]);
                            }
                        } else {
                            // Any other device updates its row in place without a full redraw;
                            // updateDeviceInList touches the row only when it is on screen.
                            fDeviceListAdapter.updateDeviceInList(device, measurement);
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts a system notification only while the app is neither in the foreground nor visible, and
     * throttles each device separately through lastShownAlarmTimestamp1970, where 0 means no alarm
     * was shown yet.
     */
    @Override
    public void handleAlarmNotification(final BluSensorDevice device, int alarm_type, String message) {
        // Send a system notification if in background
        if (!isApplicationInForeground() && !isApplicationVisible()) {
            // skip alarms already shown within the sleep interval
            double timeSince1970 = System.currentTimeMillis();
            // Milliseconds to minutes: a last alarm 1,800,000 ms ago gives 1800000 / 1000 / 60 =
            // 30.0 minutes, which must be at least ALARM_SLEEP_INTERVAL_MINUTES for a new
            // notification.
            double last_alarm_ago_min = ((timeSince1970 - device.lastShownAlarmTimestamp1970) / 1000.0 / 60.0);
            if ((device.lastShownAlarmTimestamp1970 == 0) || (last_alarm_ago_min >= BluSensorSettingsManager.ALARM_SLEEP_INTERVAL_MINUTES)) {
                // create and publish system notification
                getNotificationManager().handleAlarmNotification(
                        BluSensorPlatformApp.getInstance().getContext(),
                        device,
                        alarm_type,
                        message
                );
                // save timestamp from time the notification was sent
                device.lastShownAlarmTimestamp1970 = timeSince1970;
            } else {
                LogTools.i("DeviceListFragment", "Ignore this alarm because we recently received displayed this notification last_alarm_ago_min=" + last_alarm_ago_min);
            }
        }
    }

    /**
     * Logger callbacks are left empty on this screen.
     */
    @Override
    public void handleLoggerData(BluSensorDevice device, BluSensorLog logger) {
    }

    @Override
    public void handleLoggerDataProgress(BluSensorDevice device, int progress) {
    }

    @Override
    public void handleLoggerDataProcessing(BluSensorDevice device, int progress) {

    }
    /***********************************************************************************************
     * Helper
     **********************************************************************************************/

    private void reloadKnownDevices() {
        // Clears and refills with known devices only, so unknown devices from earlier scans
        // vanish.
        fDeviceListAdapter.clear();
        fDeviceListAdapter.notifyDataSetChanged();
        fDeviceListAdapter.addDevices(fDeviceManager.getKnownDevices());
        fDeviceListAdapter.notifyDataSetChanged();
    }

    private void reloadAllDevices() {
        fDeviceListAdapter.clear();
        fDeviceListAdapter.notifyDataSetChanged();
        fDeviceListAdapter.addDevices(fDeviceManager.getKnownDevices());
        // Known devices go first, so they head the list; addDevices skips anything already
        // present.
        fDeviceListAdapter.addDevices(fDeviceManager.getUnkownDevices());
        fDeviceListAdapter.notifyDataSetChanged();
    }

    private void removeAllUnkownDevices() {
        // Keeps the known devices and drops the unknown ones, so a new scan can add them again
        // through deviceFound.
        fDeviceListAdapter.clear();
        fDeviceListAdapter.notifyDataSetChanged();
        fDeviceListAdapter.addDevices(fDeviceManager.getKnownDevices());
    }
    /***********************************************************************************************
     * Device Select Methods
     **********************************************************************************************/

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position from the list view indexes the adapter's list directly.
        final BluSensorDevice device = fDeviceListAdapter.getDevice(position);
        // An unknown device must be named before use. The entered text, taken unchecked and
        // possibly empty, becomes its name, the manager saves it and the list is redrawn. Cancel
        // leaves it unknown.
        if (!device.isKnown) {
            // create alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getResources().getText(R.string.NLS_ADD_DEVICE));
            // setup user input field
            final EditText editText = new EditText(getContext());
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(editText);
            builder.setPositiveButton(getResources().getText(R.string.NLS_ADD), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    device.name = editText.getText().toString();
                    fDeviceManager.saveDevice(device);
                    fDeviceListAdapter.notifyDataSetChanged();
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
        } else {
            // Known devices open their detail screen at once.
            openDeviceDetail(device);
        }
    }

    /**
     * Unregisters this fragment from the manager with the key from onCreateView before leaving. It
     * then starts the detail activity matching the device type, falling back to DeviceActivity,
     * and passes only the device's MAC address under the extra key macAddress.
     */
    private void openDeviceDetail(BluSensorDevice device) {
        fDeviceManager.removeDelegate(getClass().getName());
        // default is the main device activity
        Class deviceDetailActivityClass = DeviceActivity.class;
        if (device.deviceType == BluSensorDevice.DEVICE_TYPE_VIRTUAL_WEATHER) {
            deviceDetailActivityClass = DeviceActivityWeather.class;
        } else if (device.deviceType == BluSensorDevice.DEVICE_TYPE_MOTION_3D) {
            deviceDetailActivityClass = DeviceActivity3D.class;
        } else if (device.deviceType == BluSensorDevice.DEVICE_TYPE_IR_ARRAY) {
            deviceDetailActivityClass = DeviceActivityIRCAM.class;
        } else if (device.deviceType == BluSensorDevice.DEVICE_TYPE_VIRTUAL_AIRQUALITY) {
            deviceDetailActivityClass = DeviceActivityWeatherAiq.class;
        }
        Intent deviceDetailIntent = new Intent(getActivity(), deviceDetailActivityClass);
        deviceDetailIntent.putExtra("macAddress", device.macAddress);
        startActivity(deviceDetailIntent);
        // show activity transition animation
        getActivity().overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        final BluSensorDevice device = fDeviceListAdapter.getDevice(position);
        // display remove dialog for devices outside category 4
        if (device.deviceCategory != BluSensorDevice.DEVICE_CATEGORY_VIRTUAL) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.NLS_REMOVE_DEVICE);
            builder.setMessage(R.string.NLS_REMOVE_WARNING);
            builder.setNegativeButton(R.string.NLS_CANCEL, null);
            builder.setPositiveButton(R.string.NLS_REMOVE, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removed from the manager and then from the adapter at the position captured
                    // when the dialog was opened.
                    fDeviceManager.removeDevice(device);
                    fDeviceListAdapter.removeDevice(position);
                    fDeviceListAdapter.notifyDataSetChanged();
                }
            });
            builder.show();
        }
        // Returning true consumes the long press, so onItemClick does not also fire.
        return true;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Caches a row's child views in the row's tag, so getView and updateDeviceInList avoid
     * repeated findViewById calls.
     */
    static class ViewHolder {
        ImageView deviceState;
        TextView deviceInfo;
        TextView deviceName;
        ImageView sensorType;
        /**
         * Both connection images and the battery image are filled by DeviceStatusIconHelper.
         */
        ImageView deviceConnectionImage1;
        ImageView deviceConnectionImage2;
        ImageView deviceBatteryImage;
        TextView sensorValues;
    }

    /**
     * Adapter over the fragment's device list; rows have no stable ids, since getItemId returns
     * the position.
     */
    private class DeviceListAdapter extends BaseAdapter {
        /**
         * Insertion order is display order; contains checks keep duplicates out, using
         * BluSensorDevice equality.
         */
        private ArrayList<BluSensorDevice> fDevices;
        private LayoutInflater mInflator;

        public DeviceListAdapter() {
            fDevices = new ArrayList<BluSensorDevice>();
            mInflator = DeviceListFragment.this.getActivity().getLayoutInflater();
        }

        public ArrayList<BluSensorDevice> getDevices() {
            return fDevices;
        }

        public void addDevice(BluSensorDevice device) {
            if (!fDevices.contains(device)) {
                fDevices.add(device);
            }
        }

        /**
         * Devices already listed are skipped and so not registered again. Virtual-category devices
         * get this fragment as delegate but no row, so their measurements reach the callbacks
         * only. The delegate key getClass().getName() is evaluated inside the adapter, so it is
         * the adapter's class name.
         */
        public void addDevices(ArrayList<BluSensorDevice> devices) {
            for (int i = 0; i < devices.size(); i++) {
                BluSensorDevice device = devices.get(i);
                if (!fDevices.contains(device)) {
                    if (device.deviceCategory == BluSensorDevice.DEVICE_CATEGORY_VIRTUAL) {
                        // register as delegate without adding to the list
                        device.addDelegate(getClass().getName(), DeviceListFragment.this);
                    } else {
                        device.addDelegate(getClass().getName(), DeviceListFragment.this);
                        fDevices.add(device);
                    }
                }
            }
        }

        /**
         * A stale position makes ArrayList.get throw IndexOutOfBoundsException.
         */
        public BluSensorDevice getDevice(int position) {
            return fDevices.get(position);
        }

        public void removeDevice(int position) {
            fDevices.remove(position);
        }

        public void clear() {
            fDevices.clear();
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Reuses a recycled row and its cached holder when one is given; otherwise inflates
            // listitem_device and stores a new holder in its tag.
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceState = view.findViewById(R.id.imageViewDeviceStatus);
                viewHolder.deviceInfo = view.findViewById(R.id.textViewDeviceInfo);
                viewHolder.deviceName = view.findViewById(R.id.textViewDeviceName);
                viewHolder.sensorType = view.findViewById(R.id.imageViewSensorType);
                viewHolder.sensorValues = view.findViewById(R.id.textViewSensorValues);
                viewHolder.deviceConnectionImage1 = view.findViewById(R.id.imageViewConnection1);
                viewHolder.deviceConnectionImage2 = view.findViewById(R.id.imageViewConnection2);
                viewHolder.deviceBatteryImage = view.findViewById(R.id.imageViewBattery);
                // save viewholder inside view field
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            /*
             * Device Information
             */
            final BluSensorDevice device = fDevices.get(i);
            // set sensor type icon
            viewHolder.sensorType.setImageResource(device.sensorPlugin.getPluginIcon());
            // setup connection indicator icons
            int reachableColor = ContextCompat.getColor(DeviceListFragment.this.getActivity(), R.color.colorPrimaryGrey);
            int connectedColor = ContextCompat.getColor(DeviceListFragment.this.getActivity(), R.color.colorPrimaryOverlay);
            // Both colours are passed to DeviceStatusIconHelper to tint the connection icons.
            DeviceStatusIconHelper.setDeviceStatusIcons(device, viewHolder.deviceConnectionImage1, viewHolder.deviceConnectionImage2, viewHolder.deviceBatteryImage, reachableColor, connectedColor);
            // Reset first, because a recycled row still shows the previous device's values.
            viewHolder.sensorValues.setText("-- --");
            // show battery status
            if (device.isDeviceBattery()) {
                // Set after the helper call, so this drawable replaces whatever the helper put
                // into the battery view.
                viewHolder.deviceBatteryImage.setImageDrawable(ContextCompat.getDrawable(DeviceListFragment.this.getActivity(), R.drawable.ic_baseline_battery_full_24));
            } else {
                viewHolder.deviceBatteryImage.setImageDrawable(ContextCompat.getDrawable(DeviceListFragment.this.getActivity(), R.drawable.ic_baseline_battery_charging_full_24));
            }
            // setup device information for known devices
            if (device.isKnown) {
                // set name
                viewHolder.deviceName.setText(device.name);
                // set connection status text
                if (device.isConnectedBLE) {
                    // Branch order decides the text: BLE connected wins over reachable, connecting
                    // and IOT. While connected with no measurement yet, a waiting text and "..."
                    // are shown.
                    if (device.sensorMeasurement == null) {
                        // show device waits for data measurement
                        viewHolder.deviceInfo.setText(getResources().getText(R.string.NLS_DEVICE_WAIT_DATA));
                        viewHolder.sensorValues.setText("...");
                    } else {
                        // This connected text is replaced by the plugin's alarm message inside
                        // updateListItemForCurrentValue whenever a measurement is present.
                        viewHolder.deviceInfo.setText(getResources().getText(R.string.NLS_DEVICE_CONNECTED));
                        // update device current value
                        updateListItemForCurrentValue(device, device.sensorMeasurement, viewHolder);
                    }

                } else if (device.isReachableBLE) {
                    // setup device when advertising information is received
                    viewHolder.deviceInfo.setText(getResources().getText(R.string.NLS_DEVICE_REACHABLE));
                    // Reachable but unconnected devices show values decoded from advertising data.
                    updateListItemForCurrentValue(device, device.getAdvertismentMeasurement(), viewHolder);
                } else if (device.isConnectingBLE) {
                    viewHolder.deviceInfo.setText(getResources().getText(R.string.NLS_DEVICE_CONNECTING));
                } else if (device.isReachableIOT) {
                    // The online text is set before the value update, which may replace it with an
                    // alarm message. The offline text and grey status are set after it, so for an
                    // offline device they override the alarm message and colour.
                    if (device.iotShadowDevice.online) {
                        viewHolder.deviceInfo.setText(getResources().getText(R.string.NLS_DEVICE_IOT_ONLINE));
                    }
                    updateListItemForCurrentValue(device, device.getIOTMeasurement(), viewHolder);
                    if (!device.iotShadowDevice.online) {
                        viewHolder.deviceInfo.setText(getResources().getText(R.string.NLS_DEVICE_IOT_OFFLINE));
                        viewHolder.deviceState.setImageDrawable(ContextCompat.getDrawable(DeviceListFragment.this.getActivity(), R.drawable.sensor_listview_status_grey_dark));
                    }
                } else {
                    // show device is not connected
                    viewHolder.deviceState.setImageDrawable(ContextCompat.getDrawable(DeviceListFragment.this.getActivity(), R.drawable.sensor_listview_status_grey_dark));
                    // Also reached by known devices with none of the four connection flags set.
                    viewHolder.deviceInfo.setText(getResources().getText(R.string.NLS_DEVICE_NOT_CONNECTED));
                }
            } else {
                // show device name from plugin
                viewHolder.deviceInfo.setText(getResources().getText(device.sensorPlugin.getPluginName()));
                // Unknown devices show the plugin name as info, a generic name and advertising
                // values; the status colour becomes grey.
                viewHolder.deviceName.setText(getResources().getText(R.string.NLS_DEVICE_UNKOWN));
                updateListItemForCurrentValue(device, device.getAdvertismentMeasurement(), viewHolder);

            }
            return view;
        }

        /**
         * Maps the device's list index to a child of the ListView, which holds only on-screen
         * rows: a device at index 7 with first visible position 5 is child 2. Off-screen devices,
         * and devices not in the list (indexOf gives -1), give an index for which getChildAt
         * returns null, so nothing is updated.
         */
        public void updateDeviceInList(final BluSensorDevice device, Measurement measurement) {
            // update the value only for active views
            int iItemToUpdate = fDevices.indexOf(device) - fDeviceListView.getFirstVisiblePosition();
            View lView = fDeviceListView.getChildAt(iItemToUpdate);
            // only update list items of visible items
            if (lView != null) {
                ViewHolder viewHolder;
                if (lView == null) {
                    viewHolder = new ViewHolder();
                    viewHolder.deviceState = lView.findViewById(R.id.imageViewDeviceStatus);
                    viewHolder.deviceInfo = lView.findViewById(R.id.textViewDeviceInfo);
                    viewHolder.deviceName = lView.findViewById(R.id.textViewDeviceName);
                    viewHolder.sensorType = lView.findViewById(R.id.imageViewSensorType);
                    viewHolder.sensorValues = lView.findViewById(R.id.textViewSensorValues);
                    viewHolder.deviceBatteryImage = lView.findViewById(R.id.imageViewBattery);
                    viewHolder.deviceConnectionImage1 = lView.findViewById(R.id.imageViewConnection1);
                    viewHolder.deviceConnectionImage2 = lView.findViewById(R.id.imageViewConnection2);
                    // save viewholder inside view field
                    lView.setTag(viewHolder);
                } else {
                    // Holder placed in the tag by getView.
                    viewHolder = (ViewHolder) lView.getTag();
                }

                // Status icons are refreshed only for BLE-connected devices; others keep the icons
                // from their last getView.
                if (device.isConnectedBLE) {
                    // update connection and battery icons
                    int reachableColor = ContextCompat.getColor(DeviceListFragment.this.getActivity(), R.color.colorPrimaryGrey);
                    int connectedColor = ContextCompat.getColor(DeviceListFragment.this.getActivity(), R.color.colorPrimaryOverlay);
                    DeviceStatusIconHelper.setDeviceStatusIcons(device, viewHolder.deviceConnectionImage1, viewHolder.deviceConnectionImage2, viewHolder.deviceBatteryImage, reachableColor, connectedColor);
                }

                updateListItemForCurrentValue(device, measurement, viewHolder);
            }
        }

        /**
         * Writes the compact value with units and, when a measurement exists, the plugin's alarm
         * message into the info text, then colours the status image. Virtual weather devices are
         * always blue, unknown devices grey, and known devices coloured by alarm type. With no
         * measurement the type stays ALARM_TYPE_NONE, so a known device shows blue.
         */
        public void updateListItemForCurrentValue(final BluSensorDevice device, Measurement measurement, ViewHolder viewHolder) {
            int alarm_type = BluSensorDevice.ALARM_TYPE_NONE;
            if (measurement != null) {
                String lValue = device.sensorPlugin.getMeasurementFormattedCompact(measurement);
                String[] lUnits = device.sensorPlugin.getSensorUnits();
                viewHolder.sensorValues.setText(StringTools.getMeasurementAttributed(lValue, lUnits));
                // get String message for alarm
                alarm_type = device.sensorPlugin.getAlarmTypeFromMeasurement(measurement);
                String alarm_message = device.sensorPlugin.getAlarmMessageFromMeasurement(measurement);
                viewHolder.deviceInfo.setText(alarm_message);
            } else {
                viewHolder.sensorValues.setText("-- --");
            }
            if (device.deviceType == BluSensorDevice.DEVICE_TYPE_VIRTUAL_WEATHER) {
                // weather devices always show standard blue
                viewHolder.deviceState.setImageDrawable(ContextCompat.getDrawable(DeviceListFragment.this.getActivity(), R.drawable.sensor_listview_status_blue));
            } else if (device.isKnown) {
                // calculate device state from current measurement value
                switch (alarm_type) {
                    // Colour mapping: MODERATE is yellow, POOR and WARN orange, UNHEALTHY and
                    // CRITICAL red, TOO_HIGH violet and TOO_LOW teal; NONE, GOOD, EXCELLENT and
                    // any unlisted type are blue.
                    case BluSensorDevice.ALARM_TYPE_NONE:
                    case BluSensorDevice.ALARM_TYPE_GOOD:
                        // show standard blue
                        viewHolder.deviceState.setImageDrawable(ContextCompat.getDrawable(DeviceListFragment.this.getActivity(), R.drawable.sensor_listview_status_blue));
                        break;
                    case BluSensorDevice.ALARM_TYPE_EXCELLENT:
                        viewHolder.deviceState.setImageDrawable(ContextCompat.getDrawable(DeviceListFragment.this.getActivity(), R.drawable.sensor_listview_status_blue));
                        break;
                    case BluSensorDevice.ALARM_TYPE_MODERATE:
                        viewHolder.deviceState.setImageDrawable(ContextCompat.getDrawable(DeviceListFragment.this.getActivity(), R.drawable.sensor_listview_status_yellow));
                        break;
                    case BluSensorDevice.ALARM_TYPE_POOR:
                    case BluSensorDevice.ALARM_TYPE_WARN:
                        viewHolder.deviceState.setImageDrawable(ContextCompat.getDrawable(DeviceListFragment.this.getActivity(), R.drawable.sensor_listview_status_orange));
                        break;
                    case BluSensorDevice.ALARM_TYPE_UNHEALTHY:
                    case BluSensorDevice.ALARM_TYPE_CRITICAL:
                        viewHolder.deviceState.setImageDrawable(ContextCompat.getDrawable(DeviceListFragment.this.getActivity(), R.drawable.sensor_listview_status_red));
                        break;
                    case BluSensorDevice.ALARM_TYPE_TOO_HIGH:
                        viewHolder.deviceState.setImageDrawable(ContextCompat.getDrawable(DeviceListFragment.this.getActivity(), R.drawable.sensor_listview_status_violet));
                        break;
                    case BluSensorDevice.ALARM_TYPE_TOO_LOW:
                        viewHolder.deviceState.setImageDrawable(ContextCompat.getDrawable(DeviceListFragment.this.getActivity(), R.drawable.sensor_listview_status_teal));
                        break;
                    default:
                        // show standard blue
                        viewHolder.deviceState.setImageDrawable(ContextCompat.getDrawable(DeviceListFragment.this.getActivity(), R.drawable.sensor_listview_status_blue));
                        break;
                }
            } else {
                // show device is not connected
                viewHolder.deviceState.setImageDrawable(ContextCompat.getDrawable(DeviceListFragment.this.getActivity(), R.drawable.sensor_listview_status_grey_dark));
            }
        }
    }
}
