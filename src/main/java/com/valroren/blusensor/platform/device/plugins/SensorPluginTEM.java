/*
 * Reads an external temperature probe. Each packet carries a status byte followed by a six-byte
 * payload: a temperature in hundredths of a degree and a 32-bit value. The status byte sets
 * fSensorProbeConnected, which the formatting and alarm methods read, so their output follows the
 * last packet passed to handleSensorDataBLE or getAdvertisementMeasurement. The alarm limits live
 * in sensorTemperature: reset loads the defaults, a four-byte BLE configuration or a cloud JSON
 * "config" object can replace them, and getAlarmConfigurationBLE writes them back out.
 */
package com.valroren.blusensor.platform.device.plugins;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorPluginTEM extends SensorPlugin {
    private static final String TAG = "SensorPluginTEM";


    private Sensor sensorTemperature;
    private Sensor sensorResistance;
    /**
     * Only updatePluginState sets this flag, and it is false until the first packet arrives. Until
     * then formatting shows "--" and getAlarmTypeFromMeasurement reports a warning.
     */
    private boolean fSensorProbeConnected;

    public SensorPluginTEM() {
        fPluginSensors = new Sensor[1];

        sensorTemperature = new Sensor();
        sensorTemperature.name = getNLS(R.string.NLS_TEMPERATURE);
        sensorTemperature.icon = R.drawable.ic_icon_thermometer;
        sensorTemperature.unit = Sensor.SENSOR_UNIT_CELSIUS;
        sensorTemperature.limitType = Sensor.LIMIT_TYPE_RANGE;
        sensorTemperature.valueMIN = -80.0;
        sensorTemperature.valueMAX = 400.0;

        sensorResistance = new Sensor();
        sensorResistance.name = getNLS(R.string.NLS_RESISTANCE);
        sensorResistance.icon = R.drawable.ic_icon_thermometer;
        sensorResistance.unit = Sensor.SENSOR_UNIT_OHM;
        sensorResistance.limitType = Sensor.LIMIT_TYPE_NONE;
        sensorResistance.valueMIN = 300000.0;
        sensorResistance.valueMAX = 0.0;

        fPluginSensors[0] = sensorTemperature;
        // reset must run after sensorTemperature is built, because it writes that sensor's limits.
        reset();
    }


    @Override
    public void reset() {
        sensorTemperature.limitLow = DEFAULT_TEM_PROBE_LOW;
        sensorTemperature.limitHigh = DEFAULT_TEM_PROBE_HIGH;
    }

    @Override
    public Measurement handleSensorDataBLE(byte[] data) {
        Measurement m = null;
        // Seven bytes are needed: the status byte plus the six payload bytes copied from offset 1.
        // Unlike the advertisement path, the payload is converted even when the status byte
        // reports no probe.
        if (data.length>=7) {
            updatePluginState(data);
            byte[] temperatureData = new byte[6];
            System.arraycopy(data,1,temperatureData,0,temperatureData.length);
            m = convertSensorData(temperatureData);
        }
        return m;
    }

    @Override
    public Measurement convertSensorData(byte[] data) {
        Measurement m = new Measurement();
        // The first two bytes form a little-endian signed 16-bit value in hundredths, and the
        // short cast supplies the sign. C4 09 gives 2500, i.e. 25.00; 18 FC gives -1000, i.e.
        // -10.00.
        short intTemp = (short)((data[0]&0xff)|(data[1]<<8&0xff00));
        double temp = (double)intTemp / 100;
        m.value_0 = temp;

        // Bytes 2 to 5 are combined little-endian into an int, so a set top bit in byte 5 makes
        // value_1 negative.
        m.value_1 = (double)((data[2]&0xff)|(data[3]<<8&0xff00)|(data[4]<<16&0xff0000)|(data[5]<<24&0xff000000));
        return m;
    }

    @Override
    public double getSensorMIN(int sensorIndex) {
        // Fixed at -50 and 150 for every index, regardless of sensorTemperature's valueMIN and
        // valueMAX.
        return -50;
    }

    @Override
    public double getSensorMAX(int sensorIndex) {
        return 150;
    }

    @Override
    public String getAdvertisementString(byte[] data) {
        String valueString = "--";
        // getAdvertisementMeasurement refreshes the probe flag from this packet and returns null
        // if it reports no probe.
        Measurement m = getAdvertisementMeasurement(data);
        if (m != null)
            valueString = getMeasurementFormattedString(m)[0];
        return valueString;
    }

    @Override
    public String getMeasurementFormattedCompact(Measurement m) {
        String measurementString = "--";
        // Without a probe the compact text is "--" instead of the base class's formatting.
        if (fSensorProbeConnected)
            measurementString = super.getMeasurementFormattedCompact(m);
        return measurementString;
    }

    @Override
    public Measurement getAdvertisementMeasurement(byte[] data) {
        Measurement measurement = null;
        if (data.length>=7) {
            updatePluginState(data);

            // When the status byte is 0xFF no measurement is built and null is returned, just as
            // for a short packet.
            if (fSensorProbeConnected) {
                byte[] temperatureData = new byte[6];
                System.arraycopy(data, 1, temperatureData, 0, temperatureData.length);
                measurement = convertSensorData(temperatureData);
            }
        }

        return measurement;
    }

    private void updatePluginState(byte[] data) {
        // Any status byte other than 0xFF counts as a connected probe.
        if (data[0]==(byte)0xFF) { // probe not connected
            fSensorProbeConnected = false;
        } else {
            fSensorProbeConnected = true;
        }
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
        // Only value_0 is copied; value_1 keeps the new Measurement's default.
        mFormatted.value_0 = m.value_0;

        return mFormatted;
    }

    @Override
    public String[] getMeasurementFormattedString(Measurement mFormatted) {

        String[] valueString = new String[1];

        if (!fSensorProbeConnected)
            valueString[0] = "--";
        else {

            // One decimal place, with any locale comma turned into '.', then the localized Celsius
            // unit; 25.0 appears as "25.0" followed by the unit.
            valueString[0] = String.format("%.1f", mFormatted.value_0).replace(',', '.');
            valueString[0] += sensorTemperature.getUnitLocalizedString();
        }

        return valueString;
    }

    @Override
    public String getAlarmMessageFromMeasurement(Measurement m) {
        // The probe check comes first, so a missing probe overrides any limit comparison. A value
        // exactly at a limit counts as within limits.
        if (!fSensorProbeConnected)
            return getNLS(R.string.NLS_TEMPERATURE_EXTERNAL_NA);
        if (m.value_0 > sensorTemperature.limitHigh)
            return getNLS(R.string.NLS_AIR_TOO_WARM);
        if (m.value_0 < sensorTemperature.limitLow)
            return getNLS(R.string.NLS_AIR_TOO_COLD);

        return getNLS(R.string.NLS_LIMITS_OK);
    }

    @Override
    public int getAlarmTypeFromMeasurement(Measurement m) {
        if (!fSensorProbeConnected) {
            return BluSensorDevice.ALARM_TYPE_WARN;
        }
        if (m.value_0 > sensorTemperature.limitHigh)
            return BluSensorDevice.ALARM_TYPE_TOO_HIGH;
        if (m.value_0 < sensorTemperature.limitLow)
            return BluSensorDevice.ALARM_TYPE_TOO_LOW;

        return BluSensorDevice.ALARM_TYPE_NONE;
    }

    @Override
    public String getAlarmMessageFromNotification(byte[] data) {
        return getNLS(R.string.NLS_TEMPERATURE_EXTERNAL);
    }

    @Override
    public String getAlarmMessageFromAdvertisement(byte[] data) {
        return getNLS(R.string.NLS_TEMPERATURE_EXTERNAL);
    }

    @Override
    public void handleSensorIntervalBLE(int interval) {
    }

    @Override
    public void handleSensorConfigurationBLE(byte[] data) {
    }

    @Override
    public void handleAlarmConfigurationBLE(byte[] data) {
        // Bytes 0-1 hold the low limit and bytes 2-3 the high limit, each a little-endian signed
        // 16-bit count of whole degrees; F6 FF becomes -10. The array must hold at least four
        // bytes.
        int value0 = (data[0]&0xff);
        value0 |= (data[1]<<8&0xff00);
        sensorTemperature.limitLow = (short)value0;

        int value1 = (data[2]&0xff);
        value1 |= (data[3]<<8&0xff00);
        sensorTemperature.limitHigh = (short)value1;
    }

    @Override
    public byte[] getAlarmConfigurationBLE() {
        byte[] data = new byte[4];
        byte[] low = new byte[2];
        // The (int) cast drops any fraction of the limit before it is split into low byte then
        // high byte. So -10 becomes F6 FF, the same layout handleAlarmConfigurationBLE reads.
        low[0] = (byte)((int)sensorTemperature.limitLow&0xff);
        low[1] = (byte)(((int)sensorTemperature.limitLow&0xff00)>>8);
        byte[] high = new byte[2];
        high[0] = (byte)((int)sensorTemperature.limitHigh&0xff);
        high[1] = (byte)(((int)sensorTemperature.limitHigh&0xff00)>>8);

        data[0] = low[0];
        data[1] = low[1];
        data[2] = high[0];
        data[3] = high[1];
        return data;
    }

    @Override
    public int getPluginName() {
        return R.string.NLS_TEMPERATURE_EXTERNAL;
    }

    @Override
    public int getPluginIcon() {
        return R.drawable.ic_icon_thermometer;
    }

    @Override
    public int getSensorDataLenBLE() {
        return 6;
    }

    @Override
    public String getMeasurementCSVTitle(BluSensorDevice d) {
        String CSVTitle = String.format("%s;%s;%s;GPS;INFO", getNLS(R.string.NLS_DEVICE_NAME), getNLS(R.string.NLS_TIMESTAMP), sensorTemperature.name);
        return CSVTitle;
    }

    @Override
    public String getMeasurementCSV(Measurement m) {
        String timestampFormatted = m.getTimestampFormatted();

        // "%.0f" rounds the temperature to whole degrees, so 21.56 is written as 22.
        String value0String = String.format("%.0f", m.value_0);
        value0String = value0String.replace('.',',');

        String value_s = "";
        if ((m.value_s!=null)&&(!m.value_s.equalsIgnoreCase("(null)")))
            value_s = m.value_s;
        String CSVRow = "";
        if (m.sensorType==BluSensorDevice.DEVICE_TYPE_MARKER)
            CSVRow = String.format("%s;%s;%s;%s;%s", m.deviceName, timestampFormatted, "", m.gpsString, value_s);
        else
            CSVRow = String.format("%s;%s;%s;%s;%s", m.deviceName, timestampFormatted, value0String, m.gpsString, value_s);
        return CSVRow;
    }

    @Override
    public String getMeasurementJSON(Measurement m) {
        String gpsString = "0.0,0.0";
        if (m.gpsString!=null)
            gpsString = m.gpsString;

        return "{ \"d\": {\"mac\":\"" + m.deviceMAC + "\", \"name\":\"" + m.deviceName + "\", \"timestamp\":\"" + m.timestampString + "\", \"tem\":" + m.value_0 + ", \"gps\":\"" + gpsString + "\"} }";
    }

    @Override
    public Measurement getIOTMeasurement(JSONObject json) {
        Measurement m = new Measurement();

        try {
            if (json.has("tem"))
                m.value_0 = (float)json.getDouble("tem");
            if (json.has("config")) {
                JSONObject jsonConfig = json.getJSONObject("config");
                if (jsonConfig.has("tem_high"))
                    sensorTemperature.limitHigh = jsonConfig.getInt("tem_high");
                if (jsonConfig.has("tem_low"))
                    sensorTemperature.limitLow = jsonConfig.getInt("tem_low");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return m;
    }

    @Override
    public String getSensorCloudTopic() { return "tem"; }

}
