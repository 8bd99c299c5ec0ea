package com.valroren.blusensor.platform.device.plugins;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.tools.MathTools;
import com.valroren.blusensor.platform.tools.MetricUnitTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for the Air Quality Multi Sensor device. Measures VOC, CO2, humidity, temperature and calculates
 * dewpoint. It also displays an air quality index.
 */
public class SensorPluginAIXC extends SensorPlugin {
    private static final String TAG = "SensorPluginAIXC";
    private Sensor sensorVOC;
    private Sensor sensorCO2;
    private Sensor sensorHumidity;
    private Sensor sensorTemperature;
    private Sensor sensorDewpoint;

    public SensorPluginAIXC() {
        fPluginSensors = new Sensor[5];
        sensorVOC = new Sensor();
        sensorVOC.name = getNLS(R.string.NLS_AIQ_INDEX);
        sensorVOC.icon = R.drawable.ic_icon_corona;
        sensorVOC.unit = Sensor.SENSOR_UNIT_VOC_INDEX;
        sensorVOC.limitType = Sensor.LIMIT_TYPE_THRESHOLD;
        sensorVOC.limitLow = 0;
        sensorVOC.limitHigh = DEFAULT_VOC_LIMIT;
        sensorVOC.valueMIN = 0;
        sensorVOC.valueMAX = 500;
        sensorCO2 = new Sensor();
        sensorCO2.name = getNLS(R.string.NLS_CO2);
        sensorCO2.icon = R.drawable.ic_icon_leaf;
        sensorCO2.unit = Sensor.SENSOR_UNIT_PPM;
        sensorCO2.limitType = Sensor.LIMIT_TYPE_THRESHOLD;
        sensorCO2.limitLow = 0;
        sensorCO2.limitHigh = DEFAULT_CO2_LIMIT;
        sensorCO2.valueMIN = 0;
        sensorCO2.valueMAX = 5000;
        sensorHumidity = new Sensor();
        sensorHumidity.name = getNLS(R.string.NLS_HUMIDITY);
        sensorHumidity.icon = R.drawable.ic_icon_drop;
        sensorHumidity.unit = Sensor.SENSOR_UNIT_PERCENT;
        sensorHumidity.limitType = Sensor.LIMIT_TYPE_RANGE;
        sensorHumidity.limitLow = DEFAULT_HUM_LOW;
        sensorHumidity.limitHigh = DEFAULT_HUM_HIGH;
        sensorHumidity.valueMIN = 0;
        sensorHumidity.valueMAX = 100;
        sensorTemperature = new Sensor();
        sensorTemperature.name = getNLS(R.string.NLS_TEMPERATURE);
        sensorTemperature.icon = R.drawable.ic_icon_thermometer;
        sensorTemperature.unit = Sensor.SENSOR_UNIT_CELSIUS;
        sensorTemperature.limitType = Sensor.LIMIT_TYPE_RANGE;
        sensorTemperature.limitLow = DEFAULT_TEM_LOW;
        sensorTemperature.limitHigh = DEFAULT_TEM_HIGH;
        sensorTemperature.valueMIN = -40;
        sensorTemperature.valueMAX = 40;
        sensorDewpoint = new Sensor();
        sensorDewpoint.name = getNLS(R.string.NLS_DEW_POINT);
        sensorDewpoint.icon = R.drawable.ic_icon_thermometer;
        sensorDewpoint.unit = Sensor.SENSOR_UNIT_CELSIUS;
        sensorDewpoint.limitType = Sensor.LIMIT_TYPE_NONE;
        sensorDewpoint.valueMIN = -20;
        sensorDewpoint.valueMAX = 40;
        // The array order matches Measurement fields value_0 to value_4: CO2, VOC, humidity,
        // temperature, dewpoint.
        fPluginSensors[0] = sensorCO2;
        fPluginSensors[1] = sensorVOC;
        fPluginSensors[2] = sensorHumidity;
        fPluginSensors[3] = sensorTemperature;
        fPluginSensors[4] = sensorDewpoint;
        reset();
    }

    /**
     * set slider limit default values
     */
    @Override
    public void reset() {
        // These are the same defaults the constructor sets, and the constructor ends by calling
        // this method, so keep both in sync. Dewpoint has no limits to restore.
        sensorVOC.limitHigh = DEFAULT_VOC_LIMIT;
        sensorCO2.limitHigh = DEFAULT_CO2_LIMIT;
        sensorHumidity.limitLow = DEFAULT_HUM_LOW;
        sensorHumidity.limitHigh = DEFAULT_HUM_HIGH;
        sensorTemperature.limitLow = DEFAULT_TEM_LOW;
        sensorTemperature.limitHigh = DEFAULT_TEM_HIGH;
    }

    /**
     * @param data received notifyData in byte array
     *             bytes from 1-9
     * @return Measurement sensor reading
     */
    @Override
    public Measurement handleSensorDataBLE(byte[] data) {
        byte[] tmpData = new byte[9];
        // The first byte of the notification is skipped. Data shorter than 10 bytes throws
        // ArrayIndexOutOfBoundsException, because there is no length check here, unlike in
        // getAdvertisementMeasurement.
        System.arraycopy(data, 1, tmpData, 0, 9);
        return convertSensorData(tmpData);
    }

    /**
     * set interval of sensor reading in BLE sensor
     *
     * @param interval unused in this sensor
     */
    @Override
    public void handleSensorIntervalBLE(int interval) {
    }

    /**
     * set configuration to BLE sensor
     *
     * @param data unused in this sensor
     */
    @Override
    public void handleSensorConfigurationBLE(byte[] data) {
    }

    /**
     * convert raw byte array received by notifyData or advertising
     * each sensor implements its own conversion code
     *
     * @param data byte[9]
     * @return Measurement sensor reading
     */
    @Override
    public Measurement convertSensorData(byte[] data) {
        Measurement measurement = new Measurement();
        // Bytes 4 and 5 hold CO2 as an unsigned little-endian 16-bit value. Masking with 0xFF00
        // after the shift removes the sign extension of data[5], so 0xDC 0x05 gives 1500, not a
        // negative number.
        measurement.value_0 = (data[4] & 0x00FF) | ((data[5] << 8) & 0xFF00);
        // Bytes 6 and 7 hold VOC in the same unsigned little-endian layout, giving a range of 0 to
        // 65535.
        measurement.value_1 = (data[6] & 0x00FF) | ((data[7] << 8) & 0xFF00);
        // Humidity arrives in hundredths and is unsigned: 0x10 0x17 gives 0x1710 = 5904, which is
        // 59.04.
        measurement.value_2 = (((data[2] & 0x00FF) | ((data[3] << 8) & 0xFF00))) / 100.0;
        // The cast to short makes temperature signed, so values below zero decode correctly. 0x18
        // 0xFC gives 0xFC18 = -1000, which is -10.00; without the cast it would be 64536, which is
        // 645.36.
        measurement.value_3 = ((short) ((data[0] & 0x00FF) | ((data[1] << 8) & 0xFF00))) / 100.0;
        float humidity = (float)measurement.value_2;
        float temperature = (float)measurement.value_3;
        // Dewpoint is always derived from the decoded humidity and temperature, never read from
        // the payload. The last byte of the 9-byte block is not used here.
        measurement.value_4 = SensorTools.calcDewpoint(humidity, temperature);
        return measurement;
    }

    /**
     * @param advData bytes of advertisement
     *                AIQ XC has additional data byte, so simply discarding the first byte suffices.
     * @return measurement formatted for user display
     */
    @Override
    public String getAdvertisementString(byte[] advData) {
        Measurement measurement = getAdvertisementMeasurement(advData);
        if (measurement != null) {
            String measurementFormattedString[] = getMeasurementFormattedString(measurement);
            // Only CO2, VOC, humidity and temperature are joined, and dewpoint at index 4 is left
            // out.
            return measurementFormattedString[0] + " " + measurementFormattedString[1] + " " + measurementFormattedString[2] + " " + measurementFormattedString[3];
        } else {
            return "-- --";
        }
    }

    /**
     * convert advertisement bytes to Measurement
     *
     * @param advData advertising bytes
     * @return measurement null if data could not be converted.
     */
    @Override
    public Measurement getAdvertisementMeasurement(byte[] advData) {
        Measurement measurement = null;
        // Advertisements shorter than 10 bytes yield null instead of throwing. Callers such as
        // getAdvertisementString rely on that null.
        if (advData.length >= 10) {
            byte[] tmpData = new byte[9];
            System.arraycopy(advData, 1, tmpData, 0, 9);
            measurement = convertSensorData(tmpData);
        }
        return measurement;
    }

    /**
     * copies the measurement for user display
     * This also does unit conversion if necessary
     *
     * @param measurement raw measurement
     * @return measurement values
     */
    @Override
    public Measurement getMeasurementFormatted(Measurement measurement) {
        Measurement formattedMeasurement = new Measurement();
        formattedMeasurement.sensorType = measurement.sensorType;
        formattedMeasurement.deviceMAC = measurement.deviceMAC;
        formattedMeasurement.gpsString = measurement.gpsString;
        formattedMeasurement.deviceName = measurement.deviceName;
        formattedMeasurement.value_0 = measurement.value_0;    //CO2
        formattedMeasurement.value_1 = measurement.value_1;    //VOC
        formattedMeasurement.value_2 = measurement.value_2;   //humidity
        // Only temperature and dewpoint depend on the unit setting. The other values are copied
        // unchanged.
        if (getSettingsManager().isEnabledMetricUnits()) {
            formattedMeasurement.value_3 = measurement.value_3; //temperature
            formattedMeasurement.value_4 = measurement.value_4; //dewpoint
        } else {
            formattedMeasurement.value_3 = MetricUnitTools.convertCelsiusToFahrenheit(measurement.value_3);
            formattedMeasurement.value_4 = MetricUnitTools.convertCelsiusToFahrenheit(measurement.value_4);
        }
        return formattedMeasurement;
    }

    /**
     * @param measurement raw measurement in metric units
     * @return compact format string
     */
    @Override
    public String getMeasurementFormattedCompact(Measurement measurement) {
        String measurementFormattedString[] = getMeasurementFormattedString(measurement);
        return measurementFormattedString[0] + " " + measurementFormattedString[1] + " " + measurementFormattedString[2] + " " + measurementFormattedString[3];
    }

    /**
     * Formats measurement values into array. This also does unit conversion if necessary
     *
     * @param measurement raw measurement
     * @return formatted measurement values
     */
    @Override
    public String[] getMeasurementFormattedString(Measurement measurement) {
        String[] measurementStringsFormatted = new String[5];
        // The comma is replaced so the display always uses a dot as the decimal mark, whatever the
        // default locale. %.0f rounds, so 412.6 shows as 413.
        measurementStringsFormatted[0] = String.format("%.0f", measurement.value_0).replace(',', '.') + sensorCO2.getUnitLocalizedString();
        measurementStringsFormatted[1] = String.format("%.0f", measurement.value_1).replace(',', '.') + sensorVOC.getUnitLocalizedString();
        measurementStringsFormatted[2] = String.format("%.1f", measurement.value_2).replace(',', '.') + sensorHumidity.getUnitLocalizedString();
        // default unit in firmware is celsius
        double temp = measurement.value_3;
        double dew = measurement.value_4;
        // do unit conversion
        if (!getSettingsManager().isEnabledMetricUnits()) {
            temp = MetricUnitTools.convertCelsiusToFahrenheit(temp);
            dew = MetricUnitTools.convertCelsiusToFahrenheit(dew);
        }
        measurementStringsFormatted[3] = String.format("%.1f", temp).replace(',', '.') + sensorTemperature.getUnitLocalizedString();
        measurementStringsFormatted[4] = String.format("%.1f", dew).replace(',', '.') + sensorDewpoint.getUnitLocalizedString();
        return measurementStringsFormatted;
    }

    /**
     * @param measurement sensor reading
     * @return sensor reading as status message string
     */
    @Override
    public String getAlarmMessageFromMeasurement(Measurement measurement) {
        if (measurement.value_0 > CO2_UNHEALTHY) {
            return getNLS(R.string.NLS_AIR_UNHEALTHY_CO2);
        }
        // Checks run from the most severe tier down, with CO2 before VOC within each tier.
        // Example: CO2 1200 and VOC 400 returns the poor TVOC message, because VOC > 350 is tested
        // before CO2 > 1000. Keep this order in step with getAlarmTypeFromMeasurement.
        if (measurement.value_1 > VOC_INDEX_UNHEALTHY) {
            return getNLS(R.string.NLS_AIR_UNHEALTHY_TVOC);
        }
        if (measurement.value_0 > CO2_POOR) {
            return getNLS(R.string.NLS_AIR_POOR_CO2);
        }
        if (measurement.value_1 > VOC_INDEX_POOR) {
            return getNLS(R.string.NLS_AIR_POOR_TVOC);
        }
        if (measurement.value_0 > CO2_MODERATE) {
            return getNLS(R.string.NLS_AIR_MODERATE_CO2);
        }
        if (measurement.value_1 > VOC_INDEX_MODERATE) {
            return getNLS(R.string.NLS_AIR_MODERATE_TVOC);
        }
        // use user settings for humidity and temperatures
        if (measurement.value_2 > sensorHumidity.limitHigh) {
            return getNLS(R.string.NLS_AIR_TOO_HUMID);
        }
        if (measurement.value_2 < sensorHumidity.limitLow) {
            return getNLS(R.string.NLS_AIR_TOO_DRY);
        }
        if (measurement.value_3 > sensorTemperature.limitHigh) {
            return getNLS(R.string.NLS_AIR_TOO_WARM);
        }
        if (measurement.value_3 < sensorTemperature.limitLow) {
            return getNLS(R.string.NLS_AIR_TOO_COLD);
        }
        // Anything that passes every limit check is rated good or excellent: CO2 600 or less and
        // VOC 100 or less gives excellent.
        if (measurement.value_0 > CO2_GOOD || measurement.value_1 > VOC_INDEX_GOOD) {
            return getNLS(R.string.NLS_AIR_GOOD);
        }
        return getNLS(R.string.NLS_AIR_EXCELLENT);
    }

    /**
     * @param notification Notification received in notifyData from BLE sensor
     * @return sensor reading as status message string
     */
    @Override
    public String getAlarmMessageFromNotification(byte[] notification) {
        return convertByteCodeToAlarmMessage(notification[0]);
    }

    /**
     * @param advData raw advertising bytes
     * @return sensor reading as status message string
     */
    @Override
    public String getAlarmMessageFromAdvertisement(byte[] advData) {
        if (advData.length == 12) {
            return convertByteCodeToAlarmMessage(advData[1]);
        }
        return getNLS(R.string.NLS_AIR_OK);
    }

    /**
     * convert byte code received by notifyData to alarm message
     * status messages byte code are different from status codes
     *
     * @param code received byte code
     * @return message string
     */
    protected String convertByteCodeToAlarmMessage(byte code){
        return getNLS(R.string.NLS_AIR_OK);
    }

    /**
     * @param notification first byte is alarm type
     * @return alarm type (code)
     */
    @Override
    public int getAlarmTypeFromNotification(byte[] notification) {
        return convertByteCodeToAlarmCode(notification[0]);
    }

    /**
     * @param measurement sensor reading
     * @return sensor reading alarm code
     */
    @Override
    public int getAlarmTypeFromMeasurement(Measurement measurement) {
        // The codes follow the same tiers as getAlarmMessageFromMeasurement: 5, 4 and 3 for the
        // CO2/VOC tiers, 6 for above a limit, 7 for below a limit, 2 for good and 1 for excellent.
        if (measurement.value_1 > VOC_INDEX_UNHEALTHY || measurement.value_0 > CO2_UNHEALTHY) {
            return BluSensorDevice.ALARM_TYPE_UNHEALTHY;
        }
        if (measurement.value_1 > VOC_INDEX_POOR || measurement.value_0 > CO2_POOR) {
            return BluSensorDevice.ALARM_TYPE_POOR;
        }
        if (measurement.value_1 > VOC_INDEX_MODERATE || measurement.value_0 > CO2_MODERATE) {
            return BluSensorDevice.ALARM_TYPE_MODERATE;
        }
        // use user settings for humidity and temperatures
        if (measurement.value_2 > sensorHumidity.limitHigh) {
            return BluSensorDevice.ALARM_TYPE_TOO_HIGH;
        }
        if (measurement.value_2 < sensorHumidity.limitLow) {
            return BluSensorDevice.ALARM_TYPE_TOO_LOW;
        }
        if (measurement.value_3 > sensorTemperature.limitHigh) {
            return BluSensorDevice.ALARM_TYPE_TOO_HIGH;
        }
        if (measurement.value_3 < sensorTemperature.limitLow) {
            return BluSensorDevice.ALARM_TYPE_TOO_LOW;
        }
        if (measurement.value_0 > CO2_GOOD || measurement.value_1 > VOC_INDEX_GOOD) {
            return BluSensorDevice.ALARM_TYPE_GOOD;
        }
        return BluSensorDevice.ALARM_TYPE_EXCELLENT;
    }

    /**
     * @param advData byte[12], second byte is alarm
     * @return status code
     */
    @Override
    public int getAlarmTypeFromAdvertisement(byte[] advData) {
        if (advData.length == 12) {
            return convertByteCodeToAlarmCode(advData[1]);
        }
        return 0;
    }

    /**
     * set alarm limits from BLE device
     * first four data elements are humidity and temperature limits,
     * followed by CO2 and VOC limits as little endian 16 bit values
     *
     * @param config alarm configuration bytes
     */
    @Override
    public void handleAlarmConfigurationBLE(byte[] config) {
        // The limits are read as signed bytes, so humidity and temperature limits span -128 to
        // 127. At least 8 bytes are required.
        sensorHumidity.limitLow = config[0];
        sensorHumidity.limitHigh = config[1];
        sensorTemperature.limitLow = config[2];
        sensorTemperature.limitHigh = config[3];
        // CO2 and VOC limits are unsigned little-endian 16-bit values: 0xDC 0x05 gives 1500.
        sensorCO2.limitHigh = (config[4] & 0x00FF) | ((config[5] << 8) & 0xFF00);
        sensorVOC.limitHigh = (config[6] & 0x00FF) | ((config[7] << 8) & 0xFF00);
    }

    /**
     * @return byte[9] return alarm limits
     */
    @Override
    public byte[] getAlarmConfigurationBLE() {
        // The layout mirrors handleAlarmConfigurationBLE. Byte 8 is always left at 0.
        byte[] outputData = new byte[9];
        // AIQ XC has limits, and thus config data
        outputData[0] = (byte)sensorHumidity.limitLow;
        outputData[1] = (byte)sensorHumidity.limitHigh;
        outputData[2] = (byte)sensorTemperature.limitLow;
        outputData[3] = (byte)sensorTemperature.limitHigh;
        // Any fractional part is dropped, and bits above 16 are lost. A limit of 1500 is sent as
        // 0xDC 0x05.
        byte co2l = (byte) ((int) sensorCO2.limitHigh & 0x00FF);
        byte co2h = (byte) (((int) sensorCO2.limitHigh & 0xFF00) >> 8);
        byte vocl = (byte) ((int) sensorVOC.limitHigh & 0x00FF);
        byte voch = (byte) (((int) sensorVOC.limitHigh & 0xFF00) >> 8);
        outputData[4] = co2l;
        outputData[5] = co2h;
        outputData[6] = vocl;
        outputData[7] = voch;
        return outputData;
    }

    /**
     * column header for Measurement CSV.
     * @param device Current device
     * @return CSV title string
     */
    @Override
    public String getMeasurementCSVTitle(BluSensorDevice device){
        return String.format("%s;%s;%s;%s;%s;%s;GPS;INFO",
                getNLS(R.string.NLS_DEVICE_NAME),
                getNLS(R.string.NLS_TIMESTAMP),
                sensorCO2.name, sensorVOC.name, sensorHumidity.name, sensorTemperature.name);
    }

    /**
     * Logs all sensor data into one line, separated by the ; character.
     * Columns:
     * Device Name;Timestamp;CO2;VOC;Humidity;Temperature;GPS;Info
     * @param measurement of this sensor
     * @return CSV string
     */
    @Override
    public String getMeasurementCSV(Measurement measurement) {
        String valueTimestamp = measurement.getTimestampFormatted();
        // Unlike the display strings, CSV output uses a decimal comma, which cannot clash with the
        // semicolon separator.
        String valueVOC = String.format("%.0f", measurement.value_1).replace('.', ',');
        String valueCO2 = String.format("%.0f", measurement.value_0).replace('.', ',');
        String valueHumidity = String.format("%.1f", measurement.value_2).replace('.', ',');
        String valueTemperature = String.format("%.1f", measurement.value_3).replace('.', ',');
        String measurementString = "";
        // A literal "(null)" text is treated the same as a missing info value.
        if(measurement.value_s != null && !measurement.value_s.equalsIgnoreCase("(null)")){
            measurementString = measurement.value_s;
        }
        // Rows with sensorType 255 keep name, timestamp, GPS and info but leave all value columns
        // empty, so the column count stays at eight.
        if(measurement.sensorType == BluSensorDevice.DEVICE_TYPE_MARKER){
            return String.format("%s;%s;%s;%s;%s;%s;%s;%s", measurement.deviceName, valueTimestamp, "","","","", measurement.gpsString, measurementString);
        }
        else {
            return String.format("%s;%s;%s;%s;%s;%s;%s;%s", measurement.deviceName, valueTimestamp, valueCO2, valueVOC, valueHumidity, valueTemperature, measurement.gpsString, measurementString);
        }
    }

    /**
     * Builds a JSON string with mac, name, timestamp, voc, co2, humidity, temperature and gps.
     * @param measurement sensor reading
     * @return JSON string
     */
    @Override
    public String getMeasurementJSON(Measurement measurement) {
        String gpsString = measurement.gpsString;
        // A missing position is sent as "0.0,0.0" rather than null. Dewpoint is not part of this
        // JSON.
        if(gpsString == null){
            gpsString = "0.0,0.0";
        }
        return "{ \"d\": {\"mac\":\""+measurement.deviceMAC+"\", \"name\":\""+measurement.deviceName+"\", \"timestamp\":\""+measurement.timestampString+"\", \"voc\":"+
                measurement.value_1+", \"co2\":"+ measurement.value_0+", \"humidity\":"+measurement.value_2+", \"temperature\":"+measurement.value_3+
                ", \"gps\":\""+gpsString+"\"} }";
    }

    /**
     * @param json json object as received from cloud service, with optional keys
     *   voc, co2, hum, tem, dew and a config object holding the alarm limits
     * @return sensor reading from iot server, values should be metric
     */
    @Override
    public Measurement getIOTMeasurement(JSONObject json) {
        Measurement measurement = new Measurement();
        try {
            // Missing keys leave their values at 0.
            int voc = 0;
            int co2 = 0;
            float temperature = 0f, humidity = 0f, dewpoint = 0f;
            if(json.has("voc")){
                voc = json.getInt("voc");
            }
            if(json.has("co2")){
                co2 = json.getInt("co2");
            }
            if(json.has("tem")){
                temperature = (float) json.getDouble("tem");
            }
            if(json.has("hum")){
                humidity = (float) json.getDouble("hum");
            }
            if(json.has("dew")) {
                dewpoint = (float) json.getDouble("dew");
            } else {
                // Without a "dew" key, dewpoint is derived from humidity and temperature, each of
                // which may itself have defaulted to 0.
                dewpoint = SensorTools.calcDewpoint(humidity, temperature);
            }
            // Config limits are applied to this plugin's sensors as a side effect and stay in
            // place for later alarm checks.
            if(json.has("config")){
                JSONObject jsonObjectConfig = json.getJSONObject("config");
                if(jsonObjectConfig.has("voc_limit")) {
                    sensorVOC.limitHigh = jsonObjectConfig.getInt("voc_limit");
                }
                if(jsonObjectConfig.has("co2_limit")) {
                    sensorCO2.limitHigh = jsonObjectConfig.getInt("co2_limit");
                }
                if(jsonObjectConfig.has("hum_high")) {
                    sensorHumidity.limitHigh = jsonObjectConfig.getInt("hum_high");
                }
                if(jsonObjectConfig.has("hum_low")) {
                    sensorHumidity.limitLow = jsonObjectConfig.getInt("hum_low");
                }
                if(jsonObjectConfig.has("tem_high")) {
                    sensorTemperature.limitHigh = jsonObjectConfig.getInt("tem_high");
                }
                if(jsonObjectConfig.has("tem_low")) {
                    sensorTemperature.limitLow = jsonObjectConfig.getInt("tem_low");
                }
            }
            // Values are assigned only after all parsing succeeds. On a JSONException the returned
            // measurement keeps its default values, while any limits set before the failure remain
            // changed.
            measurement.value_0 = co2;
            measurement.value_1 = voc;
            measurement.value_2 = MathTools.roundFloat(humidity);
            measurement.value_3 = MathTools.roundFloat(temperature);
            measurement.value_4 = MathTools.roundFloat(dewpoint);
        }catch (JSONException jsonException){
            jsonException.printStackTrace();
        }
        return measurement;
    }

    /**
     * convert byte code received by notifyData to alarm code
     * status codes byte code are different from status messages
     *
     * @param code raw byte
     * @return alarm code
     */
    protected int convertByteCodeToAlarmCode(byte code){
        return 0;
    }

    /**
     * This allows different sensor devices have different colors in the overview list
     *
     * @param pos position number
     * @return color resource id
     */
    @Override
    public int getColorForIndex(int pos) {
        int colorId = 0;
        // Index 0 is red, 1 yellow, 3 teal, and 2 or any other index blue.
        switch (pos){
            case 1:
                colorId = R.color.colorYellow;
                break;
            case 3:
                colorId = R.color.colorTeal;
                break;
            case 0:
                colorId = R.color.colorRed;
                break;
            case 2:
            default:
                colorId = R.color.colorBlue;
            break;
        }
        return colorId;
    }

    @Override
    public int getPluginName() {
        return R.string.NLS_AIR_QUALITY;
    }

    /**
     * @return cloud topic of this sensor
     */
    @Override
    public String getSensorCloudTopic() {
        return "aiq";
    }

    /**
     * @return length of the sensor data in bytes
     */
    @Override
    public int getSensorDataLenBLE() {
        // This must match the 9-byte block that handleSensorDataBLE passes to convertSensorData.
        return 9;
    }

    @Override
    public int getPluginIcon() {
        return R.drawable.ic_icon_corona;
    }
}
