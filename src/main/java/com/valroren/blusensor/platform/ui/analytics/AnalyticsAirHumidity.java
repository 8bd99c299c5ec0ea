package com.valroren.blusensor.platform.ui.analytics;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.device.plugins.SensorTools;
import com.valroren.blusensor.platform.tools.LogTools;
import com.valroren.blusensor.platform.ui.dialogs.DialogFactory;

/**
 * Airing advice for a humidity sensor when a weather station is known: the station's outdoor
 * values and the sensor's indoor values (humidity in %, temperature in °C) are judged as in
 * DialogFactory's calculator, and its result dialog is shown at once. The screen finishes when
 * that dialog is closed.
 */
public class AnalyticsAirHumidity extends BluSensorActivity {

    private static final String TAG = "AnalyticsAirHumidity";

    private AlertDialog fDialogResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String outdoorWeatherLocation = intent.getStringExtra("outdoorWeatherLocation");
        float outdoorHum = intent.getFloatExtra("outdoorHum", 0f);
        float outdoorTemp = intent.getFloatExtra("outdoorTemp", 0f);
        String indoorDeviceName = intent.getStringExtra("indoorDeviceName");
        float indoorHum = intent.getFloatExtra("indoorHum", 0f);
        float indoorTemp = intent.getFloatExtra("indoorTemp", 0f);

        if (indoorDeviceName != null) {
            setTitle(indoorDeviceName);
        }
        if (getSupportActionBar() != null && outdoorWeatherLocation != null && outdoorWeatherLocation.length() > 0) {
            getSupportActionBar().setSubtitle(outdoorWeatherLocation);
        }

        // The calculator's rule, for the station's values
        double absHumOutdoor = SensorTools.calcAir_AbsHumidity(outdoorHum, outdoorTemp);
        double absHumIndoor = SensorTools.calcAir_AbsHumidity(indoorHum, indoorTemp);
        double newRelHumidity = SensorTools.calcAir_RelHumidity(absHumOutdoor, indoorTemp);
        int status = DialogFactory.getCalculatorStatus(absHumOutdoor, absHumIndoor, newRelHumidity);
        LogTools.d(TAG, "outdoor " + outdoorHum + " % " + outdoorTemp + " °C, indoor " + indoorHum + " % " + indoorTemp + " °C -> status " + status + ", new humidity " + newRelHumidity);

        fDialogResult = DialogFactory.createCalculatorDialogResult(this, status, newRelHumidity);
        fDialogResult.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface aDialog) {
                finish();
            }
        });
        fDialogResult.show();
    }

    @Override
    protected void onDestroy() {
        // Without its listener, so that a rotation does not finish the recreated screen.
        if (fDialogResult != null) {
            fDialogResult.setOnDismissListener(null);
            fDialogResult.dismiss();
        }
        super.onDestroy();
    }
}
