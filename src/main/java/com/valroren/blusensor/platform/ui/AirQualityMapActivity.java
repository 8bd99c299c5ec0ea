/*
 * Shows an air-quality map for a device's location in a WebView, by loading a bundled HTML asset
 * with the latitude and longitude taken from the starting intent. A long "loading..." toast is
 * shown just before the load, and the WebView client cancels it when the page reports finished.
 * Both the back key and the action bar home item start DeviceActivityWeatherAiq, passing on the
 * stored MAC address.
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
import com.valroren.blusensor.platform.R;

public class AirQualityMapActivity extends BluSensorActivity {

    private WebView fAirQualityWebView;
    /**
     * Guards loadAirQualityMap so the page is requested at most once per instance. onCreate sets
     * it to false before the single load call.
     */
    private boolean fAirQualityWebViewLoaded;
    String fCurrentMacAddress;
    private Toast fToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.NLS_AIR_QUALITY_STATION);
        setContentView(R.layout.activity_airquality_map);

        fAirQualityWebView = (WebView) findViewById(R.id.webViewAirQuality);

        // Kept in a field so that onPageFinished can cancel it before its long duration runs out.
        fToast = Toast.makeText(this, "loading...", Toast.LENGTH_LONG);

        WebSettings settings = fAirQualityWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        fAirQualityWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        fAirQualityWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (fToast != null) {
                    fToast.cancel();
                }
            }
        });

        fAirQualityWebViewLoaded = false;

        // getExtras() is used without a null check, so the starting intent must carry extras. A
        // key that is missing only yields null here.
        fCurrentMacAddress = getIntent().getExtras().getString("macAddress");

        String currentLat = getIntent().getExtras().getString("lat");
        String currentLon = getIntent().getExtras().getString("lon");

        fToast.show();
        loadAirQualityMap(currentLat, currentLon);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {
        // goBack runs after the default back handling and also starts the device screen.
        super.onBackPressed();
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
        goBack();
    }

    protected void goBack() {
        Intent intent = new Intent(this, DeviceActivityWeatherAiq.class);
        intent.putExtra("macAddress", fCurrentMacAddress);
        startActivity(intent);
        this.overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the home/up item is handled here; every other item goes to the superclass.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        goBack();
        return true;
    }

    private void loadAirQualityMap(String aLat, String aLon) {
        if(!fAirQualityWebViewLoaded) {
            String url = "file:///android_asset/aiq.html?lat="+aLat+"&lon="+aLon;
            fAirQualityWebView.loadUrl(url);
            fAirQualityWebViewLoaded = true;
        }
    }

}
