/*
 * Represents one sensor as an abstract Bluetooth GATT callback. It holds the device's public
 * state, picks a SensorPlugin from the device type, and routes each new Measurement to the
 * database, the cloud and registered listeners. deviceType and deviceModelID come from the
 * constructor or from setAdvertisement, and init must then run so that sensorPlugin exists before
 * getIOTMeasurement is used. Subclasses produce measurements, events and logger data and pass them
 * to the protected informDelegates methods, which fan them out over the delegate map filled by
 * addDelegate. The capability predicates read only deviceType or deviceModelID, and all radio work
 * is left to the abstract configure, request, action and connection methods.
 */
package com.valroren.blusensor.platform.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.location.Location;

import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.cloud.iot.BluSensorDeviceShadow;
import com.valroren.blusensor.platform.cloud.iot.BluSensorDeviceShadowTimeseries;
import com.valroren.blusensor.platform.cloud.live.IBluSensorLIVE;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.plugins.SensorPlugin;
import com.valroren.blusensor.platform.device.plugins.SensorPluginAIQ;
import com.valroren.blusensor.platform.device.plugins.SensorPluginAIR;
import com.valroren.blusensor.platform.device.plugins.SensorPluginAIR_PM;
import com.valroren.blusensor.platform.device.plugins.SensorPluginAIX;
import com.valroren.blusensor.platform.device.plugins.SensorPluginAIXC;
import com.valroren.blusensor.platform.device.plugins.SensorPluginCOUNT;
import com.valroren.blusensor.platform.device.plugins.SensorPluginLIGHT;
import com.valroren.blusensor.platform.device.plugins.SensorPluginRELAY;
import com.valroren.blusensor.platform.device.plugins.SensorPluginTEM;
import com.valroren.blusensor.platform.device.plugins.SensorPluginUnkown;
import com.valroren.blusensor.platform.device.plugins.dev.SensorPluginIR_ARRAY;
import com.valroren.blusensor.platform.device.plugins.dev.SensorPluginMOTION;
import com.valroren.blusensor.platform.device.plugins.dev.SensorPluginMOTION_3D;
import com.valroren.blusensor.platform.device.plugins.dev.SensorPluginMOTION_ACC;
import com.valroren.blusensor.platform.device.plugins.dev.SensorPluginMOTION_SPORT;
import com.valroren.blusensor.platform.device.plugins.dev.SensorPluginPEOPLE;
import com.valroren.blusensor.platform.device.plugins.dev.SensorPluginPROXIMITY;
import com.valroren.blusensor.platform.device.plugins.dev.SensorPluginPROXIMITY_COUNT;
import com.valroren.blusensor.platform.device.pluginsvirtual.SensorPluginVirtualAirQuality;
import com.valroren.blusensor.platform.device.pluginsvirtual.SensorPluginVirtualWeather;
import com.valroren.blusensor.platform.settings.IBluSensorSettingsManager;
import com.valroren.blusensor.platform.tools.LogTools;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses implement the Bluetooth commands declared at the end; because the class is a
 * BluetoothGattCallback, an instance can itself be handed to the platform as the callback for its
 * own GATT connection.
 */
public abstract class BluSensorDevice extends BluetoothGattCallback {
    private final static String TAG = "BluSensorDevice";

    /**
     * Compile-time switch read only in informDelegatesDeviceMeasurement; while it is false the
     * cloud push there depends only on isDeviceNETWORK and isDeviceSTREAMING, and setting it true
     * stops pushCloud for every device.
     */
    private static final boolean EMV_TEST_MODE = false;

    // BLUETOOTH DATA
    public BluetoothDevice bluetoothDevice;
    public BluetoothGatt bluetoothGatt;
    public boolean isReachableBLE;
    public boolean isConnectingBLE;
    public boolean isConnectedBLE;
    public boolean isReadyBLE;
    public boolean isNotifyEnabledBLE;

    // MANAGER DATA
    public BluSensorDeviceManager deviceManager;
    public boolean isKnown;

    // IOT DATA
    public BluSensorDeviceShadow iotShadowDevice;
    public BluSensorDeviceShadowTimeseries iotShadowDeviceTimeseries;
    public boolean isReachableIOT;

    // DEVICE STATUS DATA
    public String name = "";
    public String location = "";
    public String gps = "";
    public int RSSI = -127;
    /**
     * Chooses the plugin in init and drives isDeviceSTREAMING, isDeviceNETWORK, isDeviceVIRTUAL
     * and hasDeviceConfiguration; setAdvertisement overwrites it with the advertised type.
     */
    public int deviceType;
    public int deviceCategory;
    /**
     * Drives the model-based predicates such as isDeviceIOT, isDeviceBattery and
     * supportsCALIBRATION; as an int it starts at 0, which equals DEVICE_MODEL_ID_BSP00DEV rather
     * than DEVICE_MODEL_ID_UNKOWN.
     */
    public int deviceModelID;
    public String model;
    /**
     * Matched against the STATE_DEVICE codes by getStatusCodeNLS and overwritten by each
     * setAdvertisement call.
     */
    public int deviceState;
    /**
     * Matched against the STATE_CONNECTIVITY codes by getStatusCodeConnectionNLS and overwritten
     * by each setAdvertisement call.
     */
    public int deviceStateConnection;
    /**
     * Starts as an empty array so that readers never meet null before the first advertisement;
     * setAdvertisement then stores the advertisement's own array, not a copy, so later changes to
     * that array show up here.
     */
    public byte[] advSensorData = new byte[0];
    public int deviceHardwareREV;

    /**
     * Codes held in deviceType. init maps nineteen of them to a plugin; the other thirteen get
     * SensorPluginUnkown: 0, AIR_FLOW, the four RESERVED codes, MAGNETOMETER, BEARING, AIR_HVAC,
     * MARKER and the virtual accel, gyro and magn codes.
     */
    public static final int DEVICE_TYPE_UNKOWN = 0;
    public static final int DEVICE_TYPE_AIR_HUMIDITY = 1;
    public static final int DEVICE_TYPE_MOTION_ACC = 2;
    public static final int DEVICE_TYPE_MOTION_3D = 3;
    public static final int DEVICE_TYPE_AIR_FLOW = 4;
    public static final int DEVICE_TYPE_LIGHT_RESERVED = 5;
    public static final int DEVICE_TYPE_MOTION = 6;
    public static final int DEVICE_TYPE_MOTION_RESERVED = 7;
    public static final int DEVICE_TYPE_MOTION_SPORT = 8;
    public static final int DEVICE_TYPE_AIR_QUALITY_INDEX = 9;
    public static final int DEVICE_TYPE_AIR_QUALITY = 10;
    public static final int DEVICE_TYPE_MOTION_COUNT = 11;
    public static final int DEVICE_TYPE_TEMPERATURE_RESERVED = 12;
    public static final int DEVICE_TYPE_TEMPERATURE = 13;
    public static final int DEVICE_TYPE_IR_ARRAY = 14;
    public static final int DEVICE_TYPE_AIR_PM = 15;
    public static final int DEVICE_TYPE_PROXIMITY_DISTANCE = 16;
    public static final int DEVICE_TYPE_LIGHT_AMBIENT = 17;
    public static final int DEVICE_TYPE_MAGNETOMETER = 18;
    public static final int DEVICE_TYPE_PEOPLE = 19;
    public static final int DEVICE_TYPE_PEOPLE_RESERVED = 20;
    public static final int DEVICE_TYPE_PROXIMITY_COUNT = 21;
    public static final int DEVICE_TYPE_BEARING = 22;
    public static final int DEVICE_TYPE_AIR_HVAC = 23;
    public static final int DEVICE_TYPE_AIR_QUALITY_CO2 = 24;
    public static final int DEVICE_TYPE_RELAY = 25;
    /**
     * The five codes from 200 to 204 are exactly those isDeviceVIRTUAL accepts; only 200 and 204
     * also count as network devices and receive their own plugins in init.
     */
    public static final int DEVICE_TYPE_VIRTUAL_WEATHER = 200;
    public static final int DEVICE_TYPE_VIRTUAL_ACCEL = 201;
    public static final int DEVICE_TYPE_VIRTUAL_GYRO = 202;
    public static final int DEVICE_TYPE_VIRTUAL_MAGN = 203;
    public static final int DEVICE_TYPE_VIRTUAL_AIRQUALITY = 204;
    public static final int DEVICE_TYPE_MARKER = 255;

    /**
     * Values stored in deviceModelID; they are only ever compared by value, so BSP02LIGHT being 22
     * while declared among the lower BSP02 ids changes nothing.
     */
    public static final int DEVICE_MODEL_ID_UNKOWN = -1;
    public static final int DEVICE_MODEL_ID_BSP00DEV = 0;
    public static final int DEVICE_MODEL_ID_BSP01AIR = 1;
    public static final int DEVICE_MODEL_ID_BSP01AIR_PRO = 2;
    public static final int DEVICE_MODEL_ID_BSP01BE = 3;
    public static final int DEVICE_MODEL_ID_BSP01AIR2_BE = 4;
    public static final int DEVICE_MODEL_ID_BSP01AIR2_DL = 5;
    public static final int DEVICE_MODEL_ID_BSP01MOTION = 6;
    public static final int DEVICE_MODEL_ID_BSP01COUNT = 7;
    public static final int DEVICE_MODEL_ID_BSP01TEMP = 8;
    public static final int DEVICE_MODEL_ID_BSP02AIR = 9;
    public static final int DEVICE_MODEL_ID_BSP02AIQ = 10;
    public static final int DEVICE_MODEL_ID_BSP02AIX = 11;
    public static final int DEVICE_MODEL_ID_BSP02GW = 12;
    public static final int DEVICE_MODEL_ID_BSP02TEM = 13;
    public static final int DEVICE_MODEL_ID_BSP02LIGHT = 22;
    public static final int DEVICE_MODEL_ID_BSP02COUNT = 14;
    public static final int DEVICE_MODEL_ID_BSP02MOTION = 15;
    public static final int DEVICE_MODEL_ID_BSP03AIX = 16;
    public static final int DEVICE_MODEL_ID_BSP03AIXC = 17;
    public static final int DEVICE_MODEL_ID_BSP03PM = 18;
    public static final int DEVICE_MODEL_ID_BSP03TEM = 19;
    public static final int DEVICE_MODEL_ID_BSP03HVAC = 20;
    public static final int DEVICE_MODEL_ID_BSP03RELAY = 21;

    /**
     * Text names paired with the model ids above; this class tests only the integer ids and never
     * reads these strings.
     */
    public static final String DEVICE_MODEL_BSP00DEV = "BSP00DEV";
    public static final String DEVICE_MODEL_BSP01AIR = "BSP01AIR";
    public static final String DEVICE_MODEL_BSP01AIR_PRO = "BSP01AIR-PRO";
    public static final String DEVICE_MODEL_BSP01BE = "BSP01BE";
    public static final String DEVICE_MODEL_BSP01AIR2_BE = "BSP01AIR2-BE";
    public static final String DEVICE_MODEL_BSP01AIR2_DL = "BSP01AIR2-DL";
    public static final String DEVICE_MODEL_BSP01MOTION = "BSP01MOTION";
    public static final String DEVICE_MODEL_BSP01COUNT = "BSP01COUNT";
    public static final String DEVICE_MODEL_BSP01TEMP = "BSP01TEMP";
    public static final String DEVICE_MODEL_BSP02AIR = "BSP02AIR";
    public static final String DEVICE_MODEL_BSP02AIQ = "BSP02AIQ";
    public static final String DEVICE_MODEL_BSP02AIX = "BSP02AIX";
    public static final String DEVICE_MODEL_BSP02GW = "BSP02GW";
    public static final String DEVICE_MODEL_BSP02TEM = "BSP02TEM";
    public static final String DEVICE_MODEL_BSP02LIGHT = "BSP02LIGHT";
    public static final String DEVICE_MODEL_BSP02COUNT = "BSP02COUNT";
    public static final String DEVICE_MODEL_BSP02MOTION = "BSP02MOTION";
    public static final String DEVICE_MODEL_BSP03AIX = "BSP03AIX";
    public static final String DEVICE_MODEL_BSP03AIXC = "BSP03AIXC";
    public static final String DEVICE_MODEL_BSP03PM = "BSP03PM";
    public static final String DEVICE_MODEL_BSP03TEM = "BSP03TEM";
    public static final String DEVICE_MODEL_BSP03HVAC = "BSP03HVAC";
    public static final String DEVICE_MODEL_BSP03RELAY = "BSP03RELAY";

    public static final int DEVICE_CATEGORY_UNKOWN = 0;
    public static final int DEVICE_CATEGORY_SIM = 1;
    public static final int DEVICE_CATEGORY_AIR = 2;
    public static final int DEVICE_CATEGORY_BLUSENSOR = 3;
    public static final int DEVICE_CATEGORY_VIRTUAL = 4;

    /**
     * Codes for deviceState, each mapped to a localized text by getStatusCodeNLS; values from 7 to
     * 19 or above 28 have no case there and yield an empty string.
     */
    public static final int STATE_DEVICE_UNKOWN = 0;
    public static final int STATE_DEVICE_HARDWARE_OK = 1;
    public static final int STATE_DEVICE_HARDWARE_ERROR = 2;
    public static final int STATE_DEVICE_BATTERY_LEVEL_4 = 3;
    public static final int STATE_DEVICE_BATTERY_LEVEL_3 = 4;
    public static final int STATE_DEVICE_BATTERY_LEVEL_2 = 5;
    public static final int STATE_DEVICE_BATTERY_LEVEL_1 = 6;
    public static final int STATE_DEVICE_OTA_UPDATE_CHECK = 20;
    public static final int STATE_DEVICE_OTA_UPDATE_CHECK_ERROR = 21;
    public static final int STATE_DEVICE_OTA_UPDATE_CHECK_ERROR_NETWORK = 22;
    public static final int STATE_DEVICE_OTA_UPDATE_CHECK_ERROR_PACKAGE = 23;
    public static final int STATE_DEVICE_OTA_UPDATE_AVAILABLE = 24;
    public static final int STATE_DEVICE_OTA_UPDATE_NOT_AVAILABLE = 25;
    public static final int STATE_DEVICE_OTA_UPDATE_RUNNING = 26;
    public static final int STATE_DEVICE_OTA_UPDATE_RUNNING_ERROR = 27;
    public static final int STATE_DEVICE_OTA_UPDATE_FINISHED = 28;

    /**
     * Codes for deviceStateConnection, grouped by range: WiFi 1 to 10, IOT 20 to 25, MQTT 40 to
     * 50, IFTTT 60 to 63 and HOMEKIT 80 to 83; values in the gaps give an empty string from
     * getStatusCodeConnectionNLS.
     */
    public static final int STATE_CONNECTIVITY_UNKOWN = 0;
    public static final int STATE_CONNECTIVITY_WIFI_NOT_CONFIGURED = 1;
    public static final int STATE_CONNECTIVITY_WIFI_CONFIGURED = 2;
    public static final int STATE_CONNECTIVITY_WIFI_CONNECTING = 3;
    public static final int STATE_CONNECTIVITY_WIFI_CONNECTING_ERROR = 4;
    public static final int STATE_CONNECTIVITY_WIFI_CONNECTING_ERROR_AUTH = 5;
    public static final int STATE_CONNECTIVITY_WIFI_CONNECTING_ERROR_SSID = 6;
    public static final int STATE_CONNECTIVITY_WIFI_CONNECTED = 7;
    public static final int STATE_CONNECTIVITY_WIFI_TIME_SYNC_RUNNING = 8;
    public static final int STATE_CONNECTIVITY_WIFI_TIME_SYNC_ERROR = 9;
    public static final int STATE_CONNECTIVITY_WIFI_TIME_SYNC_OK = 10;
    public static final int STATE_CONNECTIVITY_IOT_BLUSENSOR_DISCONNECTED = 20;
    public static final int STATE_CONNECTIVITY_IOT_BLUSENSOR_CONNECTING = 21;
    public static final int STATE_CONNECTIVITY_IOT_BLUSENSOR_CONNECTING_ERROR = 22;
    public static final int STATE_CONNECTIVITY_IOT_BLUSENSOR_CONNECTED = 23;
    public static final int STATE_CONNECTIVITY_IOT_BLUSENSOR_SUBSCRIBED = 24;
    public static final int STATE_CONNECTIVITY_IOT_BLUSENSOR_SUBSCRIBE_ERROR = 25;
    public static final int STATE_CONNECTIVITY_IOT_MQTT_NOT_CONFIGURED = 40;
    public static final int STATE_CONNECTIVITY_IOT_MQTT_DISCONNECTED = 41;
    public static final int STATE_CONNECTIVITY_IOT_MQTT_CONNECTING = 42;
    public static final int STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR = 43;
    public static final int STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_NETWORK = 44;
    public static final int STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_ID_REJECTED = 45;
    public static final int STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_BAD_USERNAME = 46;
    public static final int STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_NOT_AUTHORIZED = 47;
    public static final int STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_TLS = 48;
    public static final int STATE_CONNECTIVITY_IOT_MQTT_CONNECTED = 49;
    public static final int STATE_CONNECTIVITY_IOT_MQTT_SUBSCRIBED = 50;
    public static final int STATE_CONNECTIVITY_IFTTT_CONNECTING_ERROR = 60;
    public static final int STATE_CONNECTIVITY_IFTTT_CONNECTING_ERROR_NETWORK = 61;
    public static final int STATE_CONNECTIVITY_IFTTT_CONNECTING_ERROR_SEND = 62;
    public static final int STATE_CONNECTIVITY_IFTTT_CONNECTING_ERROR_KEY = 63;
    public static final int STATE_CONNECTIVITY_HOMEKIT_ERROR = 80;
    public static final int STATE_CONNECTIVITY_HOMEKIT_ERROR_SW_UUID = 81;
    public static final int STATE_CONNECTIVITY_HOMEKIT_ERROR_SW_TOKEN = 82;
    public static final int STATE_CONNECTIVITY_HOMEKIT_ERROR_SW_AUTH = 83;

    public static final int ALARM_TYPE_NONE = 0;
    public static final int ALARM_TYPE_EXCELLENT = 1;
    public static final int ALARM_TYPE_GOOD = 2;
    public static final int ALARM_TYPE_MODERATE = 3;
    public static final int ALARM_TYPE_POOR = 4;
    public static final int ALARM_TYPE_UNHEALTHY = 5;
    public static final int ALARM_TYPE_TOO_HIGH = 6;
    public static final int ALARM_TYPE_TOO_LOW = 7;
    public static final int ALARM_TYPE_WARN = 8;
    public static final int ALARM_TYPE_CRITICAL = 9;

    public String macAddress;
    public String manufacturer = "Example Sensor Works";
    public String serialnr = "";
    public String claimCode = "";
    public String firmwareVersion;
    public int batteryLevel;
    public BluSensorLog lastSensorLog;
    public boolean hasValidLog;
    public String lastImportTimestamp;
    public int loggerIntervalSec;
    public int loggerTimeSince1970Sec;
    public Date loggerTimeDate;
    public boolean loggerEnabled;
    public long loggerFlashSize;
    public long loggerFlashUsage;
    public byte[] alarmConfiguration;
    public byte[] sensorConfiguration;

    public int wifiMode;
    public static final int WIFI_DISABLED = 0;
    public static final int WIFI_ENABLED = 1;
    public static final int WIFI_ENABLED_MDNS = 2;
    public String wifiSSID;

    public int iftttMode;
    public static final int IFTTT_DISABLED = 0;
    public static final int IFTTT_ENABLED = 1;
    public String iftttToken;
    public String iftttEventAlarm;
    public String iftttEventData;

    public int homekitMode;
    public static final int HOMEKIT_DISABLED = 0;
    public static final int HOMEKIT_ENABLED = 1;
    public static final int HOMEKIT_ENABLED_NO_AUTH = 2;

    public int sensorInterval;

    public int alarmMode;
    public double lastShownAlarmTimestamp1970 = 0;

    /**
     * Listeners keyed by uid, so registering a second delegate under the same uid replaces the
     * first. HashMap has no defined iteration order, so delegates are informed in no fixed order.
     */
    private HashMap<String, IBluSensorDeviceDelegate> fDelegates = new HashMap<String, IBluSensorDeviceDelegate>();

    /**
     * Null until init runs; each call to init replaces it with a fresh plugin instance.
     */
    public SensorPlugin sensorPlugin;
    /**
     * Last measurement seen by informDelegatesDeviceMeasurement, already with GPS applied; it is
     * set before storage, cloud and delegates are handled, so it is updated even if a later step
     * fails.
     */
    public Measurement sensorMeasurement;

    /**************************************************************************
     * SETUP
     **************************************************************************/
    public BluSensorDevice(int deviceType) {
        // Only the type and a full battery level are set here; init is not called, so sensorPlugin
        // stays null and deviceModelID stays 0 until the caller sets them and calls init.
        this.deviceType = deviceType;
        this.batteryLevel = 100;
    }

    /**
     * Reads deviceType and deviceModelID at call time, so both must hold their final values before
     * the call; for example type 13 gives SensorPluginTEM, type 200 gives
     * SensorPluginVirtualWeather and type 23 gives SensorPluginUnkown.
     */
    public final void init() {
        switch (deviceType) {
            case DEVICE_TYPE_AIR_HUMIDITY:
                sensorPlugin = new SensorPluginAIR();
                break;
            case DEVICE_TYPE_MOTION:
                sensorPlugin = new SensorPluginMOTION();
                break;
            case DEVICE_TYPE_PEOPLE:
                sensorPlugin = new SensorPluginPEOPLE();
                break;
            case DEVICE_TYPE_MOTION_COUNT:
                sensorPlugin = new SensorPluginCOUNT();
                break;
            case DEVICE_TYPE_TEMPERATURE:
                sensorPlugin = new SensorPluginTEM();
                break;
            case DEVICE_TYPE_IR_ARRAY:
                sensorPlugin = new SensorPluginIR_ARRAY();
                break;
            case DEVICE_TYPE_AIR_PM:
                sensorPlugin = new SensorPluginAIR_PM();
                break;
            case DEVICE_TYPE_PROXIMITY_DISTANCE:
                sensorPlugin = new SensorPluginPROXIMITY();
                break;
            case DEVICE_TYPE_LIGHT_AMBIENT:
                sensorPlugin = new SensorPluginLIGHT();
                break;
            case DEVICE_TYPE_AIR_QUALITY_CO2:
                sensorPlugin = new SensorPluginAIXC();
                break;
            case DEVICE_TYPE_AIR_QUALITY:
                sensorPlugin = new SensorPluginAIQ();
                break;
            case DEVICE_TYPE_AIR_QUALITY_INDEX:
                sensorPlugin = new SensorPluginAIX();
                break;
            case DEVICE_TYPE_RELAY:
                sensorPlugin = new SensorPluginRELAY();
                break;

            case DEVICE_TYPE_PROXIMITY_COUNT:
                sensorPlugin = new SensorPluginPROXIMITY_COUNT();
                break;
            case DEVICE_TYPE_MOTION_ACC:
                sensorPlugin = new SensorPluginMOTION_ACC();
                break;
            case DEVICE_TYPE_MOTION_3D:
                sensorPlugin = new SensorPluginMOTION_3D();
                break;
            case DEVICE_TYPE_MOTION_SPORT:
                sensorPlugin = new SensorPluginMOTION_SPORT();
                break;

            // NETWORK
            case DEVICE_TYPE_VIRTUAL_AIRQUALITY:
                sensorPlugin = new SensorPluginVirtualAirQuality();
                break;
            case DEVICE_TYPE_VIRTUAL_WEATHER:
                sensorPlugin = new SensorPluginVirtualWeather();
                break;
            // Any type without its own case lands here, so init never leaves sensorPlugin null,
            // and the call below cannot fail on a missing plugin.
            default:
                sensorPlugin = new SensorPluginUnkown();
        }

        // The plugin receives a copy of the int, so a later change of deviceModelID, for example
        // by setAdvertisement, reaches the plugin only if init runs again.
        sensorPlugin.setDeviceModelID(deviceModelID);
    }

    /**
     * A null delegate may be stored; every inform loop skips null entries. A handler must not add
     * a new uid or remove one while being informed, since structurally changing a HashMap during
     * its iteration throws ConcurrentModificationException.
     */
    public void addDelegate(String uid, IBluSensorDeviceDelegate delegate) {
        fDelegates.put(uid, delegate);
    }

    /**
     * Removing a uid that was never added leaves the map unchanged.
     */
    public void removeDelegate(String uid) {
        fDelegates.remove(uid);
    }

    // WiFi MAC is derived from the BLE MAC: last byte minus 2
    public String getMacAddressWiFi() {
        // Worked example: "AA:BB:CC:DD:EE:10" gives 0x10 minus 2, which is 14, so the result ends
        // in ":0E". The byte cast makes underflow wrap: a last octet of "01" gives -1, which %02X
        // prints as "FF". A null address, a count of parts other than six, or a last part that is
        // not hex (a NumberFormatException caught below) all yield an empty string.
        try {
            if(macAddress!=null) {
                String[] mac =  macAddress.split(":");
                if(mac.length==6) {
                    int wifiLastOctet = Integer.parseInt(mac[5], 16) - 2;
                    // The first five parts are copied as written, so their letter case is kept,
                    // while the last part is always printed as two upper-case hex digits.
                    return String.format("%s:%s:%s:%s:%s:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], (byte) wifiLastOctet);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Lets the plugin build a Measurement from the shadow's jsonShadow; it needs init to have run
     * and iotShadowDevice to be set, otherwise a NullPointerException follows.
     */
    public Measurement getIOTMeasurement() {
        return sensorPlugin.getIOTMeasurement(iotShadowDevice.jsonShadow);
    }

    public boolean isDeviceIOT() {
        // Checked first because a virtual device whose deviceModelID was never set holds 0, which
        // equals DEVICE_MODEL_ID_BSP00DEV and would otherwise be counted as IOT below.
        if(isDeviceVIRTUAL()) {
            return false;
        }

        // Accepts BSP00DEV, every BSP02 model except BSP02GW, and every BSP03 model; all BSP01
        // models are excluded.
        return (deviceModelID == DEVICE_MODEL_ID_BSP00DEV ||
                deviceModelID == DEVICE_MODEL_ID_BSP02AIR ||
                deviceModelID == DEVICE_MODEL_ID_BSP02AIQ ||
                deviceModelID == DEVICE_MODEL_ID_BSP02AIX ||
                deviceModelID == DEVICE_MODEL_ID_BSP02COUNT ||
                deviceModelID == DEVICE_MODEL_ID_BSP02TEM ||
                deviceModelID == DEVICE_MODEL_ID_BSP02MOTION ||
                deviceModelID == DEVICE_MODEL_ID_BSP02LIGHT ||
                deviceModelID == DEVICE_MODEL_ID_BSP03TEM ||
                deviceModelID == DEVICE_MODEL_ID_BSP03AIX ||
                deviceModelID == DEVICE_MODEL_ID_BSP03AIXC ||
                deviceModelID == DEVICE_MODEL_ID_BSP03HVAC ||
                deviceModelID == DEVICE_MODEL_ID_BSP03PM ||
                deviceModelID == DEVICE_MODEL_ID_BSP03RELAY);
    }

    /**
     * Decided by model only; it tests the same three BSP01 ids as isDeviceDATALOGGER, so the two
     * answers currently always agree.
     */
    public boolean isDeviceBattery() {
        return (deviceModelID == DEVICE_MODEL_ID_BSP01AIR ||
                deviceModelID == DEVICE_MODEL_ID_BSP01AIR2_DL ||
                deviceModelID == DEVICE_MODEL_ID_BSP01AIR_PRO);
    }

    /**
     * Shares its id list with isDeviceBattery; editing one list without the other makes battery
     * and data-logger answers diverge.
     */
    public boolean isDeviceDATALOGGER() {
        return (deviceModelID == DEVICE_MODEL_ID_BSP01AIR ||
                deviceModelID == DEVICE_MODEL_ID_BSP01AIR2_DL ||
                deviceModelID == DEVICE_MODEL_ID_BSP01AIR_PRO);
    }

    /**
     * Decided by type; for these devices informDelegatesDeviceMeasurement saves every measurement
     * to the database and skips the cloud push.
     */
    public boolean isDeviceSTREAMING() {
        return (deviceType == DEVICE_TYPE_MOTION_3D ||
                deviceType == DEVICE_TYPE_MOTION ||
                deviceType == DEVICE_TYPE_MOTION_ACC ||
                deviceType == DEVICE_TYPE_MOTION_SPORT ||
                deviceType == DEVICE_TYPE_VIRTUAL_GYRO ||
                deviceType == DEVICE_TYPE_VIRTUAL_MAGN ||
                deviceType == DEVICE_TYPE_VIRTUAL_ACCEL);
    }

    /**
     * Network devices are skipped by the cloud push and, not being streaming, also by the database
     * save, so their measurements reach only the delegates.
     */
    public boolean isDeviceNETWORK() {
        return (deviceType == DEVICE_TYPE_VIRTUAL_WEATHER ||
                deviceType == DEVICE_TYPE_VIRTUAL_AIRQUALITY);
    }

    /**
     * Superset of isDeviceNETWORK; isDeviceIOT relies on it to rule virtual devices out before
     * looking at the model id.
     */
    public boolean isDeviceVIRTUAL() {
        return (deviceType == DEVICE_TYPE_VIRTUAL_WEATHER ||
                deviceType == DEVICE_TYPE_VIRTUAL_AIRQUALITY ||
                deviceType == DEVICE_TYPE_VIRTUAL_ACCEL ||
                deviceType == DEVICE_TYPE_VIRTUAL_GYRO ||
                deviceType == DEVICE_TYPE_VIRTUAL_MAGN);
    }

    /**
     * Only BSP01 models count; for example BSP01AIR_PRO and BSP01BE are not included, so they
     * report no action button.
     */
    public boolean hasDeviceActionButton() {
        return (deviceModelID == DEVICE_MODEL_ID_BSP01AIR ||
                deviceModelID == DEVICE_MODEL_ID_BSP01MOTION ||
                deviceModelID == DEVICE_MODEL_ID_BSP01COUNT ||
                deviceModelID == DEVICE_MODEL_ID_BSP01TEMP ||
                deviceModelID == DEVICE_MODEL_ID_BSP01AIR2_DL);
    }

    /**
     * Decided by type, not model, so every model reporting one of these eight types counts,
     * whatever its generation.
     */
    public boolean hasDeviceConfiguration() {
        return (deviceType == DEVICE_TYPE_AIR_HUMIDITY ||
                deviceType == DEVICE_TYPE_AIR_QUALITY ||
                deviceType == DEVICE_TYPE_AIR_QUALITY_INDEX ||
                deviceType == DEVICE_TYPE_AIR_QUALITY_CO2 ||
                deviceType == DEVICE_TYPE_AIR_PM ||
                deviceType == DEVICE_TYPE_TEMPERATURE ||
                deviceType == DEVICE_TYPE_MOTION_COUNT ||
                deviceType == DEVICE_TYPE_LIGHT_AMBIENT);
    }

    /**
     * Only BSP02 and BSP03 models are included; BSP02GW, BSP02LIGHT, BSP02COUNT, BSP02MOTION,
     * BSP03TEM and BSP03RELAY are left out.
     */
    public boolean supportsCALIBRATION() {
        return (deviceModelID == DEVICE_MODEL_ID_BSP02AIR ||
                deviceModelID == DEVICE_MODEL_ID_BSP02AIQ ||
                deviceModelID == DEVICE_MODEL_ID_BSP02AIX ||
                deviceModelID == DEVICE_MODEL_ID_BSP02TEM ||
                deviceModelID == DEVICE_MODEL_ID_BSP03AIX ||
                deviceModelID == DEVICE_MODEL_ID_BSP03AIXC ||
                deviceModelID == DEVICE_MODEL_ID_BSP03HVAC ||
                deviceModelID == DEVICE_MODEL_ID_BSP03PM);
    }

    /**
     * The three models accepted by isDeviceDATALOGGER, plus BSP02AIR.
     */
    public boolean supportsANALYTICS() {
        return (deviceModelID == DEVICE_MODEL_ID_BSP01AIR ||
                deviceModelID == DEVICE_MODEL_ID_BSP01AIR2_DL ||
                deviceModelID == DEVICE_MODEL_ID_BSP01AIR_PRO ||
                deviceModelID == DEVICE_MODEL_ID_BSP02AIR);
    }

    /**
     * Resolves deviceState through getNLS; for example deviceState 24 returns the text for
     * NLS_STATE_DEVICE_OTA_UPDATE_AVAILABLE, while an unlisted value such as 10 returns an empty
     * string.
     */
    public String getStatusCodeNLS() {
        switch (deviceState) {
            case STATE_DEVICE_UNKOWN:
                return getNLS(R.string.NLS_STATE_DEVICE_UNKOWN);
            case STATE_DEVICE_HARDWARE_OK:
                return getNLS(R.string.NLS_STATE_DEVICE_HARDWARE_OK);
            case STATE_DEVICE_HARDWARE_ERROR:
                return getNLS(R.string.NLS_STATE_DEVICE_HARDWARE_ERROR);
            case STATE_DEVICE_BATTERY_LEVEL_4:
                return getNLS(R.string.NLS_STATE_DEVICE_BATTERY_LEVEL_4);
            case STATE_DEVICE_BATTERY_LEVEL_3:
                return getNLS(R.string.NLS_STATE_DEVICE_BATTERY_LEVEL_3);
            case STATE_DEVICE_BATTERY_LEVEL_2:
                return getNLS(R.string.NLS_STATE_DEVICE_BATTERY_LEVEL_2);
            case STATE_DEVICE_BATTERY_LEVEL_1:
                return getNLS(R.string.NLS_STATE_DEVICE_BATTERY_LEVEL_1);
            case STATE_DEVICE_OTA_UPDATE_CHECK:
                return getNLS(R.string.NLS_STATE_DEVICE_OTA_UPDATE_CHECK);
            case STATE_DEVICE_OTA_UPDATE_CHECK_ERROR:
                return getNLS(R.string.NLS_STATE_DEVICE_OTA_UPDATE_CHECK_ERROR);
            case STATE_DEVICE_OTA_UPDATE_CHECK_ERROR_NETWORK:
                return getNLS(R.string.NLS_STATE_DEVICE_OTA_UPDATE_CHECK_ERROR_NETWORK);
            case STATE_DEVICE_OTA_UPDATE_CHECK_ERROR_PACKAGE:
                return getNLS(R.string.NLS_STATE_DEVICE_OTA_UPDATE_CHECK_ERROR_PACKAGE);
            case STATE_DEVICE_OTA_UPDATE_AVAILABLE:
                return getNLS(R.string.NLS_STATE_DEVICE_OTA_UPDATE_AVAILABLE);
            case STATE_DEVICE_OTA_UPDATE_NOT_AVAILABLE:
                return getNLS(R.string.NLS_STATE_DEVICE_OTA_UPDATE_NOT_AVAILABLE);
            case STATE_DEVICE_OTA_UPDATE_RUNNING:
                return getNLS(R.string.NLS_STATE_DEVICE_OTA_UPDATE_RUNNING);
            case STATE_DEVICE_OTA_UPDATE_RUNNING_ERROR:
                return getNLS(R.string.NLS_STATE_DEVICE_OTA_UPDATE_RUNNING_ERROR);
            case STATE_DEVICE_OTA_UPDATE_FINISHED:
                return getNLS(R.string.NLS_STATE_DEVICE_OTA_UPDATE_FINISHED);
            default:
                return "";
        }
    }

    /**
     * Works like getStatusCodeNLS, but over deviceStateConnection and the STATE_CONNECTIVITY
     * codes.
     */
    public String getStatusCodeConnectionNLS() {
        switch (deviceStateConnection) {
            case STATE_CONNECTIVITY_UNKOWN:
                // The unknown connection state yields the literal "--" rather than a resource
                // string, so it reads the same in every language.
                return "--";
            case STATE_CONNECTIVITY_WIFI_NOT_CONFIGURED:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_WIFI_NOT_CONFIGURED);
            case STATE_CONNECTIVITY_WIFI_CONFIGURED:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_WIFI_CONFIGURED);
            case STATE_CONNECTIVITY_WIFI_CONNECTING:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_WIFI_CONNECTING);
            case STATE_CONNECTIVITY_WIFI_CONNECTING_ERROR:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_WIFI_CONNECTING_ERROR);
            case STATE_CONNECTIVITY_WIFI_CONNECTING_ERROR_AUTH:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_WIFI_CONNECTING_ERROR_AUTH);
            case STATE_CONNECTIVITY_WIFI_CONNECTING_ERROR_SSID:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_WIFI_CONNECTING_ERROR_SSID);
            case STATE_CONNECTIVITY_WIFI_CONNECTED:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_WIFI_CONNECTED);
            case STATE_CONNECTIVITY_WIFI_TIME_SYNC_RUNNING:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_WIFI_TIME_SYNC_RUNNING);
            case STATE_CONNECTIVITY_WIFI_TIME_SYNC_ERROR:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_WIFI_TIME_SYNC_ERROR);
            case STATE_CONNECTIVITY_WIFI_TIME_SYNC_OK:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_WIFI_TIME_SYNC_OK);
            case STATE_CONNECTIVITY_IOT_BLUSENSOR_DISCONNECTED:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IOT_BLUSENSOR_DISCONNECTED);
            case STATE_CONNECTIVITY_IOT_BLUSENSOR_CONNECTING:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IOT_BLUSENSOR_CONNECTING);
            case STATE_CONNECTIVITY_IOT_BLUSENSOR_CONNECTING_ERROR:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IOT_BLUSENSOR_CONNECTING_ERROR);
            case STATE_CONNECTIVITY_IOT_BLUSENSOR_CONNECTED:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IOT_BLUSENSOR_CONNECTED);
            case STATE_CONNECTIVITY_IOT_BLUSENSOR_SUBSCRIBED:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IOT_BLUSENSOR_SUBSCRIBED);
            case STATE_CONNECTIVITY_IOT_BLUSENSOR_SUBSCRIBE_ERROR:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IOT_BLUSENSOR_SUBSCRIBE_ERROR);
            case STATE_CONNECTIVITY_IOT_MQTT_NOT_CONFIGURED:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IOT_MQTT_NOT_CONFIGURED);
            case STATE_CONNECTIVITY_IOT_MQTT_DISCONNECTED:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IOT_MQTT_DISCONNECTED);
            case STATE_CONNECTIVITY_IOT_MQTT_CONNECTING:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IOT_MQTT_CONNECTING);
            case STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR);
            case STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_NETWORK:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_NETWORK);
            case STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_ID_REJECTED:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_ID_REJECTED);
            case STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_BAD_USERNAME:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_BAD_USERNAME);
            case STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_NOT_AUTHORIZED:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_NOT_AUTHORIZED);
            case STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_TLS:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_TLS);
            case STATE_CONNECTIVITY_IOT_MQTT_CONNECTED:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IOT_MQTT_CONNECTED);
            case STATE_CONNECTIVITY_IOT_MQTT_SUBSCRIBED:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IOT_MQTT_SUBSCRIBED);
            case STATE_CONNECTIVITY_IFTTT_CONNECTING_ERROR:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IFTTT_CONNECTING_ERROR);
            case STATE_CONNECTIVITY_IFTTT_CONNECTING_ERROR_NETWORK:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IFTTT_CONNECTING_ERROR_NETWORK);
            case STATE_CONNECTIVITY_IFTTT_CONNECTING_ERROR_SEND:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IFTTT_CONNECTING_ERROR_SEND);
            case STATE_CONNECTIVITY_IFTTT_CONNECTING_ERROR_KEY:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_IFTTT_CONNECTING_ERROR_KEY);
            case STATE_CONNECTIVITY_HOMEKIT_ERROR:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_HOMEKIT_ERROR);
            case STATE_CONNECTIVITY_HOMEKIT_ERROR_SW_UUID:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_HOMEKIT_ERROR_SW_UUID);
            case STATE_CONNECTIVITY_HOMEKIT_ERROR_SW_TOKEN:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_HOMEKIT_ERROR_SW_TOKEN);
            case STATE_CONNECTIVITY_HOMEKIT_ERROR_SW_AUTH:
                return getNLS(R.string.NLS_STATE_CONNECTIVITY_HOMEKIT_ERROR_SW_AUTH);
            default:
                return "";
        }
    }

    /**
     * Keeps the measurement's own position only when latitude and longitude are both non-zero; for
     * example latitude 0.0 with longitude 8.5 fails the test and both values are overwritten
     * below.
     */
    private Measurement addGps(Measurement m) {
        if(m.getGpsLatitude()!=0.0 && m.getGpsLongitude()!=0.0){
            return m;
        }

        // The phone's location is used only when GPS logging is enabled in settings and the GPS
        // manager returns a location; in the other two cases both coordinates are reset to 0.0.
        if(getApp().getSettingsManager().isEnabledLogGPS()) {
            Location loc = getApp().getGpsManager().getLocation();
            if(loc!=null) {
                m.setGPSFromDouble(loc.getLatitude(), loc.getLongitude());
            } else {
                m.setGPSFromDouble(0.0, 0.0);
            }
        } else {
            m.setGPSFromDouble(0.0, 0.0);
        }

        return m;
    }

    /**
     * Does nothing unless the BluSensor cloud or the cloud API is enabled in settings.
     */
    private void pushCloud(Measurement m){
        IBluSensorSettingsManager settingsManager = getApp().getSettingsManager();
        boolean cloudBluSensorEnabled = settingsManager.isEnabledCloudBluSensor();
        boolean cloudApiEnabled = settingsManager.isEnabledCloudAPI();
        if(cloudBluSensorEnabled || cloudApiEnabled) {
            IBluSensorLIVE cloudLIVE = getApp().getCloudLIVE();

            // connect
            int cloudApiProvider = settingsManager.getCloudAPIProvider();
            // When both are enabled, the BluSensor cloud is chosen for connecting; the configured
            // API provider is used only when the BluSensor cloud is off.
            if (!cloudLIVE.isConnected()) {
                if (cloudBluSensorEnabled) {
                    cloudLIVE.connectCloudBluSensorLIVE();
                } else if(cloudApiEnabled){
                    cloudLIVE.connectCloudAPI(cloudApiProvider);
                }
            }

            // publish sensor data
            if (cloudLIVE.isConnected()) {
                // isConnected is asked again after the connect attempt; if it still reports false,
                // this measurement is not published and nothing here retries it.
                cloudLIVE.publishMeasurement(this, m);
            }
        }
    }

    /**************************************************************************
     * DELEGATES
     **************************************************************************/
    protected void informDelegatesDeviceEvent(int eventType) {
        // The try wraps the whole loop, so an exception thrown by one delegate is printed and the
        // remaining delegates are not informed of this event.
        try {
            for (Map.Entry<String, IBluSensorDeviceDelegate> entry : fDelegates.entrySet()) {
                IBluSensorDeviceDelegate delegate = entry.getValue();
                if (delegate != null) {
                    delegate.handleDeviceEvent(this, eventType);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GPS is filled first so that sensorMeasurement, the log line, the database, the cloud and the
     * delegates all see the same completed object. Routing depends on kind: streaming devices are
     * saved to the database, network devices are neither saved nor pushed, and every other device
     * is pushed to the cloud; delegates are informed in all three cases.
     */
    protected void informDelegatesDeviceMeasurement(Measurement m) {
        try {
            m = addGps(m);
            sensorMeasurement = m;
            // Logged after the GPS step, so the line describes the same object that is stored and
            // sent.
            LogTools.i(TAG, "["+macAddress+"] [" + this.name + "] " + m.toString());

            // store data
            if( isDeviceSTREAMING()){
                getApp().getDatabase().saveData(m);
            }

            // push to cloud
            if( !EMV_TEST_MODE ) {
                // Both network and streaming devices are excluded, so only devices that are
                // neither reach pushCloud.
                if (!isDeviceNETWORK() && !isDeviceSTREAMING() ) {
                    pushCloud(m);
                }
            }

            // inform delegates
            for (Map.Entry<String, IBluSensorDeviceDelegate> entry : fDelegates.entrySet()) {
                IBluSensorDeviceDelegate delegate = entry.getValue();
                if (delegate != null) {
                    delegate.handleDeviceMeasurement(this, m);
                }
            }
        } catch (Exception e) {
            // Any exception along the way, including a database or cloud failure, is printed and
            // skips every later step, so delegates then miss this measurement.
            e.printStackTrace();
        }
    }

    /**
     * Unlike the event and measurement methods, this loop and the three logger loops below have no
     * try, so an exception from a delegate propagates to the caller and the later delegates are
     * skipped.
     */
    protected void informDelegatesAlarmNotification(int type, String data) {
        for (Map.Entry<String, IBluSensorDeviceDelegate> entry : fDelegates.entrySet()) {
            IBluSensorDeviceDelegate delegate = entry.getValue();
            if (delegate != null) {
                delegate.handleAlarmNotification(this, type, data);
            }
        }
    }

    /**
     * percent10 is passed through unchanged; no scaling or range check happens here.
     */
    protected void informDelegatesLoggerDataProgress(int percent10) {
        for (Map.Entry<String, IBluSensorDeviceDelegate> entry : fDelegates.entrySet()) {
            IBluSensorDeviceDelegate delegate = entry.getValue();
            if (delegate != null) {
                delegate.handleLoggerDataProgress(this, percent10);
            }
        }
    }

    /**
     * Every delegate receives the same BluSensorLog object, so a change one delegate makes to it
     * is seen by the delegates informed after it.
     */
    protected void informDelegatesLoggerData(BluSensorLog log) {
        for (Map.Entry<String, IBluSensorDeviceDelegate> entry : fDelegates.entrySet()) {
            IBluSensorDeviceDelegate delegate = entry.getValue();
            if (delegate != null) {
                delegate.handleLoggerData(this, log);
            }
        }
    }

    /**
     * stage is forwarded as given, with no check against any set of known values.
     */
    protected void informDelegatesLoggerDataProcessing(int stage) {
        for (Map.Entry<String, IBluSensorDeviceDelegate> entry : fDelegates.entrySet()) {
            IBluSensorDeviceDelegate delegate = entry.getValue();
            if (delegate != null) {
                delegate.handleLoggerDataProcessing(this, stage);
            }
        }
    }

    /**
     * Settings, GPS, database and cloud access in this class all go through this application
     * singleton, so those methods need the application instance to exist.
     */
    private BluSensorPlatformApp getApp() {
        return BluSensorPlatformApp.getInstance();
    }

    /**************************************************************************
     * ADVERTISEMENTS
     **************************************************************************/

    public void setAdvertisement(BluSensorAdvertisement adv) {
        // Copies the decoded advertisement fields but does not call init, so sensorPlugin keeps
        // the plugin and model id chosen earlier until init runs again; RSSI, name and macAddress
        // are not touched here.
        deviceType = adv.deviceType;
        deviceModelID = adv.deviceModelID;
        deviceHardwareREV = adv.deviceHardwareREV;
        deviceState = adv.deviceState;
        deviceStateConnection = adv.deviceStateConnection;
        advSensorData = adv.advBytesSensor;
    }

    /**
     * Looks up a localized string by resource id through the application singleton; both
     * status-text methods depend on it.
     */
    protected String getNLS(int stringID) {
        return BluSensorPlatformApp.getInstance().getNLS(stringID);
    }
    
    /**************************************************************************
     * BLUETOOTH METHODS
     **************************************************************************/

    // setters
    public abstract void configureAlarms();
    /**
     * These writes return nothing, and each subclass decides how they reach the device; this class
     * only declares them.
     */
    public abstract void configureAlarmMode(int deviceAlarmMode);
    public abstract void configureName(String name);
    public abstract void configureGPS(String gpsString);
    public abstract void configureLocation(String location);
    public abstract void configureWifi(String ssid, String password);
    public abstract void configureWifiMode(int wifiMode);
    public abstract void configureIFTTTToken(String iftttToken);
    public abstract void configureIFTTTEvent(String iftttEventData, String iftttEventAlarm);
    public abstract void configureIFTTTMode(int iftttMode);
    public abstract void configureLoggerOnOff(boolean on);
    public abstract void configureLoggerIntervalSec(int intervalSec);
    public abstract void configureLoggerTimeSince1970sec(int timeSince1970sec);
    public abstract void configureSensorCalibration(boolean calibrate);
    public abstract void configureSensorIntervalMs(int intervalMs);
    public abstract void configureSensorConfiguration(byte[] configBytes);

    // getters
    public abstract void requestDeviceInformation();
    /**
     * These requests return nothing, so any answer has to reach callers through fields or the
     * delegate callbacks rather than as a return value.
     */
    public abstract void requestBatteryState();
    public abstract void requestMacAddress();
    public abstract void requestName();
    public abstract void requestLocation();
    public abstract void requestGPS();
    public abstract void requestWifiConfiguration();
    public abstract void requestIFTTTConfiguration();
    public abstract void requestHOMEKITConfiguration();
    public abstract void requestAlarmConfiguration();
    public abstract void requestAlarmMode();
    public abstract void requestLoggerFlashSize();
    public abstract void requestLoggerFlashUsage();
    public abstract void requestLoggerIntervalSec();
    public abstract void requestLoggerTime();
    public abstract void requestLoggerOnOff();
    public abstract void requestSensorType();
    public abstract void requestSensorIntervalMs();
    public abstract void requestSensorConfiguration();
    public abstract void requestLog();
    public abstract void enableAlarmNotifications();
    public abstract void disableAlarmNotifications();
    public abstract void enableSensorNotifications();
    public abstract void disableSensorNotifications();
    public abstract void deleteLog();

    // device actions
    public abstract void ledBlink();
    public abstract void triggerFirmwareUpdate();
    public abstract void resetDevice();
    public abstract void rebootDevice();

    // advertisement
    public abstract String getAdvertismentString();
    public abstract Measurement getAdvertismentMeasurement();

    // connection
    public abstract void connect();
    public abstract void disconnect();
}
