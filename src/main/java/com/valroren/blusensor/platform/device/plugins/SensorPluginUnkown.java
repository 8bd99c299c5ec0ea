/*
 * Fallback plugin for sensors without a dedicated decoder. It keeps the whole packet as a
 * hexadecimal string in value_s and shows that string as the reading. Nothing is parsed into
 * numeric fields, the alarm methods give only 0 or an empty message, and no state changes between
 * calls.
 */
package com.valroren.blusensor.platform.device.plugins;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.tools.ByteTools;

public class SensorPluginUnkown extends SensorPlugin {
    private static final String TAG = "SensorPluginLIS3DH";

    private String[] fSensorNames;
    private String[] fSensorUnits;
    private int[] fSensorIcons;

    public SensorPluginUnkown() {
        fSensorNames = new String[1];
        fSensorNames[0] = "Value";

        fSensorIcons = new int[1];
        fSensorIcons[0] = R.drawable.ic_wireless_white_24dp;

        fSensorUnits = new String[]{
                "",
        };
        reset();
    }

    @Override
    public int getPluginName() { return R.string.NLS_SENSOR_UNKOWN; }

    @Override
    public String getSensorCloudTopic() { return "generic"; }

    @Override
    public int getPluginIcon() {
        return R.drawable.ic_unkown_24dp_white;
    }

    public int getPluginIconSmall() { return R.drawable.ic_unkown_24dp; }

    @Override
    public int getSensorDataLenBLE() {
        return 4;
    }

    @Override
    public void reset() {
    }

    @Override
    public Measurement handleSensorDataBLE(byte[] data) {
        // The whole packet is converted with no length check and no leading byte skipped.
        return convertSensorData(data);
    }

    @Override
    public Measurement convertSensorData(byte[] data) {
        Measurement m = new Measurement();

        // value_s holds the hex text for display, while value_0 to value_3 keep the new
        // Measurement's defaults.
        m.value_s = ByteTools.bytesToHex(data);

        return m;
    }

    @Override
    public Measurement getMeasurementFormatted(Measurement m) {
        // Returns the same instance rather than a copy, so any change to the result also changes
        // the caller's measurement.
        return m;
    }

    @Override
    public String[] getMeasurementFormattedString(Measurement mFormatted) {

        String[] valueString = new String[1];

        valueString[0] = mFormatted.value_s;
        return valueString;
    }


    /**
     * Every limit and default reads as 0, and setAlarmConfiguration ignores its input.
     */
    public double getAlarmLow(int index) {
        return 0;
    }

    public double getAlarmHigh(int index) {
        return 0;
    }

    public double getAlarmLowDefault(int index) {
        return 0;
    }

    public double getAlarmHighDefault(int index) {
        return 0;
    }

    public void setAlarmConfiguration(byte[] alarmHighLow) {
    }

    @Override
    public byte[] getAlarmConfigurationBLE() {
        return new byte[0];
    }

    @Override
    public void handleSensorIntervalBLE(int interval) {
    }

    @Override
    public void handleSensorConfigurationBLE(byte[] data) {
    }

    @Override
    public void handleAlarmConfigurationBLE(byte[] data) {
    }

    @Override
    public String getMeasurementJSON(Measurement m) {
        // Only the four numeric fields are sent, not the hex string, so measurements from
        // convertSensorData send their default values.
        return "{ \"d\": {\"value_0\":" + m.value_0 + ", \"value_1\":" + m.value_1 + ", \"value_2\":" + m.value_2 + ", \"value_3\":" + m.value_3 + "} }";
    }

    @Override
    public int getAlarmTypeFromMeasurement(Measurement m) {
        return 0;
    }

    @Override
    public String getAlarmMessageFromMeasurement(Measurement m) {
        return "";
    }

    @Override
    public String getAlarmMessageFromNotification(byte[] data) {
        return "";
    }

    @Override
    public String getAlarmMessageFromAdvertisement(byte[] data) {
        return "";
    }

    @Override
    public int getAlarmTypeFromNotification(byte[] data) {
        return 0;
    }

    @Override
    public int getAlarmTypeFromAdvertisement(byte[] data) {
        return 0;
    }

}
