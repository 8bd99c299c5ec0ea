/*
 * Decodes 18-byte BLE motion packets into nine scaled readings stored in value_0 to value_8 of a
 * Measurement, then renders them as three display strings and as 13-column semicolon-separated CSV
 * rows. The constructor builds nine Sensor descriptors and stores them in fPluginSensors in the
 * same order that convertSensorData fills value_0 through value_8: accelerometer, then
 * magnetometer, then gyroscope, each as X, Y, Z. handleSensorDataBLE delegates to
 * convertSensorData, and getMeasurementFormatted passes the result through unchanged. The alarm,
 * advertisement and configuration hooks do no work: they return 0, 0.0, an empty string or an
 * empty array, or have empty bodies.
 */
package com.valroren.blusensor.platform.device.plugins.dev;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.plugins.Sensor;
import com.valroren.blusensor.platform.device.plugins.SensorPlugin;

/**
 * Motion sensor plugin: accelerometer, magnetometer and gyroscope (X, Y, Z each)
 */

public class SensorPluginMOTION extends SensorPlugin {

    private static final String TAG = "SensorPluginBNO055Raw";

    /**
     * These descriptors are kept as fields, not just placed in the array, because the CSV title
     * reads all nine names and the display formatter reads the unit strings of the three X
     * sensors.
     */
    private Sensor sensorAccelerometerX;
    private Sensor sensorAccelerometerY;
    private Sensor sensorAccelerometerZ;
    private Sensor sensorMagnetometerX;
    private Sensor sensorMagnetometerY;
    private Sensor sensorMagnetometerZ;
    private Sensor sensorGyroscopeX;
    private Sensor sensorGyroscopeY;
    private Sensor sensorGyroscopeZ;

    public SensorPluginMOTION() {
        // init
        fPluginSensors = new Sensor[9];

        // new sensor/device, specify how this can be converted to Sensor Data (double)

        // Acceleration X
        sensorAccelerometerX = new Sensor();
        sensorAccelerometerX.name = getNLS(R.string.NLS_ACC_X);
        sensorAccelerometerX.icon = R.drawable.ic_xyz_white;
        // The gravity unit matches value_0 to value_2, which convertSensorData converts from m/s^2
        // to g.
        sensorAccelerometerX.unit = Sensor.SENSOR_UNIT_GRAVITY;
        sensorAccelerometerX.limitType = Sensor.LIMIT_TYPE_NONE;
        // The accelerometer axes share a range of ±20. X writes -20.0 and the others write -20,
        // which are the same double value.
        sensorAccelerometerX.valueMAX = 20;
        sensorAccelerometerX.valueMIN = -20.0;

        // Acceleration Y
        sensorAccelerometerY = new Sensor();
        sensorAccelerometerY.name = getNLS(R.string.NLS_ACC_Y);
        sensorAccelerometerY.icon = R.drawable.ic_xyz_white;
        sensorAccelerometerY.unit = Sensor.SENSOR_UNIT_GRAVITY;
        sensorAccelerometerY.limitType = Sensor.LIMIT_TYPE_NONE;
        sensorAccelerometerY.valueMAX = 20;
        sensorAccelerometerY.valueMIN = -20;


        // Acceleration Z
        sensorAccelerometerZ = new Sensor();
        sensorAccelerometerZ.name = getNLS(R.string.NLS_ACC_Z);
        sensorAccelerometerZ.icon = R.drawable.ic_xyz_white;
        sensorAccelerometerZ.unit = Sensor.SENSOR_UNIT_GRAVITY;
        sensorAccelerometerZ.limitType = Sensor.LIMIT_TYPE_NONE;
        sensorAccelerometerZ.valueMAX = 20;
        sensorAccelerometerZ.valueMIN = -20;

        // Magnetometer X
        sensorMagnetometerX = new Sensor();
        sensorMagnetometerX.name = getNLS(R.string.NLS_MAG_X);
        sensorMagnetometerX.icon = R.drawable.ic_xyz_white;
        // The micro-tesla unit matches value_3 to value_5, which are raw counts divided by 16.
        sensorMagnetometerX.unit = Sensor.SENSOR_UNIT_MICRO_TESLA;
        sensorMagnetometerX.limitType = Sensor.LIMIT_TYPE_NONE;
        sensorMagnetometerX.valueMAX = 20;
        sensorMagnetometerX.valueMIN = -20;

        // Magnetometer Y
        sensorMagnetometerY = new Sensor();
        sensorMagnetometerY.name = getNLS(R.string.NLS_MAG_Y);
        sensorMagnetometerY.icon = R.drawable.ic_xyz_white;
        sensorMagnetometerY.unit = Sensor.SENSOR_UNIT_MICRO_TESLA;
        sensorMagnetometerY.limitType = Sensor.LIMIT_TYPE_NONE;
        sensorMagnetometerY.valueMAX = 20;
        sensorMagnetometerY.valueMIN = -20;

        // Magnetometer Z
        sensorMagnetometerZ = new Sensor();
        sensorMagnetometerZ.name = getNLS(R.string.NLS_MAG_Z);
        sensorMagnetometerZ.icon = R.drawable.ic_xyz_white;
        sensorMagnetometerZ.unit = Sensor.SENSOR_UNIT_MICRO_TESLA;
        sensorMagnetometerZ.limitType = Sensor.LIMIT_TYPE_NONE;
        sensorMagnetometerZ.valueMAX = 20;
        sensorMagnetometerZ.valueMIN = -20;

        // GYRO X
        sensorGyroscopeX = new Sensor();
        sensorGyroscopeX.name = getNLS(R.string.NLS_GYRO_X);
        sensorGyroscopeX.icon = R.drawable.ic_xyz_white;
        sensorGyroscopeX.unit = Sensor.SENSOR_UNIT_DEGREE_SECOND;
        sensorGyroscopeX.limitType = Sensor.LIMIT_TYPE_NONE;
        // The gyroscope axes use ±360 rather than the ±20 used by the other six sensors.
        sensorGyroscopeX.valueMAX = 360;
        sensorGyroscopeX.valueMIN = -360;

        // GYRO Y
        sensorGyroscopeY = new Sensor();
        sensorGyroscopeY.name = getNLS(R.string.NLS_GYRO_Y);
        sensorGyroscopeY.icon = R.drawable.ic_xyz_white;
        sensorGyroscopeY.unit = Sensor.SENSOR_UNIT_DEGREE_SECOND;
        sensorGyroscopeY.limitType = Sensor.LIMIT_TYPE_NONE;
        sensorGyroscopeY.valueMAX = 360;
        sensorGyroscopeY.valueMIN = -360;

        // GYRO Z
        sensorGyroscopeZ = new Sensor();
        sensorGyroscopeZ.name = getNLS(R.string.NLS_GYRO_Z);
        sensorGyroscopeZ.icon = R.drawable.ic_xyz_white;
        sensorGyroscopeZ.unit = Sensor.SENSOR_UNIT_DEGREE_SECOND;
        sensorGyroscopeZ.limitType = Sensor.LIMIT_TYPE_NONE;
        sensorGyroscopeZ.valueMAX = 360;
        sensorGyroscopeZ.valueMIN = -360;

        // build array (important: use real position, do not mix positions!)
        int pos = 0;
        // The array index must match the value_N slot that convertSensorData writes. Reordering
        // these lines would attach the wrong name and unit to a value.
        fPluginSensors[pos++] = sensorAccelerometerX;
        fPluginSensors[pos++] = sensorAccelerometerY;
        fPluginSensors[pos++] = sensorAccelerometerZ;
        fPluginSensors[pos++] = sensorMagnetometerX;
        fPluginSensors[pos++] = sensorMagnetometerY;
        fPluginSensors[pos++] = sensorMagnetometerZ;
        fPluginSensors[pos++] = sensorGyroscopeX;
        fPluginSensors[pos++] = sensorGyroscopeY;
        fPluginSensors[pos++] = sensorGyroscopeZ;

        // init vars
        reset();
    }

    // reset data
    @Override
    public void reset() {
        // you can call this public function to reset your vars, e.g. when app is restarted and same device is attached
    }

    // default alarm values
    public double getAlarmLowDefault(int alarmType) {
        // Each sensor uses LIMIT_TYPE_NONE, so every default and current alarm limit in this
        // plugin is 0.0 for any alarmType.
        return 0.0;
    }

    public double getAlarmHighDefault(int alarmType) {
        return 0.0;
    }

    // alarm limit (Low)
    public double getAlarmLow(int alarmType) {
        return 0.0;
    }

    // alarm limit (High)
    public double getAlarmHigh(int alarmType) {
        return 0.0;
    }

    //
    // Finsihed Set/Get Methods
    //

    @Override
    public Measurement handleSensorDataBLE(byte[] rawDataArray) {
        // The packet is passed through unchanged. Any length check would have to happen here or in
        // convertSensorData, which indexes bytes 0 to 17 directly.
        return convertSensorData(rawDataArray);
    }

    /**
     * Convert sensor data from sensor(array) to double.
     * This is only a helper to be able to test this function.
     * Normally the BLE Driver calls handleSensorDataBLE()
     *
     * @param rawDataArray
     * @return new Measurement
     */
    public Measurement convertSensorData(byte[] rawDataArray) {
        Measurement mm = new Measurement();

        // Each axis is a signed 16-bit little-endian pair. The low byte is masked with 0xff to
        // stop sign extension, and the high byte is shifted and masked to 0xff00. The short cast
        // then restores the sign. Example: bytes 0x38, 0xFF give 0xFF38, which is -200. An array
        // shorter than 18 bytes throws ArrayIndexOutOfBoundsException.
        short rawSensorAccelerometerX = (short) ((rawDataArray[0] & 0xff) | ((rawDataArray[1] << 8) & 0xff00));
        short rawSensorAccelerometerY = (short) ((rawDataArray[2] & 0xff) | ((rawDataArray[3] << 8) & 0xff00));
        short rawSensorAccelerometerZ = (short) ((rawDataArray[4] & 0xff) | ((rawDataArray[5] << 8) & 0xff00));
        short rawSensorMagnetometerX = (short) ((rawDataArray[6] & 0xff) | ((rawDataArray[7] << 8) & 0xff00));
        short rawSensorMagnetometerY = (short) ((rawDataArray[8] & 0xff) | ((rawDataArray[9] << 8) & 0xff00));
        short rawSensorMagnetometerZ = (short) ((rawDataArray[10] & 0xff) | ((rawDataArray[11] << 8) & 0xff00));
        short rawSensorGyroscopeX = (short) ((rawDataArray[12] & 0xff) | ((rawDataArray[13] << 8) & 0xff00));
        short rawSensorGyroscopeY = (short) ((rawDataArray[14] & 0xff) | ((rawDataArray[15] << 8) & 0xff00));
        short rawSensorGyroscopeZ = (short) ((rawDataArray[16] & 0xff) | ((rawDataArray[17] << 8) & 0xff00));

        // SCALE according BNO055 Data sheet
        mm.value_0 = 1.0 * rawSensorAccelerometerX / 1e2 * 0.101972; // [m/s^2] -> [GE]
        // Dividing by 100 gives m/s^2, and multiplying by 0.101972 gives g. Example: a raw 981
        // gives 9.81 m/s^2, which is about 1.000 g.
        mm.value_1 = 1.0 * rawSensorAccelerometerY / 1e2 * 0.101972; // [m/s^2] -> [GE]
        mm.value_2 = 1.0 * rawSensorAccelerometerZ / 1e2 * 0.101972; // [m/s^2] -> [GE]
        // Example: a raw 400 divided by 16 gives 25.0.
        mm.value_3 = 1.0 * rawSensorMagnetometerX / 16.0; // [uT]
        mm.value_4 = 1.0 * rawSensorMagnetometerY / 16.0; // [uT]
        mm.value_5 = 1.0 * rawSensorMagnetometerZ / 16.0; // [uT]
        // Example: a raw 900 gives 1.0, and a raw -450 gives -0.5.
        mm.value_6 = 1.0 * rawSensorGyroscopeX / 900.0; // [dps] -> [rps]
        mm.value_7 = 1.0 * rawSensorGyroscopeY / 900.0; // [dps] -> [rps]
        mm.value_8 = 1.0 * rawSensorGyroscopeZ / 900.0; // [dps] -> [rps]

        // Only the nine value fields are set. sensorType, deviceName, deviceMAC, GPS and the
        // timestamp stay at the Measurement defaults for the caller to fill.
        return mm;
    }

    // measurement is returned unchanged
    @Override
    public Measurement getMeasurementFormatted(Measurement mraw) {
        // The same instance is returned, so changes made to the "formatted" result also change the
        // raw measurement.
        return mraw;
    }

    // generate formatted strings for measurement
    @Override
    public String[] getMeasurementFormattedString(Measurement mfmt) {
        // 3 values for acceleration (value_0-value_2), mag (value_3-value_5) and gyro (value_6-value_8)
        String arr[] = new String[3];
        // Each string joins one sensor triple with commas and appends the unit of that triple's X
        // sensor. Example: 0.0, 0.0, 1.0 in g becomes "0.0,0.0,1.0" followed by the unit.
        arr[0] = String.format("%.1f,%.1f,%.1f %s", mfmt.value_0, mfmt.value_1, mfmt.value_2, sensorAccelerometerX.getUnitLocalizedString());
        arr[1] = String.format("%.1f,%.1f,%.1f %s", mfmt.value_3, mfmt.value_4, mfmt.value_5, sensorMagnetometerX.getUnitLocalizedString());
        arr[2] = String.format("%.1f,%.1f,%.1f %s", mfmt.value_6, mfmt.value_7, mfmt.value_8, sensorGyroscopeX.getUnitLocalizedString());
        return arr;
    }

    @Override
    public int getAlarmTypeFromAdvertisement(byte[] manufacturerSpecific) {
        // Every alarm-type query in this plugin returns 0, whether it comes from an advertisement,
        // a measurement or a notification.
        return 0;
    }

    @Override
    public int getAlarmTypeFromMeasurement(Measurement mm) {
        return 0;
    }

    @Override
    public int getAlarmTypeFromNotification(byte[] manufacturerSpecific) {
        return 0;
    }

    @Override
    public String getAlarmMessageFromAdvertisement(byte[] manufacturerSpecific) {
        // Alarm messages are empty for every source.
        return "";
    }

    @Override
    public String getAlarmMessageFromMeasurement(Measurement mm) {
        return "";
    }

    @Override
    public String getAlarmMessageFromNotification(byte[] manufacturerSpecific) {
        return "";
    }

    @Override
    public String getMeasurementCSVTitle(BluSensorDevice bluSensorDevice) {
        // This title produces 13 columns: device name, timestamp, the nine sensor names in array
        // order, GPS and INFO. getMeasurementCSV must emit the same count and order.
        String csvTitle = String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;GPS;INFO",
                getNLS(R.string.NLS_DEVICE_NAME),
                getNLS(R.string.NLS_TIMESTAMP),
                sensorAccelerometerX.name,
                sensorAccelerometerY.name,
                sensorAccelerometerZ.name,
                sensorMagnetometerX.name,
                sensorMagnetometerY.name,
                sensorMagnetometerZ.name,
                sensorGyroscopeX.name,
                sensorGyroscopeY.name,
                sensorGyroscopeZ.name
        );
        return csvTitle;
    }

    @Override
    public String getMeasurementCSV(Measurement mm) {
        // This uses the detailed time format, unlike the IR plugin, which calls
        // getTimestampFormatted.
        String dateTime = mm.getTimestampTimeDetailFormatted();

        String info;
        // A null value_s, or the literal text "(null)" in any letter case, becomes an empty INFO
        // column.
        if (mm.value_s != null && !mm.value_s.equalsIgnoreCase("(null)")) {
            info = mm.value_s;
        } else {
            info = "";
        }

        // build string
        if (mm.sensorType == BluSensorDevice.DEVICE_TYPE_MARKER) {
            // Marker rows keep all 13 columns by writing nine empty value fields, so the columns
            // stay aligned with the header.
            return String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s", mm.deviceName, dateTime,
                    "", "", "", "", "", "", "", "", "", mm.gpsString, info);
        } else {
            // Each value is rounded to one decimal place, and a '.' separator is then turned into
            // ','. Example: 0.98 formats as "1.0" and is written as "1,0". The semicolon delimiter
            // keeps the comma from splitting columns.
            String value0 = String.format("%.1f", mm.value_0).replace('.', ',');
            String value1 = String.format("%.1f", mm.value_1).replace('.', ',');
            String value2 = String.format("%.1f", mm.value_2).replace('.', ',');
            String value3 = String.format("%.1f", mm.value_3).replace('.', ',');
            String value4 = String.format("%.1f", mm.value_4).replace('.', ',');
            String value5 = String.format("%.1f", mm.value_5).replace('.', ',');
            String value6 = String.format("%.1f", mm.value_6).replace('.', ',');
            String value7 = String.format("%.1f", mm.value_7).replace('.', ',');
            String value8 = String.format("%.1f", mm.value_8).replace('.', ',');
            return String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s", mm.deviceName, dateTime,
                    value0, value1, value2, value3, value4, value5, value6, value7, value8, mm.gpsString, info);
        }
    }

    @Override
    public byte[] getAlarmConfigurationBLE() {
        // An empty array means there is no alarm configuration to write to the device.
        return new byte[0];
    }

    /**
     * Interval, sensor-configuration and alarm-configuration notifications are accepted and
     * ignored.
     */
    @Override
    public void handleSensorIntervalBLE(int intervalReverted) {

    }

    @Override
    public void handleSensorConfigurationBLE(byte[] sensorConfiguration) {

    }

    @Override
    public void handleAlarmConfigurationBLE(byte[] alarmConfiguration) {
    }

    /**
     * This method does not override anything, and it ignores its input just like
     * handleAlarmConfigurationBLE.
     */
    public void setAlarmConfiguration(byte[] alarmConfiguration) {
    }

    /**
     * Get plugin sensor icon.
     *
     * @return Drawable Id (icon of the plugin)
     */
    @Override
    public int getPluginIcon() {
        return R.drawable.ic_xyz_white;
    }

    /**
     * Get plugin sensor name.
     *
     * @return String Id (name of the plugin)
     */
    @Override
    public int getPluginName() {
        return R.string.NLS_3D_XYZ_SENSOR;
    }

    /**
     * Get Data Length.
     * 18 Bytes:
     * AccelX(2), AccelY(2), AccelZ(2),
     * MagX(2), MagY(2), MagZ(2),
     * GyroX(2), GyroY(2), GyroZ(2)
     *
     * @return int DataLen
     */
    @Override
    public int getSensorDataLenBLE() {
        // This value must stay in step with convertSensorData, whose highest index read is 17.
        return 18;
    }
}
