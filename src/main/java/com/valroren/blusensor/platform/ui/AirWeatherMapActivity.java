/*
 * Shows a temperature weather map in a WebView for the coordinates and location name taken from
 * the starting intent, by filling an embedded map URL from a format string. The unit part of the
 * URL follows the app's metric-units setting. A long loading toast is shown before the load and
 * cancelled by the WebView client when the page finishes. Back and the action bar home item both
 * start DeviceActivityWeather with the stored MAC address.
 */
package com.valroren.blusensor.platform.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;

public class AirWeatherMapActivity extends BluSensorActivity {

    private WebView fAirWeatherWebView;
    /**
     * At-most-once guard for loadAirWeatherMap. It is reset in onCreate and set once the URL has
     * been handed to the WebView.
     */
    private boolean fAirWeatherWebViewLoaded;
    private Toast fToast;
    private String fCurrentMacAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.NLS_WEATHER);
        setContentView(R.layout.activity_airweather_map);

        fAirWeatherWebView = (WebView) findViewById(R.id.webViewAirWeather);

        // Kept in a field so that onPageFinished can cancel it early.
        fToast = Toast.makeText(this, "loading...", Toast.LENGTH_LONG);
        WebSettings settings = fAirWeatherWebView.getSettings();
        settings.setJavaScriptEnabled(true);

        // The WebView fills its parent in both directions.
        fAirWeatherWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        fAirWeatherWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (fToast != null) {
                    fToast.cancel();
                }

            }
        });

        fAirWeatherWebViewLoaded = false;

        // Every extra here is read through getExtras() without a null check, so the starting
        // intent must carry an extras bundle.
        fCurrentMacAddress = getIntent().getExtras().getString("macAddress");

        String currentLat = getIntent().getExtras().getString("lat");
        String currentLon = getIntent().getExtras().getString("lon");
        // Must be present. loadAirWeatherMap calls replace on it, so a null value throws.
        String currentLocation = getIntent().getExtras().getString("location");

        fToast.show();
        loadAirWeatherMap(currentLat, currentLon, currentLocation);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id != android.R.id.home) {
            // Items other than home/up fall through to the superclass.
            return super.onOptionsItemSelected(item);
        }
        goBack();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {
        // goBack runs after the default back handling, so DeviceActivityWeather is started with
        // the same MAC address as for the home item.
        super.onBackPressed();
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
        goBack();
    }

    protected void goBack() {
        Intent intent = new Intent(this, DeviceActivityWeather.class);
        intent.putExtra("macAddress", fCurrentMacAddress);
        startActivity(intent);
        this.overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    private void loadAirWeatherMap(String aLat, String aLon, String aLocation) {
        if(!fAirWeatherWebViewLoaded) {
            // The seven %s slots, in order: lat, lon, zoom, marker lat, marker lon, units, marker
            // name.
            String format = "https://maps.darksky.net/@temperature,%s,%s,%s?embed=true&marker=%s,%s&defaultField=temperature&defaultUnits=%s&marker-name=%s";
            // Only spaces in the location are escaped; other characters pass through as they are.
            // For example, lat "52.5", lon "13.4", metric on and location "New York" fill the
            // slots to @temperature,52.5,13.4,12, marker=52.5,13.4, defaultUnits=_c and
            // marker-name=New%20York. With metric off, the units slot becomes _f.
            String url = String.format(format, aLat, aLon, "12", aLat, aLon, (BluSensorPlatformApp.getInstance().getSettingsManager().isEnabledMetricUnits()? "_c":"_f"),aLocation.replace(" ","%20"));
            fAirWeatherWebView.loadUrl(url);
            fAirWeatherWebViewLoaded = true;
        }
    }
}
