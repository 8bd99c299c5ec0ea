/*
 * Drives one sensor over Bluetooth LE GATT. It connects, negotiates the MTU and discovers
 * services, then queues reads of the configuration characteristics and copies each answer into
 * inherited fields. Every request goes as a BleCommand into fBluetoothQueue, and the write, read
 * and descriptor callbacks are passed to that queue before this class handles them. Configure
 * methods keep the value they sent in a *Written field, which becomes the cached state only when
 * the write reports success. A log download swaps notification streams, fills a byte buffer from
 * logger notifications, polls progress on a Handler and parses the bytes in a background task,
 * while sensor and alarm notifications become measurements and alarm events for delegates.
 */
package com.valroren.blusensor.platform.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.ble.BleCommand;
import com.valroren.blusensor.platform.device.ble.BleCommandQueue;
import com.valroren.blusensor.platform.tools.ByteTools;
import com.valroren.blusensor.platform.tools.LogTools;
import com.valroren.blusensor.platform.tools.StringTools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;

/**
 * Passed as the callback to connectGatt in connect, so the on* overrides below receive the events
 * of the connection opened there.
 */
public class BluSensorDevicePlatform extends BluSensorDevice implements IBluSensorDevicePlatform {
    private static final String TAG = "BluSensorDevicePlatform";

    /**
     * Assigned only in connect when bluetoothDevice is non-null. Every request, configure and
     * notification method dereferences it, so none of them may run before such a connect.
     */
    private BleCommandQueue fBluetoothQueue;

    /**
     * Last computed download percentage. The progress runnable stops polling once it reaches 100
     * or more.
     */
    private int fRequestLogProgress = 0;
    private Handler fReceivedDataProgressHandler;
    private Runnable fRequestLogProgressThread;
    /**
     * Allocated anew by each requestLog. Logger notifications append to it, and ProcessLogTask
     * reads it from index 0 up to its current position.
     */
    private ByteBuffer fReceivedDownloadLog;
    /**
     * Total bytes the download should deliver, set from the log header. requestLog does not reset
     * it, so until a new header arrives it keeps the previous download's value, or 0 before any
     * download.
     */
    private long fExpectedReceivedData;

    /**
     * Pending values from the configure methods. onCharacteristicWrite copies each one into the
     * cached state only after a successful write, so a failed write leaves the cache unchanged. A
     * second configure call before confirmation replaces the pending value.
     */
    private byte[] alarmConfigWritten;
    private int alarmModeWritten;
    private int loggerIntervalWritten;
    private int loggerTimeWritten;
    private boolean loggerEnableWritten;

    public BluSensorDevicePlatform(int modelId) {
        super(modelId);
        this.deviceCategory = DEVICE_CATEGORY_BLUSENSOR;
    }

    /**
     * Prefixes each message with the current macAddress and name, so messages logged before the
     * MAC and name reads are answered show the earlier values.
     */
    private void logInfo(String inputString) {
        LogTools.i(TAG, "[" + macAddress + "] [" + name + "] " + inputString);
    }

    private void logError(String inputString) {
        LogTools.e(TAG, "[" + macAddress + "] [" + name + "] " + inputString);
    }

    @Override
    public void connect() {
        // Prevents a second connectGatt while an attempt or link is active. The flags are cleared
        // again in onConnectionStateChange, or below when there is no device.
        if (isConnectingBLE || isConnectedBLE) {
            logInfo("connect...ALREADY CONNECTING");
            return;
        }
        logInfo("connect...");
        isConnectingBLE = true;
        // Reports the attempt to the device manager and stops scanning before GATT is opened.
        getApp().getDeviceManager().isConnectingDevice(this);
        deviceManager.cancelScan();

        //connect to gatt
        if (bluetoothDevice != null) {
            // From Android M the LE transport is requested explicitly. autoConnect is false in
            // both branches, so this is a direct connect attempt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bluetoothGatt = bluetoothDevice.connectGatt(getApp().getContext(),
                        false, BluSensorDevicePlatform.this, BluetoothDevice.TRANSPORT_LE);
            } else {
                bluetoothGatt = this.bluetoothDevice.connectGatt(getApp().getContext(), false, this);
            }
            // Each new BluetoothGatt gets its own queue, which replaces the queue of any earlier
            // connection.
            this.fBluetoothQueue = new BleCommandQueue(bluetoothGatt);
        }  else {
            logError("connect - bluetoothDevice is null!");
            // Nothing was started, so the connecting flag is reset and a later connect can try
            // again.
            isConnectingBLE = false;
        }
    }

    /**
     * Blocks the calling thread. An interruption is swallowed and only ends the wait early.
     */
    private void sleep(int sleepMS) {
        try {
            Thread.sleep(sleepMS);
        } catch (Exception e) {

        }
    }

    @Override
    public void disconnect() {
        logInfo("disconnect...");

        // The flags are cleared at once. The GATT object is closed and released only when
        // onConnectionStateChange later reports STATE_DISCONNECTED.
        isConnectedBLE = false;
        isReachableBLE = false;
        isReachableIOT = false;
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        } else {
            logError("disconnect - bluetoothGatt is null!");
        }
    }

    /**
     * Runs after a successful service discovery. It queues reads for the mirrored characteristics,
     * and each answer arrives later in onCharacteristicRead. isReadyBLE is set once the core reads
     * are queued, not when their answers come back.
     */
    private void deviceReady() {
        logInfo("device ready, requesting infos from device...");
        requestSensorType();
        requestMacAddress();
        requestLoggerOnOff();
        requestLoggerFlashSize();
        requestLoggerFlashUsage();
        requestLoggerTime();
        requestLoggerIntervalSec();
        requestSensorIntervalMs();
        requestSensorConfiguration();
        requestAlarmMode();
        requestAlarmConfiguration();
        requestBatteryState();
        requestDeviceInformation();
        isReadyBLE = true;

        // The BSP01AIR model skips the name, location and GPS reads. IoT devices also get the
        // wifi, IFTTT and HomeKit reads, queued after everything else.
        if (deviceModelID != DEVICE_MODEL_ID_BSP01AIR) {
            requestName();
            requestLocation();
            requestGPS();
        }
        if (isDeviceIOT()) {
            requestWifiConfiguration();
            requestIFTTTConfiguration();
            requestHOMEKITConfiguration();
        }
    }

    @Override
    public void enableSensorNotifications() {
        logInfo("enable sensor notifications");
        // The flag records that the command was queued. It is set before the device confirms
        // anything.
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, SENSOR_DATA_UUID, BleCommand.NOTIFY_ENABLE));
        isNotifyEnabledBLE = true;
    }

    @Override
    public void disableSensorNotifications() {
        logInfo("disable sensor notifications");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, SENSOR_DATA_UUID, BleCommand.NOTIFY_DISABLE));
        isNotifyEnabledBLE = false;
    }

    @Override
    public void enableAlarmNotifications() {
        logInfo("enable alarm notifications");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, ALARM_NOTIFY_UUID, BleCommand.NOTIFY_ENABLE));
    }

    @Override
    public void disableAlarmNotifications() {
        logInfo("disable alarm notifications");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, ALARM_NOTIFY_UUID, BleCommand.NOTIFY_DISABLE));
    }

    public boolean isAdvertismentAlarm() {
        // Byte 1 of the advertisement data is read as the alarm flag; without it there is no alarm.
        if (advSensorData == null || advSensorData.length < 2)
            return false;
        return this.advSensorData[1] == 1;
    }

    @Override
    public String getAdvertismentString() {

        // Null or empty advertisement data yields a placeholder. Otherwise sensorPlugin does the
        // formatting.
        if (advSensorData == null || advSensorData.length == 0)
            return "-- --";

        return sensorPlugin.getAdvertisementString(advSensorData);
    }

    @Override
    public Measurement getAdvertismentMeasurement() {
        Measurement measurement = null;

        // Advertisement data comes first. The IoT shadow is used only when there was no
        // advertisement data or the plugin returned null, and the result stays null when neither
        // source has a value.
        if (advSensorData != null && advSensorData.length > 0) {
            measurement = sensorPlugin.getAdvertisementMeasurement(advSensorData);
        }

        // try to use from iot if no value again!
        if (measurement == null && iotShadowDevice != null) {
            measurement = getIOTMeasurement();
        }

        return measurement;
    }

    @Override
    public void requestSensorType() {
        logInfo("request sensor type...");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, SENSOR_TYPE_UUID, BleCommand.READ));
    }

    @Override
    public void requestSensorIntervalMs() {
        logInfo("request sensor interval...");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, SENSOR_INTERVAL_MS_UUID, BleCommand.READ));
    }

    @Override
    public void requestSensorConfiguration() {
        logInfo("request sensor config...");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, SENSOR_CONFIG_UUID, BleCommand.READ));
    }

    @Override
    public void requestName() {
        logInfo("request name...");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, DEVICE_NAME_UUID, BleCommand.READ));
    }

    @Override
    public void requestLocation() {
        logInfo("request location...");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, DEVICE_LOCATION_UUID, BleCommand.READ));
    }

    @Override
    public void requestGPS() {
        logInfo("request GPS...");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, DEVICE_GPS_UUID, BleCommand.READ));
    }

    @Override
    public void configureName(String name) {
        logInfo("configure device name...");
        // getBytes uses the platform default charset, and the read handler decodes with new
        // String(charValue) in that same charset.
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, DEVICE_NAME_UUID, BleCommand.WRITE, name.getBytes()));
    }

    @Override
    public void configureLocation(String location) {
        logInfo("configure device location...");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, DEVICE_LOCATION_UUID, BleCommand.WRITE, location.getBytes()));
    }

    @Override
    public void configureGPS(String gps) {
        logInfo("configure device gps...");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, DEVICE_GPS_UUID, BleCommand.WRITE, gps.getBytes()));
    }

    @Override
    public void configureSensorConfiguration(byte[] sensorConfiguration) {

    }

    @Override
    public void configureSensorIntervalMs(int sensorIntervalMS) {

    }

    @Override
    public void configureAlarms() {
        logInfo("configure alarm...");

        // Writes only when the plugin's BLE encoding differs from the last read or confirmed
        // configuration. Arrays.equals treats a null cache as different from any non-null
        // encoding, so a call made before the alarm config read arrives writes.
        byte[] alarmConfigBLE = this.sensorPlugin.getAlarmConfigurationBLE();

        if (!Arrays.equals(this.alarmConfiguration, alarmConfigBLE)) {
            this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, ALARM_CONFIG_UUID, BleCommand.WRITE, alarmConfigBLE));
            this.alarmConfigWritten = alarmConfigBLE;
        }
    }

    @Override
    public void configureAlarmMode(int alarmMode) {
        logInfo("configure alarm mode=" + alarmMode + " ...");
        // Compares against the mode from the last read or confirmed write. Only the low byte of
        // alarmMode is sent.
        if (this.alarmMode != alarmMode) {
            this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, ALARM_MODE_UUID, BleCommand.WRITE, new byte[]{(byte) alarmMode}));
            this.alarmModeWritten = alarmMode;
        }
    }

    @Override
    public void requestAlarmConfiguration() {
        logInfo("request alarm config...");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, ALARM_CONFIG_UUID, BleCommand.READ));
    }

    @Override
    public void requestAlarmMode() {
        logInfo("request alarm mode...");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, ALARM_MODE_UUID, BleCommand.READ));
    }

    @Override
    public void configureLoggerOnOff(boolean onOff) {
        logInfo("configure logger onoff=" + onOff + " ...");
        // Sends one byte, 1 for on and 0 for off. The read handler treats any non-zero byte as
        // enabled.
        if (this.loggerEnabled != onOff) {
            byte enableOnOffByte = onOff ? (byte) 1 : (byte) 0;
            this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, LOGGER_ENABLED_UUID, BleCommand.WRITE, new byte[]{enableOnOffByte}));
            this.loggerEnableWritten = onOff;
        }
    }

    @Override
    public void configureLoggerIntervalSec(int loggerIntervalSec) {
        logInfo("configure logger interval(sec)=" + loggerIntervalSec + " ...");
        // Only the low 16 bits are sent, least significant byte first. 300 is big-endian
        // {0,0,0x01,0x2C} and is sent as {0x2C,0x01}. Values above 65535 lose their upper bits, so
        // 65836 is sent the same as 300.
        if (this.loggerIntervalSec != loggerIntervalSec) {
            // little endian, 0-15=logger interval in seconds
            byte[] loggerBigEndianBytes = (ByteBuffer.allocate(4).putInt(loggerIntervalSec)).array();
            byte[] loggerLittleEndianBytes = new byte[]{loggerBigEndianBytes[3], loggerBigEndianBytes[2]}; // lower two bytes, least significant first
            this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, LOGGER_INTERVAL_SEC_UUID, BleCommand.WRITE, loggerLittleEndianBytes));
            this.loggerIntervalWritten = loggerIntervalSec;
        }
    }

    @Override
    public void configureLoggerTimeSince1970sec(int loggerTimeSince1970sec) {
        logInfo("configure logger time(sec)=" + loggerTimeSince1970sec + " ...");
        // The four big-endian bytes of the int pass through ByteTools.reverseOrder before sending.
        // The read handler decodes LOGGER_TIME with ByteOrder.LITTLE_ENDIAN.
        if (this.loggerTimeSince1970Sec != loggerTimeSince1970sec) {
            byte[] timeSince1970SecLittleEndianBytes =
                    ByteTools.reverseOrder((ByteBuffer.allocate(4).putInt(loggerTimeSince1970sec)).array());
            this.fBluetoothQueue.queueCommand(
                    new BleCommand(BLUSENSOR_SERVICE_UUID, LOGGER_TIME_UUID, BleCommand.WRITE, timeSince1970SecLittleEndianBytes));

            this.loggerTimeWritten = loggerTimeSince1970sec;
        }
    }

    @Override
    public void requestLoggerOnOff() {
        logInfo("request logger enabled...");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, LOGGER_ENABLED_UUID, BleCommand.READ));
    }

    @Override
    public void requestLoggerIntervalSec() {
        logInfo("request logger interval...");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, LOGGER_INTERVAL_SEC_UUID, BleCommand.READ));
    }

    @Override
    public void requestLoggerFlashSize() {
        logInfo("request logger flash size...");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, LOGGER_FLASH_SIZE_UUID, BleCommand.READ));
    }

    @Override
    public void requestLoggerFlashUsage() {
        logInfo("request logger flash usage...");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, LOGGER_FLASH_USAGE_UUID, BleCommand.READ));
    }

    @Override
    public void requestLoggerTime() {
        logInfo("request logger time...");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, LOGGER_TIME_UUID, BleCommand.READ));
    }

    @Override
    public void deleteLog() {
        logInfo("delete log...");
        // The delete command is queued before the two flash reads, so the refreshed size and usage
        // are requested after the delete has been sent.
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, DEVICE_CONTROL_UUID, BleCommand.WRITE, new byte[]{DEVICE_CONTROL_LOGGER_DELETE}));

        // read flash-Usage again
        requestLoggerFlashSize();
        requestLoggerFlashUsage();
    }

    @Override
    public void requestLog() {
        logInfo("request download log...");

        // block interference with sensor data
        disableAlarmNotifications();
        disableSensorNotifications();
        // The logger stream is enabled after the other two are disabled. The progress runnable
        // turns sensor and alarm notifications back on at the end, but never disables the logger
        // stream.
        enableLoggerNotifications();

        // prepare download buffer
        this.fReceivedDownloadLog = ByteBuffer.allocate(262144);

        // try to get fast transmission quickly
        fBluetoothQueue.requestConnectionPriorityHIGH();

        // The fresh 262144-byte buffer (256 KiB) caps the download, and onCharacteristicChanged
        // drops bytes beyond it. Progress state and the polling runnable are built before the send
        // command is queued, so the first poll one second later has a buffer to read.
        initDownloadLogProgressHandler();

        // request log
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, DEVICE_CONTROL_UUID, BleCommand.WRITE, new byte[]{DEVICE_CONTROL_LOGGER_SEND}));
        // start progress update
        this.fReceivedDataProgressHandler.postDelayed(this.fRequestLogProgressThread, 1000);
    }

    /**
     * new Handler() binds to the looper of the calling thread, so requestLog must run on a thread
     * that has one. The runnable re-posts itself and polls the buffer position.
     */
    private void initDownloadLogProgressHandler() {
        // initialize progress updates
        this.fRequestLogProgress = 0;
        fReceivedDataProgressHandler = new Handler();
        fRequestLogProgressThread = new Runnable() {
            @Override
            public void run() {
                try {
                    int receivedBytes = fReceivedDownloadLog.position();
                    // Percent is received divided by expected times 100 in float, then truncated;
                    // 600 of 1200 bytes gives 50. If expected is 0 and nothing has arrived, the
                    // quotient is NaN, which casts to 0, so polling continues.
                    fRequestLogProgress = (int) ((float) receivedBytes / (float) fExpectedReceivedData * 100);
                    informDelegatesLoggerDataProgress(fRequestLogProgress);
                    logInfo("download bytes=" + receivedBytes + "bytes progress=" + fRequestLogProgress + "%");
                } finally {
                    // This runs in finally, so rescheduling happens even when the computation
                    // throws. After the first one-second delay it polls every 2 seconds until the
                    // percentage reaches 100.
                    if (fRequestLogProgress < 100) {
                        fReceivedDataProgressHandler.postDelayed(fRequestLogProgressThread, 2000);
                    } else {
                        // On completion the normal notifications come back and the connection
                        // priority is lowered. Processing is then reported at 0, and
                        // ProcessLogTask parses the buffer off the calling thread.
                        logInfo("download complete");

                        // resume standard operation
                        enableSensorNotifications();
                        enableAlarmNotifications();

                        // enable power-saving mode
                        fBluetoothQueue.requestConnectionPriorityBALANCED();

                        // process data and inform
                        informDelegatesLoggerDataProcessing(0);
                        new ProcessLogTask().execute();
                    }
                }
            }
        };
    }

    /**
     * requestLog enables this stream itself. The public pair allows it to be toggled separately.
     */
    public void enableLoggerNotifications() {
        logInfo("enable logger notifications...");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, LOGGER_DATA_UUID, BleCommand.NOTIFY_ENABLE));
    }

    public void disableLoggerNotifications() {
        logInfo("disable logger notifications...");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, LOGGER_DATA_UUID, BleCommand.NOTIFY_DISABLE));
    }

    @Override
    public void requestDeviceInformation() {
        logInfo("request model/firmware...");
        // Queued in the order serial number, model, firmware. The firmware answer is the one that
        // raises DEVICE_EVENT_READY in onCharacteristicRead.
        this.fBluetoothQueue.queueCommand(new BleCommand(DEVINFO_SERVICE_UUID, DEVINFO_SERIALNR, BleCommand.READ));   // read serial nr
        this.fBluetoothQueue.queueCommand(new BleCommand(DEVINFO_SERVICE_UUID, DEVINFO_MODEL_UUID, BleCommand.READ));   // read model
        this.fBluetoothQueue.queueCommand(new BleCommand(DEVINFO_SERVICE_UUID, DEVINFO_FIRMWARE_UUID, BleCommand.READ));   // read firmware
    }

    @Override
    public void requestMacAddress() {
        logInfo("request MAC...");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, MAC_ADDRESS_UUID, BleCommand.READ));   // read mac
    }

    @Override
    public void requestBatteryState() {
        logInfo("request battery state...");
        this.fBluetoothQueue.queueCommand(new BleCommand(BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID, BleCommand.READ));   // read battery
    }

    @Override
    public void ledBlink() {
        logInfo("blink led");
        // Writes the single byte 1. No local state is kept.
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, LED_BLINK_UUID, BleCommand.WRITE, new byte[]{1}));   // blink led
    }

    @Override
    public void resetDevice() {
        logInfo("reset device");
        // Reset, reboot, firmware update, log delete, log send and calibration each write one
        // command byte to DEVICE_CONTROL_UUID. onCharacteristicWrite keeps no state for that
        // characteristic.
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, DEVICE_CONTROL_UUID, BleCommand.WRITE, new byte[]{DEVICE_CONTROL_RESET}));
    }

    @Override
    public void rebootDevice() {
        logInfo("reboot device");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, DEVICE_CONTROL_UUID, BleCommand.WRITE, new byte[]{DEVICE_CONTROL_REBOOT}));
    }

    @Override
    public void triggerFirmwareUpdate() {
        logInfo("trigger firmware update");
        this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, DEVICE_CONTROL_UUID, BleCommand.WRITE, new byte[]{DEVICE_CONTROL_OTA}));
    }

    @Override
    public void configureSensorCalibration(boolean calibrate) {
        // false resets the calibration and true starts one. Both are plain control writes and no
        // local state changes.
        if (!calibrate) {
            logInfo("reset calibration");
            this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, DEVICE_CONTROL_UUID, BleCommand.WRITE, new byte[]{DEVICE_CONTROL_SENSOR_CALIBRATION_RESET}));
        } else {
            logInfo("perform calibration");
            this.fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_SERVICE_UUID, DEVICE_CONTROL_UUID, BleCommand.WRITE, new byte[]{DEVICE_CONTROL_SENSOR_CALIBRATION}));
        }
    }

    /* WIFI & IOT */

    @Override
    public void requestWifiConfiguration() {
        logInfo("request wifi configuration...");
        // Only the mode and SSID are read. The password is never read back here.
        fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_WIFI_SERVICE_UUID, WIFI_MODE_UUID, BleCommand.READ)); // read wifi mode
        fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_WIFI_SERVICE_UUID, WIFI_SSID_UUID, BleCommand.READ)); // read wifi ssid
    }

    @Override
    public void configureWifi(String SSID, String passkey) {
        logInfo("configure wifi...");
        // The SSID is written before the passkey. wifiSSID is not updated locally and changes only
        // when the SSID is read again.
        fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_WIFI_SERVICE_UUID, WIFI_SSID_UUID, BleCommand.WRITE, SSID.getBytes())); // write wifi ssid
        fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_WIFI_SERVICE_UUID, WIFI_PASS_UUID, BleCommand.WRITE, passkey.getBytes())); // write passkey
    }

    @Override
    public void configureWifiMode(int mode) {
        logInfo("configure wifi mode...");
        fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_WIFI_SERVICE_UUID, WIFI_MODE_UUID, BleCommand.WRITE, new byte[]{(byte) mode})); // write wifi mode
    }

    @Override
    public void requestIFTTTConfiguration() {
        logInfo("request IFTTT configuration...");
        // Four reads, each answered separately in onCharacteristicRead.
        fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_WIFI_SERVICE_UUID, IFTTT_MODE_UUID, BleCommand.READ)); // ifttt mode
        fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_WIFI_SERVICE_UUID, IFTTT_TOKEN_UUID, BleCommand.READ)); // ifttt token
        fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_WIFI_SERVICE_UUID, IFTTT_EVENT_DATA_UUID, BleCommand.READ)); // ifttt event data
        fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_WIFI_SERVICE_UUID, IFTTT_EVENT_ALARM_UUID, BleCommand.READ)); // ifttt event alarm
    }

    @Override
    public void configureIFTTTMode(int mode) {
        logInfo("configure ifttt mode...");
        // Only the low byte of mode is sent.
        fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_WIFI_SERVICE_UUID, IFTTT_MODE_UUID, BleCommand.WRITE, new byte[]{(byte) mode})); // ifttt mode
    }

    @Override
    public void configureIFTTTToken(String token) {
        logInfo("configure ifttt token...");
        fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_WIFI_SERVICE_UUID, IFTTT_TOKEN_UUID, BleCommand.WRITE, token.getBytes())); // ifttt token
    }

    @Override
    public void configureIFTTTEvent(String eventData, String eventAlarm) {
        logInfo("configure ifttt events...");
        fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_WIFI_SERVICE_UUID, IFTTT_EVENT_DATA_UUID, BleCommand.WRITE, eventData.getBytes())); // ifttt event data
        fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_WIFI_SERVICE_UUID, IFTTT_EVENT_ALARM_UUID, BleCommand.WRITE, eventAlarm.getBytes())); // ifttt event alarm
    }

    @Override
    public void requestHOMEKITConfiguration() {
        logInfo("request HOMEKIT configuration...");
        fBluetoothQueue.queueCommand(new BleCommand(BLUSENSOR_WIFI_SERVICE_UUID, HOMEKIT_MODE_UUID, BleCommand.READ)); // HOMEKIT mode
    }

    /**
     * Marks the link as up and starts service discovery. It is reached from onMtuChanged, or
     * directly after a failed MTU request, and onServicesDiscovered then continues with
     * deviceReady.
     */
    private void handleConnected(BluetoothGatt gatt) {
        isConnectedBLE = true;
        isConnectingBLE = false;
        getApp().getDeviceManager().didConnectDevice(this);
        // discover services
        gatt.discoverServices();
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        logInfo("device MTU changed: MTU=" + mtu + " status=" + status);

        // Every MTU callback continues setup, whatever its status, so a rejected MTU still leads
        // to discovery.
        handleConnected(gatt);

        super.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            logInfo("device CONNECTED");

            // When requestMtu returns false the request was not started, so setup continues here
            // after a 2-second pause on the callback thread. When it returns true, onMtuChanged
            // takes the next step.
            if (!gatt.requestMtu(512)) {
                logError("device request MTU=512 - FAILED!");
                sleep(2000);
                handleConnected(gatt);
            } else {
                logInfo("device request MTU=512 - SUCCESS");
            }

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            logInfo("device DISCONNECTED");
            // Clears all link flags and sets the device state to unknown, so the device counts as
            // unreachable.
            isConnectedBLE = false;
            isConnectingBLE = false;
            isReadyBLE = false;
            isReachableBLE = false;
            isReachableIOT = false;
            this.deviceState = STATE_DEVICE_UNKOWN;
            this.deviceState = STATE_DEVICE_UNKOWN;
            // A log download in progress ends with the link, so its progress updates stop.
            if (fReceivedDataProgressHandler != null)
                fReceivedDataProgressHandler.removeCallbacks(fRequestLogProgressThread);
            // The GATT is closed and dropped here, so the next connect always opens a new one.
            if (bluetoothGatt != null) {
                logInfo("device release BLE GATT");
                bluetoothGatt.close();
                bluetoothGatt = null;
            }

            // Status 133 triggers a reconnect instead of a disconnect report. On that path neither
            // didDisconnectDevice nor the out-of-range notification fires.
            if (status == 133) {
                logError("re-connecting because of ERROR=133");
                connect();
            } else {

                getApp().getDeviceManager().didDisconnectDevice(this);

                handleOutOfRangeAlarm();
            }
        } else if (newState == BluetoothProfile.STATE_CONNECTING) {
            // Tells the manager a connection is under way and marks the device as not yet
            // connected or ready.
            getApp().getDeviceManager().isConnectingDevice(this);
            logInfo("device CONNECTING");
            isConnectedBLE = false;
            isConnectingBLE = true;
            isReadyBLE = false;
        } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
            logInfo("device DISCONNECTING");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Only a successful discovery queues the initial reads. On failure the link stays up but
        // isReadyBLE stays false.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            logInfo("service discovered, request infos from device...");

            deviceReady();

        } else {
            logError("service discovered with ERROR");
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String charUUID = characteristic.getUuid().toString();
        byte[] charValue = characteristic.getValue();
        String deviceName;

        // Every read, failed or not, ends its command in the queue; only reads with GATT_SUCCESS
        // reach the handlers below.
        this.fBluetoothQueue.onCharacteristicRead(gatt, characteristic, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            logInfo("characteristic READ GATT ERROR: " + characteristic.getStringValue(0));
            return;
        }

        // The handlers below index charValue without length checks. The intervals need two bytes,
        // the flash size, usage and time need four (getInt throws BufferUnderflowException
        // otherwise), and the single-byte fields need one.
        if (charUUID.equals(SENSOR_CONFIG_UUID)) {
            logInfo("sensor configuration=" + ByteTools.bytesToHex(charValue));
            sensorConfiguration = charValue;
            sensorPlugin.handleSensorConfigurationBLE(charValue);
        } else if (charUUID.equals(SENSOR_INTERVAL_MS_UUID)) {
            //litte endian conversion to big endian int
            sensorInterval = ((charValue[1] << 8) & 0xFF00) | (charValue[0] & 0xFF);
            logInfo("sensor interval(ms)=" + sensorInterval);
            sensorPlugin.handleSensorIntervalBLE(sensorInterval);
        } else if (charUUID.equals(SENSOR_TYPE_UUID)) {
            // Only the first byte is kept. Widening a Java byte sign-extends, so raw values above
            // 127 become negative.
            this.deviceType = charValue[0];
            logInfo("sensor type=" + this.deviceType);
        } else if (charUUID.equals(LOGGER_ENABLED_UUID)) {
            loggerEnabled = charValue[0] != 0;
            logInfo("logger enabled=" + loggerEnabled);
        } else if (charUUID.equals(LOGGER_INTERVAL_SEC_UUID)) {
            // Two bytes, little-endian: {0x2C,0x01} gives 0x012C = 300. The masks stop sign
            // extension, so {0xFF,0xFF} gives 65535, not -1. The sensor interval above is decoded
            // the same way.
            loggerIntervalSec = ((charValue[1] << 8) & 0xFF00) | (charValue[0] & 0xFF);
            logInfo("logger interval(sec)=" + loggerIntervalSec);
        } else if (charUUID.equals(DEVICE_CONTROL_UUID)) {
            logInfo("logger control");
        } else if (charUUID.equals(BATTERY_LEVEL_UUID)) {
            this.batteryLevel = charValue[0];
            logInfo("battery level (%)=" + this.batteryLevel);
            informDelegatesDeviceEvent(IBluSensorDeviceDelegate.DEVICE_EVENT_BATTERY);
        } else if (charUUID.equals(DEVINFO_SERIALNR)) {
            // The serial number refreshes the device manager entry.
            this.serialnr = new String(charValue);
            logInfo("serialnr=" + this.serialnr);

            getApp().getDeviceManager().updateDevice(this);
        } else if (charUUID.equals(DEVINFO_MANUFACTURER_UUID)) {
            this.manufacturer = new String(charValue);
            logInfo("manufacturer=" + this.manufacturer);
        } else if (charUUID.equals(DEVINFO_MODEL_UUID)) {
            this.model = new String(charValue);
            logInfo("model=" + this.model);
        } else if (charUUID.equals(DEVINFO_FIRMWARE_UUID)) {
            // The firmware version is the last of the three device-information reads queued, and
            // its arrival is reported as ready. The name, location, GPS and IoT reads queued later
            // may still be pending.
            this.firmwareVersion = new String(charValue);
            logInfo("firmware version=" + this.firmwareVersion);

            logInfo("device is ready");
            informDelegatesDeviceEvent(IBluSensorDeviceDelegate.DEVICE_EVENT_READY);
        } else if (charUUID.equals(MAC_ADDRESS_UUID)) {
            // Only a six-byte value is accepted, and its bytes are printed in reverse:
            // {0x11,0x22,0x33,0x44,0x55,0x66} becomes "66:55:44:33:22:11". Later log prefixes use
            // this value.
            if (charValue.length == 6) {
                this.macAddress = (new StringBuffer()
                        .append(String.format("%02X", charValue[5])).append(":")
                        .append(String.format("%02X", charValue[4])).append(":")
                        .append(String.format("%02X", charValue[3])).append(":")
                        .append(String.format("%02X", charValue[2])).append(":")
                        .append(String.format("%02X", charValue[1])).append(":")
                        .append(String.format("%02X", charValue[0]))).toString();
                logInfo("MAC address=" + this.macAddress);

                // Persisted to the database, while the serial number and name reads refresh the
                // device manager instead.
                getApp().getDatabase().updateDevice(this);
            } else {

                logInfo("MAC address has long length=" + ByteTools.bytesToHex(charValue));
            }
        } else if (charUUID.equals(DEVICE_NAME_UUID)) {
            deviceName = new String(charValue);
            // A valid name on the device replaces the local one. If the device name is invalid but
            // a valid local name exists, the local name is written back to the device.
            if (StringTools.isValidString(deviceName)) {
                this.name = deviceName;
                logInfo("name=" + this.name);

                getApp().getDeviceManager().updateDevice(this);
            } else if (StringTools.isValidString(this.name)) {
                logInfo("name not set on device. configure now name=" + this.name);
                configureName(this.name);
            }
        } else if (charUUID.equals(DEVICE_LOCATION_UUID)) {
            this.location = new String(charValue);
            logInfo("location=" + this.location);
        } else if (charUUID.equals(DEVICE_GPS_UUID)) {
            this.gps = new String(charValue);
            logInfo("gps=" + this.gps);
        } else if (charUUID.equals(ALARM_MODE_UUID)) {
            alarmMode = charValue[0];
            logInfo("alarm mode=" + alarmMode);
        } else if (charUUID.equals(ALARM_CONFIG_UUID)) {
            alarmConfiguration = charValue;
            logInfo("alarm configuration=" + ByteTools.bytesToHex(alarmConfiguration));
            sensorPlugin.handleAlarmConfigurationBLE(charValue);
        } else if (charUUID.equals(LOGGER_FLASH_SIZE_UUID)) {
            ByteBuffer wrapped = ByteBuffer.wrap(charValue);
            wrapped.order(ByteOrder.LITTLE_ENDIAN);
            // getInt reads the first four bytes little-endian, so {0x00,0x10,0x00,0x00} gives
            // 4096.
            loggerFlashSize = wrapped.getInt();
            logInfo("logger flash-size(bytes)=" + loggerFlashSize);
        } else if (charUUID.equals(LOGGER_FLASH_USAGE_UUID)) {
            ByteBuffer wrapped = ByteBuffer.wrap(charValue);
            wrapped.order(ByteOrder.LITTLE_ENDIAN);
            loggerFlashUsage = wrapped.getInt();
            logInfo("logger flash-usage(bytes)=" + loggerFlashUsage);
        } else if (charUUID.equals(LOGGER_TIME_UUID)) {
            ByteBuffer wrapped = ByteBuffer.wrap(charValue);
            wrapped.order(ByteOrder.LITTLE_ENDIAN);
            // setLoggerTime also rebuilds loggerTimeDate, which the log message below uses.
            setLoggerTime(wrapped.getInt());

            logInfo("logger time sec=" + loggerTimeSince1970Sec + " UTC=" + loggerTimeDate.toString());
        } else if (charUUID.equals(WIFI_SSID_UUID)) {
            wifiSSID = new String(charValue);
            logInfo("wifi=" + wifiSSID);
        } else if (charUUID.equals(WIFI_MODE_UUID)) {
            wifiMode = charValue[0];
            logInfo("wifi_mode=" + wifiMode);
        } else if (charUUID.equals(IFTTT_MODE_UUID)) {
            iftttMode = charValue[0];
            logInfo("ifttt_mode=" + iftttMode);
        } else if (charUUID.equals(IFTTT_TOKEN_UUID)) {
            iftttToken = new String(charValue);
            logInfo("ifttt_token=" + wifiSSID);
        } else if (charUUID.equals(IFTTT_EVENT_DATA_UUID)) {
            iftttEventData = new String(charValue);
            logInfo("ifttt_event_data=" + iftttEventData);
        } else if (charUUID.equals(IFTTT_EVENT_ALARM_UUID)) {
            iftttEventAlarm = new String(charValue);
            logInfo("ifttt_event_alarm=" + iftttEventAlarm);
        } else if (charUUID.equals(HOMEKIT_MODE_UUID)) {
            homekitMode = charValue[0];
            logInfo("homekit_mode=" + homekitMode);
        } else {
            logError("characteristic READ UNKOWN");
        }
    }

    /**
     * Stores both the seconds and a Date. The multiplication by 1000 is done in long, because in
     * int it would overflow for any value above 2,147,483 seconds.
     */
    private void setLoggerTime(int timeSince1970Sec) {

        this.loggerTimeSince1970Sec = timeSince1970Sec;
        long time = ((long) this.loggerTimeSince1970Sec) * 1000;
        this.loggerTimeDate = new Date(time);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String charUUID = characteristic.getUuid().toString();
        byte[] charValue = characteristic.getValue();

        if (charUUID.equals(SENSOR_DATA_UUID)) {
            // State bytes are only sent by models other than 1
            if (deviceModelID == DEVICE_MODEL_ID_BSP01AIR) {
                this.deviceState = STATE_DEVICE_HARDWARE_OK;
                this.deviceStateConnection = STATE_CONNECTIVITY_UNKOWN;
            } else {
                // Models that send state bytes need at least two bytes. {0x01,0x02,a,b} sets
                // deviceState 1 and connection 2, and passes {a,b} to the plugin.
                if (charValue == null || charValue.length < 2) {
                    logError("sensor notification without state bytes");
                    return;
                }
                this.deviceState = charValue[0];
                this.deviceStateConnection = charValue[1];
                // remove deviceState and connection state byte from data
                charValue = Arrays.copyOfRange(charValue, 2, charValue.length);

                // inform state delegate
                informDelegatesDeviceEvent(IBluSensorDeviceDelegate.DEVICE_EVENT_STATE_UPDATE);
            }

            // convert and inform delegate
            Measurement measurement = sensorPlugin.handleSensorDataBLE(charValue);
            // A null from the plugin means no measurement. Otherwise the measurement is stamped
            // with type, name, MAC and the current time before delegates get it.
            if (measurement != null) {
                measurement.sensorType = this.deviceType;
                measurement.deviceName = this.name;
                measurement.deviceMAC = this.macAddress;
                measurement.setTimestampNow();
                informDelegatesDeviceMeasurement(measurement);
            }
            // refresh connection state
            if (this.bluetoothGatt != null) {
                // Each sensor notification triggers an RSSI read, answered in onReadRemoteRssi.
                bluetoothGatt.readRemoteRssi();
            }

        } else if (charUUID.equals(ALARM_NOTIFY_UUID)) {
            // log
            logInfo("alarm notification=" + ByteTools.bytesToHex(charValue));
            // The plugin decodes both the alarm code and its text from the same raw bytes.
            int alarmCode = sensorPlugin.getAlarmTypeFromNotification(charValue);
            String alarmDetails = sensorPlugin.getAlarmMessageFromNotification(charValue);
            LogTools.i(TAG, "Alarm Notification code=" + alarmCode + " details=" + alarmDetails);

            // inform delegate
            informDelegatesAlarmNotification(alarmCode, alarmDetails);
        } else if (charUUID.equals(LOGGER_DATA_UUID)) {
            // log data
            if (fReceivedDownloadLog == null || charValue == null) {
                logError("logger notification without download buffer");
                return;
            }
            // Copies at most the buffer's remaining space, so put cannot overflow. The rest of an
            // oversized notification is dropped and logged.
            int writableBytes = Math.min(charValue.length, fReceivedDownloadLog.remaining());
            if (writableBytes < charValue.length) {
                logError("download log exceeds buffer, dropping " + (charValue.length - writableBytes) + " bytes");
            }
            fReceivedDownloadLog.put(charValue, 0, writableBytes);

            // The header is parsed only when a notification leaves the buffer at exactly 16 bytes,
            // normally the first 16-byte packet. The first four bytes of that notification are the
            // flash usage, little-endian.
            if (fReceivedDownloadLog.position() == 16 && charValue.length >= 4) {
                // first receive log header
                this.loggerFlashUsage = (charValue[0] & 0xFF) | ((charValue[1] << 8) & 0xFF00) | ((charValue[2] << 16) & 0xFF0000) | ((charValue[3] << 24) & 0xFF000000);
                logInfo("parsing log header: " + this.loggerFlashUsage + " bytes used in flash memory");

                // determine expected transmission length
                long validBytesInLastDataPacket = (this.loggerFlashUsage % 16L);
                // The expected total is 16 header bytes plus the usage rounded up to a multiple of
                // 16. A usage of 100 leaves 4 in its last packet, so 100 + 12 + 16 = 128; a usage
                // of 96 gives 96 + 16 = 112.
                if (validBytesInLastDataPacket == 0)
                    this.fExpectedReceivedData = 16 + this.loggerFlashUsage;
                else
                    this.fExpectedReceivedData = this.loggerFlashUsage + (16 - validBytesInLastDataPacket) + 16;

                // Results below 16, such as those from a usage whose top bit is set, and results
                // above the buffer capacity fall back to the capacity of 262144.
                if (this.fExpectedReceivedData < 16 || this.fExpectedReceivedData > fReceivedDownloadLog.capacity())
                    this.fExpectedReceivedData = fReceivedDownloadLog.capacity();

                logInfo("downloading " + this.fExpectedReceivedData + " bytes");
            }
        } else {
            logInfo("UNKOWN characteristic " + characteristic.getUuid() + "CHANGED");
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String charUUID;

        // The queue sees every write result first. Cached state below changes only on
        // GATT_SUCCESS, and only for the five characteristics that have pending values.
        this.fBluetoothQueue.onCharacteristicWrite(gatt, characteristic, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {

            charUUID = characteristic.getUuid().toString();
            if (charUUID.equals(ALARM_MODE_UUID)) {
                logInfo("confirmed setting alarm mode=" + this.alarmModeWritten);
                this.alarmMode = this.alarmModeWritten;
            } else if (charUUID.equals(ALARM_CONFIG_UUID)) {
                logInfo("confirmed setting alarm config");
                this.alarmConfiguration = this.alarmConfigWritten;
            } else if (charUUID.equals(LOGGER_ENABLED_UUID)) {
                logInfo("confirmed setting logger onOff");
                this.loggerEnabled = this.loggerEnableWritten;
            } else if (charUUID.equals(LOGGER_INTERVAL_SEC_UUID)) {
                logInfo("confirmed setting logger interval");
                this.loggerIntervalSec = this.loggerIntervalWritten;
            } else if (charUUID.equals(LOGGER_TIME_UUID)) {
                logInfo("confirmed setting logger time");
                // Goes through setLoggerTime so loggerTimeDate stays in step with the seconds.
                setLoggerTime(this.loggerTimeWritten);
            }
        } else {
            logError("characteristic WRITE ERROR: status=" + status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Passed on to the queue only, with no local handling.
        this.fBluetoothQueue.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        logInfo("update RSSI=" + rssi);

        // Stored whatever the status.
        this.RSSI = rssi;
    }

    /**
     * Runs only on a normal disconnect, not on the status-133 reconnect path, and shows nothing
     * unless theft protection is enabled.
     */
    private void handleOutOfRangeAlarm() {

        if (getApp().getSettingsManager().isEnabledTheftProtection()) {
            // Show Notification
            String message = getApp().getNLS(R.string.NLS_DEVICE_OUT_OF_REACH);
            getApp().getNotificationManager().showNotification(getApp().getContext(), this, message);
        }
    }

    private BluSensorPlatformApp getApp() {
        return BluSensorPlatformApp.getInstance();
    }

    /**
     * Parses the downloaded log on AsyncTask's background thread. onPostExecute then reports 100
     * percent and delivers the finished log on the main thread.
     */
    private class ProcessLogTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            // Copies bytes 0 to position(). rewind moves to 0 and get advances back to the same
            // position.
            byte[] receivedDownloadLogBytes = new byte[fReceivedDownloadLog.position()];
            fReceivedDownloadLog.rewind();
            fReceivedDownloadLog.get(receivedDownloadLogBytes);
            // Replaces any earlier log. Processing progress is reported from the background thread
            // through the delegate callback.
            lastSensorLog = new BluSensorLog();
            lastSensorLog.buildMeasurements(receivedDownloadLogBytes, BluSensorDevicePlatform.this, new IBluSensorLogProgressDelegate() {
                @Override
                public void handleProcessingProgress(int progressPercent) {
                    informDelegatesLoggerDataProcessing(progressPercent);
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            informDelegatesLoggerDataProcessing(100);
            informDelegatesLoggerData(lastSensorLog);
        }
    }

}
