/*
 * Shows a screen with two buttons after asking for location permission. One button opens the main
 * activity. The other passes a shop web address from string resources to whatever app handles
 * ACTION_VIEW.
 */
package com.valroren.blusensor.platform.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.R;

public class SplashBuyActivity extends BluSensorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_buy);

        Button buttonBuy = (Button) findViewById(R.id.buttonBuy);
        Button buttonStart = (Button) findViewById(R.id.buttonStart);

        // Ask permissions
        getPermissionsManager().requestLocationPermissions(this);

        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is not finished here, so pressing back on the main screen returns
                // to this one.
                Intent intent = new Intent(getBaseContext(),MainActivity.class);
                startActivity(intent);
            }
        });

        buttonBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The address string is parsed as is. If no installed app can handle the view
                // intent, startActivity throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.WEBLINK_BLUSENSOR_SHOP)));
                startActivity(intent);
            }
        });

    }
}
