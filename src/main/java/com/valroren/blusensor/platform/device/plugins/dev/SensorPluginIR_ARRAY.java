package com.valroren.blusensor.platform.device.plugins.dev;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.plugins.Sensor;
import com.valroren.blusensor.platform.device.plugins.SensorPlugin;
import com.valroren.blusensor.platform.tools.ByteTools;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin for the IR array device. A BLE packet is one ID byte followed by heatmap bytes. The ID
 * goes to value_0 and the heatmap goes to value_s as a hex string. The people count arrives only
 * through getIOTMeasurement, which also writes value_0.
 */
public class SensorPluginIR_ARRAY extends SensorPlugin {

    private static final String TAG = "SensorPluginIRCAM";

    @Override
    public int getSensorDataLenBLE() {
        // 17 bytes are one ID byte plus 16 heatmap bytes, as split by convertSensorData.
        return 17;
    }

    private Sensor sensorIRARRAY;
    private Sensor sensorPEOPLE;

    /**
     * Class Constructor.
     */
    public SensorPluginIR_ARRAY() {
        // init
        fPluginSensors = new Sensor[2];

        sensorIRARRAY = new Sensor();
        sensorIRARRAY.name = getNLS(R.string.NLS_IR_CAM);
        sensorIRARRAY.icon = R.drawable.ic_linked_camera_white_24dp;
        sensorIRARRAY.unit = 2; // special unit
        sensorIRARRAY.limitType = Sensor.LIMIT_TYPE_NONE;
        sensorIRARRAY.limitLow = 0;
        sensorIRARRAY.limitHigh = 0;
        // The range is -40 to 80. The high alarm default and limit of 80 match this top value.
        sensorIRARRAY.valueMAX = 10.0 * 8;
        sensorIRARRAY.valueMIN = 10.0 * (-4);

        sensorPEOPLE = new Sensor();
        sensorPEOPLE.name = getNLS(R.string.NLS_PEOPLE);
        sensorPEOPLE.icon = R.drawable.ic_linked_camera_white_24dp;
        sensorPEOPLE.unit = 10; // special unit
        sensorPEOPLE.limitType = Sensor.LIMIT_TYPE_THRESHOLD;
        sensorPEOPLE.limitLow = 0;
        sensorPEOPLE.limitHigh = 0;
        sensorPEOPLE.valueMAX = 10.0 * 8;
        sensorPEOPLE.valueMIN = 10.0 * (-4);

        // build array (IMPORTANT: use real position, do not mix positions)
        int pos = 0;
        fPluginSensors[pos++] = sensorIRARRAY;
        // fPluginSensors holds exactly two entries, so adding a sensor needs a larger array or the
        // next assignment throws.
        fPluginSensors[pos++] = sensorPEOPLE;

        // init vars
        reset();
    }

    // reset data
    public void reset() {
    }

    // default alarm values
    public double getAlarmLowDefault(int alarmType) {
        return 0.0;
    }

    public double getAlarmHighDefault(int alarmType) {
        return 80.0;
    }

    // alarm limit (Low)
    public double getAlarmLow(int alarmType) {
                return 0.0;
    }

    // alarm limit (High)
    public double getAlarmHigh(int alarmType) {
        return 80.0;
    }

    //
    // Finsihed Set/Get Methods
    //

    /**
     * Handle sensor data from BLE.
     *
     * @param rawDataArray
     * @return new Measurement
     */
    public Measurement handleSensorDataBLE(byte[] rawDataArray) {
        return convertSensorData(rawDataArray);
    }

    /**
     * Convert sensor data from sensor(array) to double.
     * This is only a helper to be able to test this fucntion.
     * Normally the BLE Driver calls handleSensorDataBLE()
     *
     * @param rawDataArray
     * @return new Measurement
     */
    public Measurement convertSensorData(byte[] rawDataArray) {
        Measurement mm = new Measurement();

        // An empty array throws ArrayIndexOutOfBoundsException here. A one-byte array gives an
        // empty heatmap.
        byte commID = rawDataArray[0];

        // Everything after byte 0 goes into the heatmap, so bytes beyond the expected 17 are kept
        // too.
        byte[] heatmap_raw = Arrays.copyOfRange(rawDataArray, 1, rawDataArray.length);
        String heatmap = ByteTools.bytesToHex(heatmap_raw);

        mm.value_0 = commID;
        mm.value_s = heatmap;

        return mm;
    }

    /**
     * Advertisement Scan data handler
     *
     * @param manufacturerSpecific
     * @return formatted string or "-- --" (no measurement)
     */
    @Override
    public String getAdvertisementString(byte[] manufacturerSpecific) {
        // getAdvertisementMeasurement in this class always returns null, so this returns "-- --"
        // unless a subclass overrides it.
        Measurement m = getAdvertisementMeasurement(manufacturerSpecific);

        if (m != null) {
            String[] values = getMeasurementFormattedString(m);
            return values[0];
        } else {
            return "-- --";
        }
    }

    /**
     * Advertisement Scan data handler
     *
     * @param manufacturerSpecific
     * @return always null
     */
    @Override
    public Measurement getAdvertisementMeasurement(byte[] manufacturerSpecific) {
        return null;
    }

    /**
     * Get formatted Measurement
     *
     * @param mraw
     * @return a new formatted Measurement
     */
    @Override
    public Measurement getMeasurementFormatted(Measurement mraw) {
        // Only these fields are copied. The heatmap in value_s is not carried into the formatted
        // measurement.
        Measurement mfmt = new Measurement();
        mfmt.sensorType = mraw.sensorType;
        mfmt.deviceMAC = mraw.deviceMAC;
        mfmt.gpsString = mraw.gpsString;
        mfmt.deviceName = mraw.deviceName;
        mfmt.value_0 = mraw.value_0;
        return mfmt;
    }

    /**
     * Generate formatted strings for measurement.
     *
     * @param mfmt
     * @return array of strings (localized)
     */
    public String[] getMeasurementFormattedString(Measurement mfmt) {
        // 1 value
        String[] ret = new String[1];
        // The value is shown with no decimals and the IR sensor's unit label.
        ret[0] = String.format("%.0f", mfmt.value_0).replace(',', '.') + " " + sensorIRARRAY.getUnitLocalizedString();
        return ret;
    }

    /**
     * Call when alarm should be set for received Measurement()
     *
     * @param mm
     * @return
     */
    @Override
    public String getAlarmMessageFromMeasurement(Measurement mm) {
        return getNLS(R.string.NLS_DEVICE_REACHABLE); // "DEVICE REACHABLE";
    }

    /**
     * Get alarm type from advertised object
     *
     * @return alarm type
     */
    @Override
    public int getAlarmTypeFromAdvertisement(byte[] manufacturerSpecific) {
        return 0;
    }

    /**
     * Get alarm message from advertised data (config update)
     *
     * @return alarm string to be displayed on devicelist
     */
    @Override
    public String getAlarmMessageFromAdvertisement(byte[] manufacturerSpecific) {
        return getNLS(R.string.NLS_DEVICE_REACHABLE); // "DEVICE REACHABLE";
    }

    /**
     * Get alarm type from received measurement
     *
     * @return alarm type
     */
    @Override
    public int getAlarmTypeFromMeasurement(Measurement mm) {
        return 0;
    }

    /**
     * Get alarm type from BLE notification from device
     *
     * @return alarm type
     */
    @Override
    public int getAlarmTypeFromNotification(byte[] manufacturerSpecific) {
        return 0;
    }

    /**
     * Get alarm message from BLE notification from device
     *
     * @return alarm message
     */
    @Override
    public String getAlarmMessageFromNotification(byte[] manufacturerSpecific) {
        return getNLS(R.string.NLS_LIGHT_OFF);
    }

    /**
     * Header info for CSV file
     *
     * @param bluSensorDevice
     * @return String
     */
    @Override
    public String getMeasurementCSVTitle(BluSensorDevice bluSensorDevice) {
        //  heatmap,GPS,INFO
        String csvTitle = String.format("%s;%s;%s;GPS;INFO",
                getNLS(R.string.NLS_DEVICE_NAME),
                getNLS(R.string.NLS_TIMESTAMP),
                sensorIRARRAY.name
        );
        return csvTitle;
    }

    // Measurement in CSV format
    @Override
    public String getMeasurementCSV(Measurement mm) {
        String dateTime = mm.getTimestampFormatted();

        // The decimal separator becomes a comma because ';' separates the columns. For example,
        // value_0 of 3 gives "3,0".
        String value0  = String.format("%.1f", mm.value_0).replace('.', ',');
        String info;
        // A literal "(null)" string is treated like null and leaves the INFO column empty.
        if (mm.value_s != null && !mm.value_s.equalsIgnoreCase("(null)")) {
            info = mm.value_s;
        } else {
            info = "";
        }

        String ret;

        // build string
        if (mm.sensorType == BluSensorDevice.DEVICE_TYPE_MARKER) {
            // sensorType 255 leaves the value column empty but keeps all five columns, so rows
            // still line up with the title.
            ret = String.format("%s;%s;%s;%s;%s", mm.deviceName, dateTime, "", mm.gpsString, info);
        } else {
            ret = String.format("%s;%s;%s;%s;%s", mm.deviceName, dateTime, value0, mm.gpsString, info);
        }
        return ret;
    }

    // Measurement in JSON format
    @Override
    public String getMeasurementJSON(Measurement mm) {
        String ret;
        // A missing position is written as "0.0,0.0" rather than as the text null.
        String gps = mm.gpsString == null ? "0.0,0.0" : mm.gpsString;
        // value_0 is written unquoted, as a number, under the key "light". The other fields are
        // quoted strings.
        ret = "{ \"d\": {\"mac\":\"" + mm.deviceMAC
                + "\", \"name\":\"" + mm.deviceName
                + "\", \"timestamp\":\"" + mm.timestampString
                  + "\", \"light\":" + mm.value_0
                + ", \"gps\":\"" + gps + "\"} }";
        return ret;
    }

    /**
     * Convert IoT to internal measurement format
     */
    @Override
    public Measurement getIOTMeasurement(JSONObject rootIobj) {
        Measurement mm = new Measurement();

        // read JSON data
        try {
            if (rootIobj.has("people")) {
                mm.value_0 = (float) rootIobj.getDouble("people");
            }
            // The limit is read only when alarm_config is present as well. It changes this
            // plugin's sensorPEOPLE for later use, not the returned measurement.
            if (rootIobj.has("alarm_config") && rootIobj.has("people_limit")) {
                sensorPEOPLE.limitHigh = rootIobj.getInt("people_limit");
            }
        } catch (JSONException ex) {
            // On a JSON error, fields read before it stay set, and the partly filled measurement
            // is still returned.
            ex.printStackTrace();
        }

        return mm;
    }

    @Override
    public byte[] getAlarmConfigurationBLE() {
        // New Java arrays start zeroed, so this returns four zero bytes.
        return new byte[4];
    }

    @Override
    public void handleSensorIntervalBLE(int intervalReverted) {

    }

    @Override
    public void handleSensorConfigurationBLE(byte[] sensorConfiguration) {

    }

    @Override
    public void handleAlarmConfigurationBLE(byte[] alarmConfiguration) {
    }

    public void setAlarmConfiguration(byte[] alarmConfiguration) {

    }

    /**
     * Get plugin sensor icon.
     *
     * @return Drawable Id (icon of the plugin)
     */
    @Override
    public int getPluginIcon() {
        return R.drawable.ic_linked_camera_white_24dp;
    }

    /**
     * Get plugin sensor name.
     *
     * @return String Id (name of the plugin)
     */
    @Override
    public int getPluginName() {
        return R.string.NLS_IR_CAM;
    }

    @Override
    public String getSensorCloudTopic() {
        return "ircam";
    }
}
