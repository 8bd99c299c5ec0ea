/*
 * Weather-station screen built on DeviceActivity: it inflates a frame with humidity, temperature
 * and UV bars into the parent's detail container. It scales each measurement onto its bar and
 * colours the bar by threshold. It also keeps the measurement's GPS position and location text for
 * a map menu entry. The map entry is hidden until a position arrives. After that it opens
 * AirWeatherMapActivity with the device address, latitude, longitude and location.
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

public class DeviceActivityWeather extends DeviceActivity
{
    private RoundCornerProgressBar fProgressWeatherHumidity;
    private RoundCornerProgressBar fProgressWeatherTemperature;
    private RoundCornerProgressBar fProgressWeatherUVIndex;

    /**
     * Kept from onPrepareOptionsMenu so that handleSensorNotificationDetailView can reveal the
     * entry directly.
     */
    private MenuItem fMenuItemMap;

    /**
     * Null until the first measurement arrives; while fLat is null, the map entry stays hidden.
     */
    private String fLat;
    private String fLon;
    private String fLocation;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.options_device_weather, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        fMenuItemMap = menu.findItem(R.id.menu_device_weather_map);
        // Shown and enabled only once a position has been stored.
        fMenuItemMap.setEnabled(fLat != null);
        fMenuItemMap.setVisible(fLat != null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.menu_device_weather_map)
        {
            Intent intent = new Intent(this, AirWeatherMapActivity.class);
            intent.putExtra("macAddress", fCurrentDevice.macAddress);
            intent.putExtra("lat", fLat);
            intent.putExtra("lon", fLon);
            intent.putExtra("location", fLocation);
            startActivity(intent);
            overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void initDetailsView()
    {
        // Because the parent's container is passed as the root, the frame is attached to it, and
        // the bars are looked up through the view that is returned.
        View theView = getLayoutInflater().inflate(R.layout.frame_weather_details, fDetailViewLayoutContainer);

        fProgressWeatherHumidity = (RoundCornerProgressBar) theView.findViewById(R.id.progressWeatherHumidity);
        fProgressWeatherTemperature = (RoundCornerProgressBar) theView.findViewById(R.id.progressWeatherTemperature);
        fProgressWeatherUVIndex = (RoundCornerProgressBar) theView.findViewById(R.id.progressWeatherUVIndex);

        styleProgressBar(fProgressWeatherUVIndex);
        styleProgressBar(fProgressWeatherTemperature);
        styleProgressBar(fProgressWeatherHumidity);
    }

    @Override
    protected void handleSensorNotificationDetailView(BluSensorDevice aDevice, Measurement measurement)
    {
        // The menu may not be prepared when the first measurement arrives. In that case the later
        // onPrepareOptionsMenu call shows the entry because fLat is now set.
        if (fMenuItemMap != null)
        {
            fMenuItemMap.setEnabled(true);
            fMenuItemMap.setVisible(true);
        }
        // Stored as text, for example "47.5", and passed on as string extras.
        fLat = String.valueOf(measurement.getGpsLatitude());
        fLon = String.valueOf(measurement.getGpsLongitude());
        fLocation = measurement.value_s;
        // value_0 drives humidity, value_1 drives temperature and value_3 drives UV; value_2 is
        // not used on this screen.
        setProgressHumidity(fProgressWeatherHumidity, measurement.value_0);
        setProgressTemp(fProgressWeatherTemperature, measurement.value_1);
        setProgressUV(fProgressWeatherUVIndex, measurement.value_3);
    }

    private void styleProgressBar(RoundCornerProgressBar progressBar)
    {
        progressBar.setProgressColor(getResources().getColor(R.color.colorBlue));
        progressBar.setProgressBackgroundColor(getResources().getColor(R.color.colorGreyLight));
        progressBar.setRadius(15);
    }

    private void setProgressTemp(RoundCornerProgressBar progressBar, double value)
    {
        // Adds 50 / 1.5, about 33.33, before truncating. For example, 20°C gives 53.33, which
        // becomes 53, and -10°C gives 23.
        double valuetemp = value + (50 / 1.5);
        int val = (int) (valuetemp);
        progressBar.setProgress(val);

        // The colour is chosen from the unshifted temperature: teal below 15°C, blue from 15°C up
        // to 25°C, and violet from 25°C up.
        if (value < 15)
        {
            progressBar.setProgressColor(getResources().getColor(R.color.colorTeal));
        }
        else if (value < 25)
        {
            progressBar.setProgressColor(getResources().getColor(R.color.colorBlue));
        }
        else
        {
            progressBar.setProgressColor(getResources().getColor(R.color.colorViolet));
        }
    }

    // 0 - 100%
    private void setProgressHumidity(RoundCornerProgressBar progressBar, double value)
    {
        // The cast truncates; for example, 45.7 gives 45.
        int val = (int) value;
        progressBar.setProgress(val);

        // Thresholds on the truncated value: teal below 30, blue from 30 to 74 and violet from 75.
        if (val < 30)
        {
            progressBar.setProgressColor(getResources().getColor(R.color.colorTeal));
        }
        else if (val < 75)
        {
            progressBar.setProgressColor(getResources().getColor(R.color.colorBlue));
        }
        else
        {
            progressBar.setProgressColor(getResources().getColor(R.color.colorViolet));
        }

    }

    // UV index 0-11+
    private void setProgressUV(RoundCornerProgressBar progressBar, double value)
    {
        // Dividing by 0.11 maps UV index 11 to 100. For example, UV 3 gives 27.27, which becomes
        // 27, and UV 5.5 gives 50.
        int uvi = (int) (value / (11 / 100.0));
        // A zero result is drawn as 1 rather than 0.
        if (uvi == 0)
        {
            progressBar.setProgress(1);
        }
        else
        {
            progressBar.setProgress(uvi);
        }

        // Thresholds on the scaled value: red from 76, which is UV 8.36 and up, yellow from 51,
        // which is UV 5.61 and up, and blue below that.
        if (uvi > 75)
        {
            progressBar.setProgressColor(getResources().getColor(R.color.colorRed));
        }
        else if (uvi > 50)
        {
            progressBar.setProgressColor(getResources().getColor(R.color.colorYellow));
        }
        else
        {
            progressBar.setProgressColor(getResources().getColor(R.color.colorBlue));
        }

    }
}
