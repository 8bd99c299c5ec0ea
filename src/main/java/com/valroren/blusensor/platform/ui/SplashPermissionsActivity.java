package com.valroren.blusensor.platform.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.tools.LogTools;

/**
 * Onboarding step between the onboarding pages and SplashRegisterActivity. It explains that
 * Bluetooth LE scanning needs location access and asks for it on OK. Whatever the user answers,
 * it then moves on to SplashRegisterActivity; with access already granted it moves on at once.
 */
public class SplashPermissionsActivity extends BluSensorActivity {

    private static final String TAG = "SplashPermissions";

    /**
     * The permissions manager asks for coarse and fine location in one request, which the user may
     * be asked again for from the OK button; only the first real result moves on.
     */
    private boolean fContinued;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getPermissionsManager().isLocationPermissionOk(this)) {
            continueToRegister();
            return;
        }

        setTitle(R.string.NLS_NO_LOCATION);

        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);

        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getNLS(R.string.NLS_NO_LOCATION_DESCR) + "\n\n" + getNLS(R.string.NLS_PRESS_OK_CONTINUE));
        layout.addView(textView);

        Button buttonOk = new Button(this);
        buttonOk.setText("OK");
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getPermissionsManager().isLocationPermissionOk(SplashPermissionsActivity.this)) {
                    continueToRegister();
                } else {
                    getPermissionsManager().requestLocationPermissions(SplashPermissionsActivity.this);
                }
            }
        });
        layout.addView(buttonOk);

        setContentView(layout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty results mean the request was interrupted, e.g. because another one was still
        // open; the user has not answered yet.
        if (grantResults.length == 0) {
            return;
        }
        LogTools.i(TAG, "location permission answered: " + permissions[0] + " = " + grantResults[0]);
        continueToRegister();
    }

    private void continueToRegister() {
        if (fContinued) {
            return;
        }
        fContinued = true;
        Intent intent = new Intent(this, SplashRegisterActivity.class);
        startActivity(intent);
        finish();
    }
}
