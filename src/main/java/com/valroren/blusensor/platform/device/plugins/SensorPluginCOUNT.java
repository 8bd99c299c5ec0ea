/*
 * Decodes usage-tracker data as two signed 32-bit little-endian integers: the usage index goes to
 * value_0 and the usage seconds to value_1. BLE notification bytes go to convertSensorData
 * unchanged, while advertisement payloads first drop one header byte. Display strings, CSV, JSON
 * and IoT JSON parsing all work on those two values. Every alarm-type method returns 0 with a
 * fixed message, and the configuration handlers do nothing.
 */
package com.valroren.blusensor.platform.device.plugins;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sensor Motion Tracker - BLE interface
 */

public class SensorPluginCOUNT extends SensorPlugin {

    @SuppressWarnings("unused")
    private static final String TAG = "SensorPluginCOUNT";

    /**
     * Holds the metadata for value_0, sitting in slot 0 of fPluginSensors; its unit string is
     * appended when formatting, and its limits can be overwritten by getIOTMeasurement.
     */
    private Sensor sensorUsageIntensity;
    /**
     * Holds the metadata for value_1, sitting in slot 1 of fPluginSensors; its unit string is
     * appended to the seconds value.
     */
    private Sensor sensorUsageTotal;
    private Sensor sensorUsageIndex; // uix index: x[0] uix, x[1] total_uix

    public SensorPluginCOUNT() {
        super();
        fPluginSensors = new Sensor[2]; // 0: count, 1:movement secs

        sensorUsageIndex = new Sensor();
        sensorUsageIndex.name = getNLS(R.string.NLS_USAGE_INDEX);
        sensorUsageIndex.icon = R.drawable.ic_baseline_vibration_24;
        sensorUsageIndex.unit = Sensor.SENSOR_UNIT_USAGE_INDEX;
        sensorUsageIndex.limitType = Sensor.LIMIT_TYPE_RANGE;
        sensorUsageIndex.limitLow = 0;
        sensorUsageIndex.limitHigh = 2000;
        sensorUsageIndex.valueMAX = 2000;
        sensorUsageIndex.valueMIN = 0;

        sensorUsageTotal = new Sensor();
        sensorUsageTotal.name = getNLS(R.string.NLS_USAGE_SECONDS);
        sensorUsageTotal.icon = R.drawable.ic_baseline_vibration_24;
        sensorUsageTotal.unit = Sensor.SENSOR_UNIT_SECONDS;
        sensorUsageTotal.limitType = Sensor.LIMIT_TYPE_RANGE;
        sensorUsageTotal.limitLow = 0;
        // 3600 * 100 = 360000 seconds, a cap of 100 hours of usage.
        sensorUsageTotal.limitHigh = 3600 * 100;
        sensorUsageTotal.valueMAX = 3600 * 100;
        sensorUsageTotal.valueMIN = 0;

        fPluginSensors[0] = sensorUsageIndex;
        fPluginSensors[1] = sensorUsageTotal;

        // reset() is overridden below with an empty body, so this call leaves the limits set above
        // unchanged.
        reset();
    }

    @Override
    public int getPluginName() {
        return R.string.NLS_USAGE_TRACKER;
    }

    @Override
    public int getPluginIcon() {
        return R.drawable.ic_baseline_vibration_24;
    }

    @Override
    public void reset() {
    }

    @Override
    public void handleSensorIntervalBLE(int interval_secs) {
    }

    @Override
    public Measurement handleSensorDataBLE(byte[] data) {
        // No header byte is stripped on this path, so data must start with the two integers and
        // hold at least 8 bytes, or System.arraycopy throws IndexOutOfBoundsException.
        return convertSensorData(data);
    }

    @Override
    public Measurement convertSensorData(byte[] data) {
        Measurement st = new Measurement();
        int u1, u2;
        byte[] b1 = new byte[4];
        byte[] b2 = new byte[4];
        // Only bytes 0..7 are read and anything after them is ignored. Example: bytes 10 27 00 00
        // decode as 0x00002710 = 10000. A set top bit in byte 3 gives a negative int.
        System.arraycopy(data, 0, b1, 0, 4);
        ByteBuffer bb = ByteBuffer.wrap(b1);
        bb.order(ByteOrder.LITTLE_ENDIAN); // de LOBO a BOLO
        u1 = bb.getInt();

        System.arraycopy(data, 4, b2, 0, 4);
        bb = ByteBuffer.wrap(b2);
        bb.order(ByteOrder.LITTLE_ENDIAN); // de LOBO a BOLO
        u2 = bb.getInt();

        st.value_0 = u1;
        st.value_1 = u2;
        // value_2 is cleared explicitly so the result carries only the two decoded counters.
        st.value_2 = 0;

        return st;
    }

    @Override
    public String getAdvertisementString(byte[] data) {
        // This placeholder is returned when the advertisement is too short to decode.
        String s = "-- --";
        Measurement st = getAdvertisementMeasurement(data);
        if (st != null) {
            String[] values = getMeasurementFormattedString(st);
            // The index text and the seconds text are joined by a single space.
            s = values[0] + " " + values[1];
        }

        return s;
    }

    @Override
    public Measurement getAdvertisementMeasurement(byte[] data) {
        Measurement st = null;
        // At least 10 bytes are needed: one header byte plus 9 copied, of which convertSensorData
        // reads the first 8. A 9-byte payload returns null.
        if (data.length >= 10) {
            byte[] sensordata = new byte[9];
            // el primer byte es header
            System.arraycopy(data, 1, sensordata, 0, sensordata.length);
            st = convertSensorData(sensordata);
        }
        return st;
    }

    @Override
    public Measurement getMeasurementFormatted(Measurement stIn) {
        // The result is a fresh copy with the values unchanged. Fields not assigned here, such as
        // timestampString and value_s, are not carried over.
        Measurement st = new Measurement();
        st.sensorType = stIn.sensorType;
        st.deviceMAC = stIn.deviceMAC;
        st.gpsString = stIn.gpsString;
        st.deviceName = stIn.deviceName;
        st.value_0 = stIn.value_0;
        st.value_1 = stIn.value_1;
        st.value_2 = stIn.value_2;
        return st;
    }

    @Override
    public String[] getMeasurementFormattedString(Measurement st) {
        String[] sa = new String[2];
        // %.0f rounds to whole numbers, so 12.6 prints as 13.
        sa[0] = String.format("%.0f", st.value_0).replace(',', '.')  +   sensorUsageIndex.getUnitLocalizedString();
        sa[1] = String.format("%.0f", st.value_1).replace(',', '.')  +   sensorUsageTotal.getUnitLocalizedString();
        return sa;
    }

    @Override
    public int getAlarmTypeFromMeasurement(Measurement st) {
        return 0;
    }

    @Override
    public String getAlarmMessageFromMeasurement(Measurement st) {
            return getNLS(R.string.NLS_USAGE_TRACKER);
    }

    @Override
    public int getAlarmTypeFromNotification(byte[] data) {
        return 0;
    }

    @Override
    public String getAlarmMessageFromNotification(byte[] data) {
        return getNLS(R.string.NLS_USAGE_TRACKER);
    }

    @Override
    public int getAlarmTypeFromAdvertisement(byte[] data) {
        return 0;
    }

    @Override
    public String getAlarmMessageFromAdvertisement(byte[] data) {
        return getNLS(R.string.NLS_USAGE_TRACKER);
    }

    @Override
    public void handleSensorConfigurationBLE(byte[] data) {
    }

    @Override
    public void handleAlarmConfigurationBLE(byte[] data) {
    }

    @Override
    public byte[] getAlarmConfigurationBLE() {
        // The result is four zero bytes, since this plugin keeps no alarm limits to send.
        return new byte[4];
    }

    public void setAlarmConfiguration(byte[] data) {
    }

    @Override
    public String getSensorCloudTopic() {
        return "light";
    }

    /**
     * Every index gets the same fixed bounds, 0 and 1000; the index argument is not read.
     */
    public double getAlarmLow(int index) {
        return 0;
    }

    public double getAlarmHigh(int index) {
        return 1000;
    }

    public double getAlarmLowDefault(int index) {
        return 0;
    }

    public double getAlarmHighDefault(int index) {
        return 1000;
    }

    @Override
    public String getMeasurementCSVTitle(BluSensorDevice bluSensorDevice) {
        // The header's five columns match the rows from getMeasurementCSV, and only the usage
        // index is exported.
        return String.format("%s;%s;%s;GPS;INFO", getNLS(R.string.NLS_DEVICE_NAME), getNLS(R.string.NLS_TIMESTAMP), sensorUsageIndex.name);
    }

    @Override
    public String getMeasurementCSV(Measurement st) {
        String str, ts, values, info;
        ts = st.getTimestampFormatted();
        // The decimal separator always ends up as a comma, to keep it apart from the ';'
        // delimiter. Example: 12.5 becomes "12,5".
        values = String.format("%.1f", st.value_0).replace('.', ',');
        info = "";
        // A literal "(null)" text is treated like a missing note and leaves INFO empty.
        if (st.value_s != null && !st.value_s.equalsIgnoreCase("(null)"))
            info = st.value_s;
        // Marker rows keep all five columns but leave the value column empty.
        if (st.sensorType == BluSensorDevice.DEVICE_TYPE_MARKER)
        {
            // sensor type 255 carries no value
            str = String.format("%s;%s;%s;%s;%s", st.deviceName, ts, "", st.gpsString, info);
        } else
            str = String.format("%s;%s;%s;%s;%s", st.deviceName, ts, values, st.gpsString, info);

        return str;
    }

    @Override
    public String getMeasurementJSON(Measurement st) {
        String str, gpsStr;
        gpsStr = st.gpsString;
        // A missing position is written as "0.0,0.0", so the gps field is always a string.
        if(gpsStr == null) gpsStr = "0.0,0.0";
        // Only the name goes through JSONObject.quote, which adds the quotes and escapes; a null
        // name becomes the text "null". The other fields are concatenated as they are.
        str = "{ \"d\": {\"mac\":\"" +  st.deviceMAC +
                "\", \"name\":" + JSONObject.quote(String.valueOf(st.deviceName)) +
                ", \"timestamp\":\"" + st.timestampString +
                "\", \"light\":" + st.value_0 +
                ", \"gps\":\""+ gpsStr + "\"} }";
        return str;
    }

    @Override
    public Measurement getIOTMeasurement(JSONObject jsonObject) {
        // Keys that are absent leave the matching fields at the new Measurement's defaults. The
        // config limits overwrite sensorUsageIndex, so they persist for later calls. If a
        // JSONException occurs, for example on a non-numeric value, it is printed and the partly
        // filled Measurement is still returned.
        Measurement st = new Measurement();
        try {
            if (jsonObject.has("uix"))
                st.value_0 = (float) jsonObject.getDouble("uix");
            if (jsonObject.has("uix_sec"))
                st.value_1 = (float) jsonObject.getDouble("uix_sec");
            if (jsonObject.has("config")) {
                JSONObject config = jsonObject.getJSONObject("config");
                if(config.has("uix_high"))
                    sensorUsageIndex.limitHigh = config.getInt("uix_high");
                if(config.has("uix_low"))
                    sensorUsageIndex.limitLow = config.getInt("uix_low");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return st;
    }

    @Override
    public int getSensorDataLenBLE () {
        // Eight bytes are two 4-byte integers, the length convertSensorData reads.
        return 8; // in bytes
    }
}
