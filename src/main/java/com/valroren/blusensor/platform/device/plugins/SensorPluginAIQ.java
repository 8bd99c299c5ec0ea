/*
 * Decodes readings from an air-quality sensor with five channels: an AIQ index, TVOC, CO2,
 * humidity and temperature. Notifications and advertisements carry a leading byte and then nine
 * payload bytes, which convertSensorData turns into a Measurement in Celsius. The five Sensor
 * objects hold display metadata and mutable alarm limits. Those limits are overwritten by reset,
 * handleAlarmConfigurationBLE and the "config" block in getIOTMeasurement, so the humidity and
 * temperature alarm ratings depend on whichever of these ran last. The other methods render
 * measurements as display strings, CSV rows or JSON, and decode alarm bitfields by a fixed
 * priority.
 */
package com.valroren.blusensor.platform.device.plugins;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.tools.MathTools;
import com.valroren.blusensor.platform.tools.MetricUnitTools;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorPluginAIQ extends SensorPlugin {
    private static final String TAG = "SensorPluginAIQ";

    /**
     * Bit flags of the device alarm byte: bits 0-3 flag humidity and temperature limits, and bits
     * 4-7 flag CO2 and TVOC levels. Several bits can be set at once, and the convertByteCode
     * methods pick a single one by a fixed priority order.
     */
    private static final int ALARM_CODE_NONE        = 0;
    private static final int ALARM_CODE_CO2_BAD     = (1 << 4);
    private static final int ALARM_CODE_CO2_WARN    = (1 << 5);
    private static final int ALARM_CODE_TVOC_BAD    = (1 << 6);
    private static final int ALARM_CODE_TVOC_WARN   = (1 << 7);
    private static final int ALARM_CODE_HUM_HIGH    = (1 << 0);
    private static final int ALARM_CODE_HUM_LOW     = (1 << 1);
    private static final int ALARM_CODE_TEM_HIGH    = (1 << 2);
    private static final int ALARM_CODE_TEM_LOW     = (1 << 3);

    /**
     * These same objects are stored in fPluginSensors, so limit changes made through these fields
     * are also seen through the array.
     */
    private Sensor sensorAIQ;
    private Sensor sensorCO2;
    private Sensor sensorTVOC;
    private Sensor sensorHumidity;
    private Sensor sensorTemperature;

    /**
     * Indices into the array returned by getMeasurementFormattedString; they match the value_N
     * numbering, and index 0 is the AIQ index.
     */
    public static final int IAQ_INDEX_TVOC = 1;
    public static final int IAQ_INDEX_CO2 = 2;
    public static final int IAQ_INDEX_HUMIDITY = 3;
    public static final int IAQ_INDEX_TEMPERATUR = 4;

    int alarmMode;

    public SensorPluginAIQ() {
        super();

        // install sensors
        fPluginSensors = new Sensor[5];

        // Humidity and temperature get RANGE limits with both bounds set; the other three get
        // THRESHOLD limits whose low bound is fixed at 0. valueMIN/valueMAX give each channel's
        // value range, for example -40 to +40 for Celsius temperature.
        sensorAIQ = new Sensor();
        sensorAIQ.name            = getNLS(R.string.NLS_AIQ_INDEX);
        sensorAIQ.icon            = R.drawable.ic_icon_corona;
        sensorAIQ.unit            = Sensor.SENSOR_UNIT_AIQ_INDEX;
        sensorAIQ.limitType       = Sensor.LIMIT_TYPE_THRESHOLD;
        sensorAIQ.limitLow        = 0;
        sensorAIQ.limitHigh       = DEFAULT_AIQ_LIMIT;
        sensorAIQ.valueMIN        = 0;
        sensorAIQ.valueMAX        = 5;

        sensorTVOC = new Sensor();
        sensorTVOC.name           = getNLS(R.string.NLS_TVOC);
        sensorTVOC.icon           = R.drawable.ic_icon_particles;
        sensorTVOC.unit           = Sensor.SENSOR_UNIT_PPB;
        sensorTVOC.limitType      = Sensor.LIMIT_TYPE_THRESHOLD;
        sensorTVOC.limitLow       = 0;
        sensorTVOC.limitHigh      = DEFAULT_TVOC_LIMIT;
        sensorTVOC.valueMIN       = 0;
        sensorTVOC.valueMAX       = 2000;

        sensorCO2 = new Sensor();
        sensorCO2.name            = getNLS(R.string.NLS_CO2_E);
        sensorCO2.icon            = R.drawable.ic_icon_leaf;
        sensorCO2.unit            = Sensor.SENSOR_UNIT_PPM;
        sensorCO2.limitType       = Sensor.LIMIT_TYPE_THRESHOLD;
        sensorCO2.limitLow        = 0;
        sensorCO2.limitHigh       = DEFAULT_CO2_LIMIT;
        sensorCO2.valueMIN        = 0;
        sensorCO2.valueMAX        = 5000;

        sensorHumidity = new Sensor();
        sensorHumidity.name       = getNLS(R.string.NLS_HUMIDITY);
        sensorHumidity.icon       = R.drawable.ic_icon_drop;
        sensorHumidity.unit       = Sensor.SENSOR_UNIT_PERCENT;
        sensorHumidity.limitType  = Sensor.LIMIT_TYPE_RANGE;
        sensorHumidity.limitLow   = DEFAULT_HUM_LOW;
        sensorHumidity.limitHigh  = DEFAULT_HUM_HIGH;
        sensorHumidity.valueMIN   = 0;
        sensorHumidity.valueMAX   = 100;

        sensorTemperature = new Sensor();
        sensorTemperature.name    = getNLS(R.string.NLS_TEMPERATURE);
        sensorTemperature.icon    = R.drawable.ic_icon_thermometer;
        sensorTemperature.unit    = Sensor.SENSOR_UNIT_CELSIUS;
        sensorTemperature.limitType  = Sensor.LIMIT_TYPE_RANGE;
        sensorTemperature.limitLow   = DEFAULT_TEM_LOW;
        sensorTemperature.limitHigh  = DEFAULT_TEM_HIGH;
        sensorTemperature.valueMIN   = -40;
        sensorTemperature.valueMAX   = +40;

        // The array order AIQ, TVOC, CO2, humidity, temperature matches value_0..value_4 and the
        // IAQ_INDEX constants.
        fPluginSensors[0] = sensorAIQ;
        fPluginSensors[1] = sensorTVOC;
        fPluginSensors[2] = sensorCO2;
        fPluginSensors[3] = sensorHumidity;
        fPluginSensors[4] = sensorTemperature;

        // reset() writes the same default limits assigned above, so any later change to reset()
        // also applies at construction.
        reset();
    }

    /**
     * Restores only the alarm limits; names, icons, units and value ranges stay as the constructor
     * set them.
     */
    @Override
    public void reset() {
        // reset alarm limits to their defaults
        sensorAIQ.limitHigh = DEFAULT_AIQ_LIMIT;
        sensorTVOC.limitHigh = DEFAULT_TVOC_LIMIT;
        sensorCO2.limitHigh = DEFAULT_CO2_LIMIT;
        sensorHumidity.limitLow = DEFAULT_HUM_LOW;
        sensorHumidity.limitHigh = DEFAULT_HUM_HIGH;
        sensorTemperature.limitLow = DEFAULT_TEM_LOW;
        sensorTemperature.limitHigh = DEFAULT_TEM_HIGH;
    }

    /**
     * Payload length without the leading byte; handleSensorDataBLE therefore needs an input array
     * of at least 10 bytes.
     */
    @Override
    public int getSensorDataLenBLE() {
        return 9;
    }

    @Override
    public Measurement handleSensorDataBLE(byte[] sensorData) {
        // skip the leading byte, the following 9 bytes hold the sensor data
        byte[] convertedData = new byte[9];

        // Unlike getAdvertisementMeasurement, there is no length check here: an array shorter than
        // 10 bytes throws ArrayIndexOutOfBoundsException.
        convertedData[0] = sensorData[1];
        convertedData[1] = sensorData[2];
        convertedData[2] = sensorData[3];
        convertedData[3] = sensorData[4];
        convertedData[4] = sensorData[5];
        convertedData[5] = sensorData[6];
        convertedData[6] = sensorData[7];
        convertedData[7] = sensorData[8];
        convertedData[8] = sensorData[9];

        return convertSensorData(convertedData);
    }

    /**
     * Payload layout is temperature (bytes 0-1), humidity (2-3), CO2 (4-5), TVOC (6-7) and AIQ
     * (8), with every 16-bit value stored low byte first.
     */
    @Override
    public Measurement convertSensorData(byte[] pData) {
        Measurement m = new Measurement();

        // The single byte is widened to double with Java sign extension.
        m.value_0 = pData[8];                                                                        //AIQ         = 1 byte
        // Masking each byte gives an unsigned 16-bit value, for example byte 6 = 0x2C and byte 7 =
        // 0x01 give 0x012C = 300 ppb.
        m.value_1 = (double) (((pData[7]<<8)&0xff00) | (pData[6]&0xff));                             //TVOC        = 2 bytes
        m.value_2 = (double) (((pData[5]<<8)&0xff00) | (pData[4]&0xff));                             //CO2         = 2 bytes
        // Humidity is sent in hundredths of a percent, for example 0x70, 0x17 gives 0x1770 = 6000,
        // which becomes 60.0 %.
        m.value_3 = (((((pData[3]<<8)&0xff00) | (pData[2]&0xff)))) / 100.0;                          //Humidity    = 2 bytes
        // The (short) cast makes the high part negative when bit 15 is set, for example 0x18, 0xFC
        // gives -1024 | 0x18 = -1000, which becomes -10.0 °C, while 0xBA, 0x09 gives 2490, which
        // becomes 24.9 °C.
        m.value_4 = (((short)((pData[1]<<8)&0xff00) | (pData[0]&0xff))) / 100.0;                     //Temperature = 2 bytes, signed

        return m;
    }

    @Override
    public String getAdvertisementString(byte[] advData)
    {
        // The advertisement text shows CO2 first and then TVOC. A null result, from an array
        // shorter than 10 bytes, yields the placeholder "-- --".
        Measurement m = getAdvertisementMeasurement(advData);
        if(m != null) {
            String[] measurementStringArray = getMeasurementFormattedString(m);
            return measurementStringArray[IAQ_INDEX_CO2] + " " + measurementStringArray[IAQ_INDEX_TVOC];
        }
        return "-- --";
    }

    @Override
    public Measurement getAdvertisementMeasurement(byte[] advData) {
        // Byte 0 is skipped and bytes 1-9 use the same layout as a notification payload; arrays
        // shorter than 10 bytes return null.
        if(advData.length >= 10) {
            byte[] convertedData = new byte[9];
            convertedData[0] = advData[1];
            convertedData[1] = advData[2];
            convertedData[2] = advData[3];
            convertedData[3] = advData[4];
            convertedData[4] = advData[5];
            convertedData[5] = advData[6];
            convertedData[6] = advData[7];
            convertedData[7] = advData[8];
            convertedData[8] = advData[9];
            return convertSensorData(convertedData);
        }
        return null;
    }

    @Override
    public  Measurement getMeasurementFormatted(Measurement m) {
        Measurement result = new Measurement();

        // meta data
        result.sensorType = m.sensorType;
        // Copies the device metadata fields; the AIQ, TVOC, CO2 and humidity values are
        // unit-independent and are copied unchanged.
        result.deviceMAC = m.deviceMAC;
        result.gpsString = m.gpsString;
        result.deviceName = m.deviceName;

        // always install unscaled data
        result.value_0 = m.value_0;
        result.value_1 = m.value_1;
        result.value_2 = m.value_2;
        result.value_3 = m.value_3;

        // scale temperature if needed
        if (getSettingsManager().isEnabledMetricUnits()) {
            // Stored measurements are in Celsius, so only the imperial setting triggers a
            // conversion to Fahrenheit.
            result.value_4 = m.value_4;
        } else {
            result.value_4 = MetricUnitTools.convertCelsiusToFahrenheit(m.value_4);
        }

        return result;
    }

    @Override
    public String getMeasurementFormattedCompact(Measurement m) {
        String[] s;
        s = getMeasurementFormattedString(m);
        // Joins TVOC, CO2, humidity and temperature, and leaves out the AIQ index at s[0].
        return s[1] + " " + s[2]+ " " + s[3] + " " + s[4];
    }

    @Override
    public String[] getMeasurementFormattedString(Measurement m) {
        // check for units
        double sensorTemperatureFormatted = m.value_4;
        // The conversion affects only the text; m itself keeps its Celsius value.
        if (!getSettingsManager().isEnabledMetricUnits()) {

            sensorTemperatureFormatted = MetricUnitTools.convertCelsiusToFahrenheit(m.value_4);
        }

        // String.format uses the default locale, so replace(',', '.') forces a dot decimal
        // separator, for example a German locale's "21,5" becomes "21.5". Each localized unit is
        // appended right after the number.
        return new String[]{
                String.format("%.0f", m.value_0).replace(',', '.')   + sensorAIQ.getUnitLocalizedString(),
                String.format("%.0f", m.value_1).replace(',', '.')   + sensorTVOC.getUnitLocalizedString(),
                String.format("%.0f", m.value_2).replace(',', '.')   + sensorCO2.getUnitLocalizedString(),
                String.format("%.1f", m.value_3).replace(',', '.')   + sensorHumidity.getUnitLocalizedString(),
                String.format("%.1f", sensorTemperatureFormatted).replace(',', '.')   + sensorTemperature.getUnitLocalizedString(),
        };
    }

    @Override
    public int getPluginIcon() { return R.drawable.ic_icon_corona; }
    @Override
    public int getPluginName() { return R.string.NLS_AIR_QUALITY; }

    /**
     * Checks run from most to least severe, with TVOC before CO2 at each level, and the first
     * match wins. Humidity and temperature limits are checked only when both gas values are at or
     * below their moderate thresholds. value_4 is compared in Celsius against the temperature
     * limits.
     */
    @Override
    public String getAlarmMessageFromMeasurement(Measurement m) {
        // check for very bad air quality sensors
        if(m.value_1 > TVOC_UNHEALTHY) return getNLS(R.string.NLS_AIR_UNHEALTHY_TVOC);
        if(m.value_2 > CO2_UNHEALTHY) return getNLS(R.string.NLS_AIR_UNHEALTHY_CO2);

        // check for bad air quality sensors
        if(m.value_1 > TVOC_POOR) return getNLS(R.string.NLS_AIR_POOR_TVOC);
        if(m.value_2 > CO2_POOR) return getNLS(R.string.NLS_AIR_POOR_CO2);

        // check for just decent air
        if(m.value_1 > TVOC_MODERATE) return getNLS(R.string.NLS_AIR_MODERATE_TVOC);
        if(m.value_2 > CO2_MODERATE) return getNLS(R.string.NLS_AIR_MODERATE_CO2);

        // check for humidity & temperature out of limit
        if(m.value_3 > sensorHumidity.limitHigh) return getNLS(R.string.NLS_AIR_TOO_HUMID);
        if(m.value_3 < sensorHumidity.limitLow) return getNLS(R.string.NLS_AIR_TOO_DRY);
        if(m.value_4 > sensorTemperature.limitHigh) return getNLS(R.string.NLS_AIR_TOO_WARM);
        if(m.value_4 < sensorTemperature.limitLow) return getNLS(R.string.NLS_AIR_TOO_COLD);

        // check for air quality sensors out of optimum range
        if((m.value_1 > TVOC_GOOD) || (m.value_2 > CO2_GOOD)) {
            return getNLS(R.string.NLS_AIR_GOOD);
        }

        // return excellent rating
        return getNLS(R.string.NLS_AIR_EXCELLENT);
    }

    @Override
    public String getAlarmMessageFromNotification(byte[] data) {
        // In a notification, byte 0 is the alarm bitfield.
        return convertByteCodeToAlarmMessage(data[0]);
    }

    @Override
    public String getAlarmMessageFromAdvertisement(byte[] advData) {
        // Only an advertisement of exactly 12 bytes is treated as carrying an alarm byte, read
        // from index 1; any other length yields the OK message.
        if (advData.length == 12) {
            return convertByteCodeToAlarmMessage(advData[1]);
        }
        return getNLS(R.string.NLS_AIR_OK);
    }

    /**
     * WARN bits (5 and 7) are checked before BAD bits (4 and 6), and gas bits before humidity and
     * temperature bits. For example, 0x30 yields the CO2 warn message. Bit 7 still tests correctly
     * on a negative byte, because sign extension keeps 0x80 set after the & with the int mask.
     */
    protected String convertByteCodeToAlarmMessage(byte alarm) {
        if ((alarm & ALARM_CODE_CO2_WARN) == ALARM_CODE_CO2_WARN) return getNLS(R.string.NLS_AIR_CO2_WARN);
        if ((alarm & ALARM_CODE_TVOC_WARN) == ALARM_CODE_TVOC_WARN) return getNLS(R.string.NLS_AIR_TVOC_WARN);
        if ((alarm & ALARM_CODE_CO2_BAD) == ALARM_CODE_CO2_BAD) return getNLS(R.string.NLS_AIR_CO2_BAD);
        if ((alarm & ALARM_CODE_TVOC_BAD) == ALARM_CODE_TVOC_BAD) return getNLS(R.string.NLS_AIR_TVOC_BAD);

        if ((alarm & ALARM_CODE_HUM_HIGH) == ALARM_CODE_HUM_HIGH) return getNLS(R.string.NLS_AIR_TOO_HUMID);
        if ((alarm & ALARM_CODE_HUM_LOW) == ALARM_CODE_HUM_LOW) return getNLS(R.string.NLS_AIR_TOO_DRY);
        if ((alarm & ALARM_CODE_TEM_HIGH) == ALARM_CODE_TEM_HIGH) return getNLS(R.string.NLS_AIR_TOO_WARM);
        if ((alarm & ALARM_CODE_TEM_LOW) == ALARM_CODE_TEM_LOW) return getNLS(R.string.NLS_AIR_TOO_COLD);

        return getNLS(R.string.NLS_AIR_OK);
    }


    @Override
    public int getAlarmTypeFromNotification(byte[] data) {
        return convertByteCodeToAlarmCode(data[0]);
    }

    /**
     * Uses the same thresholds and order as getAlarmMessageFromMeasurement, so the type and the
     * message for one measurement describe the same condition.
     */
    @Override
    public int getAlarmTypeFromMeasurement(Measurement m) {
        // check for very bad air quality sensors
        if(m.value_1 > TVOC_UNHEALTHY) return BluSensorDevice.ALARM_TYPE_UNHEALTHY;
        if(m.value_2 > CO2_UNHEALTHY) return BluSensorDevice.ALARM_TYPE_UNHEALTHY;

        // check for bad air quality sensors
        if(m.value_1 > TVOC_POOR) return BluSensorDevice.ALARM_TYPE_POOR;
        if(m.value_2 > CO2_POOR) return BluSensorDevice.ALARM_TYPE_POOR;

        // check for just decent air
        if(m.value_1 > TVOC_MODERATE) return BluSensorDevice.ALARM_TYPE_MODERATE;
        if(m.value_2 > CO2_MODERATE) return BluSensorDevice.ALARM_TYPE_MODERATE;

        // check for humidity & temperature out of limit
        if(m.value_3 > sensorHumidity.limitHigh) return BluSensorDevice.ALARM_TYPE_TOO_HIGH;
        if(m.value_3 < sensorHumidity.limitLow) return BluSensorDevice.ALARM_TYPE_TOO_LOW;
        if(m.value_4 > sensorTemperature.limitHigh) return BluSensorDevice.ALARM_TYPE_TOO_HIGH;
        if(m.value_4 < sensorTemperature.limitLow) return BluSensorDevice.ALARM_TYPE_TOO_LOW;

        // check for air quality sensors out of optimum range
        if((m.value_1 > TVOC_GOOD) || (m.value_2 > CO2_GOOD)) {
            return BluSensorDevice.ALARM_TYPE_GOOD;
        }

        // return excellent rating
        return BluSensorDevice.ALARM_TYPE_EXCELLENT;
    }

    @Override
    public int getAlarmTypeFromAdvertisement(byte[] advData) {
        // The same 12-byte rule as getAlarmMessageFromAdvertisement; other lengths return
        // ALARM_TYPE_NONE.
        if (advData.length == 12) {
            return convertByteCodeToAlarmCode(advData[1]);
        }
        return BluSensorDevice.ALARM_TYPE_NONE;
    }

    /**
     * Returns plain int codes in the same priority order as convertByteCodeToAlarmMessage: 9 for
     * WARN bits, 8 for BAD bits, 6 for a high humidity or temperature bit, 7 for a low one, and 0
     * when no bit is set. For example, 0x05 (humidity high and temperature high) returns 6.
     */
    protected int convertByteCodeToAlarmCode(byte alarm) {
        if ((alarm & ALARM_CODE_CO2_WARN) == ALARM_CODE_CO2_WARN) return 9;
        if ((alarm & ALARM_CODE_TVOC_WARN) == ALARM_CODE_TVOC_WARN) return 9;
        if ((alarm & ALARM_CODE_CO2_BAD) == ALARM_CODE_CO2_BAD) return 8;
        if ((alarm & ALARM_CODE_TVOC_BAD) == ALARM_CODE_TVOC_BAD) return 8;

        if ((alarm & ALARM_CODE_HUM_HIGH) == ALARM_CODE_HUM_HIGH) return 6;
        if ((alarm & ALARM_CODE_HUM_LOW) == ALARM_CODE_HUM_LOW) return 7;
        if ((alarm & ALARM_CODE_TEM_HIGH) == ALARM_CODE_TEM_HIGH) return 6;
        if ((alarm & ALARM_CODE_TEM_LOW) == ALARM_CODE_TEM_LOW) return 7;

        return 0;
    }

    @Override
    public String getSensorCloudTopic() { return "aiq"; }

    @Override
    public void handleSensorConfigurationBLE(byte[] pData) {

    }

    @Override
    public void handleSensorIntervalBLE(int ms) {
    }

    /**
     * Humidity, temperature and AIQ limits are single signed bytes, so temperature limits are
     * whole degrees from -128 to 127. CO2 and TVOC limits are unsigned 16-bit values.
     */
    @Override
    public void handleAlarmConfigurationBLE(byte[] pData) {
        // pData[0-1] = humidity low / high
        // pData[2-3] = temperature low / high
        // pData[4-5] = CO2 high limit (little endian)
        // pData[6-7] = TVOC high limit (little endian)
        // pData[8]   = AIQ high limit

        sensorHumidity.limitLow = (float)pData[0];
        sensorHumidity.limitHigh = (float)pData[1];

        sensorTemperature.limitLow = (float)pData[2];
        sensorTemperature.limitHigh = (float)pData[3];

        // For example, pData[4] = 0xE8 and pData[5] = 0x03 give 0x03E8 = 1000 ppm.
        sensorCO2.limitHigh = (float)((((pData[5]<<8)&0xff00) | (pData[4]&0xff)));

        sensorTVOC.limitHigh = (float)((((pData[7]<<8)&0xff00) | (pData[6]&0xff)));

        sensorAIQ.limitHigh = (float)pData[8];
    }

    @Override
    public byte[] getAlarmConfigurationBLE() {
        // Builds the same nine-byte layout that handleAlarmConfigurationBLE reads; the (byte)
        // casts drop the fractional part of the float limits.
        byte pData[] = new byte[9];

        // pData[0-1] = humidity low / high
        // pData[2-3] = temperature low / high (in degrees Celsius)
        // pData[4-5] = CO2 high limit (little endian)
        // pData[6-7] = TVOC high limit (little endian)
        // pData[8]   = AIQ high limit

        pData[0] = (byte) sensorHumidity.limitLow;
        pData[1] = (byte) sensorHumidity.limitHigh;

        pData[2] = (byte) (sensorTemperature.limitLow);
        pData[3] = (byte) (sensorTemperature.limitHigh);

        // The limit is split into low and high bytes, for example 1000 = 0x03E8 gives a low byte
        // of 0xE8 and a high byte of 0x03. Bits above 16 are lost.
        byte co2Low = (byte) ((int)sensorCO2.limitHigh & 0xff);                // ZWISCHENWERT
        byte co2High = (byte) ((((int)sensorCO2.limitHigh) & 0xff00) >> 8);    // ZWISCHENWERT

        byte tvocLow = (byte) ((int)sensorTVOC.limitHigh & 0xff);              // ZWISCHENWERT
        byte tvocHigh = (byte) ((((int)sensorTVOC.limitHigh) & 0xff00) >> 8);  // ZWISCHENWERT

        pData[4] = co2Low;
        pData[5] = co2High;

        pData[6] = tvocLow;
        pData[7] = tvocHigh;

        pData[8] = (byte) sensorAIQ.limitHigh;

        return pData;
    }


    /**
     * The header has eight semicolon-separated columns in the same order as getMeasurementCSV; the
     * AIQ index is not exported.
     */
    @Override
    public String getMeasurementCSVTitle(BluSensorDevice bluSensorDevice) {
        return String.format(
                "%s;%s;%s;%s;%s;%s;GPS;INFO",
                getNLS(R.string.NLS_DEVICE_NAME),
                getNLS(R.string.NLS_TIMESTAMP),
                sensorTVOC.name,
                sensorCO2.name,
                sensorHumidity.name,
                sensorTemperature.name
        );
    }

    /**
     * Unlike the display strings, decimals here are turned into commas, for example 21.5 becomes
     * "21,5", since the fields are separated by ';' rather than ','. Temperature is always
     * exported in Celsius.
     */
    @Override
    public String getMeasurementCSV(Measurement m) {
        // format date
        String dateFormatted = m.getTimestampFormatted();

        // format value
        String s0 = String.format("%.0f", m.value_1).replace('.', ',');   // TVOC
        String s1 = String.format("%.0f", m.value_2).replace('.', ',');   // CO2
        String s2 = String.format("%.1f", m.value_3).replace('.', ',');   // HUMIDITY
        String s3 = String.format("%.1f", m.value_4).replace('.', ',');   // TEMPERATUR

        // optional info text
        String info = "";
        // A null value_s or the literal text "(null)" (in any case) leaves the INFO column empty.
        if(m.value_s != null && !m.value_s.equalsIgnoreCase("(null)")) {
            info = m.value_s;
        }

        // alarm records (sensor type 255) carry no values
        return String.format(
                "%s;%s;%s;%s;%s;%s;%s;%s",
                m.deviceName,
                dateFormatted,
                (m.sensorType == BluSensorDevice.DEVICE_TYPE_MARKER ? "" : s0),
                (m.sensorType == BluSensorDevice.DEVICE_TYPE_MARKER ? "" : s1),
                (m.sensorType == BluSensorDevice.DEVICE_TYPE_MARKER ? "" : s2),
                (m.sensorType == BluSensorDevice.DEVICE_TYPE_MARKER ? "" : s3),
                m.gpsString,
                info
        );
    }

    /**
     * The JSON is built by string concatenation. Numbers are appended through Java's
     * double-to-string conversion, so a CO2 value of 1000 appears as 1000.0, and the AIQ value is
     * not included.
     */
    @Override
    public String getMeasurementJSON(Measurement m) {
        String json = "";

        // fix null string
        String gpsString = (m.gpsString == null)?"0.0,0.0":m.gpsString;

        // {
        // "d": {
        //      "mac":"aa:bb:cc:dd:ee:ff",
        //      "name":"PlantSensor",
        //      "timestamp":"16:57:52, 7/4/2018",
        //      "co2":123,
        //      "tvoc":45,
        //      "humidity":62.0,
        //      "temperature":31.5,
        //      "gps":"123.456789,987.654321"
        //      }
        // }
        json += "{ \"d\": {";
        json += "\"mac\":\"" + m.deviceMAC + "\", ";
        // String.valueOf turns a null name into the text "null", and JSONObject.quote then wraps
        // it in quotes and escapes it. The MAC, timestamp and GPS strings are inserted unescaped.
        json += "\"name\":" + JSONObject.quote(String.valueOf(m.deviceName)) + ", ";
        json += "\"timestamp\":\"" + m.timestampString + "\", ";
        json += "\"co2\":" + m.value_2 + ", ";
        json += "\"tvoc\":" + m.value_1 + ", ";
        json += "\"humidity\":" + m.value_3 + ", ";
        json += "\"temperature\":" + m.value_4 + ", ";
        json += "\"gps\":\"" + gpsString + "\"";
        json += "} }";

        return json;
    }

    /**
     * Keys that are missing leave their value at 0. A "config" object also overwrites this
     * plugin's alarm limits as a side effect, so later alarm evaluations use the cloud limits.
     */
    @Override
    public Measurement getIOTMeasurement(JSONObject result) {
        Measurement m = new Measurement();

        try {
            int aiq = 0;
            int co2 = 0;
            int tvoc = 0;
            float humidity = 0;
            float temperature = 0;

            // getInt and getDouble throw JSONException for values that cannot be converted. The
            // exception is caught below, and m then keeps its initial values, while any limits
            // already applied from "config" stay changed.
            if(result.has("aiq")) {aiq = result.getInt("aiq");}
            if(result.has("co2")) {co2 = result.getInt("co2");}
            if(result.has("tvoc")) {tvoc = result.getInt("tvoc");}
            if(result.has("tem")) {temperature = (float)result.getDouble("tem");}
            if(result.has("hum")) {humidity = (float)result.getDouble("hum");}

            // read sensor limits from JSON object
            if(result.has("config")) {
                JSONObject jsonConfig = result.getJSONObject("config");
                if(jsonConfig.has("aiq_limit")) {sensorAIQ.limitHigh = jsonConfig.getInt("aiq_limit");}
                if(jsonConfig.has("co2_limit")) {sensorCO2.limitHigh = jsonConfig.getInt("co2_limit");}
                if(jsonConfig.has("tvoc_limit")) {sensorTVOC.limitHigh = jsonConfig.getInt("tvoc_limit");}
                if(jsonConfig.has("hum_high")) {sensorHumidity.limitHigh = jsonConfig.getInt("hum_high");}
                if(jsonConfig.has("hum_low")) {sensorHumidity.limitLow = jsonConfig.getInt("hum_low");}
                if(jsonConfig.has("tem_high")) {sensorTemperature.limitHigh = jsonConfig.getInt("tem_high");}
                if(jsonConfig.has("tem_low")) {sensorTemperature.limitLow = jsonConfig.getInt("tem_low");}
            }

            // install extracted measurement values as object
            m.value_0 = aiq;
            m.value_1 = tvoc;
            m.value_2 = co2;
            m.value_3 = MathTools.roundFloat(humidity);
            m.value_4 = MathTools.roundFloat(temperature);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return m;
    }


    @Override
    public int getColorForIndex(int index) {
        // Colors follow the fPluginSensors order. Index 3 (humidity) and any out-of-range index
        // fall through to the default blue.
        switch(index)
        {
            default:  return R.color.colorBlue;
            case 1:   return R.color.colorOrange;
            case 0:   return R.color.colorYellow;
            case 2:   return R.color.colorRed;
            case 4:   return R.color.colorTeal;
        }
    }
}
