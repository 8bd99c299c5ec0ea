/*
 * Contract for the app's persistent settings: each switch pairs an isEnabled getter with an enable
 * setter, and each stored value pairs a getter with a setter. Callers work through this type, so
 * an implementation decides where values live and what defaults apply.
 */
package com.valroren.blusensor.platform.settings;

import android.content.Context;

public interface IBluSensorSettingsManager {

    /**
     * Must be called before any other method; BluSensorSettingsManager opens its preferences file
     * here and every other call depends on it.
     */
    void initSettingsManager(Context context);

    boolean isEnabledMetricUnits();
    void enableMetricUnits(boolean enabled);

    boolean isEnabledAutoConnect();
    void enableAutoConnect(boolean enabled);

    boolean isEnabledSimulator();
    void enableSimulator(boolean enabled);

    boolean isEnabledTheftProtection();
    void enableTheftProtection(boolean enabled);

    boolean isEnabledLogLiveValues();
    void enableLogLiveValues(boolean enabled);
    boolean isEnabledLogGPS();
    void enableLogGPS(boolean enabled);
    boolean isEnabledAdminLoggerTest();
    void enableAdminLoggerTest(boolean enabled);

    boolean isEnabledCloudAPI();
    boolean isEnabledCloudBluSensor();
    void enableCloudAPI(boolean enabled);
    void enableCloudBluSensor(boolean enabled);

    /**
     * Provider selector stored as an int; 0 in BluSensorSettingsManager when none has been chosen.
     */
    int getCloudAPIProvider();

    String getCloudIBM_OrganizationID();
    String getCloudIBM_DeviceID();
    String getCloudIBM_Token();
    String getCloudIBM_DeviceTYPE();

    String getCloudMQTT_Host();
    /**
     * Port as an int, separate from the host string, with a built-in default when unset.
     */
    int getCloudMQTT_Port();
    String getCloudMQTT_User();
    String getCloudMQTT_Pass();

    /**
     * Address of the IOT service, defaults to https://iot.vendor.example/api
     */
    String getCloudIOT_Address();

    /**
     * Addresses of the web APIs that feed the virtual devices, without a trailing slash: the
     * weather station's (default https://api.forecast.io) and the outdoor air quality's (default
     * https://api.waqi.info). The plugins append the request path to them.
     */
    String getWeatherAPI_Address();
    String getAirQualityAPI_Address();

    String getMailingListEmail();
    String getMailingListFirstname();

    void setCloudAPIProvider(int value);

    void setCloudIBM_OrganizationID(String value);
    void setCloudIBM_DeviceID(String value);
    void setCloudIBM_Token(String value);
    void setCloudIBM_DeviceTYPE(String value);

    void setCloudMQTT_Host(String value);
    /**
     * Takes an int, so callers parse user text before calling.
     */
    void setCloudMQTT_Port(int port);
    void setCloudMQTT_User(String value);
    void setCloudMQTT_Pass(String value);

    void setCloudIOT_Address(String value);

    void setWeatherAPI_Address(String value);
    void setAirQualityAPI_Address(String value);

    void setMailingListEmail(String value);
    void setMailingListFirstname(String value);

}
