/*
 * Turns the device's location into an air quality reading fetched over HTTP and republishes it as
 * a three-value measurement. startSensorPlugin registers for GPS callbacks and starts a handler
 * loop that asks for a location while the app is visible. Both paths reach updateAirQuality, which
 * decides whether to send a new request or just republish the cached values. A successful JSON
 * response fills the current-value fields, which publishAirQuality packs into lastMeasurement and
 * hands to the delegate. The formatting and alarm methods read those measurement values, while the
 * BLE-related overrides do nothing or return 0 or null.
 */
package com.valroren.blusensor.platform.device.pluginsvirtual;

import android.location.Location;
import android.os.Handler;

import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.plugins.Sensor;
import com.valroren.blusensor.platform.gps.IBluSensorGpsDelegate;
import com.valroren.blusensor.platform.gps.IBluSensorGpsManager;
import com.valroren.blusensor.platform.tools.LogTools;
import com.valroren.blusensor.platform.tools.MathTools;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorPluginVirtualAirQuality extends SensorPluginVirtual implements IBluSensorGpsDelegate {

    private static final String AQICN_API_KEY = "YOUR_AQICN_API_KEY";
    private static final int UPDATE_WEATHER_INTERVAL_SEC = 3600;
    private static final String TAG = "SensorPluginVirtualAIQ";

    /**
     * Exclusive upper bounds of the index bands used by both the text label and the alarm type;
     * for example 49 is good, 50 moderate, and 300 or more hazardous.
     */
    private static final int AIQ_INDEX_GOOD = 50;
    private static final int AIQ_INDEX_MODERATE = 100;
    private static final int AIQ_INDEX_UNHEALTHY = 150;
    private static final int AIQ_INDEX_VERY_UNHEALTHY = 300;

    private Sensor sensorAirQualityIndex;
    private Sensor sensorFinedust;
    private Sensor sensorNO2;

    public SensorPluginVirtualAirQuality(){
        super();
        // Slots 0 to 2 line up with value_0 to value_2, which publishAirQuality sets and
        // getMeasurementFormattedString reads.
        fPluginSensors = new Sensor[3];
        //add first sensor = air quality index
        sensorAirQualityIndex = new Sensor();
        sensorAirQualityIndex.name = this.getNLS(R.string.NLS_AIR_QUALITY_INDEX);
        sensorAirQualityIndex.icon = R.drawable.ic_icon_factory;
        sensorAirQualityIndex.unit = Sensor.SENSOR_UNIT_AIQ_INDEX;
        sensorAirQualityIndex.limitType =Sensor.LIMIT_TYPE_NONE;
        sensorAirQualityIndex.valueMAX = 10f;
        sensorAirQualityIndex.valueMIN = 0f;
        sensorFinedust = new Sensor();
        sensorFinedust.name = this.getNLS(R.string.NLS_AIR_QUALITY_FINEDUST);
        sensorFinedust.icon = R.drawable.ic_icon_factory;
        sensorFinedust.unit = Sensor.SENSOR_UNIT_MU_GRAM;
        sensorFinedust.limitType =Sensor.LIMIT_TYPE_NONE;
        sensorFinedust.valueMAX = 10f;
        sensorFinedust.valueMIN = 0f;
        sensorNO2 = new Sensor();
        sensorNO2.name = this.getNLS(R.string.NLS_AIR_QUALITY_NO2);
        sensorNO2.icon = R.drawable.ic_icon_factory;
        sensorNO2.limitType =Sensor.LIMIT_TYPE_NONE;
        sensorNO2.unit = Sensor.SENSOR_UNIT_NONE;
        sensorNO2.valueMAX = 10f;
        sensorNO2.valueMIN = 0f;


        fPluginSensors[0] = sensorAirQualityIndex;
        fPluginSensors[1] = sensorFinedust;
        fPluginSensors[2] = sensorNO2;

        reset();
    }

    //-----------------------------------------------------------------------------------------------

    @Override
    public int getPluginName() {
        return R.string.NLS_WEATHER;
    }
    @Override
    public int getPluginIcon() {
        return R.drawable.ic_icon_factory;
    }

    //-----------------------------------------------------------------------------------------------

    @Override
    public void reset() {
        //nothing to do
    }


    //-----------------------------------------------------------------------------------------------

    @Override
    public int getSensorDataLenBLE() {
        return 0;
    }

    public void setAlarmConfiguration(byte[] value) {
        //nothing to do
    }

    @Override
    public void handleSensorIntervalBLE(int duration_ms) {
        //nothing to do
    }

    @Override
    public void handleSensorConfigurationBLE(byte[] value) {
        //nothing to do
    }

    @Override
    public void handleAlarmConfigurationBLE(byte[] value) {
        //nothing to do
    }

    @Override
    public byte[] getAlarmConfigurationBLE() {
        return null;
    }

    @Override
    public Measurement handleSensorDataBLE(byte[] value) {
        return null;
    }

    //Converts sensor data (from BLE characteristic or notification) into a Measurement
    public Measurement convertSensorData(byte[] value) {
        //nothing to do
        return null;
    }

    @Override
    public Measurement getAdvertisementMeasurement(byte[] data) {
        // Ignores the advertisement bytes and returns the last published measurement, which is
        // null until publishAirQuality has run once.
        return lastMeasurement;
    }

    @Override
    //return the latest values for main sensor (e.g. in case of the finedust plugin: Finedust and Temperature)
    public Measurement getMeasurementFormatted(Measurement rawMeasurement) {
        // Builds a new Measurement instead of editing the raw one; it copies identity, GPS and the
        // three values, but not value_s with the station name.
        Measurement displayMeasurement = new Measurement();

        displayMeasurement.sensorType = rawMeasurement.sensorType;
        displayMeasurement.deviceMAC = rawMeasurement.deviceMAC;
        displayMeasurement.gpsString = rawMeasurement.gpsString;
        displayMeasurement.deviceName = rawMeasurement.deviceName;


        displayMeasurement.value_0 = rawMeasurement.value_0;
        displayMeasurement.value_1 = rawMeasurement.value_1;
        displayMeasurement.value_2 = rawMeasurement.value_2;

        return displayMeasurement;
    }


    @Override
    public String[] getMeasurementFormattedString(Measurement measurement) {
        String[] values = new String[3];
        // Without location permission all three strings are "--", whatever values the measurement
        // holds.
        if(getPermissionsManager().isLocationPermissionOk(BluSensorPlatformApp.getInstance().getContext()))
        {   //show values
            // Picks the label of the first band whose bound value_0 is below: 75 gives moderate,
            // 150 gives very unhealthy.
            if(measurement.value_0 < AIQ_INDEX_GOOD)
                values[0] = this.getNLS(R.string.NLS_AIR_QUALITY_GOOD);
            else if(measurement.value_0 < AIQ_INDEX_MODERATE)
                values[0] = this.getNLS(R.string.NLS_AIR_QUALITY_MODERATE);
            else if(measurement.value_0 < AIQ_INDEX_UNHEALTHY)
                values[0] = this.getNLS(R.string.NLS_AIR_QUALITY_UNHEALTHY);
            else if(measurement.value_0 < AIQ_INDEX_VERY_UNHEALTHY)
                values[0] = this.getNLS(R.string.NLS_AIR_QUALITY_VERY_UNHEALTHY);
            else
                values[0] = this.getNLS(R.string.NLS_AIR_QUALITY_HAZARDOUS);

            // Formats with the default locale, then turns a decimal comma into a point; fine dust
            // has no decimals (12.6 gives "13") and NO2 has one (4.27 gives "4.3").
            values[1] = String.format("%.0f", measurement.value_1).replace(',', '.') + " " + sensorFinedust.getUnitLocalizedString();
            values[2] = String.format("%.1f", measurement.value_2).replace(',', '.') + " " + sensorNO2.getUnitLocalizedString();

        } else
        {   //show default values
            values[0] = "--";
            values[1] = "--";
            values[2] = "--";
        }
        return values;
    }

    @Override
    public String getMeasurementFormattedCompact(Measurement rawMeasurement) {
        // Only element 0, the air quality label, forms the compact text, so it also shows "--"
        // without location permission.
        return this.getMeasurementFormattedString(rawMeasurement)[0];
    }

    //Returns an alarm message
    public String getAlarmMessageFromAdvertisement(byte[] value) {
        return "";
    }

    //Returns an alarm message
    public String getAlarmMessageFromNotification(byte[] value) {
        return "";
    }

    public String getAlarmMessageFromMeasurement(Measurement measurement)
    {
        // The measurement argument is not read; the message names the station from the last
        // successful response, which is an empty string before any.
        if(!getPermissionsManager().isLocationPermissionOk(BluSensorPlatformApp.getInstance().getContext()))
            return this.getNLS(R.string.NLS_NO_LOCATION);
        else{
            return this.getNLS(R.string.NLS_AIR_QUALITY_STATION) + " " + currentStationLocation;
        }
    }

    //Returns an alarm type
    public int getAlarmTypeFromAdvertisement(byte[] value) {
        return 0;
    }

    //Returns an alarm type
    public int getAlarmTypeFromNotification(byte[] value) {
        return 0;
    }

    public int getAlarmTypeFromMeasurement(Measurement measurement)
    {
        // Uses the same bounds as the label but has only three outcomes: below 50 none, below 100
        // a warning, 100 and above critical.
        if(measurement.value_0 < AIQ_INDEX_GOOD)
            return BluSensorDevice.ALARM_TYPE_NONE;
        else if(measurement.value_0 < AIQ_INDEX_MODERATE)
            return BluSensorDevice.ALARM_TYPE_WARN;
        else
            return BluSensorDevice.ALARM_TYPE_CRITICAL;
    }

    //Returns advertisement data
    public String getAdvertisementString(byte[] value) {
        // Shows "-- --" before any measurement has been published, otherwise the label of
        // lastMeasurement.
        String dataFormatted = "-- --";
        if(lastMeasurement != null)
            dataFormatted = String.format("%s", this.getMeasurementFormattedString(lastMeasurement)[0]);
        return dataFormatted;
    }

    public double getAlarmLowDefault(int index) {
        return 0;
    }

    public double getAlarmHighDefault(int index) {
        return 100.0;
    }

    public double getAlarmLow(int index) {
        return 0;
    }

    public double getAlarmHigh(int index) {
        return 100.0;
    }


    //-----------------------------------------------------------------------------------------------
    //GPS Delegate - initial update to get last location

    Handler updateAirQualityHandler = new Handler();
    /**
     * The handler is created with the object and so posts to the Looper of the constructing
     * thread. This runnable is set by startSensorPlugin and cleared by stopSensorPlugin, which
     * uses it to cancel the pending post.
     */
    Runnable airQualityRunnable;
    /**
     * Zero means no successful response yet. It is set together with lastUpdateLocation on success
     * and reset to zero when parsing fails, so a non-zero value implies lastUpdateLocation is set.
     */
    long lastUpdateTimestamp = 0;
    Location lastUpdateLocation;

    @Override
    public void startSensorPlugin() {
        // Registers under the class name, which stopSensorPlugin uses to remove the same entry.
        getGpsManager().addDelegate(getClass().getName(), this);

        // First run after 1 second, then the runnable reposts itself 5 seconds after each run.
        // updateState returns early while the app is hidden, but the loop keeps going until
        // stopSensorPlugin removes it.
        airQualityRunnable = new Runnable() {
            @Override
            public void run() {
                updateState();
                updateAirQualityHandler.postDelayed(airQualityRunnable, 5000);
            }
        };
        updateAirQualityHandler.postDelayed(airQualityRunnable, 1000);

    }

    @Override
    public void stopSensorPlugin() {
        if(airQualityRunnable != null) {
            // Removing the pending post ends the self-rescheduling loop; nulling the field makes a
            // second stop call skip this block.
            updateAirQualityHandler.removeCallbacks(airQualityRunnable);
            airQualityRunnable = null;
        }
        getGpsManager().removeDelegate(getClass().getName());
    }

    @Override
    public void handleLocation(Location location) {
        // Location updates from the GPS manager go through the same checks as the polling loop, so
        // they cannot start a second request while one is open.
        updateAirQuality(location);
    }

    private void updateState() {

        //check if app in foreground
        if(!isApplicationVisible())
        {   //pause polling updates if app not in foreground
            return;
        }

        //check gps and get last location
        IBluSensorGpsManager manager = getGpsManager();
        if(getPermissionsManager().isLocationPermissionOk(BluSensorPlatformApp.getInstance().getContext()))
        {   //show values
            // Asks the manager to refresh, then uses its current location, which may still be an
            // older fix or null; updateAirQuality skips a null location.
            manager.updateLocation();
            updateAirQuality(manager.getLocation());
        } else
        {   //no access to gps location
            // Without permission the cached values are still republished so delegates get a
            // measurement, though its label is shown as "--".
            publishAirQuality();
        }
    }

    private void updateAirQuality(Location location){
        LogTools.i(TAG, "update...");
        // The checks run in this order: an open request, then a missing location, then first
        // update, more than 1000 m moved, or an age of 15 minutes or more. Otherwise the cached
        // values are republished without a request.
        if(fAirQualityApiRequestRunning) {
            LogTools.i(TAG, "update...already running");
            return;
        } else if(location == null) {
            LogTools.i(TAG, "update...NO LOCATION");
            return;
        } else if(lastUpdateTimestamp == 0) {
            LogTools.i(TAG, "update...YES (first update)");
            requestAirQualityFromAqicnAPI(location);
        } else if(getLastUpateLocationDistanceMeter(location) > 1000) {
            LogTools.i(TAG, "update...YES (new location)");
            requestAirQualityFromAqicnAPI(location);
        } else if(getLastUpateAgeMinutes() >= 15) {
            LogTools.i(TAG, "update...YES (old timestamp)");
            requestAirQualityFromAqicnAPI(location);
        } else {
            LogTools.i(TAG, "update...NO");
            publishAirQuality();
        }
    }

    private long getLastUpateLocationDistanceMeter(Location location) {
        float dist = lastUpdateLocation.distanceTo(location);
        LogTools.i(TAG, "last update distance(m)="+dist);
        return (long)dist;
    }

    private long getLastUpateAgeMinutes() {
        // Integer division truncates: 899,999 ms gives 14 minutes, while 900,000 ms gives 15 and
        // triggers a refresh.
        long diff = (System.currentTimeMillis() - lastUpdateTimestamp)/(60 *1000);
        LogTools.i(TAG, "last update ago(min)="+diff);
        return diff;
    }

    //-----------------------------------------------------------------------------------------------

    private boolean fAirQualityApiRequestRunning = false;
    private RequestQueue fRequestQueue;


    private void requestAirQualityFromAqicnAPI(final Location location) {
        LogTools.i(TAG, "request AQICN API...");
        // Cleared in both listeners; while set, updateAirQuality skips new requests.
        fAirQualityApiRequestRunning = true;
        // Coordinates are written with six decimals and any locale comma is turned into a point,
        // e.g. latitude 52.5 becomes "52.500000", giving
        // <address>/feed/geo:<lat>;<lon>/?token=<key>.
        String requestUrl = String.format("%s/feed/geo:%s;%s/?token=%s", getSettingsManager().getAirQualityAPI_Address(), String.format("%.6f", location.getLatitude()).replace(",", "."), String.format("%.6f", location.getLongitude()).replace(",", "."), AQICN_API_KEY);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject rootObj)
            {
                try {
                    LogTools.i(TAG, rootObj.toString());
                    // Set before parsing, so a failed parse still moves lastUpdateLocation; the
                    // outer catch then resets lastUpdateTimestamp, so the next update counts as
                    // the first.
                    lastUpdateLocation = location;
                    // A missing data object, aqi or city name, or an aqi that cannot be read as an
                    // int, throws JSONException and lands in the outer catch.
                    currentAirQualityIndex =  rootObj.getJSONObject("data").getInt("aqi");
                    currentStationLocation =  rootObj.getJSONObject("data").getJSONObject("city").getString("name");

                    //get finedust PM 2.5 (fallback PM 10)
                    JSONObject pmPart2_5 = null;
                    // PM2.5 is preferred and pm10 is read if pm25 is absent; if both are absent,
                    // the exception reaches the outer catch and nothing is published.
                    try {
                        pmPart2_5 = rootObj.getJSONObject("data").getJSONObject("iaqi").getJSONObject("pm25");
                    } catch (JSONException e2) {
                        pmPart2_5 = rootObj.getJSONObject("data").getJSONObject("iaqi").getJSONObject("pm10");
                    }
                    if(pmPart2_5 != null)
                        currentFineDust = (float)pmPart2_5.getDouble("v");
                    JSONObject no2Obj = null;
                    // NO2 is optional: a missing no2 object or v value sets it to 0 instead of
                    // failing the update.
                    try {
                        no2Obj = rootObj.getJSONObject("data").getJSONObject("iaqi").getJSONObject("no2");
                        if(no2Obj != null)
                            currentNO2 = (float)no2Obj.getDouble("v");
                    } catch (JSONException e2) {
                        currentNO2 = 0;
                    }

                    // On success the flag is cleared and the timestamp set before publishing, so
                    // the distance and age checks apply from here on.
                    fAirQualityApiRequestRunning = false;
                    lastUpdateTimestamp = System.currentTimeMillis();
                    publishAirQuality();

                } catch (Exception ex) {
                    // Fields assigned above keep their new values, nothing is published, and the
                    // zero timestamp forces a request on the next update.
                    lastUpdateTimestamp = 0;
                    fAirQualityApiRequestRunning = false;
                    LogTools.e(TAG, ex.toString());
                }
            }
        }, new Response.ErrorListener() {
            // Network or HTTP errors clear only the flag; lastUpdateTimestamp keeps its value, so
            // after a success the next request still waits for the distance or age check.
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle error
                fAirQualityApiRequestRunning = false;
                LogTools.i(TAG, error.toString());
            }
        });

        // The queue is made at the first request and kept for all later ones, so its dispatcher
        // threads start once.
        if (fRequestQueue == null)
            fRequestQueue = Volley.newRequestQueue(BluSensorPlatformApp.getInstance().getContext());
        fRequestQueue.add(request);
    }

    /**
     * Last parsed values, starting at 0 and an empty station name; publishAirQuality reads them
     * even when no request has succeeded yet.
     */
    float currentAirQualityIndex;
    float currentFineDust;
    float currentNO2;
    String currentStationLocation = "";

    Measurement lastMeasurement;

    /**
     * Takes a snapshot of the current fields, rounded with MathTools. The GPS position is the
     * location of the last received response and is left unset until a response arrives.
     */
    public void publishAirQuality() {
        //publish air quality as measurement
        lastMeasurement = new Measurement();
        lastMeasurement.value_0 = MathTools.roundFloat(currentAirQualityIndex);
        lastMeasurement.value_1 = MathTools.roundFloat(currentFineDust);
        lastMeasurement.value_2 = MathTools.roundFloat(currentNO2);
        lastMeasurement.value_s = currentStationLocation;
        if(lastUpdateLocation != null)
            lastMeasurement.setGPSFromDouble(lastUpdateLocation.getLatitude(), lastUpdateLocation.getLongitude());

        //inform delegate(s)
        informDelegates(lastMeasurement);
    }
}
