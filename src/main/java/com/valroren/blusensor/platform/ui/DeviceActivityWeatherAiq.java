/*
 * Air-quality screen built on DeviceActivity: it inflates a frame with index, PM and NO2 bars into
 * the parent's detail container. It scales each measurement value and colours every bar with the
 * same thresholds. It also keeps the GPS position for a map menu entry, which stays hidden until
 * the first position arrives and then opens AirQualityMapActivity with the device address,
 * latitude and longitude.
 */
package com.valroren.blusensor.platform.ui;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;

public class DeviceActivityWeatherAiq extends DeviceActivity
{
    private RoundCornerProgressBar fProgressAirQualityPM;
    private RoundCornerProgressBar fProgressAirQualityNO2;
    private RoundCornerProgressBar fProgressAirQualityIndex;


    /**
     * Kept from onPrepareOptionsMenu so that a measurement can reveal the entry without the menu
     * being prepared again.
     */
    private MenuItem fMenuItemMap;

    /**
     * Null until the first measurement; while fLat is null, the map entry stays hidden.
     */
    private String fLat;
    private String fLon;


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.options_device_weather_airquality, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        fMenuItemMap = menu.findItem(R.id.menu_device_airquality_map);
        fMenuItemMap.setEnabled(fLat != null);
        fMenuItemMap.setVisible(fLat != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.menu_device_airquality_map)
        {
            Intent intent = new Intent(this, AirQualityMapActivity.class);
            intent.putExtra("macAddress", fCurrentDevice.macAddress);
            intent.putExtra("lat", fLat);
            intent.putExtra("lon", fLon);
            startActivity(intent);
            overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void initDetailsView()
    {
        // The frame is attached to the parent's container, and the bars are found through the view
        // that is returned.
        View theView = getLayoutInflater().inflate(R.layout.frame_airquality_details, fDetailViewLayoutContainer);

        fProgressAirQualityIndex = (RoundCornerProgressBar) theView.findViewById(R.id.progressAirQualityIndex);
        fProgressAirQualityPM    = (RoundCornerProgressBar) theView.findViewById(R.id.progressAirQualityPM);
        fProgressAirQualityNO2   = (RoundCornerProgressBar) theView.findViewById(R.id.progressAirQualityNO2);

        styleProgressBar(fProgressAirQualityIndex);
        styleProgressBar(fProgressAirQualityPM);
        styleProgressBar(fProgressAirQualityNO2);
    }

    @Override
    protected void handleSensorNotificationDetailView(BluSensorDevice aDevice, Measurement measurement)
    {
        // If the menu is not prepared yet, the later onPrepareOptionsMenu call shows the entry
        // because fLat is set by then.
        if (fMenuItemMap != null)
        {
            fMenuItemMap.setEnabled(true);
            fMenuItemMap.setVisible(true);
        }
        fLat = String.valueOf(measurement.getGpsLatitude());
        fLon = String.valueOf(measurement.getGpsLongitude());
        // The index is halved and truncated. For example, 120 gives 60, which is drawn yellow.
        int airQuality = (int)(measurement.value_0 / 2);
        setProgress(fProgressAirQualityIndex, airQuality);

        // The cast truncates to int.
        int pm25 = (int) measurement.value_1;
        setProgress(fProgressAirQualityPM, pm25);

        // Divided by 0.3 and truncated. For example, 15 gives 50, which stays blue, and 24 gives
        // 80, which is drawn red.
        int no2  = (int)(measurement.value_2/0.3);
        setProgress(fProgressAirQualityNO2, no2);
    }

    private void styleProgressBar(RoundCornerProgressBar progressBar)
    {
        progressBar.setProgressColor(getResources().getColor(R.color.colorBlue));
        progressBar.setProgressBackgroundColor(getResources().getColor(R.color.colorGreyLight));
        progressBar.setRadius(15);
    }

    /**
     * Shared by all three bars: red above 75, yellow from 51 to 75 and blue at 50 or below, so
     * exactly 50 stays blue.
     */
    private void setProgress(RoundCornerProgressBar progressBar, int value)
    {
        progressBar.setProgress(value);

        if (value > 75)
        {
            progressBar.setProgressColor(getResources().getColor(R.color.colorRed));
        }
        else if (value > 50)
        {
            progressBar.setProgressColor(getResources().getColor(R.color.colorYellow));
        }
        else
        {
            progressBar.setProgressColor(getResources().getColor(R.color.colorBlue));
        }
    }
}
