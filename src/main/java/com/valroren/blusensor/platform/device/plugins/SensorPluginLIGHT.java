/*
 * Decodes ambient-light data as two unsigned 16-bit little-endian readings in lux: ambient light
 * goes to value_0 and white light to value_1. Notification and advertisement payloads both drop
 * one header byte before convertSensorData. Each channel has low and high limits, set from
 * defaults, from the BLE alarm configuration bytes or from IoT JSON config; these drive the alarm
 * type and message. getAlarmConfigurationBLE packs the limits into the same 8-byte layout that
 * handleAlarmConfigurationBLE reads. The CSV and JSON exports carry only the ambient reading.
 */
package com.valroren.blusensor.platform.device.plugins;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.tools.MathTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sensor Light - BLE interface
 */

public class SensorPluginLIGHT extends SensorPlugin {

    @SuppressWarnings("unused")
    private static final String TAG = "SensorPluginLIGHT";

    /**
     * Ambient-light channel. Its limitLow and limitHigh are mutable state shared by the alarm
     * checks, the BLE config encoder and decoder, and the IoT config parsing.
     */
    private Sensor sensorLight;
    /**
     * White-light channel, with the same shared mutable limits as sensorLight.
     */
    private Sensor sensorLightWhite;

    public SensorPluginLIGHT() {
        super();
        fPluginSensors = new Sensor[2];

        sensorLight = new Sensor();
        sensorLight.name = getNLS(R.string.NLS_AMBIENT_LIGHT);
        sensorLight.icon = R.drawable.ic_lightbulb_outline_white_24dp;
        sensorLight.unit = Sensor.SENSOR_UNIT_LUX;
        sensorLight.limitType = Sensor.LIMIT_TYPE_RANGE;
        sensorLight.limitLow = DEFAULT_LIGHT_LOW;
        sensorLight.limitHigh = DEFAULT_LIGHT_HIGH;
        sensorLight.valueMIN = 0;
        sensorLight.valueMAX = 2500;

        sensorLightWhite = new Sensor();
        sensorLightWhite.name = getNLS(R.string.NLS_AMBIENT_LIGHT_WHITE);
        sensorLightWhite.icon = R.drawable.ic_lightbulb_outline_white_24dp;
        sensorLightWhite.unit = Sensor.SENSOR_UNIT_LUX;
        sensorLightWhite.limitType = Sensor.LIMIT_TYPE_RANGE;
        sensorLightWhite.limitLow = DEFAULT_LIGHT_WHITE_LOW;
        sensorLightWhite.limitHigh = DEFAULT_LIGHT_WHITE_HIGH;
        sensorLightWhite.valueMIN = 0;
        sensorLightWhite.valueMAX = 2500;

        fPluginSensors[0] = sensorLight;
        fPluginSensors[1] = sensorLightWhite;

        reset();
    }

    @Override
    public int getPluginName() {
        return R.string.NLS_AMBIENT_LIGHT;
    }

    @Override
    public int getPluginIcon() {
        return R.drawable.ic_lightbulb_outline_white_24dp;
    }

    /**
     * Index 0 maps to yellow and every other index to blue.
     */
    @Override
    public int getColorForIndex(int index) {
        if(index == 0) return R.color.colorYellow;
        else
            return R.color.colorBlue;
    }

    /**
     * Only the ambient limits go back to their defaults; the white-channel limits keep whatever
     * was last set.
     */
    @Override
    public void reset() {
        sensorLight.limitLow = DEFAULT_LIGHT_LOW;
        sensorLight.limitHigh = DEFAULT_LIGHT_HIGH;
    }

    @Override
    public void handleSensorIntervalBLE(int interval_secs) {
    }

    @Override
    public Measurement handleSensorDataBLE(byte[] data) {
        Measurement st = null;
        // At least 5 bytes are needed (header plus 4 data bytes); shorter input returns null, and
        // bytes beyond the fifth are ignored.
        if (data.length >= 5) {
            byte[] sensordata = new byte[4];
            // el primer byte es header
            System.arraycopy(data, 1, sensordata, 0, sensordata.length);
            st = convertSensorData(sensordata);
        }
        return st;
    }

    @Override
    public Measurement convertSensorData(byte[] data) {
        Measurement st = new Measurement();
        int v1, v2;

        // The low byte is masked with 0xFF and the high byte is shifted then masked with 0xFF00,
        // which removes sign extension and gives 0..65535. Example: E8 03 gives 232 + 768 = 1000.
        v1 = ((data[0] & 0x00FF));
        v1 |= ((data[1] << 8) & 0xFF00);

        v2 = ((data[2] & 0x00FF));
        v2 |= ((data[3] << 8) & 0xFF00);

        st.value_0 = MathTools.roundFloat(v1);
        st.value_1 = MathTools.roundFloat(v2);

        return st;
    }

    @Override
    public String getAdvertisementString(byte[] data) {
        String s = "-- --";
        Measurement st = getAdvertisementMeasurement(data);
        if (st != null) {
          // Only the ambient channel is shown; the white reading is not included.
          s = getMeasurementFormattedString(st)[0];
        }
        return s;
    }

    @Override
    public Measurement getAdvertisementMeasurement(byte[] data) {
        Measurement st = null;
        if (data.length >= 5) {
            byte[] sensordata = new byte[4];
            // el primer byte es header
            System.arraycopy(data, 1, sensordata, 0, sensordata.length);
            st = convertSensorData(sensordata);
        }
        return st;
    }

    @Override
    public Measurement getMeasurementFormatted(Measurement stIn) {
        // The two readings are copied, but value_2, the timestamp and value_s are not.
        Measurement st = new Measurement();
        st.sensorType = stIn.sensorType;
        st.deviceMAC = stIn.deviceMAC;
        st.gpsString = stIn.gpsString;
        st.deviceName = stIn.deviceName;
        st.value_0 = stIn.value_0;
        st.value_1 = stIn.value_1;
        return st;
    }

    @Override
    public String[] getMeasurementFormattedString(Measurement st) {
        String[] sa = new String[2];

        // The format ends with a space, so the unit follows after a gap, for example "350 " plus
        // the unit text.
        sa[0] = String.format("%.0f ", st.value_0).replace(',', '.') +   sensorLight.getUnitLocalizedString();
        sa[1] = String.format("%.0f ", st.value_1).replace(',', '.') +   sensorLightWhite.getUnitLocalizedString();
        return sa;
    }

    @Override
    public int getAlarmTypeFromMeasurement(Measurement st) {
        int alarmType = 0;
        // The tiers are checked from highest to lowest: 9 if either channel is above its high
        // limit, else 3 if either is above its low limit, else 0. The comparisons are strict.
        // Example: ambient limits 10/500 with value_0 = 500 give 3, unless the white channel is
        // above its own high limit.
        if(st.value_0 > sensorLight.limitHigh ||  st.value_1 > sensorLightWhite.limitHigh)
            alarmType = 9;
        else if(st.value_0 > sensorLight.limitLow || st.value_1 > sensorLightWhite.limitLow)
            alarmType = 3;
        return alarmType;
    }

    @Override
    public String getAlarmMessageFromMeasurement(Measurement st) {
        // These tiers mirror getAlarmTypeFromMeasurement (9 for bright, 3 for on, 0 for off), so
        // the two methods must change together.
        if(st.value_0 > sensorLight.limitHigh ||  st.value_1 > sensorLightWhite.limitHigh)
            return getNLS(R.string.NLS_LIGHT_ON_BRIGHT);
        else if(st.value_0 > sensorLight.limitLow || st.value_1 > sensorLightWhite.limitLow)
            return getNLS(R.string.NLS_LIGHT_ON);
        else
            return getNLS(R.string.NLS_LIGHT_OFF);
    }

    @Override
    public int getAlarmTypeFromNotification(byte[] data) {
        // Notification data is not inspected; the type is always 0, matching the off message
        // below.
        return 0;
    }

    @Override
    public String getAlarmMessageFromNotification(byte[] data) {
        return getNLS(R.string.NLS_LIGHT_OFF);
    }

    @Override
    public int getAlarmTypeFromAdvertisement(byte[] data) {
        return 0;
    }

    @Override
    public String getAlarmMessageFromAdvertisement(byte[] data) {
        return getNLS(R.string.NLS_LIGHT_OFF);
    }

    @Override
    public void handleSensorConfigurationBLE(byte[] data) {
    }

    @Override
    public void handleAlarmConfigurationBLE(byte[] data) {
        // Expects at least 8 bytes as four unsigned little-endian 16-bit values: ambient low,
        // ambient high, white low, white high. Example: bytes 64 00 give 100.
        sensorLight.limitLow = (((((int) data[1]) & 0x0ff) << 8) | (((int) data[0]) & 0xff));         // cambio de BOLO (big) a LOLO (Intel)
        sensorLight.limitHigh = (((((int) data[3]) & 0x0ff) << 8) | (((int) data[2]) & 0xff));    // cambio de BOLO (big) a LOLO (Intel)
        sensorLightWhite.limitLow = (((((int) data[5]) & 0x0ff) << 8) | (((int) data[4]) & 0xff));         // cambio de BOLO (big) a LOLO (Intel)
        sensorLightWhite.limitHigh = (((((int) data[7]) & 0x0ff) << 8) | (((int) data[6]) & 0xff));    // cambio de BOLO (big) a LOLO (Intel)
    }

    @Override
    public byte[] getAlarmConfigurationBLE() {
        // This is the inverse of handleAlarmConfigurationBLE. Each limit is cast to int, which
        // drops any fraction, and only its low 16 bits are kept. Example: 70000 (0x11170) is sent
        // as 0x1170 = 4464.
        byte[] b = new byte[8];
        // limits as 16-bit little-endian values: light low/high, white low/high
        byte vl1 = (byte) ((((int) sensorLight.limitLow) & 0x00FF));
        byte vl2 = (byte) ((((int) sensorLight.limitLow) & 0xFF00) >> 8);

        byte vh1 = (byte) ((((int) sensorLight.limitHigh) & 0x00FF));
        byte vh2 = (byte) ((((int) sensorLight.limitHigh) & 0xFF00) >> 8);

        byte wl1 = (byte) ((((int) sensorLightWhite.limitLow) & 0x00FF));
        byte wl2 = (byte) ((((int) sensorLightWhite.limitLow) & 0xFF00) >> 8);

        byte wh1 = (byte) ((((int) sensorLightWhite.limitHigh) & 0x00FF));
        byte wh2 = (byte) ((((int) sensorLightWhite.limitHigh) & 0xFF00) >> 8);

        b[0] = vl1;
        b[1] = vl2;
        b[2] = vh1;
        b[3] = vh2;
        b[4] = wl1;
        b[5] = wl2;
        b[6] = wh1;
        b[7] = wh2;

        return b;
    }

    @Override
    public String getSensorCloudTopic() {
        return "light";
    }

    @Override
    public int getSensorDataLenBLE () {
        return 2; // data len in bytes
    }

    @Override
    public String getMeasurementCSVTitle(BluSensorDevice bluSensorDevice) {
        // Only the ambient channel gets a value column, which matches getMeasurementCSV.
        return String.format("%s;%s;%s;GPS;INFO", getNLS(R.string.NLS_DEVICE_NAME), getNLS(R.string.NLS_TIMESTAMP), sensorLight.name);
    }

    @Override
    public String getMeasurementCSV(Measurement st) {
        String str, ts, values, info;
        ts = st.getTimestampFormatted();
        // The result always uses a comma decimal separator, for example 350.0 becomes "350,0", to
        // keep it apart from the ';' delimiter.
        values = String.format("%.1f", st.value_0).replace('.', ',');
        info = "";
        if(st.value_s != null && !st.value_s.equalsIgnoreCase("(null)"))
            info = st.value_s;
        // Marker rows leave the value column empty but keep five columns.
        if (st.sensorType == BluSensorDevice.DEVICE_TYPE_MARKER)
            // sensor type 255 carries no value
            str = String.format("%s;%s;%s;%s;%s", st.deviceName, ts, "", st.gpsString, info);
        else
            str = String.format("%s;%s;%s;%s;%s", st.deviceName, ts, values, st.gpsString, info);

        return str;
    }

    @Override
    public String getMeasurementJSON(Measurement st) {
        String str, gpsStr;
        gpsStr = st.gpsString;
        // A missing position is replaced by "0.0,0.0".
        if(gpsStr == null) gpsStr = "0.0,0.0";
        // The fields are concatenated directly; only value_0 is written, under the key "light",
        // and value_1 is left out.
        str = "{ \"d\": {\"mac\":\"" +  st.deviceMAC +
                "\", \"name\":\"" + st.deviceName +
                "\", \"timestamp\":\"" + st.timestampString +
                "\", \"light\":" + st.value_0 +
                ", \"gps\":\""+ gpsStr + "\"} }";
        return str;
    }

    @Override
    public Measurement getIOTMeasurement(JSONObject jsonObject) {
        // The readings come from "light" and "light_white", and absent keys leave the defaults in
        // place. Config keys overwrite the channel limits, and the change persists into later
        // alarm checks and into getAlarmConfigurationBLE. If a JSONException occurs, it is printed
        // and the partly filled Measurement is still returned.
        Measurement st = new Measurement();
        try {
            if (jsonObject.has("light"))
                st.value_0 = (float) jsonObject.getDouble("light");
            if (jsonObject.has("light_white"))
                st.value_1 = (float) jsonObject.getDouble("light_white");
            if (jsonObject.has("config")) {
                JSONObject config = jsonObject.getJSONObject("config");
                if(config.has("light_high"))
                    sensorLight.limitHigh = config.getInt("light_high");
                if(config.has("light_low"))
                    sensorLight.limitLow = config.getInt("light_low");
                if(config.has("light_white_high"))
                    sensorLightWhite.limitHigh = config.getInt("light_white_high");
                if(config.has("light_white_low"))
                    sensorLightWhite.limitLow = config.getInt("light_white_low");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return st;
    }
}
