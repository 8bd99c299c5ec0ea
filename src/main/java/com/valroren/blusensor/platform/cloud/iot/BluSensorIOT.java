/*
 * Builds GET requests under /devices/<serialnr> at the IOT address from the settings and puts them
 * on a Volley queue, so answers arrive later in listener callbacks. initCloud must run before any
 * other method, because it creates both the delegate map and the queue; without it, addDelegate
 * and the requests throw NullPointerException. A shadow answer is parsed into a
 * BluSensorDeviceShadow. A timeseries answer becomes Measurements built by the device's sensor
 * plugin and sorted by timestamp string. Delegates are called in HashMap order, which is
 * unspecified. A shadow that fails reaches no delegate, while a timeseries request always answers
 * them.
 */
package com.valroren.blusensor.platform.cloud.iot;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.tools.LogTools;
import com.valroren.blusensor.platform.tools.StringTools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Client of the IOT service: device shadows and their time series, fanned out to the registered
 * delegates.
 */
public class BluSensorIOT implements IBluSensorIOT {

    private static final String TAG = "BluSensorIOT";

    /**
     * Keyed by caller-chosen string. Adding under an existing key replaces that delegate.
     */
    private HashMap<String, IBluSensorIOTDelegate> fDelegates;
    /**
     * Created in initCloud and used by every request. Volley runs the requests off the calling
     * thread, and a queue from newRequestQueue delivers listener callbacks on the main thread.
     */
    private RequestQueue fRequestQueue;

    public BluSensorIOT() {
    }

    @Override
    public void initCloud(Context context) {
        // Calling initCloud a second time replaces the map, so delegates added before are dropped.
        fDelegates = new HashMap<String, IBluSensorIOTDelegate>();
        fRequestQueue = Volley.newRequestQueue(context);
    }

    @Override
    public void addDelegate(String key, IBluSensorIOTDelegate delegate) {
        fDelegates.put(key, delegate);
    }

    private String getDeviceUrl(BluSensorDevice device) {
        // The serial number is appended to the path as it is, without encoding: serial ABC gives
        // <address>/devices/ABC.
        return BluSensorPlatformApp.getInstance().getSettingsManager().getCloudIOT_Address() + "/devices/" + device.serialnr;
    }

    @Override
    public void requestDeviceShadow(final BluSensorDevice device) {

        if (!StringTools.isValidString(device.serialnr)) {
            LogTools.e(TAG, "request device shadow - serialnumber not set");
            return;
        }
        LogTools.i(TAG, "request device shadow: " + device.serialnr);

        // The request has no body, and this method returns at once; the parsed answer reaches the
        // delegates later, in onResponse.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, getDeviceUrl(device) + "/shadow", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            BluSensorDeviceShadow shadow = new BluSensorDeviceShadow();
                            // getString throws when serialnr is missing. The catch below then
                            // swallows the error, and no delegate is called. The optional fields
                            // fall back to "--" or null instead.
                            shadow.serialnr = response.getString("serialnr");
                            shadow.online = response.optBoolean("online", false);
                            shadow.timestamp_boot = response.optString("timestamp_boot", "--");
                            shadow.timestamp_sync = response.optString("timestamp_sync", "--");
                            shadow.firmware = response.optString("firmware", null);
                            shadow.model = response.optString("model", null);
                            // Throws when "shadow" is missing or not an object, which likewise
                            // stops delivery to every delegate.
                            shadow.jsonShadow = response.getJSONObject("shadow");

                            for (Map.Entry<String, IBluSensorIOTDelegate> entry : fDelegates.entrySet()) {
                                entry.getValue().handleIOT_DeviceShadow(shadow);
                            }
                        } catch (Exception e) {
                            LogTools.e(TAG, "request device shadow", e);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logged: after a network or HTTP error, no delegate hears about this shadow.
                LogTools.i(TAG, "request device shadow failed: " + error.toString());
            }
        });
        fRequestQueue.add(req);
    }

    @Override
    public void requestDeviceShadowDB(final BluSensorDevice device, final String isoDayOrMonth) {

        LogTools.i(TAG, "request device timeseries: " + device.serialnr + " " + isoDayOrMonth);

        // Created before the request so that both listeners share it; the error path passes it on
        // with its empty measurement list.
        final BluSensorDeviceShadowTimeseries timeseries = new BluSensorDeviceShadowTimeseries();
        timeseries.serialnr = device.serialnr;
        timeseries.queryDateISO = isoDayOrMonth;

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, getDeviceUrl(device) + "/timeseries/" + isoDayOrMonth, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray measurements = response.getJSONArray("measurements");
                            for (int i = 0; i < measurements.length(); i++) {
                                JSONObject json = measurements.getJSONObject(i);
                                // The plugin turns one JSON entry into a Measurement; the lines
                                // below then add the timestamp and the device's own identity
                                // fields.
                                Measurement m = device.sensorPlugin.getIOTMeasurement(json);
                                m.timestampString = json.getString("timestamp");
                                m.deviceMAC = device.macAddress;
                                m.deviceName = device.name;
                                m.sensorType = device.deviceType;
                                timeseries.deviceMeasurements.add(m);
                            }
                            // This is a lexical comparison, so it matches time order only while
                            // every timestamp uses the same fixed-width format.
                            Collections.sort(timeseries.deviceMeasurements, new Comparator<Measurement>() {
                                @Override
                                public int compare(Measurement a, Measurement b) {
                                    return a.timestampString.compareTo(b.timestampString);
                                }
                            });
                        } catch (Exception e) {
                            LogTools.e(TAG, "request device timeseries", e);
                            // Drops entries parsed before the failure: if the third entry throws,
                            // the first two are discarded too, so delegates never get a partial
                            // list.
                            timeseries.deviceMeasurements.clear();
                        }
                        informDelegatesTimeseries(timeseries);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogTools.i(TAG, "request device timeseries failed: " + error.toString());
                // A chart screen waits for an answer to close its progress dialog.
                informDelegatesTimeseries(timeseries);
            }
        });
        fRequestQueue.add(req);
    }

    private void informDelegatesTimeseries(BluSensorDeviceShadowTimeseries timeseries) {
        for (Map.Entry<String, IBluSensorIOTDelegate> entry : fDelegates.entrySet()) {
            entry.getValue().handleIOT_DeviceShadowTimeseries(timeseries);
        }
    }
}
