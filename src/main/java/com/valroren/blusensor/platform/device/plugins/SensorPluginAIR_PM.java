/*
 * Decodes and encodes data for a four-channel particulate-matter sensor. A ten-byte BLE or
 * advertisement frame has its first byte dropped, and the next eight bytes are read as four
 * little-endian 16-bit values divided by ten into value_0 to value_3 of a Measurement. The four
 * Sensor objects built in the constructor hold per-channel high limits: reset restores the
 * defaults, handleAlarmConfigurationBLE and getIOTMeasurement overwrite them, and
 * getAlarmConfigurationBLE packs them back into eight bytes. Measurements are graded against fixed
 * tiers into alarm types or localized messages, and are formatted as display strings, CSV rows and
 * a JSON payload.
 */
package com.valroren.blusensor.platform.device.plugins;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorPluginAIR_PM extends SensorPlugin {

    private static final String TAG = "SensorPluginAPM";

    /**
     * The fPluginSensors entries refer to these same objects, so limit changes made through these
     * fields also show through the array.
     */
    private Sensor sensorPM1;
    private Sensor sensorPM2;
    private Sensor sensorPM4;
    private Sensor sensorPM10;

    public SensorPluginAIR_PM() {

        // Array index order 0 to 3 matches value_0 to value_3 in every Measurement this class
        // builds, and the byte pairs 0-1 to 6-7 in the alarm buffer.
        fPluginSensors = new Sensor[4];
        sensorPM1 = new Sensor();
        sensorPM1.name = "PM 1.0";
        sensorPM1.icon = R.drawable.ic_grain_white_24dp;
        sensorPM1.unit = Sensor.SENSOR_UNIT_MU_GRAM;
        sensorPM1.limitType = Sensor.LIMIT_TYPE_THRESHOLD;
        sensorPM1.limitLow = 0;
        // reset() at the end of the constructor writes the same default again, so either
        // assignment alone sets the starting limit.
        sensorPM1.limitHigh = DEFAULT_PM1_LIMIT;
        sensorPM1.valueMAX = 100;
        sensorPM1.valueMIN = 0;

        sensorPM2 = new Sensor();
        sensorPM2.name = "PM 2.5";
        sensorPM2.icon = R.drawable.ic_grain_white_24dp;
        sensorPM2.unit = Sensor.SENSOR_UNIT_MU_GRAM;
        sensorPM2.limitType = Sensor.LIMIT_TYPE_THRESHOLD;
        sensorPM2.limitLow = 0;
        sensorPM2.limitHigh = DEFAULT_PM2_LIMIT;
        sensorPM2.valueMAX = 100;
        sensorPM2.valueMIN = 0;

        sensorPM4 = new Sensor();
        sensorPM4.name = "PM 4.0";
        sensorPM4.icon = R.drawable.ic_grain_white_24dp;
        sensorPM4.unit = Sensor.SENSOR_UNIT_MU_GRAM;
        sensorPM4.limitType = Sensor.LIMIT_TYPE_THRESHOLD;
        sensorPM4.limitLow = 0;
        sensorPM4.limitHigh = DEFAULT_PM4_LIMIT;
        sensorPM4.valueMAX = 100;
        sensorPM4.valueMIN = 0;

        sensorPM10 = new Sensor();
        sensorPM10.name = "PM 10.0";
        sensorPM10.icon = R.drawable.ic_grain_white_24dp;
        sensorPM10.unit = Sensor.SENSOR_UNIT_MU_GRAM;
        sensorPM10.limitType = Sensor.LIMIT_TYPE_THRESHOLD;
        sensorPM10.limitLow = 0;
        sensorPM10.limitHigh = DEFAULT_PM10_LIMIT;
        sensorPM10.valueMAX = 100;
        sensorPM10.valueMIN = 0;

        fPluginSensors[0] = sensorPM1;
        fPluginSensors[1] = sensorPM2;
        fPluginSensors[2] = sensorPM4;
        fPluginSensors[3] = sensorPM10;

        // Only limitHigh is restored here; limitLow, valueMIN and valueMAX keep the constructor
        // values.
        reset();
    }

    @Override
    public int getPluginIcon() {
        return R.drawable.ic_grain_white_24dp;
    }

    @Override
    public int getPluginName() {
        return R.string.NLS_PARTICULATE_MATTER;
    }

    @Override
    public void reset() {
        sensorPM1.limitHigh = DEFAULT_PM1_LIMIT;
        sensorPM2.limitHigh = DEFAULT_PM2_LIMIT;
        sensorPM4.limitHigh = DEFAULT_PM4_LIMIT;
        sensorPM10.limitHigh = DEFAULT_PM10_LIMIT;
    }

    @Override
    public void handleSensorConfigurationBLE(byte[] buffer) {
        /* none */
    }

    @Override
    public void handleAlarmConfigurationBLE(byte[] buffer) {
        // Each limit is a little-endian unsigned 16-bit pair, for example bytes 0x2C, 0x01 give
        // 0x012C = 300. Masking the low byte with 0xFF stops sign extension, so byte 0x96 adds 150
        // instead of -106. The buffer needs at least eight bytes or indexing throws.
        sensorPM1.limitHigh = ((buffer[0] & 0xFF) | ((buffer[1] << 8) & 0xFF00));
        sensorPM2.limitHigh = ((buffer[2] & 0xFF) | ((buffer[3] << 8) & 0xFF00));
        sensorPM4.limitHigh = ((buffer[4] & 0xFF) | ((buffer[5] << 8) & 0xFF00));
        sensorPM10.limitHigh = ((buffer[6] & 0xFF) | ((buffer[7] << 8) & 0xFF00));
    }

    @Override
    public byte[] getAlarmConfigurationBLE() {

        byte alarmBuffer[] = new byte[8];

        // The cast drops any fraction, and only the low 16 bits are kept, low byte first,
        // mirroring handleAlarmConfigurationBLE. For example, a limit of 70000 (0x11170) is sent
        // as 0x70, 0x11 and reads back as 4464.
        alarmBuffer[0] = (byte) (((int) sensorPM1.limitHigh) & 0xFF);
        alarmBuffer[1] = (byte) ((((int) sensorPM1.limitHigh) & 0xFF00) >> 8);
        alarmBuffer[2] = (byte) (((int) sensorPM2.limitHigh) & 0xFF);
        alarmBuffer[3] = (byte) ((((int) sensorPM2.limitHigh) & 0xFF00) >> 8);
        alarmBuffer[4] = (byte) (((int) sensorPM4.limitHigh) & 0xFF);
        alarmBuffer[5] = (byte) ((((int) sensorPM4.limitHigh) & 0xFF00) >> 8);
        alarmBuffer[6] = (byte) (((int) sensorPM10.limitHigh) & 0xFF);
        alarmBuffer[7] = (byte) ((((int) sensorPM10.limitHigh) & 0xFF00) >> 8);

        return alarmBuffer;
    }

    @Override
    public void handleSensorIntervalBLE(int interval) {
        /* none */
    }

    @Override
    public String getSensorCloudTopic() {
        return "apm";
    }

    @Override
    public int getSensorDataLenBLE() {
        return 9;
    }

    @Override
    public Measurement handleSensorDataBLE(byte[] buffer) {
        // Frames of any other length yield null, so callers must check for null before using the
        // result.
        if (buffer.length == 10) {
            //remove header byte
            byte[] realBuffer = new byte[8];
            // Skips the header byte at index 0 so that convertSensorData sees channel data from
            // offset 0; the byte at index 9 is not used.
            System.arraycopy(buffer, 1, realBuffer, 0, 8);

            return convertSensorData(realBuffer);
        }
        return null;
    }

    @Override
    public Measurement convertSensorData(byte[] buffer) {
        Measurement m = new Measurement();
        // Raw counts are tenths of a unit, for example bytes 0x7B, 0x00 give 123 and a value of
        // 12.3. Every channel therefore lies between 0.0 and 6553.5.
        m.value_0 = ((buffer[0] & 0xFF) | ((buffer[1] << 8) & 0xFF00)) / 10.0;
        m.value_1 = ((buffer[2] & 0xFF) | ((buffer[3] << 8) & 0xFF00)) / 10.0;
        m.value_2 = ((buffer[4] & 0xFF) | ((buffer[5] << 8) & 0xFF00)) / 10.0;
        m.value_3 = ((buffer[6] & 0xFF) | ((buffer[7] << 8) & 0xFF00)) / 10.0;
        return m;
    }

    @Override
    public Measurement getMeasurementFormatted(Measurement m) {
        /* nothing do format for this sensor */
        return m;
    }

    @Override
    public Measurement getAdvertisementMeasurement(byte[] buffer) {
        //first byte is a header
        if (buffer.length == 10) {
            // Same length check and header stripping as handleSensorDataBLE, so both paths decode
            // identically.
            byte[] realBuffer = new byte[8];
            System.arraycopy(buffer, 1, realBuffer, 0, 8);

            return convertSensorData(realBuffer);
        }
        return null;
    }

    @Override
    public String[] getMeasurementFormattedString(Measurement m) {

        String pm1String;
        String pm2String;
        String pm4String;
        String pm10String;

        // String.format uses the default locale, which may produce a decimal comma; replacing it
        // keeps the display form as 12.3 everywhere.
        pm1String = String.format("%.1f", m.value_0).replace(',', '.');
        pm2String = String.format("%.1f", m.value_1).replace(',', '.');
        pm4String = String.format("%.1f", m.value_2).replace(',', '.');
        pm10String = String.format("%.1f", m.value_3).replace(',', '.');

        pm1String += sensorPM1.getUnitLocalizedString();
        pm2String += sensorPM2.getUnitLocalizedString();
        pm4String += sensorPM4.getUnitLocalizedString();
        pm10String += sensorPM10.getUnitLocalizedString();

        String[] s = new String[4];

        s[0] = pm1String;
        s[1] = pm2String;
        s[2] = pm4String;
        s[3] = pm10String;

        return s;
    }

    @Override
    public String getAdvertisementString(byte[] buffer) {
        // The placeholder stays when the frame is not ten bytes long; otherwise only the PM 1.0
        // and PM 2.5 strings are joined.
        String s = "-- --";
        Measurement m = getAdvertisementMeasurement(buffer);
        if (m != null) {
            String[] ss = getMeasurementFormattedString(m);
            s = ss[0] + " " + ss[1];
        }
        return s;
    }

    @Override
    public int getAlarmTypeFromMeasurement(Measurement m) {

        int alarm;

        final double pm1_HAZ = 150.0;
        final double pm2_HAZ = 150.0;
        final double pm4_HAZ = 354.0;
        final double pm10_HAZ = 354.0;

        final double pm1_POOR = 65.0;
        final double pm2_POOR = 65.0;
        final double pm4_POOR = 155.0;
        final double pm10_POOR = 155.0;

        final double pm1_MODERATE = 35.0;
        final double pm2_MODERATE = 35.0;
        final double pm4_MODERATE = 55.0;
        final double pm10_MODERATE = 55.0;

        final double pm1_GOOD = 12.0;
        final double pm2_GOOD = 12.0;
        final double pm4_GOOD = 25.0;
        final double pm10_GOOD = 25.0;

        // Tiers are tested from worst to best and any single channel above a threshold triggers
        // that tier, so the worst channel decides. For example, value_0 = 20 and value_2 = 60 give
        // MODERATE because 60 > 55. Comparisons are strict, so all channels exactly at the GOOD
        // thresholds give EXCELLENT. The user-set limitHigh values play no part here.
        if ((m.value_0 > pm1_HAZ) || (m.value_1 > pm2_HAZ) || (m.value_2 > pm4_HAZ) || (m.value_3 > pm10_HAZ)) {
            alarm = BluSensorDevice.ALARM_TYPE_CRITICAL;
        }
        else if ((m.value_0 > pm1_POOR) || (m.value_1 > pm2_POOR) || (m.value_2 > pm4_POOR) || (m.value_3 > pm10_POOR)) {
            alarm = BluSensorDevice.ALARM_TYPE_POOR;
        }
        else if ((m.value_0 > pm1_MODERATE) || (m.value_1 > pm2_MODERATE) || (m.value_2 > pm4_MODERATE) || (m.value_3 > pm10_MODERATE)) {
            alarm = BluSensorDevice.ALARM_TYPE_MODERATE;
        }
        else if ((m.value_0 > pm1_GOOD) || (m.value_1 > pm2_GOOD) || (m.value_2 > pm4_GOOD) || (m.value_3 > pm10_GOOD)) {
            alarm = BluSensorDevice.ALARM_TYPE_GOOD;
        }
        else {
            alarm = BluSensorDevice.ALARM_TYPE_EXCELLENT;
        }
        return alarm;
    }

    @Override
    public int getAlarmTypeFromNotification(byte[] buffer) {
        // The buffer is ignored and 0 is always returned, here and for advertisements.
        return 0;
    }

    @Override
    public int getAlarmTypeFromAdvertisement(byte[] buffer) {
        return 0;
    }

    @Override
    public String getAlarmMessageFromMeasurement(Measurement m) {

        int alarm;

        final double pm1_HAZ = 150;
        final double pm2_HAZ = 150;
        final double pm4_HAZ = 354;
        final double pm10_HAZ = 354;

        final double pm1_POOR = 65;
        final double pm2_POOR = 65;
        final double pm4_POOR = 155;
        final double pm10_POOR = 155;

        final double pm1_MODERATE = 35;
        final double pm2_MODERATE = 35;
        final double pm4_MODERATE = 55;
        final double pm10_MODERATE = 55;

        final double pm1_GOOD = 12;
        final double pm2_GOOD = 12;
        final double pm4_GOOD = 25;
        final double pm10_GOOD = 25;

        // These tiers and comparisons duplicate getAlarmTypeFromMeasurement; they must change
        // together or the message will disagree with the alarm type for the same measurement.
        if ((m.value_0 > pm1_HAZ) || (m.value_1 > pm2_HAZ) || (m.value_2 > pm4_HAZ) || (m.value_3 > pm10_HAZ)) {
            alarm = R.string.NLS_AIR_PM_CRITICAL;
        }
        else if ((m.value_0 > pm1_POOR) || (m.value_1 > pm2_POOR) || (m.value_2 > pm4_POOR) || (m.value_3 > pm10_POOR)) {
            alarm = R.string.NLS_AIR_PM_POOR;
        }
        else if ((m.value_0 > pm1_MODERATE) || (m.value_1 > pm2_MODERATE) || (m.value_2 > pm4_MODERATE) || (m.value_3 > pm10_MODERATE)) {
            alarm = R.string.NLS_AIR_PM_MODERATE;
        }
        else if ((m.value_0 > pm1_GOOD) || (m.value_1 > pm2_GOOD) || (m.value_2 > pm4_GOOD) || (m.value_3 > pm10_GOOD)) {
            alarm = R.string.NLS_AIR_PM_GOOD;
        }
        else {
            alarm = R.string.NLS_AIR_PM_EXCELLENT;
        }
        return getNLS(alarm);
    }

    @Override
    public String getAlarmMessageFromNotification(byte[] buffer) {
        // Notifications and advertisements always map to the same OK message, whatever the buffer
        // holds.
        return getNLS(R.string.NLS_AIR_OK);
    }

    @Override
    public String getAlarmMessageFromAdvertisement(byte[] buffer) {
        return getNLS(R.string.NLS_AIR_OK);
    }

    @Override
    public String getMeasurementCSVTitle(BluSensorDevice device) {
        // The header has six semicolon-separated columns that line up with getMeasurementCSV, and
        // only PM 1.0 and PM 2.5 get columns.
        return String.format("%s;%s;%s;%s;GPS;INFO",
                getNLS(R.string.NLS_DEVICE_NAME),
                getNLS(R.string.NLS_TIMESTAMP),
                sensorPM1.name,
                sensorPM2.name);
    }

    @Override
    public String getMeasurementCSV(Measurement m) {

        String timestamp = m.getTimestampFormatted();
        // CSV uses a decimal comma, the opposite of the display strings; the semicolon separator
        // keeps the comma from splitting fields.
        String pm1 = String.format("%.1f", m.value_0).replace('.', ',');
        String pm2 = String.format("%.1f", m.value_1).replace('.', ',');
        String info = m.value_s;
        // A literal "(null)" text is treated like a missing value so the INFO column is left
        // empty.
        if ((info == null) || info.equalsIgnoreCase("(null)")){
            info = "";
        }

        // Marker rows keep name, time, GPS and info but leave the value columns blank, so the
        // column count stays six.
        if (m.sensorType == BluSensorDevice.DEVICE_TYPE_MARKER) {
            pm1 = "";
            pm2 = "";
        }
        return String.format("%s;%s;%s;%s;%s;%s",
                m.deviceName,
                timestamp,
                pm1,
                pm2,
                m.gpsString,
                info);
    }

    @Override
    public String getMeasurementJSON(Measurement measurement) {

        // Doubles are appended through Java string conversion, so 12.3 appears as 12.3 and a whole
        // value as 12.0. Only gps gets a fallback; the other strings are inserted as they are.
        String timestamp = measurement.timestampString;
        double pm1 = measurement.value_0;
        double pm2 = measurement.value_1;
        double pm4 = measurement.value_2;
        double pm10 = measurement.value_3;
        // Used when the measurement has no GPS string, so the gps field is always a quoted string.
        String gps = "0.0,0.0";
        if (measurement.gpsString != null) {
            gps = measurement.gpsString;
        }

        return "{ \"d\": " +
                "{\"mac\":\"" + measurement.deviceMAC + "\", " +
                "\"name\":\"" + measurement.deviceName + "\", " +
                "\"timestamp\":\"" + timestamp + "\", " +
                "\"pm1\":" + pm1 + ", " +
                "\"pm2\":" + pm2 + ", " +
                "\"pm4\":" + pm4 + ", " +
                "\"pm10\":" + pm10 + ", " +
                "\"gps\":\"" + gps + "\"" +
                "} }";
    }

    @Override
    public Measurement getIOTMeasurement(JSONObject json) {

        // Missing keys leave the corresponding field at its default. Values are read with getInt,
        // so a JSON value of 12.7 is stored as 12.
        Measurement m = new Measurement();
        try {
            if (json.has("pm1")) {
                m.value_0 = json.getInt("pm1");
            }
            if (json.has("pm2")) {
                m.value_1 = json.getInt("pm2");
            }
            if (json.has("pm4")) {
                m.value_2 = json.getInt("pm4");
            }
            if (json.has("pm10")) {
                m.value_3 = json.getInt("pm10");
            }

            // Limits from the config object overwrite the shared sensor limits as a side effect of
            // reading a measurement, and later getAlarmConfigurationBLE calls will send them.
            if (json.has("config")) {
                JSONObject config = json.getJSONObject("config");
                if (config.has("pm1_limit")) {
                    sensorPM1.limitHigh = config.getInt("pm1_limit");
                }
                if (config.has("pm2_limit")) {
                    sensorPM2.limitHigh = config.getInt("pm2_limit");
                }
                if (config.has("pm4_limit")) {
                    sensorPM4.limitHigh = config.getInt("pm4_limit");
                }
                if (config.has("pm10_limit")) {
                    sensorPM10.limitHigh = config.getInt("pm10_limit");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return m;
    }

    /**
     * These four methods return constants whatever sensor index is passed, and do not read
     * limitLow or limitHigh.
     */
    public double getAlarmLow(int sensor) {
        return 0;
    }

    public double getAlarmHigh(int sensor) {
        return 50;
    }

    public double getAlarmLowDefault(int sensor) {
        return 0;
    }

    public double getAlarmHighDefault(int sensor) {
        return 50;
    }
}
