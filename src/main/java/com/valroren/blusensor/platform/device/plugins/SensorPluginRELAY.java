/*
 * Decodes two relay on/off states from BLE packets and advertisements, and turns them into display
 * strings, alarm results, CSV rows and cloud JSON. Notification and advertisement packets share
 * one layout: byte 0 is skipped, and bytes 1 and 2 go through convertSensorData to become value_0
 * and value_1. The constructor builds one Sensor entry per relay, each ranged 0 to 1 with no
 * limits. No state changes between packets, so the methods can be called in any order.
 */
package com.valroren.blusensor.platform.device.plugins;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorPluginRELAY extends SensorPlugin {
    private static final String TAG = "SensorPluginRELAY";

    private Sensor sensorRelay1;
    private Sensor sensorRelay2;

    public SensorPluginRELAY() {
        fPluginSensors = new Sensor[2];

        sensorRelay1 = new Sensor();
        sensorRelay1.name = getNLS(R.string.NLS_RELAY)+" 1";
        sensorRelay1.icon = R.drawable.ic_baseline_power_settings_new_24;
        sensorRelay1.unit = Sensor.SENSOR_UNIT_RELAY;
        sensorRelay1.limitType = Sensor.LIMIT_TYPE_NONE;
        sensorRelay1.limitLow = 0.0;
        sensorRelay1.limitHigh = 0.0;
        sensorRelay1.valueMIN = 0.0;
        sensorRelay1.valueMAX = 1.0;

        sensorRelay2 = new Sensor();
        sensorRelay2.name = getNLS(R.string.NLS_RELAY)+" 2";
        sensorRelay2.icon = R.drawable.ic_baseline_power_settings_new_24;
        sensorRelay2.unit = Sensor.SENSOR_UNIT_RELAY;
        sensorRelay2.limitType = Sensor.LIMIT_TYPE_NONE;
        sensorRelay2.limitLow = 0.0;
        sensorRelay2.limitHigh = 0.0;
        sensorRelay2.valueMIN = 0.0;
        sensorRelay2.valueMAX = 1.0;

        fPluginSensors[0] = sensorRelay1;
        fPluginSensors[1] = sensorRelay2;
        reset();
    }

    @Override
    public int getPluginName() { return R.string.NLS_RELAY; }
    @Override
    public String getSensorCloudTopic() { return "light"; }

    @Override
    public int getPluginIcon() {
        return R.drawable.ic_baseline_power_settings_new_24;
    }

    @Override
    public int getSensorDataLenBLE() {
        return 2;
    }


    @Override
    public void reset() {
    }

    @Override
    public Measurement handleSensorDataBLE(byte[] data) {
        // Packets shorter than three bytes give null because byte 2 holds the second relay; a
        // packet 00 01 00 yields relay 1 = 1 and relay 2 = 0.
        if (data.length>=3)
            return convertSensorData(new byte[]{data[1],data[2]});
        else
            return null;
    }

    @Override
    public Measurement convertSensorData(byte[] data) {
        Measurement m = new Measurement();

        // Each byte is stored as its signed Java value, so 0x01 becomes 1.0 and any byte from 0x80
        // upward comes out negative.
        m.value_0 = data[0];
        m.value_1 = data[1];

        return m;
    }

    @Override
    public String getAdvertisementString(byte[] data) {
        Measurement m = getAdvertisementMeasurement(data);
        // A packet too short to decode shows the placeholder "-- --"; otherwise only the first
        // relay's string is returned.
        if (m!=null)
            return getMeasurementFormattedString(m)[0];
        else
            return "-- --";
    }

    @Override
    public Measurement getAdvertisementMeasurement(byte[] data) {
        Measurement m;
        if (data.length>=3)
            m = convertSensorData(new byte[]{data[1],data[2]});
        else
            return null;

        return m;
    }

    @Override
    public int getAlarmTypeFromAdvertisement(byte[] data) {
        return 0;
    }

    @Override
    public int getAlarmTypeFromNotification(byte[] data) {
        return 0;
    }

    @Override
    public Measurement getMeasurementFormatted(Measurement m) {
        Measurement mFormatted = new Measurement();

        mFormatted.sensorType = m.sensorType;
        mFormatted.deviceMAC = m.deviceMAC;
        mFormatted.gpsString = m.gpsString;
        mFormatted.deviceName = m.deviceName;
        // Both relay values are copied as they are, while the timestamp and value_s are not
        // carried into the copy.
        mFormatted.value_0 = m.value_0;
        mFormatted.value_1 = m.value_1;

        return mFormatted;
    }

    @Override
    public String[] getMeasurementFormattedString(Measurement mFormatted) {

        String[] valueString = new String[2];

        // "%.0f" prints the state as a whole number such as "1 ", and replacing ',' with '.' keeps
        // locale decimal commas out of the display; the unit from sensorRelay1 is appended to both
        // entries.
        valueString[0] = String.format("%.0f ", mFormatted.value_0).replace(',','.');
        valueString[0] += sensorRelay1.getUnitLocalizedString();
        valueString[1] = String.format("%.0f ", mFormatted.value_1).replace(',','.');
        valueString[1] += sensorRelay1.getUnitLocalizedString();

        return valueString;
    }


    @Override
    public void handleSensorIntervalBLE(int interval) {
    }

    @Override
    public void handleSensorConfigurationBLE(byte[] data) {
    }

    @Override
    public byte[] getAlarmConfigurationBLE() {
        return new byte[0];
    }

    @Override
    public void handleAlarmConfigurationBLE(byte[] data) {
    }


    @Override
    public int getAlarmTypeFromMeasurement(Measurement m) {
        // Either relay reading above zero gives alarm type 3, otherwise 0; for example value_0 = 0
        // and value_1 = 1 gives 3.
        if ((m.value_0>0)||(m.value_1>0))
            return 3;
        else
            return 0;
    }

    @Override
    public String getAlarmMessageFromMeasurement(Measurement m) {
        // Same test as getAlarmTypeFromMeasurement, so the "on" text appears exactly when the
        // alarm type is 3.
        if ((m.value_0>0)||(m.value_1>0))
            return getNLS(R.string.NLS_RELAY_ON);
        else
            return getNLS(R.string.NLS_RELAY_OFF);
    }

    @Override
    public String getAlarmMessageFromNotification(byte[] data) {
        // The packet is ignored and the off text is always returned.
        return getNLS(R.string.NLS_RELAY_OFF);
    }

    @Override
    public String getAlarmMessageFromAdvertisement(byte[] data) {
        return getNLS(R.string.NLS_RELAY_OFF);
    }

    @Override
    public String getMeasurementCSVTitle(BluSensorDevice d) {
        // The header has one value column, named after relay 1, matching getMeasurementCSV, which
        // writes only value_0.
        String CSVTitle = String.format("%s;%s;%s;GPS;INFO", getNLS(R.string.NLS_DEVICE_NAME), getNLS(R.string.NLS_TIMESTAMP), sensorRelay1.name);
        return CSVTitle;
    }

    @Override
    public String getMeasurementCSV(Measurement m) {
        String timestampFormatted = m.getTimestampFormatted();

        // One decimal place, then '.' becomes ',' so a state of 1 is written as "1,0" and the
        // decimal separator never clashes with the ';' column separator.
        String value0String = String.format("%.1f", m.value_0);

        value0String = value0String.replace('.',',');

        String value_s = "";
        // A missing note, or the literal text "(null)", becomes an empty INFO column.
        if ((m.value_s!=null)&&(!m.value_s.equalsIgnoreCase("(null)")))
            value_s = m.value_s;
        String CSVRow = "";
        // Marker rows keep every column but leave the value column empty.
        if (m.sensorType==BluSensorDevice.DEVICE_TYPE_MARKER)
            CSVRow = String.format("%s;%s;%s;%s;%s", m.deviceName, timestampFormatted, "", m.gpsString, value_s);
        else
            CSVRow = String.format("%s;%s;%s;%s;%s", m.deviceName, timestampFormatted, value0String, m.gpsString, value_s);
        return CSVRow;
    }

    @Override
    public String getMeasurementJSON(Measurement m) {
        // A measurement without GPS is reported as "0.0,0.0".
        String gpsString = "0.0,0.0";
        if (m.gpsString!=null)
            gpsString = m.gpsString;

        return "{ \"d\": {\"mac\":\"" + m.deviceMAC + "\", \"name\":\"" + m.deviceName + "\", \"timestamp\":\"" + m.timestampString + "\", \"relay1\":" + m.value_0 + ", \"relay2\":" + m.value_1 + ", \"gps\":\"" + gpsString + "\"} }";
    }

    @Override
    public Measurement getIOTMeasurement(JSONObject json) {
        Measurement m = new Measurement();

        try {
            // Cloud messages carry relay 1 under "light" and relay 2 under "lightw"; a missing key
            // leaves that value as a new Measurement holds it. A JSONException is printed, and the
            // partly filled measurement is still returned.
            if (json.has("light"))
                m.value_0 = (float)json.getDouble("light");
            if (json.has("lightw"))
                m.value_1 = (float)json.getDouble("lightw");
            if (json.has("config")) {

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return m;
    }

    @Override
    public int getColorForIndex(int index) {
        // Index 0 is drawn in yellow and every other index in blue.
        switch (index) {
            case 0:
                return R.color.colorYellow;
            default:
                return R.color.colorBlue;
        }
    }
}
