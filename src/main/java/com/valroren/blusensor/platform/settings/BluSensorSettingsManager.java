/*
 * Stores the app's user settings as typed key-value pairs in one private SharedPreferences file,
 * with a getter and a setter per setting. initSettingsManager must run first, because it opens the
 * file that every other method reads or edits. Getters return a fixed default when a key was never
 * written. Setters commit each change with apply, which updates the in-memory values at once and
 * writes to disk in the background. A few setters also act immediately on the app singleton,
 * starting or stopping GPS logging or disconnecting the cloud link when a cloud option is turned
 * off.
 */
package com.valroren.blusensor.platform.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.tools.LogTools;

public class BluSensorSettingsManager implements IBluSensorSettingsManager {

    /**
     * Tag passed to LogTools for the init messages.
     */
    private static final String     TAG         = "BluSensorSettings";
    // Settings base name
    private static final String PREFS_NAME = "BluSensorPreferences";
    // Add for each setting New Key!
    private static final String CONF_METRIC_UNITS  = "CONF_METRIC_UNITS";
    /**
     * Each key string is the name stored on disk: changing a value orphans data saved under the
     * old name, and the getter falls back to its default.
     */
    private static final String CONF_AUTOCONNECT  = "CONF_AUTOCONNECT";
    private static final String CONF_SIMULATOR  = "CONF_SIMULATOR";
    private static final String CONF_THEFT_PROTECTION  = "CONF_THEFT_PROTECTION";
    private static final String CONF_LOG_LIVE_VALUES  = "CONF_LOG_LIVE_VALUES";
    private static final String CONF_LOG_GPS = "CONF_LOG_GPS";
    private static final String CONF_ADMIN_LOGGER_TEST  = "CONF_ADMIN_LOGGER_TEST";

    private static final String CONF_CLOUD_BLUSENSOR_ENABLED = "CONF_CLOUD_BLUSENSOR_ENABLED";
    private static final String CONF_CLOUD_API_ENABLED  = "CONF_CLOUD_API_ENABLED";
    /**
     * Written as an int while the other cloud keys hold booleans or strings; each key must keep
     * one type, since reading it with another typed getter throws ClassCastException.
     */
    private static final String CONF_CLOUD_API_PROVIDER  = "CONF_CLOUD_API_PROVIDER";

    private static final String CONF_MAIL_LIST_EMAIL  = "CONF_MAIL_LIST_EMAIL";
    private static final String CONF_MAIL_LIST_FIRSTNAME  = "CONF_MAIL_LIST_FIRSTNAME";

    private static final String CONF_CLOUD_IBM_ORG_ID = "CONF_CLOUD_IBM_ORG_ID";
    private static final String CONF_CLOUD_IBM_DEVICE_ID = "CONF_CLOUD_IBM_DEVICE_ID";
    private static final String CONF_CLOUD_IBM_TOKEN = "CONF_CLOUD_IBM_TOKEN";
    private static final String CONF_CLOUD_IBM_DEVICE_TYPE = "CONF_CLOUD_IBM_DEVICE_TYPE";

    private static final String CONF_CLOUD_MQTT_HOST = "CONF_CLOUD_MQTT_HOST";
    /**
     * The only int among the connection keys; it is read with getInt and written with putInt.
     */
    private static final String CONF_CLOUD_MQTT_PORT = "CONF_CLOUD_MQTT_PORT";
    private static final String CONF_CLOUD_MQTT_USER = "CONF_CLOUD_MQTT_USER";
    private static final String CONF_CLOUD_MQTT_PASS = "CONF_CLOUD_MQTT_PASS";

    private static final String CONF_CLOUD_IOT_ADDRESS = "CONF_CLOUD_IOT_ADDRESS";

    private static final String CONF_WEATHER_API_ADDRESS = "CONF_WEATHER_API_ADDRESS";
    private static final String CONF_AIR_QUALITY_API_ADDRESS = "CONF_AIR_QUALITY_API_ADDRESS";

    /**
     * Static and not final, so a change made through any reference applies app-wide; starts at 15.
     */
    public static int     ALARM_SLEEP_INTERVAL_MINUTES = 15;
    /**
     * Opened in MODE_PRIVATE, so the file is readable only by this app.
     */
    private SharedPreferences       fSharedPreferences;

    /*
     * Initial BluSensorSettingsManager
     */
    public void initSettingsManager(Context context) {
        LogTools.i(TAG, "init settings manager...");
        // Every getter and setter dereferences fSharedPreferences, so this must run before any of
        // them or they throw NullPointerException.
        fSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The failure branch only logs, so a missing file surfaces later when a getter or setter
        // dereferences the field.
        if (fSharedPreferences != null) {
            LogTools.i(TAG, "init settings manager...OK");
        } else {
            LogTools.i(TAG, "init settings manager...FAILED");
        }
    }

    /*
     *  Read Settings
     */
    public boolean isEnabledAutoConnect() {
        return false;
    }
    /**
     * Defaults to true, so a fresh install uses metric units until enableMetricUnits(false) is
     * stored.
     */
    public boolean isEnabledMetricUnits() {
        return fSharedPreferences.getBoolean(CONF_METRIC_UNITS, true);
    }
    /**
     * The simulator, theft protection and logging switches all default to false until a setter
     * stores true.
     */
    public boolean isEnabledSimulator() {
        return fSharedPreferences.getBoolean(CONF_SIMULATOR, false);
    }
    public boolean isEnabledTheftProtection() {
        return fSharedPreferences.getBoolean(CONF_THEFT_PROTECTION, false);
    }

    public boolean isEnabledLogLiveValues() {
        return fSharedPreferences.getBoolean(CONF_LOG_LIVE_VALUES, false);
    }
    public boolean isEnabledLogGPS() {
        // GPS logging flag; enableLogGPS keeps the GPS manager in step with it whenever it changes
        // through this class.
        return fSharedPreferences.getBoolean(CONF_LOG_GPS, false);
    }
    public boolean isEnabledAdminLoggerTest() {
        return fSharedPreferences.getBoolean(CONF_ADMIN_LOGGER_TEST, false);
    }

    /*
     * Cloud API
     */
    public boolean isEnabledCloudAPI() {
        return false;
    }
    public boolean isEnabledCloudBluSensor() {
        return false;
    }

    // Cloud API Service Providers (default 0)
    public int getCloudAPIProvider() {
        return fSharedPreferences.getInt(CONF_CLOUD_API_PROVIDER, 0);
    }
    // IBM Bluemix
    public String getCloudIBM_OrganizationID() {
        // The organization, device, token and type strings all default to an empty string when
        // unset.
        return fSharedPreferences.getString(CONF_CLOUD_IBM_ORG_ID, "");
    }
    public String getCloudIBM_DeviceID() {
        return fSharedPreferences.getString(CONF_CLOUD_IBM_DEVICE_ID, "");
    }
    public String getCloudIBM_Token() {
        return fSharedPreferences.getString(CONF_CLOUD_IBM_TOKEN, "");
    }
    public String getCloudIBM_DeviceTYPE() {
        return fSharedPreferences.getString(CONF_CLOUD_IBM_DEVICE_TYPE, "");
    }

    // MQTT
    public String getCloudMQTT_Host() {
       return fSharedPreferences.getString(CONF_CLOUD_MQTT_HOST, "");
    }
    public int getCloudMQTT_Port() {
        // Falls back to 1883 when no port was stored; after setCloudMQTT_Port(8883) it returns
        // 8883.
        return fSharedPreferences.getInt(CONF_CLOUD_MQTT_PORT, 1883);
    }
    public String getCloudMQTT_User() {
        return fSharedPreferences.getString(CONF_CLOUD_MQTT_USER, "");
    }
    public String getCloudMQTT_Pass() {
        return fSharedPreferences.getString(CONF_CLOUD_MQTT_PASS, "");
    }

    // IOT service
    public String getCloudIOT_Address() {
        // The three address getters return a built-in address when unset, so they yield an empty
        // string only if one was stored.
        return fSharedPreferences.getString(CONF_CLOUD_IOT_ADDRESS, "https://iot.vendor.example/api");
    }

    // Web APIs of the virtual devices (weather station, outdoor air quality)
    public String getWeatherAPI_Address() {
        return fSharedPreferences.getString(CONF_WEATHER_API_ADDRESS, "https://api.forecast.io");
    }
    public String getAirQualityAPI_Address() {
        return fSharedPreferences.getString(CONF_AIR_QUALITY_API_ADDRESS, "https://api.waqi.info");
    }

    /*
     * User informations for mailing list
     */
    public String getMailingListEmail() {
        // Both mailing list getters return an empty string until the user has stored a value.
        return fSharedPreferences.getString(CONF_MAIL_LIST_EMAIL, "");
    }
    public String getMailingListFirstname() {
        return fSharedPreferences.getString(CONF_MAIL_LIST_FIRSTNAME, "");
    }


    /*
     * Write Settings
     */
    public void enableMetricUnits(boolean enabled) {
        // Each setter opens its own Editor and applies it, so two settings changed back to back
        // are two separate writes.
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putBoolean(CONF_METRIC_UNITS, enabled);
        // apply updates memory at once and writes to disk asynchronously; a getter called right
        // after already sees the new value.
        settings.apply();
    }
    public void enableAutoConnect(boolean enabled) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putBoolean(CONF_AUTOCONNECT, enabled);
        settings.apply();
    }
    public void enableSimulator(boolean enabled) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putBoolean(CONF_SIMULATOR, enabled);
        settings.apply();
    }
    public void enableTheftProtection(boolean enabled) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putBoolean(CONF_THEFT_PROTECTION, enabled);
        settings.apply();
    }
    public void enableLogLiveValues(boolean enabled) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putBoolean(CONF_LOG_LIVE_VALUES, enabled);
        settings.apply();
    }
    /*
     * GPS Settings Changed!
     */
    public void enableLogGPS(boolean enabled) {
        // The flag is saved before the GPS manager is touched, so it persists even if starting GPS
        // throws.
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putBoolean(CONF_LOG_GPS, enabled);
        settings.apply();

        if (enabled) {
            // Requires the BluSensorPlatformApp singleton to be available; enabling starts GPS at
            // once rather than at the next launch.
            BluSensorPlatformApp.getInstance().getGpsManager().startGPS();
        } else {
            BluSensorPlatformApp.getInstance().getGpsManager().stopGPS();
        }
    }
    public void enableAdminLoggerTest(boolean enabled) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putBoolean(CONF_ADMIN_LOGGER_TEST, enabled);
        settings.apply();
    }
    public void enableCloudAPI(boolean enabled) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putBoolean(CONF_CLOUD_API_ENABLED, enabled);
        settings.apply();

        // Only disabling acts right away, by disconnecting the cloud; enabling only stores the
        // flag.
        if (!enabled) {
            BluSensorPlatformApp.getInstance().getCloudLIVE().disconnectCloud();
        }

    }
    public void enableCloudBluSensor(boolean enabled) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putBoolean(CONF_CLOUD_BLUSENSOR_ENABLED, enabled);
        settings.apply();

        // Disconnects the same cloud connection as enableCloudAPI, so turning off either switch
        // drops the link.
        if (!enabled) {
            BluSensorPlatformApp.getInstance().getCloudLIVE().disconnectCloud();
        }

    }
    public void setCloudAPIProvider(int value) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        // Stored as an int; any value is accepted without a range check.
        settings.putInt(CONF_CLOUD_API_PROVIDER, value);
        settings.apply();
    }

    /*
     * IBM Bluemix
     */
    public void setCloudIBM_OrganizationID(String value) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putString(CONF_CLOUD_IBM_ORG_ID, value);
        settings.apply();
    }
    public void setCloudIBM_DeviceID(String value) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putString(CONF_CLOUD_IBM_DEVICE_ID, value);
        settings.apply();
    }
    /**
     * Passing null removes the key, so the matching getter returns its empty-string default again.
     */
    public void setCloudIBM_Token(String value) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putString(CONF_CLOUD_IBM_TOKEN, value);
        settings.apply();
    }
    public void setCloudIBM_DeviceTYPE(String value) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putString(CONF_CLOUD_IBM_DEVICE_TYPE, value);
        settings.apply();
    }
    /*
     * Android MQTT
     */
    public void setCloudMQTT_Host(String value) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putString(CONF_CLOUD_MQTT_HOST, value);
        settings.apply();
    }
    /**
     * Any int is stored as given, including values outside the valid port range.
     */
    public void setCloudMQTT_Port(int port) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putInt(CONF_CLOUD_MQTT_PORT, port);
        settings.apply();
    }
    public void setCloudMQTT_User(String user) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putString(CONF_CLOUD_MQTT_USER, user);
        settings.apply();
    }
    public void setCloudMQTT_Pass(String value) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putString(CONF_CLOUD_MQTT_PASS, value);
        settings.apply();
    }
    /*
     * Saving mailing list data
     */
    public void setCloudIOT_Address(String value) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putString(CONF_CLOUD_IOT_ADDRESS, value);
        settings.apply();
    }
    /*
     * Web APIs of the virtual devices
     */
    public void setWeatherAPI_Address(String value) {
        // Passing null removes the key, so getWeatherAPI_Address falls back to its built-in
        // address; an empty string is stored as is.
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putString(CONF_WEATHER_API_ADDRESS, value);
        settings.apply();
    }
    public void setAirQualityAPI_Address(String value) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putString(CONF_AIR_QUALITY_API_ADDRESS, value);
        settings.apply();
    }

    /**
     * Stores the e-mail address as given; nothing here checks its format.
     */
    public void setMailingListEmail(String value) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putString(CONF_MAIL_LIST_EMAIL, value);
        settings.apply();
    }
    public void setMailingListFirstname(String value) {
        SharedPreferences.Editor settings = fSharedPreferences.edit();
        settings.putString(CONF_MAIL_LIST_FIRSTNAME, value);
        settings.apply();
    }

}
