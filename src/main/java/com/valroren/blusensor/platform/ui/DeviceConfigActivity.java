/*
 * Edits one known sensor device: its name, alarm mode, logger interval and the limits of each of
 * its sensors. onCreate finds the device from the macAddress extra, fills the chips from the
 * device's stored state, and only then attaches the listeners. Tapping a sensor row opens a
 * numeric dialog that writes the limits into that Sensor object and redraws the list. The save
 * button, or choosing logging off, sends alarm, logger and name commands to the device, stores it
 * in the device manager, and shows a dialog whose OK leaves the screen. fCurrentDevice and
 * fSensors are shared by the adapter, the dialogs and the save path.
 */
package com.valroren.blusensor.platform.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.valroren.blusensor.platform.device.IBluSensorDevicePlatform;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManager;
import com.valroren.blusensor.platform.device.plugins.Sensor;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class DeviceConfigActivity extends BluSensorActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * The four logger intervals, in seconds, offered by chips 1 to 4, while chip 0 means logging
     * off. getLoggerInterval maps chips to these values and onCreate maps a stored interval back
     * to a chip, so a stored interval not among them shows as chip 0.
     */
    private static final int DEFAULT_LOGGER_INTERVAL_NR1_SEC = 60;
    private static final int DEFAULT_LOGGER_INTERVAL_NR2_SEC = 300;
    private static final int DEFAULT_LOGGER_INTERVAL_NR3_SEC = 600;
    private static final int DEFAULT_LOGGER_INTERVAL_NR4_SEC = 1800;

    private IBluSensorDeviceManager fDeviceManager;
    /**
     * The device being edited. It stays null when the extra is missing or no known device matches;
     * executeBack checks for that case.
     */
    private BluSensorDevice fCurrentDevice;
    /**
     * Starts empty so the adapter reports zero rows until onCreate puts the device's sensors here.
     * A list position indexes this array directly in onItemClick and getView.
     */
    private Sensor[] fSensors= new Sensor[]{};

    private ListView fDeviceConfigListView;
    private DeviceConfigListAdapter fDeviceConfigListAdapter;
    /**
     * Kept in a field so the Cancel listener of the limits dialog can close it. Each call to
     * showDialogInputLimits replaces it before showing.
     */
    private Dialog fDialogUserInputLimits;

    private EditText fTextViewDeviceConfigName;
    private TextView fTextViewInterval;
    private TextView fTextViewIntervalDescription;
    private Chip fChipAlarmModeOff, fChipAlarmModeMessage, fChipAlarmModeLight, fChipAlarmModeBoth;
    private Chip fChipLoggerInterval0, fChipLoggerInterval1, fChipLoggerInterval2, fChipLoggerInterval3, fChipLoggerInterval4;
    private FloatingActionButton floatingActionButtonSaveConfig;
    private ChipGroup fChipGroupAlarmModes;
    private ChipGroup fChipGroupLoggerIntervals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_config);

        fDeviceConfigListAdapter = new DeviceConfigListAdapter();
        fDeviceConfigListView = findViewById(R.id.listViewDeviceConfig);
        fDeviceConfigListView.setAdapter(fDeviceConfigListAdapter);
        fDeviceConfigListView.setOnItemClickListener(this);
        fDeviceConfigListView.setOnItemLongClickListener(this);

        fTextViewDeviceConfigName = findViewById(R.id.textViewDeviceConfigName);
        fChipGroupLoggerIntervals = findViewById(R.id.chipGroupLoggerInterval);
        fChipLoggerInterval0 = findViewById(R.id.chipLoggerInterval0);
        fChipLoggerInterval1 = findViewById(R.id.chipLoggerInterval1);
        fChipLoggerInterval2 = findViewById(R.id.chipLoggerInterval2);
        fChipLoggerInterval3 = findViewById(R.id.chipLoggerInterval3);
        fChipLoggerInterval4 = findViewById(R.id.chipLoggerInterval4);

        fChipGroupAlarmModes = findViewById(R.id.chipGroupAlarmModes);
        fChipAlarmModeOff = findViewById(R.id.chipAlarmModeOff);
        fChipAlarmModeMessage = findViewById(R.id.chipAlarmModeMessage);
        fChipAlarmModeLight = findViewById(R.id.chipAlarmModeLight);
        fChipAlarmModeBoth = findViewById(R.id.chipAlarmModeBoth);
        fTextViewInterval = findViewById(R.id.textViewInterval);
        fTextViewIntervalDescription = findViewById(R.id.textViewIntervalDescription);

        // The device is identified only by the macAddress extra. Without the extra, or when
        // getKnownDevice finds nothing, the views stay unfilled and neither the interval listener
        // nor the save button is wired.
        if(getIntent().hasExtra("macAddress")) {

            String deviceMacAddress = (String) getIntent().getExtras().get("macAddress");
            fCurrentDevice = getApp().getDeviceManager().getKnownDevice(deviceMacAddress);

            if(fCurrentDevice != null) {
                getSupportActionBar().setTitle(fCurrentDevice.name);
                fTextViewDeviceConfigName.setText(fCurrentDevice.name);
                fSensors = fCurrentDevice.sensorPlugin.getPluginSensors();

                // Each stored alarm mode checks one chip, and an unknown value falls to Off.
                // Saving without touching the chips would then send ALARM_MODE_OFF.
                switch(fCurrentDevice.alarmMode) {
                    case IBluSensorDevicePlatform.AlARM_MODE_LED_AND_NOTIFY:
                        fChipAlarmModeBoth.setChecked(true);
                        break;
                    case IBluSensorDevicePlatform.AlARM_MODE_LED:
                        fChipAlarmModeLight.setChecked(true);
                        break;
                    case IBluSensorDevicePlatform.ALARM_MODE_NOTIY:
                        fChipAlarmModeMessage.setChecked(true);
                        break;
                    case IBluSensorDevicePlatform.ALARM_MODE_OFF:
                        fChipAlarmModeOff.setChecked(true);
                        break;
                    default:
                        fChipAlarmModeOff.setChecked(true);
                        break;
                }

                // With logging enabled and loggerIntervalSec 300, chip 2 is checked. With 120
                // seconds, or with logging disabled, chip 0 is checked.
                if(fCurrentDevice.loggerEnabled) {
                    switch(fCurrentDevice.loggerIntervalSec) {
                        case DEFAULT_LOGGER_INTERVAL_NR1_SEC:
                            fChipLoggerInterval1.setChecked(true);
                            break;
                        case DEFAULT_LOGGER_INTERVAL_NR2_SEC:
                            fChipLoggerInterval2.setChecked(true);
                            break;
                        case DEFAULT_LOGGER_INTERVAL_NR3_SEC:
                            fChipLoggerInterval3.setChecked(true);
                            break;
                        case DEFAULT_LOGGER_INTERVAL_NR4_SEC:
                            fChipLoggerInterval4.setChecked(true);
                            break;
                        default:
                            fChipLoggerInterval0.setChecked(true);
                            break;
                    }
                }
                else
                    fChipLoggerInterval0.setChecked(true);

                // For IOT devices chip 3 is checked first, then chips 0 to 3 are made
                // non-checkable and the group non-clickable. updateLoggerDuration shows the
                // pro-account text instead of a duration for these devices.
                if( fCurrentDevice.isDeviceIOT()) {

                    fChipLoggerInterval3.setChecked(true);
                    fChipLoggerInterval3.setCheckable(true);
                    fChipGroupLoggerIntervals.setClickable(false);
                    fChipLoggerInterval0.setCheckable(false);
                    fChipLoggerInterval1.setCheckable(false);
                    fChipLoggerInterval2.setCheckable(false);
                    fChipLoggerInterval3.setCheckable(false);
                }

                // Runs before the battery check, so on a low battery the battery text set next
                // replaces the duration text.
                updateLoggerDuration();

                // Below 75 only chip 0 stays checkable, so logging can be turned off but not
                // started or changed; the text tells why.
                if(fCurrentDevice.batteryLevel < 75) {
                    fTextViewIntervalDescription.setText(R.string.NLS_BATTERY_LOW_TEXT);
                    fChipLoggerInterval1.setCheckable(false);
                    fChipLoggerInterval2.setCheckable(false);
                    fChipLoggerInterval3.setCheckable(false);
                    fChipLoggerInterval4.setCheckable(false);
                }

                // Attached after the chips were seeded, so the setChecked calls above do not reach
                // it. Choosing a nonzero interval that differs from the stored state only warns;
                // the interval is written later, when the save button runs.
                fChipGroupLoggerIntervals.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
                    // This will check for the button hit from the user
                    @Override
                    public void onCheckedChanged(ChipGroup chipGroup, int itemID)
                    {
                        int interval = getLoggerInterval();

                        if(interval == 0) { //logging will be off

                            // Saves and leaves at once. saveDeviceSettingsAndGoBack compares
                            // against getDeviceLoggerInterval, so the log is deleted and logging
                            // turned off only if it was on.
                            saveDeviceSettingsAndGoBack();
                        }
                        else if((interval > 0 ) && !fCurrentDevice.loggerEnabled ) {

                            showLoggerIntervalChangedWarning();

                        }
                        else if(interval != fCurrentDevice.loggerIntervalSec) {

                            showLoggerIntervalChangedWarning();
                        }

                        // Refreshes the estimated log duration for the chip that is now selected.
                        updateLoggerDuration();

                    }
                });

                floatingActionButtonSaveConfig = findViewById(R.id.floatingActionButtonSaveConfig);
                floatingActionButtonSaveConfig.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveDeviceSettingsAndGoBack();
                    }
                });
            }
        }
    }

    /**
     * Estimates how many whole days the logger flash holds at the selected interval. Records =
     * loggerFlashSize / dataLen, seconds = interval * records, days = seconds / 86400, all with
     * integer division. Example: a flash size of 65536, dataLen 16 and interval 600 give 4096
     * records, 2,457,600 seconds and 28 days. Chip 0 gives 0 days.
     */
    private void updateLoggerDuration() {

        if( fCurrentDevice.isDeviceIOT() ) {
            fTextViewIntervalDescription.setText(getNLS(R.string.NLS_CONFIG_REQUIRES_PRO_ACCOUNT));
        }
        else {
            int interval = getLoggerInterval();
            int dataLen = fCurrentDevice.sensorPlugin.getSensorDataLenBLE();
            long secsLogDuration = interval * (fCurrentDevice.loggerFlashSize / dataLen);
            long dayDivider = 3600 * 24;
            long days = secsLogDuration / dayDivider;
            fTextViewIntervalDescription.setText( days + " " + getNLS(R.string.NLS_DAYS));
        }
    }

    /**
     * Returns the value of the first checked chip, testing chip 0 first; e.g. chip 3 gives 600.
     * With no chip checked it returns 0, the same as logging off.
     */
    private int getLoggerInterval() {

        if(fChipLoggerInterval0.isChecked()) return 0;
        else if(fChipLoggerInterval1.isChecked()) return DEFAULT_LOGGER_INTERVAL_NR1_SEC;
        else if(fChipLoggerInterval2.isChecked()) return DEFAULT_LOGGER_INTERVAL_NR2_SEC;
        else if(fChipLoggerInterval3.isChecked()) return DEFAULT_LOGGER_INTERVAL_NR3_SEC;
        else if(fChipLoggerInterval4.isChecked()) return DEFAULT_LOGGER_INTERVAL_NR4_SEC;

        return 0;
    }

    /**
     * The position can index fSensors directly because the adapter's count is fSensors.length.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showDialogInputLimits(fSensors[position]);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        return false;
    }

    // Adapter listing the sensors of the current device and their limits.
    private class DeviceConfigListAdapter extends BaseAdapter {
        /**
         * Taken once from the enclosing activity and reused for every row.
         */
        private LayoutInflater mInflator;

        public DeviceConfigListAdapter() {
            super();
            mInflator = DeviceConfigActivity.this.getLayoutInflater();
        }

        @Override
        public int getCount() {
            // Reads the field on every call, so the count follows the array that onCreate assigns
            // after the adapter was set.
            return fSensors.length;
        }

        @Override
        public Object getItem(int i) {
            return fSensors[i];
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_device_config, null);
                viewHolder = new ViewHolder();
                viewHolder.icon     = (ImageView) view.findViewById(R.id.imageViewDeviceInfoIcon);
                viewHolder.name     = (TextView) view.findViewById(R.id.imageViewDeviceConfigName);
                viewHolder.value    = (TextView) view.findViewById(R.id.textViewDeviceConfigValue);
                viewHolder.iconStatus   = (ImageView) view.findViewById(R.id.imageViewDeviceConfigStatus);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            Sensor sensor = fSensors[i];
            viewHolder.icon.setImageResource(sensor.icon);
            viewHolder.name.setText(sensor.name);

            // LIMIT_TYPE_RANGE has a low-high range, LIMIT_TYPE_THRESHOLD only a high limit; any
            // other type has no limits and its name is drawn in the light color.
            if(sensor.limitType == Sensor.LIMIT_TYPE_RANGE ) {
                // Shows both localized limits with a spaced dash between them, e.g. "10  -  30".
                viewHolder.value.setText(String.format("%s  -  %s", sensor.getLimitLowLocalizedString(), sensor.getLimitHighLocalizedString()));
                viewHolder.iconStatus.setVisibility(View.VISIBLE);
                viewHolder.name.setTextColor(ContextCompat.getColor(DeviceConfigActivity.this, R.color.colorPrimaryFont));
            }
            else if(sensor.limitType == Sensor.LIMIT_TYPE_THRESHOLD) {
                viewHolder.value.setText(String.format("%s", sensor.getLimitHighLocalizedString()));
                viewHolder.iconStatus.setVisibility(View.VISIBLE);
                viewHolder.name.setTextColor(ContextCompat.getColor(DeviceConfigActivity.this, R.color.colorPrimaryFont));
            }
            else {
                viewHolder.value.setText("--");
                viewHolder.iconStatus.setVisibility(View.INVISIBLE);
                viewHolder.name.setTextColor(ContextCompat.getColor(DeviceConfigActivity.this, R.color.colorPrimaryFontLight));
            }

            return view;
        }
    }

    /**
     * Caches the four child views of one row. It is stored in the row's tag by getView.
     */
    static class ViewHolder {
        ImageView icon;
        TextView name;
        TextView value;
        ImageView iconStatus;
    }

    /**
     * Both buttons only close the dialog. The selected chip stays as chosen, so the new interval
     * takes effect only when the settings are saved.
     */
    private void showLoggerIntervalChangedWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Logger Interval");
        builder.setMessage(R.string.NLS_INTERVAL_CHANGED_WARNING);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                dialogInterface.cancel();
            }
        });

        builder.setNegativeButton(getResources().getText(R.string.NLS_CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                dialogInterface.cancel();
            }
        });

        builder.create().show();
    }

    /**
     * Shown after the save commands were issued. Its OK calls the inherited onBackPressed, which
     * skips this class's override, so executeBack does not run on this path.
     */
    private void showConfigRunningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.NLS_DEVICE_CONFIG_STARTED);
        builder.setMessage(R.string.NLS_PRESS_OK_CONTINUE);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                DeviceConfigActivity.super.onBackPressed();
            }
        });

        builder.create().show();
    }

    /**
     * Sends the alarm mode, then configureAlarms, then any logger change, then stores the name in
     * the manager before sending it to the device. Example: logger enabled at 300 with chip 2
     * selected sends no logger commands, while chip 1 deletes the log, sets the time, sets
     * interval 60 and turns logging on.
     */
    private void saveDeviceSettingsAndGoBack() {

        // If no alarm chip is checked, no mode is sent, but configureAlarms still runs.
        if(fChipAlarmModeOff.isChecked())
            fCurrentDevice.configureAlarmMode(IBluSensorDevicePlatform.ALARM_MODE_OFF);
        else if(fChipAlarmModeMessage.isChecked())
            fCurrentDevice.configureAlarmMode(IBluSensorDevicePlatform.ALARM_MODE_NOTIY);
        else if(fChipAlarmModeLight.isChecked())
            fCurrentDevice.configureAlarmMode(IBluSensorDevicePlatform.AlARM_MODE_LED);
        else if(fChipAlarmModeBoth.isChecked())
            fCurrentDevice.configureAlarmMode(IBluSensorDevicePlatform.AlARM_MODE_LED_AND_NOTIFY);

        fCurrentDevice.configureAlarms();

        int logginterval = getLoggerInterval();
        int lastSavedLogginterval = getDeviceLoggerInterval();

        if( logginterval != lastSavedLogginterval) {
            // Any interval change, including turning logging off, deletes the stored log first.
            fCurrentDevice.deleteLog();

            if (logginterval == 0) {
                fCurrentDevice.configureLoggerOnOff(false);
            } else {
                // Current Unix time in whole seconds; it is sent before the interval and the on
                // command.
                int secsSince1970 = (int) (System.currentTimeMillis() / 1000.0);
                fCurrentDevice.configureLoggerTimeSince1970sec(secsSince1970);
                fCurrentDevice.configureLoggerIntervalSec(logginterval);
                fCurrentDevice.configureLoggerOnOff(true);
            }
        }

        // The text is taken from the edit field as typed. The manager is updated before
        // configureName sends the name to the device.
        fCurrentDevice.name = fTextViewDeviceConfigName.getText().toString();
        getDeviceManager().updateDevice(fCurrentDevice);
        fCurrentDevice.configureName(fCurrentDevice.name);

        showConfigRunningDialog();
    }

    /**
     * Reports a disabled logger as 0, so it compares equal to chip 0 in getLoggerInterval.
     */
    private int getDeviceLoggerInterval() {

        if (!fCurrentDevice.loggerEnabled) {
            return 0;
        } else {
            return fCurrentDevice.loggerIntervalSec;
        }
    }

    /**
     * Prefills numeric fields with the localized limits rounded to whole numbers, e.g. 21.6 is
     * shown as "22". OK parses the fields as integers, writes them into the Sensor and redraws the
     * list. Nothing is sent to the device from this dialog.
     */
    private void showDialogInputLimits(Sensor sensor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();

        builder.setTitle(sensor.name);
        Drawable icon = ContextCompat.getDrawable(this, sensor.icon);
        DrawableCompat.setTint(icon, ContextCompat.getColor(this, R.color.colorPrimary));
        builder.setIcon(icon);

        View view = getLayoutInflater().inflate(R.layout.dialog_user_input, null);
        final EditText userInput0 = (EditText) view.findViewById(R.id.editTextUserInput0);
        final EditText userInput1 = (EditText) view.findViewById(R.id.editTextUserInput1);

        // The plain number class without sign or decimal flags, so the keyboard offers digits
        // only.
        userInput0.setInputType(InputType.TYPE_CLASS_NUMBER);
        userInput1.setInputType(InputType.TYPE_CLASS_NUMBER);

        // For any type other than LIMIT_TYPE_RANGE the low field is disabled and only the high
        // limit is edited.
        if(sensor.limitType == Sensor.LIMIT_TYPE_RANGE) {
            userInput0.setText(String.format("%.0f", sensor.getLimitLowLocalized()));
            userInput1.setText(String.format("%.0f", sensor.getLimitHighLocalized()));
        }
        else {
            userInput0.setEnabled(false);
            userInput1.setText(String.format("%.0f", sensor.getLimitHighLocalized()));
        }

        builder.setView(view);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                try {
                    if(sensor.limitType == Sensor.LIMIT_TYPE_RANGE) {
                        // The low limit is set before the high field is parsed, so if only the
                        // high field fails, the new low limit is kept.
                        sensor.setLimitLowLocalized(Integer.valueOf(userInput0.getText().toString()));
                        sensor.setLimitHighLocalized(Integer.valueOf(userInput1.getText().toString()));
                    }
                    else
                        sensor.setLimitHighLocalized(Integer.valueOf(userInput1.getText().toString()));
                } catch (NumberFormatException e) {
                    // An empty field or a number too large for an int keeps that limit as it was.
                }

                // Runs whether or not parsing succeeded.
                fDeviceConfigListAdapter.notifyDataSetChanged();

            }
        });

        builder.setNegativeButton(R.string.NLS_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Closes through the field, which holds this dialog because each call assigns it
                // before showing.
                fDialogUserInputLimits.cancel();
            }
        });

        fDialogUserInputLimits = builder.create();
        fDialogUserInputLimits.show();
    }

    @Override
    public void onBackPressed() {
        // Back opens the detail screen for the same device and closes this one.
        executeBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.options_device_config, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home is consumed here. The reset case calls sensorPlugin.reset() and redraws the list,
        // then continues to the superclass call.
        switch (item.getItemId()) {
            case android.R.id.home: {

                executeBack();
                return true;
            }

            case R.id.menu_device_config_reset: {

                fCurrentDevice.sensorPlugin.reset();
                fDeviceConfigListAdapter.notifyDataSetChanged();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the detail screen with a slide animation and finishes this one, so it is not kept on
     * the back stack. Without a device, DeviceActivity is started with no extra.
     */
    public void executeBack() {

        Intent detailIntent;
        // IR array devices open DeviceActivityIRCAM, all other types DeviceActivity.
        if (fCurrentDevice != null && fCurrentDevice.deviceType == BluSensorDevice.DEVICE_TYPE_IR_ARRAY) {
            detailIntent = new Intent(this, DeviceActivityIRCAM.class);
        }
        else {
            detailIntent = new Intent(this, DeviceActivity.class);
        }

        if( fCurrentDevice != null ) {
            // The detail screen gets the same macAddress this screen was opened with.
            detailIntent.putExtra("macAddress", fCurrentDevice.macAddress);
        }

        startActivity(detailIntent);
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
        finish();
    }

    /**
     * The application singleton, used to reach the device manager in onCreate.
     */
    private BluSensorPlatformApp getApp() {
        return BluSensorPlatformApp.getInstance();
    }
}
