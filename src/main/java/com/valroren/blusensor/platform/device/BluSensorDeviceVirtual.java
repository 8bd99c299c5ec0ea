/*
 * Exposes a device whose readings come from a SensorPluginVirtual held in the inherited
 * sensorPlugin field rather than from Bluetooth. connect only sets the connection flag and reports
 * READY. While connected, enableSensorNotifications registers this device as the plugin's
 * publisher and starts the plugin. The plugin then pushes readings into publishMeasurement, which
 * stamps each one and forwards it to the delegates. disableSensorNotifications reverses those
 * steps. The advertisement values are also taken from the plugin. The request and configure
 * methods are empty.
 */
package com.valroren.blusensor.platform.device;

import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.pluginsvirtual.ISensorPluginVirtualPublisher;
import com.valroren.blusensor.platform.device.pluginsvirtual.SensorPluginVirtual;

public class BluSensorDeviceVirtual extends BluSensorDevice implements ISensorPluginVirtualPublisher
{
    /**
     * Tracks whether this device is registered with a running plugin. It makes enable and disable
     * safe to repeat.
     */
    private boolean fSensorNotifcationsEnabled = false;

    public BluSensorDeviceVirtual(int deviceType)
    {
        super (deviceType);
        this.deviceCategory = DEVICE_CATEGORY_VIRTUAL;
    }

	/*
		Services Methods
	*/

    @Override
    public void disableAlarmNotifications() {

    }

    /*************************************************************************************************
        Public Methods
    **************************************************************************************************/


    @Override
    public void enableSensorNotifications() {
        // Does nothing before connect. The flag keeps a second start, which would register and
        // start the plugin again.
        if (!isConnectedBLE || fSensorNotifcationsEnabled)
            return;

        // The cast needs sensorPlugin to be a SensorPluginVirtual; any other plugin type throws
        // ClassCastException here.
        SensorPluginVirtual plugin = (SensorPluginVirtual) sensorPlugin;
        // This device is set as the plugin's publisher before the plugin is started.
        plugin.setDelegate(this);
        plugin.startSensorPlugin();

        fSensorNotifcationsEnabled = true;
    }

    @Override
    public void enableAlarmNotifications() {

    }

    @Override
    public void disableSensorNotifications() {
        // Returns early when not connected. disconnect does not stop the plugin, so call this
        // before disconnect if the plugin should stop.
        if (!isConnectedBLE || !fSensorNotifcationsEnabled)
            return;

        SensorPluginVirtual plugin = (SensorPluginVirtual) sensorPlugin;
        plugin.removeDelegate();
        plugin.stopSensorPlugin();
        fSensorNotifcationsEnabled = false;

    }

    /*************************************************************************************************
        Public Methods
    **************************************************************************************************/

    public void connect ()
    {
        // READY is sent only when the device moves from disconnected to connected. Repeated calls
        // do nothing.
        if (!isConnectedBLE)
        {
            isConnectedBLE = true;
            informDelegatesDeviceEvent(IBluSensorDeviceDelegate.DEVICE_EVENT_READY);
        }
    }

    public void disconnect ()
    {
        // Only clears the flag. The plugin and the notification flag stay as they are.
        isConnectedBLE = false;
    }


    /**
     * The advertisement string and measurement both come from the plugin, each called with a null
     * argument.
     */
    public String getAdvertismentString()
    {
        return sensorPlugin.getAdvertisementString(null);
    }

    public Measurement getAdvertismentMeasurement()
    {
        return sensorPlugin.getAdvertisementMeasurement(null);
    }


	/*************************************************************************************************
		Public Methods
	**************************************************************************************************/

	@Override
	public void requestMacAddress() {

	}

	@Override
	public void requestName() {

	}

	@Override
	public void requestSensorType() {

	}

	@Override
	public void requestSensorConfiguration() {

	}

	@Override
	public void requestSensorIntervalMs() {

	}

	@Override
	public void requestAlarmConfiguration() {

	}

	@Override
	public void requestAlarmMode() {

	}

	@Override
	public void requestLoggerOnOff() {

	}

	@Override
	public void requestLoggerTime() {

	}

	@Override
	public void requestLoggerIntervalSec() {

	}

	@Override
	public void requestLoggerFlashSize() {

	}

	@Override
	public void requestLoggerFlashUsage() {

	}

	@Override
	public void requestWifiConfiguration() {

	}

	@Override
	public void requestLocation() {

	}

	@Override
	public void requestHOMEKITConfiguration() {

	}

	@Override
	public void requestIFTTTConfiguration() {

	}

	@Override
	public void requestDeviceInformation() {

	}

	@Override
	public void requestBatteryState() {

	}

	@Override
	public void requestGPS() {

	}

	@Override
	public void triggerFirmwareUpdate() {

	}

	@Override
	public void configureName(String deviceName) {

	}

	@Override
	public void configureSensorCalibration(boolean on) {

	}

	@Override
	public void configureSensorIntervalMs(int sensorIntervalMs) {

	}

	@Override
	public void configureSensorConfiguration(byte[] sensorConfiguration) {

	}

	@Override
	public void configureAlarmMode(int alarmMode) {

	}

	@Override
	public void configureLoggerOnOff(boolean on) {

	}

	@Override
	public void configureLoggerIntervalSec(int loggerIntervalsec) {

	}

	@Override
	public void configureLoggerTimeSince1970sec(int timeSince1970) {

	}

	@Override
	public void ledBlink() {

	}

	@Override
	public void configureWifiMode(int wifiMode) {

	}

	@Override
	public void configureWifi(String ssid, String pw) {

	}

	@Override
	public void configureLocation(String location) {

	}

	@Override
	public void configureAlarms() {

	}

	@Override
	public void configureGPS(String gpsConfig) {

	}

	@Override
	public void rebootDevice() {

	}

	@Override
	public void resetDevice() {

	}

	@Override
	public void requestLog() {

	}

	@Override
	public void deleteLog() {

	}


	@Override
	public void configureIFTTTMode(int mode) {

	}

	@Override
	public void configureIFTTTToken(String token) {

	}

	@Override
	public void configureIFTTTEvent(String event, String value) {

	}


	@Override
    public void publishMeasurement(Measurement measurement)
    {
        // A null measurement is ignored.
        if (measurement!=null)
        {
            // Changes the passed object in place. sensorType, deviceName and the timestamp are
            // overwritten with this device's values and the current time, while deviceMAC is left
            // as the plugin set it.
            measurement.sensorType = deviceType;
            measurement.deviceName = name;
            measurement.setTimestampNow();

            informDelegatesDeviceMeasurement(measurement);
        }
    }

}
