/*
 * Turns the device location into a virtual weather sensor with four readings: humidity,
 * temperature, dew point and UV index. startSensorPlugin registers for location callbacks and
 * starts a repeating timer, and both feed updateWeather. updateWeather decides whether to query a
 * web weather service or just republish the cached values. A successful response fills the shared
 * current* fields, lastUpdateLocation and lastUpdateTimestamp, then publishWeather wraps them in a
 * Measurement and passes it to delegates. fWeatherApiRequestRunning keeps a second request from
 * starting while one is in flight. The BLE-related overrides return empty results because no
 * hardware payload exists.
 */
package com.valroren.blusensor.platform.device.pluginsvirtual;

import android.location.Address;
import android.location.Location;
import android.os.Handler;
import android.util.Base64;

import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.plugins.Sensor;
import com.valroren.blusensor.platform.gps.IBluSensorGpsDelegate;
import com.valroren.blusensor.platform.gps.IBluSensorGpsManager;
import com.valroren.blusensor.platform.tools.LogTools;
import com.valroren.blusensor.platform.tools.MathTools;
import com.valroren.blusensor.platform.tools.MetricUnitTools;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implementing IBluSensorGpsDelegate lets the GPS manager call handleLocation once
 * startSensorPlugin has registered this object.
 */
public class SensorPluginVirtualWeather extends SensorPluginVirtual implements IBluSensorGpsDelegate {

    private static final String TAG = "SensorPluginWEATHER";
    private static final int UPDATE_WEATHER_INTERVAL_SEC = 60 * 60;
    private Sensor sensorHumidity;
    private Sensor sensorTemperature;
    private Sensor sensorDewpoint;
    private Sensor sensorUVIndex;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the plugin, so the
     * periodic runnable runs on that thread.
     */
    Handler updateWeatherHandler = new Handler();
    Runnable weatherRunnable;
    /**
     * Zero means no successful update yet: updateWeather treats it as a first update, and a
     * response that fails to parse resets it to zero to force a new request on the next tick.
     */
    long lastUpdateTimestamp = 0;
    /**
     * Set from the location a request was made for, as soon as its response arrives; used for the
     * 1 km movement check and for the GPS stamp on published measurements.
     */
    Location lastUpdateLocation;
    /**
     * Cached readings from the last parsed response, all 0 until then; publishWeather reads them
     * whether or not a new request was made.
     */
    float currentHumidty, currentTemperature, currentDewpoint, currentUVIndex;
    String currentStationLocation = "";
    /**
     * Stays null until the first publishWeather call, so the advertisement methods must handle a
     * missing measurement.
     */
    Measurement lastMeasurement;
    /**
     * Set true just before a request is queued and cleared in every success, parse-failure and
     * network-error callback, so at most one request is in flight.
     */
    private boolean fWeatherApiRequestRunning = false;
    // Made at the first request and kept for all later ones, so its dispatcher threads start once.
    private RequestQueue fRequestQueue;

    private static final String WUNDERGROUND_API_KEY = "YOUR_WUNDERGROUND_API_KEY";
    private static final String DARKSKY_API_KEY = "YOUR_DARKSKY_API_KEY";
    private static final String OPENWEATHER_API_KEY = "YOUR_OPENWEATHER_API_KEY";
    /**
     * Takes two %s slots, filled with latitude then longitude.
     */
    private static final String IBM_WEATHER_SERVICE_API_URL = "https://twcservice.eu-gb.mybluemix.net/api/weather/v1/geocode/%s/%s/observations.json?units=m";

    public SensorPluginVirtualWeather() {

        super();

        // Array index N matches Measurement field value_N: 0 humidity, 1 temperature, 2 dew point,
        // 3 UV index. publishWeather and the formatting methods rely on this order.
        fPluginSensors = new Sensor[4];

        sensorHumidity = new Sensor();
        sensorHumidity.name =   getNLS(R.string.NLS_HUMIDITY);
        sensorHumidity.icon = R.drawable.ic_icon_drop;
        sensorHumidity.unit = Sensor.SENSOR_UNIT_PERCENT;
        // With LIMIT_TYPE_RANGE, limitLow and limitHigh bound the expected span; dew point and UV
        // use LIMIT_TYPE_NONE and set no limits.
        sensorHumidity.limitType = Sensor.LIMIT_TYPE_RANGE;
        sensorHumidity.limitLow = 25;
        sensorHumidity.limitHigh = 75;
        sensorHumidity.valueMAX = 100;
        sensorHumidity.valueMIN = 0;

        sensorTemperature = new Sensor();
        sensorTemperature.name =  getNLS(R.string.NLS_TEMPERATURE);
        sensorTemperature.icon = R.drawable.ic_icon_thermometer_weather;
        sensorTemperature.unit = Sensor.SENSOR_UNIT_CELSIUS;
        sensorTemperature.limitType = Sensor.LIMIT_TYPE_RANGE;
        sensorTemperature.limitLow = 10;
        sensorTemperature.limitHigh = 35;
        sensorTemperature.valueMAX = 80;
        sensorTemperature.valueMIN = -40;

        sensorDewpoint = new Sensor();
        sensorDewpoint.name =  getNLS(R.string.NLS_DEW_POINT);
        sensorDewpoint.icon = R.drawable.ic_icon_thermometer_weather;
        sensorDewpoint.unit = Sensor.SENSOR_UNIT_CELSIUS;
        sensorDewpoint.limitType = Sensor.LIMIT_TYPE_NONE;
        sensorDewpoint.valueMAX = 80;
        sensorDewpoint.valueMIN = -40;

        sensorUVIndex = new Sensor();
        sensorUVIndex.name =  getNLS(R.string.NLS_UV_INDEX);
        sensorUVIndex.icon = R.drawable.ic_icon_uv_index;
        sensorUVIndex.unit = Sensor.SENSOR_UNIT_UV_INDEX;
        sensorUVIndex.limitType = Sensor.LIMIT_TYPE_NONE;
        sensorUVIndex.valueMAX = 80;
        sensorUVIndex.valueMIN = -40;

        fPluginSensors[0] = sensorHumidity;
        fPluginSensors[1] = sensorTemperature;
        fPluginSensors[2] = sensorDewpoint;
        fPluginSensors[3] = sensorUVIndex;

        this.reset();
    }

    /**
     * Virtual sensor with no BLE payload to decode, so it returns null; the other BLE and alarm
     * overrides below return null, 0 or an empty string for the same reason.
     */
    @Override
    public Measurement convertSensorData(byte[] data) {
        return null;
    }

    @Override
    public byte[] getAlarmConfigurationBLE() {
        return null;
    }

    @Override
    public int getAlarmTypeFromAdvertisement(byte[] data) {
        return 0;
    }

    @Override
    public String getAlarmMessageFromAdvertisement(byte[] data) { return ""; }

    /**
     * The measurement argument is ignored; the message is a location description. Example: with
     * permission but no usable address, getWeatherLocation returns "--", whose length of 2 is
     * below 3, so the station label plus currentStationLocation is returned instead.
     */
    @Override
    public String getAlarmMessageFromMeasurement(Measurement measurement) {
        if (!getPermissionsManager().isLocationPermissionOk(BluSensorPlatformApp.getInstance().getContext())) {
            return getNLS(R.string.NLS_NO_LOCATION);
        } else {
            String location = getWeatherLocation();
            if (location==null || location.length()<3) {
                return getNLS(R.string.NLS_AIR_QUALITY_STATION) + " " + currentStationLocation;
            } else {
                return location;
            }
        }
    }

    @Override
    public String getAlarmMessageFromNotification(byte[] data) { return ""; }

    /**
     * Shows the formatted humidity and temperature separated by a space, taken from the cached
     * measurement.
     */
    @Override
    public String getAdvertisementString(byte[] data) {
        if (this.lastMeasurement!=null) {
            String values[] = getMeasurementFormattedString(this.lastMeasurement);
            return String.format("%s %s", values[0], values[1]);
        } else {
            return "-- --";
        }
    }

    @Override
    public Measurement getAdvertisementMeasurement(byte[] data) {
        // May return null before the first publishWeather call.
        return this.lastMeasurement;
    }

    @Override
    public int getAlarmTypeFromNotification(byte[] data) {
        return 0;
    }

    @Override
    public int getAlarmTypeFromMeasurement(Measurement measurement) { return 0; }

    @Override
    public int getSensorDataLenBLE() {
        return 0;
    }

    @Override
    public int getPluginName() {
        return R.string.NLS_WEATHER;
    }

    @Override
    public int getPluginIcon() {
        return R.drawable.ic_icon_thermometer_weather;
    }

    @Override
    public void reset() {

    }

    @Override
    public Measurement handleSensorDataBLE(byte[] data) { return null; }

    @Override
    public void handleSensorConfigurationBLE(byte[] data) {

    }

    @Override
    public void handleAlarmConfigurationBLE(byte[] data) {

    }

    public void setAlarmConfiguration(byte[] data) {

    }

    public double getAlarmLow(int sensor) { return 0.0; }

    public double getAlarmHigh(int sensor) { return 0.0; }

    public double getAlarmLowDefault(int sensor) { return 0.0; }

    public double getAlarmHighDefault(int sensor) { return 0.0; }

    @Override
    public void handleSensorIntervalBLE(int interval) {

    }

    /**
     * Copies the measurement so the stored one keeps Celsius. Only value_1 and value_2
     * (temperature and dew point) are converted to Fahrenheit when metric units are off; humidity
     * and UV index have no unit to convert.
     */
    @Override
    public Measurement getMeasurementFormatted(Measurement measurement) {

        Measurement managedMeasurement = new Measurement();
        managedMeasurement.sensorType = measurement.sensorType;
        managedMeasurement.deviceMAC = measurement.deviceMAC;
        managedMeasurement.gpsString = measurement.gpsString;
        managedMeasurement.deviceName = measurement.deviceName;
        managedMeasurement.value_0 = measurement.value_0;
        if (getSettingsManager().isEnabledMetricUnits()) {
            managedMeasurement.value_1 = measurement.value_1;
            managedMeasurement.value_2 = measurement.value_2;
        } else {
            managedMeasurement.value_1 = MetricUnitTools.convertCelsiusToFahrenheit(measurement.value_1);
            managedMeasurement.value_2 = MetricUnitTools.convertCelsiusToFahrenheit(measurement.value_2);
        }
        managedMeasurement.value_3 = measurement.value_3;

        return managedMeasurement;

    }

    @Override
    public String[] getMeasurementFormattedString(Measurement measurement) {

        String[] formattedString = new String[4];

        //Temperature values can be either °C or °F. All other values are unit independent.
        double tempMeasurementValue1 = measurement.value_1;
        double tempMeasurementValue2 = measurement.value_2;
        if (!getSettingsManager().isEnabledMetricUnits()) {
            //If setting is for °F, convert °C to °F
            tempMeasurementValue1 = MetricUnitTools.convertCelsiusToFahrenheit(tempMeasurementValue1);
            tempMeasurementValue2 = MetricUnitTools.convertCelsiusToFahrenheit(tempMeasurementValue2);
        }

        if (this.getPermissionsManager().isLocationPermissionOk(BluSensorPlatformApp.getInstance().getContext())) {
            //sensor 1 - HUMIDITY
            formattedString[0] = String.format("%.0f", measurement.value_0).replace(',', '.') + sensorHumidity.getUnitLocalizedString();
            //sensor 2 - TEMPERATURE
            formattedString[1] = String.format("%.1f", tempMeasurementValue1).replace(',', '.') + sensorTemperature.getUnitLocalizedString();
            //sensor 3 - DEWPOINT
            formattedString[2] = String.format("%.1f", tempMeasurementValue2).replace(',', '.') + sensorDewpoint.getUnitLocalizedString();
            //sensor 4 - UV INDEX
            formattedString[3] = String.format("%.0f", measurement.value_3).replace(',', '.') + sensorUVIndex.getUnitLocalizedString();
        } else {
            //all sensors - NOT AVAILABLE
            formattedString[0] = "--";
            formattedString[1] = "--";
            formattedString[2] = "--";
            formattedString[3] = "--";
        }

        return formattedString;
    }

    /**
     * Builds "place, country", taking the first non-null of locality, sub-admin area, postal code
     * and admin area. Without a country name it uses the feature name alone. If none of these
     * apply, or geocoding throws, it returns "--". Without location permission it returns the
     * no-location text instead.
     */
    private String getWeatherLocation() {
        Address address = null;
        IBluSensorGpsManager gpsManager = this.getGpsManager();
        if (getPermissionsManager().isLocationPermissionOk(BluSensorPlatformApp.getInstance().getContext())) {
            try {
                address = gpsManager.getAddress();
                // If the country is present but all four place fields are null, no branch returns
                // and control falls through to "--".
                if (address!=null && address.getCountryName()!=null) {
                    if (address.getLocality()!=null) {
                        return address.getLocality() + ", " + address.getCountryName();
                    } else if (address.getSubAdminArea()!=null) {
                        return address.getSubAdminArea() + ", " + address.getCountryName();
                    } else if (address.getPostalCode()!=null) {
                        return address.getPostalCode() + ", " + address.getCountryName();
                    } else if (address.getAdminArea()!=null) {
                        return address.getAdminArea() + ", " + address.getCountryName();
                    }
                } else if (address!=null && address.getFeatureName()!=null) {
                    return address.getFeatureName();
                }
            } catch (Exception ex) {
                //do nothing...
            }
            return "--";
        } else {
            return getNLS(R.string.NLS_NO_LOCATION);
        }
    }

    /**
     * The delegate key is the class name; stopSensorPlugin removes it with the same key, so the
     * two must stay in step.
     */
    @Override
    public void startSensorPlugin() {

        IBluSensorGpsManager gpsManager = this.getGpsManager();
        gpsManager.addDelegate(this.getClass().getName(), this);


        //periodic weather update
        this.weatherRunnable = new Runnable() {
            @Override
            public void run() {
                updateState();
                updateWeatherHandler.postDelayed(weatherRunnable, 5000); //Repeat run this runnable every 5 seconds
            }
        };
        updateWeatherHandler.postDelayed(weatherRunnable, 1 * 1000); // First run this runnable after 1 second
    }

    @Override
    public void stopSensorPlugin() {

        // The null check makes stop harmless when start was never called or stop runs twice.
        // Clearing the field marks the timer as stopped.
        if (this.weatherRunnable!=null) {
            updateWeatherHandler.removeCallbacks(weatherRunnable);
            this.weatherRunnable = null;
        }

        IBluSensorGpsManager gpsManager = this.getGpsManager();
        gpsManager.removeDelegate(this.getClass().getName());

    }

    /**
     * Location fixes from the GPS manager go through the same request gating as timer ticks, so
     * they cannot bypass the in-flight or age checks.
     */
    @Override
    public void handleLocation(Location location) {

        updateWeather(location);

    }

    /**
     * Runs on each timer tick. With permission it asks the GPS manager to refresh and passes on
     * its current location, which may still be null. Without permission it republishes the cached
     * values so delegates still receive a measurement, which the formatting methods then show as
     * "--".
     */
    private void updateState() {

        // While the app is in the background no request is made and nothing is published.
        if (!this.isApplicationVisible())
            //Don't do anything if application is in background
            return;

        IBluSensorGpsManager gpsManager = this.getGpsManager();
        if (this.getPermissionsManager().isLocationPermissionOk(BluSensorPlatformApp.getInstance().getContext())) {
            gpsManager.updateLocation();
            updateWeather(gpsManager.getLocation());
        } else {
            //No location permission is set. Publish the current weather values.
            this.publishWeather();
        }

    }

    /**
     * Requests fresh data on the first update, after moving more than 1000 m, or when the last
     * success is at least 15 minutes old; otherwise it republishes the cache. Example: the last
     * success was 10 minutes ago and 400 m away, so it republishes; at 16 minutes it requests.
     */
    private void updateWeather(Location location) {

        LogTools.i(TAG, "update...");

        if (fWeatherApiRequestRunning) {
            LogTools.i(TAG, "update...already running");
            return;
        }

        if (location!=null) {

            // Checking the timestamp first matters: it is non-zero only after a successful
            // response, which has already set lastUpdateLocation, so the distance helper never
            // sees a null previous location.
            if (this.lastUpdateTimestamp==0) {
                //first update
                LogTools.i(TAG, "update...YES (first update)");
                requestWeatherFromDarkSkyAPI(location);
            } else if (this.getLastUpateLocationDistanceMeter(location) > 1000) {
                //we have a new location > 1km
                LogTools.i(TAG, "update...YES (new location)");
                requestWeatherFromDarkSkyAPI(location);
            } else if (getLastUpateAgeMinutes()>=15) {
                //update every 15 minutes
                LogTools.i(TAG, "update...YES (old timestamp)");
                requestWeatherFromDarkSkyAPI(location);
            } else {
                LogTools.i(TAG, "update...NO");
                this.publishWeather();
            }

        } else {
            LogTools.i(TAG, "update...NO LOCATION");
        }

    }

    /**
     * distanceTo gives metres as a float; the cast truncates, so 1000.9 m becomes 1000 and does
     * not count as more than 1000.
     */
    private long getLastUpateLocationDistanceMeter(Location location) {

        float dist = lastUpdateLocation.distanceTo(location); //distance in meter
        LogTools.i(TAG, "last update distance(m)=" + dist);
        return (long) dist;

    }

    /**
     * Integer division floors the age: 899,999 ms gives 14 minutes, so the 15-minute rule fires
     * only from 900,000 ms.
     */
    private long getLastUpateAgeMinutes() {

        long millis = System.currentTimeMillis() - this.lastUpdateTimestamp;
        long minutes = millis / 60000;
        LogTools.i(TAG, "last update ago(min)=" + minutes);
        return minutes;

    }

    /**
     * Formats coordinates to six decimals with any locale comma replaced by a dot. The response
     * gives no UV value, so currentUVIndex keeps whatever it held before.
     */
    private void requestWeatherFromWunderground(final Location location) {

        LogTools.i(TAG, "request WeatherUnderground API...");

        this.fWeatherApiRequestRunning = true;

        final String API_KEY = WUNDERGROUND_API_KEY;

        String url = String.format("http://api.wunderground.com/api/%s/conditions/q/%s,%s.json", API_KEY,
                String.format("%.6f", location.getLatitude()).replace(",", "."),
                String.format("%.6f", location.getLongitude()).replace(",", "."));

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            LogTools.i(TAG, response.toString());

                            // Assigned before parsing, so even a response that fails to parse
                            // moves lastUpdateLocation; the reset timestamp then makes the next
                            // tick treat it as a first update.
                            lastUpdateLocation = location;
                            String airStation;
                            String humidity;
                            Double temprature;
                            Double dewpoint;


                            airStation = response.getJSONObject("current_observation").getJSONObject("observation_location").getString("city");
                            currentStationLocation = airStation; //name of station
                            humidity = response.getJSONObject("current_observation").getString("relative_humidity");
                            temprature = response.getJSONObject("current_observation").getDouble("temp_c");
                            dewpoint = response.getJSONObject("current_observation").getDouble("dewpoint_c");



                            // The humidity field arrives as text such as "65%"; stripping "%"
                            // leaves "65", parsed as 65.0.
                            currentHumidty = new Float(humidity.replace("%", "")); //0-100 %
                            currentTemperature = temprature.floatValue(); //degree Celsius
                            currentDewpoint = dewpoint.floatValue(); //degree Celsius

                            // The flag is cleared and the timestamp set before publishing, so a
                            // delegate reacting to the publish sees a completed update.
                            fWeatherApiRequestRunning = false;
                            lastUpdateTimestamp = System.currentTimeMillis();
                            publishWeather();

                        } catch (Exception ex) {

                            // Resetting to zero forces a retry on the next tick instead of waiting
                            // 15 minutes.
                            lastUpdateTimestamp = 0;
                            fWeatherApiRequestRunning = false;
                            LogTools.e(TAG, ex.toString());

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error clears the flag but keeps the timestamp, so a retry waits for
                // the usual distance or age rule unless no update has succeeded yet.
                fWeatherApiRequestRunning = false;
                LogTools.i(TAG, error.toString());
            }
        });

        // The queue is created lazily on the first request.
        if (fRequestQueue == null)
            fRequestQueue = Volley.newRequestQueue(BluSensorPlatformApp.getInstance().getContext());
        fRequestQueue.add(req);

    }

    /**
     * The base address comes from settings. The exclude list limits the response to current
     * conditions, and units=si asks for Celsius. A missing "currently" object throws inside the
     * try and takes the failure path.
     */
    private void requestWeatherFromDarkSkyAPI(final Location location) {

        LogTools.i(TAG, "request DarkSky API...");

        this.fWeatherApiRequestRunning = true;

        final String API_KEY = DARKSKY_API_KEY;
        String url = String.format("%s/forecast/%s/%s,%s?exclude=minutely,hourly,daily,alerts,flags&units=si", getSettingsManager().getWeatherAPI_Address(), API_KEY,
                String.format("%.6f", location.getLatitude()).replace(",", "."),
                String.format("%.6f", location.getLongitude()).replace(",", "."));

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            LogTools.i(TAG, response.toString());

                            lastUpdateLocation = location;
                            Double humidity;
                            Double temperature;
                            Double dewpoint;
                            Double uvIndex;
                            String airStation = "";


                            // Humidity arrives as a fraction, so 0.63 times 100 gives 63.0.
                            // optDouble turns any missing field into 0.
                            humidity = response.getJSONObject("currently").optDouble("humidity", 0.0) * 100.0;
                            temperature = response.getJSONObject("currently").optDouble("temperature", 0.0);
                            dewpoint = response.getJSONObject("currently").optDouble("dewPoint", 0.0);
                            uvIndex = response.getJSONObject("currently").optDouble("uvIndex", 0);
                            // The station name comes from reverse geocoding, not from the
                            // response, so it can be "--" or the no-location text.
                            airStation = getWeatherLocation();



                            currentHumidty = humidity.floatValue(); //0-100 %
                            currentTemperature = temperature.floatValue(); //degree Celsius
                            currentDewpoint = dewpoint.floatValue(); //degree Celsius
                            currentUVIndex = uvIndex.floatValue(); //0,1,2,3,4...

                            currentStationLocation = airStation; //name of station

                            fWeatherApiRequestRunning = false;
                            lastUpdateTimestamp = System.currentTimeMillis();
                            publishWeather();

                        } catch (Exception ex) {

                            lastUpdateTimestamp = 0;
                            fWeatherApiRequestRunning = false;
                            LogTools.e(TAG, ex.toString());

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fWeatherApiRequestRunning = false;
                LogTools.i(TAG, error.toString());
            }
        });

        if (fRequestQueue == null)
            fRequestQueue = Volley.newRequestQueue(BluSensorPlatformApp.getInstance().getContext());
        fRequestQueue.add(req);

    }

    /**
     * Uses a StringRequest and parses the JSON by hand so that getHeaders can add Basic
     * authentication. A missing "observation" object or "obs_name" throws and takes the failure
     * path.
     */
    private void requestWeatherFromIBMWeatherService(final Location location) {

        LogTools.i(TAG, "request IBM Weather Company Data API...");

        this.fWeatherApiRequestRunning = true;

        final String API_USER = "YOUR_IBM_WEATHER_USER";
        final String API_PASS = "YOUR_IBM_WEATHER_PASSWORD";
        String url = String.format(IBM_WEATHER_SERVICE_API_URL,
                String.format("%.6f", location.getLatitude()).replace(",", "."),
                String.format("%.6f", location.getLongitude()).replace(",", "."));

        LogTools.i(TAG, url);

        StringRequest req = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String stringResponse) {

                        try {
                            LogTools.i(TAG, stringResponse);

                            JSONObject response = new JSONObject(stringResponse);

                            lastUpdateLocation = location;
                            Double humidity;
                            Double temperature;
                            Double dewpoint;
                            Double uvIndex;
                            String airStation = "";


                            airStation = response.getJSONObject("observation").getString("obs_name");
                            // The "rh" value is already on a 0–100 scale, so unlike the
                            // fraction-based method above it is not multiplied by 100.
                            humidity = response.getJSONObject("observation").optDouble("rh", 0.0);
                            temperature = response.getJSONObject("observation").optDouble("temp", 0.0);
                            dewpoint = response.getJSONObject("observation").optDouble("dewPt", 0.0);
                            uvIndex = response.getJSONObject("observation").optDouble("uv_index", 0);

                            currentHumidty = humidity.floatValue(); //0-100 %
                            currentTemperature = temperature.floatValue(); //degree Celsius
                            currentDewpoint = dewpoint.floatValue(); //degree Celsius
                            currentUVIndex = uvIndex.floatValue(); //0,1,2,3,4...

                            currentStationLocation = airStation; //name of station

                            fWeatherApiRequestRunning = false;
                            lastUpdateTimestamp = System.currentTimeMillis();
                            publishWeather();

                        } catch (Exception ex) {

                            lastUpdateTimestamp = 0;
                            fWeatherApiRequestRunning = false;
                            LogTools.e(TAG, ex.toString());

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fWeatherApiRequestRunning = false;
                LogTools.i(TAG, error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                String creds = String.format("%s:%s", API_USER, API_PASS);
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.DEFAULT);
                headers.put("Authorization", auth);
                return headers;
            }
        };

        if (fRequestQueue == null)
            fRequestQueue = Volley.newRequestQueue(BluSensorPlatformApp.getInstance().getContext());
        fRequestQueue.add(req);

    }

    /**
     * Each call builds a new Measurement, so a delegate holding an earlier one does not see it
     * change. The station name goes into value_s.
     */
    public void publishWeather() {

        this.lastMeasurement = new Measurement();
        this.lastMeasurement.value_0 = MathTools.roundFloat(currentHumidty);
        this.lastMeasurement.value_1 = MathTools.roundFloat(currentTemperature);
        this.lastMeasurement.value_2 = MathTools.roundFloat(currentDewpoint);
        this.lastMeasurement.value_3 = MathTools.roundFloat(currentUVIndex);
        this.lastMeasurement.value_s = currentStationLocation;

        // No GPS position is attached until some response has set lastUpdateLocation; a republish
        // without permission then carries no coordinates.
        if (this.lastUpdateLocation!=null) {
            this.lastMeasurement.setGPSFromDouble(this.lastUpdateLocation.getLatitude(), this.lastUpdateLocation.getLongitude());
        }

        // The same object is kept in lastMeasurement for the advertisement and formatting methods.
        informDelegates(this.lastMeasurement);

    }

}
