package com.valroren.blusensor.platform.device.plugins;

import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.cloud.live.IBluSensorLIVE;
import com.valroren.blusensor.platform.database.IBluSensorDatabase;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManager;
import com.valroren.blusensor.platform.gps.IBluSensorGpsManager;
import com.valroren.blusensor.platform.mail.IBluSensorMailManager;
import com.valroren.blusensor.platform.notifications.IBluSensorNotificationManager;
import com.valroren.blusensor.platform.permissions.IBluSensorPermissionsManager;
import com.valroren.blusensor.platform.settings.IBluSensorSettingsManager;

import org.json.JSONObject;

/**
 * Base for each device plugin. A subclass must assign fPluginSensors before any of the sensor
 * accessors below run, or they throw NullPointerException.
 */
public abstract class SensorPlugin {
    /**
     * Air quality category indexes, ordered from best to worst. 0 means no category could be
     * determined.
     */
    public static final int AIR_QUALITY_UNKOWN            = 0;
    public static final int AIR_QUALITY_EXCELLENT         = 1;
    public static final int AIR_QUALITY_GOOD              = 2;
    public static final int AIR_QUALITY_MODERATE          = 3;
    public static final int AIR_QUALITY_POOR              = 4;
    public static final int AIR_QUALITY_UNHEALTHY         = 5;

    public static final int  DEFAULT_CO2_LIMIT            = 1500;
    public static final int  DEFAULT_PM1_LIMIT            = 35;
    public static final int  DEFAULT_PM2_LIMIT            = 35;
    public static final int  DEFAULT_PM4_LIMIT            = 35;
    public static final int  DEFAULT_PM10_LIMIT           = 50;
    public static final int  DEFAULT_TVOC_LIMIT           = 600;
    public static final int  DEFAULT_VOC_LIMIT            = 350;
    /**
     * This limit is a category index (POOR = 4), not a concentration like the other defaults.
     */
    public static final int  DEFAULT_AIQ_LIMIT            = AIR_QUALITY_POOR;
    public static final int  DEFAULT_TEM_HIGH             = 35;
    public static final int  DEFAULT_TEM_LOW              = 10;
    public static final int  DEFAULT_TEM_PROBE_HIGH       = 40;
    public static final int  DEFAULT_TEM_PROBE_LOW        = -40;
    public static final int  DEFAULT_HUM_HIGH             = 75;
    public static final int  DEFAULT_HUM_LOW              = 25;

    public static final int  DEFAULT_LIGHT_HIGH           = 500;
    public static final int  DEFAULT_LIGHT_LOW            = 0;
    public static final int  DEFAULT_LIGHT_WHITE_HIGH     = 500;
    public static final int  DEFAULT_LIGHT_WHITE_LOW      = 0;

    /**
     * Each pollutant has five thresholds in the same order as
     * AIR_QUALITY_EXCELLENT..AIR_QUALITY_UNHEALTHY, and the values rise with that order. Keep them
     * ascending when you edit them.
     */
    public static final int PM2_EXCELLENT                 = 0;
    public static final int PM2_GOOD                      = 12;
    public static final int PM2_MODERATE                  = 35;
    public static final int PM2_POOR                      = 65;
    public static final int PM2_UNHEALTHY                 = 150;

    public static final int PM10_EXCELLENT                = 0;
    public static final int PM10_GOOD                     = 25;
    public static final int PM10_MODERATE                 = 55;
    public static final int PM10_POOR                     = 155;
    public static final int PM10_UNHEALTHY                = 354;

    public static final int CO2_EXCELLENT                 = 0;
    public static final int CO2_GOOD                      = 600;
    public static final int CO2_MODERATE                  = 1000;
    public static final int CO2_POOR                      = 1500;
    public static final int CO2_UNHEALTHY                 = 3000;

    public static final int TVOC_EXCELLENT                = 0;
    public static final int TVOC_GOOD                     = 75;
    public static final int TVOC_MODERATE                 = 220;
    public static final int TVOC_POOR                     = 650;
    public static final int TVOC_UNHEALTHY                = 2200;

    public static final int VOC_INDEX_EXCELLENT           = 0;
    public static final int VOC_INDEX_GOOD                = 100;
    public static final int VOC_INDEX_MODERATE            = 200;
    public static final int VOC_INDEX_POOR                = 350;
    public static final int VOC_INDEX_UNHEALTHY           = 450;

    /**
     * -1 means no model has been assigned yet. It stays -1 until setDeviceModelID is called.
     */
    protected int   fDeviceModelID = -1; //the default model attached to this plugin
    protected Sensor[] fPluginSensors;

    /**
     * sets the model ID for this plugin instance
     * @param model_id
     */
    public void setDeviceModelID(int model_id) {
        // The value is stored without any range check.
        fDeviceModelID = model_id;
    }

    /**
     * returns the name identifier of this plugin
     * @return integer identifying the plugin name
     */
    public abstract int getPluginName();

    /**
     * returns the icon associated with this plugin, used to visualize the underlying
     * hardware of the associated plugin.
     * @return android icon resource ID
     */
    public abstract int getPluginIcon();

    /**
     * returns localized names of the sensors associated with this plugin
     * @return Array of strings
     */
    public String[] getSensorNames() {
        // The result has one entry per sensor, in fPluginSensors order. Other per-sensor methods
        // rely on that same index order.
        String[] res = new String[fPluginSensors.length];
        for (int i = 0; i < fPluginSensors.length; i++)
        {
            res[i] = fPluginSensors[i].name;
        }
        return res;
    }

    /**
     * returns the plugin sensors array
     */
    public Sensor[] getPluginSensors() { return fPluginSensors; }

    /**
     * returns allowed MAX value of measured sensor based on this plugin based on index
     * @param index
     * @return double value
     */
    public double getSensorMAX(int index) {
        // An index outside 0..fPluginSensors.length-1 throws ArrayIndexOutOfBoundsException.
        return fPluginSensors[index].getValueMAXLocalized();
    }
    /**
     * returns allowed MIN value of measured sensor based on this plugin based on index
     * @param index
     * @return double value
     */
    public double getSensorMIN(int index) {
        return fPluginSensors[index].getValueMINLocalized();
    }

    /**
     * returns localized units of the sensors associated with this plugin
     * @return Array of strings
     */
    public String[] getSensorUnits() {
        String[] res = new String[fPluginSensors.length];
        for (int i = 0; i < fPluginSensors.length; i++)
        {
            res[i] = fPluginSensors[i].getUnitLocalizedString();
        }
        return res;
    }

    /**
     * returns the color for a specific category index, e.g. when considering temperature
     * the indexes might be cold (1) - comfort (2) - warm (3) - hot (4)
     * @param index index of the category related to this sensor
     * @return resource of the color associated to the index of the category, e.g. index 4 -> red color
     */
    public int getColorForIndex(int index) {
        // Only categories 1-4 have their own colors. AIR_QUALITY_UNKOWN (0), AIR_QUALITY_UNHEALTHY
        // (5) and any other value fall through to blue.
        switch (index) {
            case AIR_QUALITY_EXCELLENT:
                return R.color.colorViolet;
            case AIR_QUALITY_GOOD:
                return R.color.colorTeal;
            case AIR_QUALITY_MODERATE:
                return R.color.colorYellow;
            case AIR_QUALITY_POOR:
                return R.color.colorRed;
        }
        return R.color.colorBlue;
    }

    /**
     * returns the sensor data array length expected from the {@link BluSensorDevice}
     * @return length in bytes associated with the sensor data package
     */
    public abstract int getSensorDataLenBLE();

    /**
     * returns the measurement which contains the actual measurements associated with the
     * current package. Measurements are the result of sensor conversions.
     * @param data measured byte array received by the device notification
     * @return converted package
     */
    public abstract Measurement convertSensorData(byte[] data);

    /**
     * Returns a string containing formatted measurements from a notification package
     * @param data the notification package from the BLE advertisement
     * @return formatted string
     */

    public String getAdvertisementString(byte[] data) {
        // This placeholder is returned when a plugin does not decode advertisement data.
        return "-- --";
    }

    /**
     * converts a measurement into a Measurement which contains formatted representations
     * of the actual measurements
     * @param measurement original measurement that must be converted
     * @return a converted measurement
     */
    public abstract Measurement getMeasurementFormatted(Measurement measurement);

    /**
     * returns a String array of formatted strings, ready to be shown into the app UI
     * @param measurement BluSensorMeasurement got from the notification package
     * @return array of String, e.g. [25°C] [57%]
     */
    public abstract String[] getMeasurementFormattedString(Measurement measurement);

    /**
     * joins the first two formatted strings of a measurement
     * @param measurement BluSensorMeasurement got from the notification package
     * @return converted string measurements
     */
    public String getMeasurementFormattedCompact(Measurement measurement) {
        // For example, ["25°C", "57%", "40ppm"] becomes "25°C 57%". A single-element array returns
        // that element unchanged. An empty array throws ArrayIndexOutOfBoundsException at formatted[0].
        String[] formatted = getMeasurementFormattedString(measurement);
        if (formatted.length < 2)
            return formatted[0];
        return formatted[0] + " " + formatted[1];
    }

    /**
     * The header has nine semicolon-separated columns, in the same order getMeasurementCSV writes
     * them. The device argument is not read here.
     */
    public String getMeasurementCSVTitle(BluSensorDevice device) {
        return "MAC;NAME;TIMESTAMP;SENSOR_0;SENSOR_1;SENSOR_2;SENSOR_3;SENSOR_S;GPS";
    }

    /**
     * converts a measurement into a CSV String, which contains, among others, the concatened
     * strings of the sensors
     * @param measurement the measurement built from the notification package, associated to this plugin
     */
    public String getMeasurementCSV(Measurement measurement) {
        // A null value_s becomes an empty field rather than the text "null".
        String valueStringCompact = "";
        if (measurement.value_s != null)
            valueStringCompact = measurement.value_s;
        //IOT TYPE
        if (measurement.sensorType == BluSensorDevice.DEVICE_TYPE_MARKER) {
            return String.format(
                    "%s;%s;%s;;;;;%s;%s",
                    measurement.deviceMAC,
                    measurement.deviceName,
                    measurement.timestampString,
                    valueStringCompact,
                    measurement.gpsString);
        }
        // %.2f needs floating-point values, and any other type throws
        // IllegalFormatConversionException. Without a Locale argument, String.format uses the
        // default locale, so 21.5 may come out as "21,50". The semicolon separator keeps such
        // decimal commas from splitting columns.
        return String.format(
                "%s;%s;%s;%.2f;%.2f;%.2f;%.2f;%s;%s",
                measurement.deviceMAC,
                measurement.deviceName,
                measurement.timestampString,
                measurement.value_0,
                measurement.value_1,
                measurement.value_2,
                measurement.value_3,
                valueStringCompact,
                measurement.gpsString);
    }

    /**
     * converts a measurement into a JSON String containing the sensor values
     * @param measurement the measurement built from the notification package, associated to this plugin
     */
    public String getMeasurementJSON(Measurement measurement) {
        // The result has the form {"d": {"value_0":..., ...}}. Values are appended through string
        // concatenation, so their text does not depend on the locale, unlike the CSV.
        return "{ \"d\": {" +
                "\"value_0\":" + measurement.value_0 + ", "+
                "\"value_1\":" + measurement.value_1 + ", "+
                "\"value_2\":" + measurement.value_2 + ", "+
                "\"value_3\":" + measurement.value_3
                + "} }";
    }

    /**
     * returns the topic the sensor uses for sending its data to the cloud
     */
    public String getSensorCloudTopic() {
        // This default topic is used by any plugin that does not override it.
        return "generic";
    }

    /**
     * resets sensor states
     */
    public abstract void reset();

    /**
     * returns the measurement represented by an advertisement package
     * @param data advertisement package bytes
     * @return BluSensorMeasurement representation of the advertised data
     */
    public Measurement getAdvertisementMeasurement(byte[] data) {
        // The base class returns null, so callers must handle a null result. This differs from
        // getIOTMeasurement, which returns an empty Measurement.
        return null;
    }
    public Measurement getIOTMeasurement(JSONObject data) {
        // This returns a new, empty Measurement rather than null. The data argument is ignored
        // here.
        return new Measurement();
    }

    /**
     * Determines the alarm type associated with the given measurement
     * @param measurement the measurement built from the notification package, associated to this plugin
     * @return integer representing the alarm type associated with the measurements
     */
    public abstract int getAlarmTypeFromMeasurement(Measurement measurement);
    /**
     * Determines the alarm type associated with the given advertising data
     * @param data alarm byte from the advertising package
     * @return integer representing the alarm type
     */
    public abstract int getAlarmTypeFromAdvertisement(byte[] data);

    /**
     * Returns a localized alarm message associated with the measured alarm
     * @param measurement the measurement built from the notification package, associated to this plugin
     * @return localized alarm message associated with the alarm
     */
    public abstract String getAlarmMessageFromMeasurement(Measurement measurement);
    /**
     * Returns a localized alarm message associated with the measured alarm, in this case
     * got from received advertising data
     * @param data alarm package from advertising
     * @return alarm message associated with the alarm in advertising
     */
    public abstract String getAlarmMessageFromAdvertisement(byte[] data);

    /**
     * Returns the default alarm levels configuration, such as CO2 < 1500ppm and so on
     * @return bytes containing the alarm configuration format for the BLE device
     */
    public abstract byte[] getAlarmConfigurationBLE();
    /**
     * This method is called when a new alarm configuration package from BLE is received
     * @param data raw binary data from BLE
     */
    public abstract void handleAlarmConfigurationBLE(byte[] data);
    /**
     * Interprets a BLE notification as an alarm message
     * @param data raw binary data from BLE
     * @return integer representing the alarm type
     */
    public abstract int getAlarmTypeFromNotification(byte[] data);
    /**
     * This is the notification counterpart of getAlarmMessageFromAdvertisement. It returns the
     * message text for alarm data received through a BLE notification.
     */
    public abstract String getAlarmMessageFromNotification(byte[] data);

    /**
     * This method is called when a new BLE notification is received. Depending on the sensor
     * represented by the current plugin, the notification package must be converted to
     * a Measurement.
     * @param data raw binary data from the BLE notification
     * @return a Measurement representing the notification
     */
    public abstract Measurement handleSensorDataBLE(byte[] data);

    /**
     * Called when device interval is updated
     * @param value
     */
    public abstract void handleSensorIntervalBLE(int value);

    /**
     * Called when device sensor configuration is updated
     * @param data
     */
    public abstract void handleSensorConfigurationBLE(byte[] data);

    /**
     * Each call fetches the service from the application singleton. Nothing is cached in the
     * plugin, so the current instance is always used.
     */
    protected IBluSensorPermissionsManager getPermissionsManager() {
        return BluSensorPlatformApp.getInstance().getPermissionsManager();
    }
    protected IBluSensorSettingsManager getSettingsManager() {
        return BluSensorPlatformApp.getInstance().getSettingsManager();
    }
    protected IBluSensorDatabase    getDatabase()
    {
        return BluSensorPlatformApp.getInstance().getDatabase();
    }
    protected IBluSensorGpsManager getGpsManager() {
        return BluSensorPlatformApp.getInstance().getGpsManager();
    }
    protected IBluSensorMailManager getMailManager() {
        return BluSensorPlatformApp.getInstance().getMailManager();
    }
    protected IBluSensorNotificationManager getNotificationManager() {
        return BluSensorPlatformApp.getInstance().getNotificationManager();
    }
    protected IBluSensorLIVE getCloud() {
        return BluSensorPlatformApp.getInstance().getCloudLIVE();
    }
    protected IBluSensorDeviceManager getDeviceManager() {
        return BluSensorPlatformApp.getInstance().getDeviceManager();
    }

    /**
     * Resolves a localized string resource ID through the application instance.
     */
    protected String getNLS(int resId) {
        return BluSensorPlatformApp.getInstance().getNLS(resId);
    }

    /**
     * Visibility and foreground state come from the application instance at the moment of the
     * call.
     */
    protected boolean isApplicationVisible() {
        return BluSensorPlatformApp.getInstance().isApplicationVisible();
    }
    protected boolean isApplicationInForeground() {
        return BluSensorPlatformApp.getInstance().isApplicationInForeground();
    }

}
