package com.valroren.blusensor.platform.ui.analytics;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.ui.dialogs.DialogFactory;

/**
 * Airing advice for a humidity sensor when no weather station is known: DialogFactory's
 * calculator opens at once, prefilled with the given outdoor values (zero without a station) and
 * the sensor's indoor values. Its Calculate and Cancel buttons both just dismiss it, and the
 * result dialog it shows is not handed out, so the screen stays after them with a button that
 * opens the calculator again; it finishes when the calculator is cancelled (Back or a touch
 * outside it).
 */
public class AnalyticsAirHumidityManual extends BluSensorActivity {

    private AlertDialog fDialogCalculator;

    private float fOutdoorHum;
    private float fOutdoorTemp;
    private float fIndoorHum;
    private float fIndoorTemp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        fOutdoorHum = intent.getFloatExtra("outdoorHum", 0f);
        fOutdoorTemp = intent.getFloatExtra("outdoorTemp", 0f);
        fIndoorHum = intent.getFloatExtra("indoorHum", 0f);
        fIndoorTemp = intent.getFloatExtra("indoorTemp", 0f);
        String indoorDeviceName = intent.getStringExtra("indoorDeviceName");
        if (indoorDeviceName != null) {
            setTitle(indoorDeviceName);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);
        Button buttonCalculate = new Button(this);
        buttonCalculate.setText(R.string.NLS_CALCULATE);
        buttonCalculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                showCalculatorDialog();
            }
        });
        layout.addView(buttonCalculate);
        setContentView(layout);

        showCalculatorDialog();
    }

    private void showCalculatorDialog() {
        fDialogCalculator = DialogFactory.createCalculatorDialog(this, fOutdoorHum, fOutdoorTemp, fIndoorHum, fIndoorTemp);
        fDialogCalculator.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface aDialog) {
                finish();
            }
        });
        fDialogCalculator.show();
    }

    @Override
    protected void onDestroy() {
        if (fDialogCalculator != null) {
            fDialogCalculator.dismiss();
        }
        super.onDestroy();
    }
}
