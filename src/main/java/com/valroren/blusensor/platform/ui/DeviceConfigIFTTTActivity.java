/*
 * Edits one known device's IFTTT settings. onCreate finds the device from the "macAddress" intent
 * extra, shows a status banner, and fills the enable/disable chips and the token and event fields
 * from the device. The save button passes the chosen mode, plus any non-empty token or event pair,
 * to the device's configure methods. It then shows a dialog whose OK reboots the device and calls
 * executeBackToDeviceList. Back and the action bar's home button both open DeviceActivity for the
 * same device. fCurrentDevice is set only in onCreate and is read by every later handler.
 */
package com.valroren.blusensor.platform.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class DeviceConfigIFTTTActivity extends BluSensorActivity {
    /**
     * Stays null when the extra is missing or names no known device; the layout then keeps its
     * defaults and saving does nothing.
     */
    private BluSensorDevice fCurrentDevice;
    private FloatingActionButton floatingActionButtonSaveConfigIFTTT;
    private ImageView fImageViewStatusBackground;
    private ImageView fImageViewStatus;
    private TextView fTextViewStatus;
    private Chip fChipDisable;
    private Chip fChipEnable;
    private EditText fEditTextIftttToken;
    private EditText fEditTextIftttEventData;
    private EditText fEditTextIftttEventAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_config_ifttt);

        fTextViewStatus = findViewById(R.id.textViewDeviceConfigIFTTTStatus);
        fImageViewStatusBackground = findViewById(R.id.imageViewDeviceConfigIFTTTBackgroundOverlay);
        fImageViewStatus = findViewById(R.id.imageViewDeviceConfigIFTTT);
        fChipDisable = findViewById(R.id.chipIftttDisable);
        fChipEnable = findViewById(R.id.chipIftttEnable);
        fEditTextIftttToken = findViewById(R.id.editTextIftttToken);
        fEditTextIftttEventData = findViewById(R.id.editTextIftttEventData);
        fEditTextIftttEventAlarm = findViewById(R.id.editTextIftttEventAlarm);
        floatingActionButtonSaveConfigIFTTT = (FloatingActionButton)findViewById(R.id.floatingActionButtonSaveConfigIFTTT);
        floatingActionButtonSaveConfigIFTTT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDeviceSettingsAndGoBack();
            }
        });

        // Without the "macAddress" extra the screen skips all device lookup and filling.
        if (getIntent().hasExtra("macAddress")) {
            final Bundle extras = getIntent().getExtras();
            final String macAddress = (String) extras.get("macAddress");
            fCurrentDevice = getDeviceManager().getKnownDevice(macAddress);

            // Status icon and text start cleared; only the HomeKit and missing-token cases below
            // turn them on again.
            fImageViewStatus.setVisibility(View.INVISIBLE);
            fTextViewStatus.setText("");

            if (fCurrentDevice != null) {
                getSupportActionBar().setTitle(fCurrentDevice.name);

                // Either HomeKit mode takes priority over the token check: the HomeKit message
                // shows whatever the token is, and the background image keeps its layout value.
                if (fCurrentDevice.homekitMode == BluSensorDevice.HOMEKIT_ENABLED ||
                    fCurrentDevice.homekitMode == BluSensorDevice.HOMEKIT_ENABLED_NO_AUTH) {
                    fTextViewStatus.setText(R.string.NLS_DEVICE_CONFIG_IFTTT_HOMEKIT);
                    fImageViewStatus.setVisibility(View.VISIBLE);
                }
                else {
                    // A non-empty token gives the blue background with no message, while a null or
                    // empty token gives the red background and the missing-token text.
                    if (fCurrentDevice.iftttToken != null &&  fCurrentDevice.iftttToken.length() > 0) {
                        fImageViewStatusBackground.setImageResource(R.drawable.sensor_view_blue_overlay);
                        fImageViewStatus.setVisibility(View.INVISIBLE);
                        fTextViewStatus.setText("");
                    }
                    else {
                        fTextViewStatus.setText(R.string.NLS_DEVICE_CONFIG_IFTTT_TOKEN_MISSING);
                        fImageViewStatus.setVisibility(View.VISIBLE);
                        fImageViewStatusBackground.setImageResource(R.drawable.sensor_view_red);
                    }
                }

                // Only IFTTT_ENABLED checks the enable chip; every other mode value checks the
                // disable chip.
                if (fCurrentDevice.iftttMode == BluSensorDevice.IFTTT_ENABLED) {
                    fChipEnable.setChecked(true);
                }
                else {
                    fChipDisable.setChecked(true);
                }

                // Fields are filled only from set values (the token must also be non-empty), so an
                // unset value leaves the field as the layout defines it.
                if (fCurrentDevice.iftttToken != null && fCurrentDevice.iftttToken.length() > 0) {
                    fEditTextIftttToken.setText(fCurrentDevice.iftttToken);
                }
                if (fCurrentDevice.iftttEventData != null) {
                    fEditTextIftttEventData.setText(fCurrentDevice.iftttEventData);
                }
                if (fCurrentDevice.iftttEventAlarm != null) {
                    fEditTextIftttEventAlarm.setText(fCurrentDevice.iftttEventAlarm);
                }
            }
        }
    }

    /**
     * Sends changes in a fixed order: the mode every time, the token only when the field has text,
     * and the event pair only when both event fields have text. The confirmation dialog then
     * follows. An empty token field sends nothing, so this screen never passes an empty token to
     * the device.
     */
    private void saveDeviceSettingsAndGoBack() {
        if (fCurrentDevice != null) {
            if (fChipEnable.isChecked()) {
                fCurrentDevice.configureIFTTTMode(BluSensorDevice.IFTTT_ENABLED);
            }
            else {
                fCurrentDevice.configureIFTTTMode(BluSensorDevice.IFTTT_DISABLED);
            }
            if (fEditTextIftttToken.getText().toString().length() > 0) {
                fCurrentDevice.configureIFTTTToken(fEditTextIftttToken.getText().toString());
            }
            final String eventData = fEditTextIftttEventData.getText().toString();
            final String eventAlarm = fEditTextIftttEventAlarm.getText().toString();
            // Both event names are required together; for example, data "temp" with an empty alarm
            // field sends neither name.
            if (eventData != null && eventData.length() > 0 &&
                eventAlarm != null && eventAlarm.length() > 0) {
                fCurrentDevice.configureIFTTTEvent(eventData, eventAlarm);
            }
            // Shown after every save with a known device, even when only the mode was sent.
            showConfigRunningDialog();
        }
    }

    /**
     * The device reboots only when OK is pressed, after the configure calls above have already
     * been made.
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

    /**
     * Shared by the back key and the action bar home button. It passes the MAC address so
     * DeviceActivity can look the device up again, and slides the new screen in from the left.
     */
    public void executeBack() {
        Intent activityIntent = new Intent(this, DeviceActivity.class);
        if (fCurrentDevice != null) activityIntent.putExtra("macAddress", fCurrentDevice.macAddress);
        startActivity(activityIntent);
        this.overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }
}
