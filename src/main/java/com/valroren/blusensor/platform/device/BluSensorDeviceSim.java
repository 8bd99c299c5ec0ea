/*
 * Simulates a sensor device with no hardware. connect sets the connection flags, reports to
 * deviceManager and posts the READY event two seconds later. enableSensorNotifications starts a
 * Handler loop that, every two seconds, builds a Measurement with random values for the device
 * type and passes it to the delegates. The loop runs until the device disconnects or notifications
 * are disabled. requestLog fakes transfer progress, then builds a 45000-entry log on a background
 * AsyncTask and hands it to the delegates. The advertisement methods return fresh random values on
 * each call. A few configure methods store values in inherited fields, and most other methods do
 * nothing.
 */
package com.valroren.blusensor.platform.device;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.database.Measurement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

public class BluSensorDeviceSim extends BluSensorDevice {

	/**
	 * new Handler() binds to the Looper of the thread that creates this object, so construction
	 * needs a thread with a Looper. Every data tick runs on that thread.
	 */
	Handler sensorDataHandler = new Handler();
	/**
	 * True from the moment a loop is scheduled until a tick finds it should stop. It keeps a
	 * second loop from being scheduled.
	 */
	boolean sensorDataHandlerRunning = false;
	boolean fSensorNotificationsEnabled = false;

	public BluSensorDeviceSim(int deviceType)
	{
		super (deviceType);
		deviceCategory = DEVICE_CATEGORY_SIM;
	}

	/*
		Service Methods
	*/


	@Override
	public void disableAlarmNotifications() {

	}

	/*
		Public Methdods
	*/

	@Override
	public void connect() {

		// isReadyBLE is set at once, while the READY event itself follows 2000 ms later.
		isConnectedBLE = true;
		isReadyBLE = true;

		// deviceManager learns of the connection before any delegate receives READY.
		deviceManager.didConnectDevice(this);

		Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                informDelegatesDeviceEvent(IBluSensorDeviceDelegate.DEVICE_EVENT_READY);
            }
        }, 2000);
	}

	@Override
	public void disconnect() {

		// The data loop sees isConnectedBLE false on its next tick and stops. No callback is
		// cancelled here.
		isConnectedBLE = false;
		isReachableBLE = false;
		isReachableIOT = false;
        deviceManager.didDisconnectDevice(this);
	}

	@Override
	public void enableSensorNotifications() {

		fSensorNotificationsEnabled = true;

		// Avoids starting a second data loop while one is running or waiting for its first tick.
		if (sensorDataHandlerRunning)
			return;

		sensorDataHandlerRunning = true;
		// The first reading arrives after 2000 ms. Each tick reposts the same Runnable, so one
		// Runnable instance carries the whole loop.
		sensorDataHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				// The loop ends itself once disconnected or once fSensorNotificationsEnabled is
				// false. That flag is set by enableSensorNotifications and enableAlarmNotifications
				// and cleared by disableSensorNotifications.
				if (!(isConnectedBLE && fSensorNotificationsEnabled))
				{
					sensorDataHandlerRunning = false;
					return;
				}

				sensorDataHandlerRunning = true;

				Measurement meas = new Measurement();
				meas.deviceName = name;
				meas.sensorType = deviceType;
				meas.deviceMAC = macAddress;
				// Each reading is stamped with the time of its own tick.
				meas.setTimestampNow();

				// getRandom bounds are inclusive, so humidity value_0 is a whole number from 50 to
				// 80. Temperature fills only value_2 here, while getAdvertismentMeasurement puts
				// it in value_0. AIR_PM has no case here and falls to default.
				switch (deviceType)
				{
					case DEVICE_TYPE_AIR_HUMIDITY :
						meas.value_0 = getRandom(50, 80);
						meas.value_1 = getRandom(10, 30);
						meas.value_2 = getRandom(10, 20);
					break;

					case DEVICE_TYPE_AIR_QUALITY_CO2 :
						meas.value_0 = getRandom(1, 500);
						meas.value_1 = getRandom(0, 1500);
						meas.value_2 = getRandom(0, 100);
						meas.value_3 = getRandom(10, 20);
					break;

					case DEVICE_TYPE_AIR_QUALITY_INDEX :
						meas.value_0 = getRandom(1, 500);
						meas.value_1 = getRandom(50, 80);
						meas.value_2 = getRandom(10, 20);
					break;
					case DEVICE_TYPE_TEMPERATURE :
						meas.value_2 = getRandom(1, 150);
					break;
					case DEVICE_TYPE_AIR_QUALITY :
						meas.value_0 = getRandom(1, 5);
						meas.value_1 = getRandom(0, 1500);
						meas.value_2 = getRandom(400, 2000);
						meas.value_3 = getRandom(50, 80);
						meas.value_4 = getRandom(10, 20);
					break;
					default:
						// getRandom(0, 0) calls nextInt(1), which always returns 0, so every
						// default value is 0.
						meas.value_0 = getRandom(0, 0);
						meas.value_1 = getRandom(0, 0);
						meas.value_2 = getRandom(0, 0);
						meas.value_3 = getRandom(0, 0);
						meas.value_4 = getRandom(0, 0);
				}

				informDelegatesDeviceMeasurement(meas);

				// If disableSensorNotifications and then enableSensorNotifications run between two
				// ticks, the loop keeps going. The running flag is still true, so enable adds no
				// second loop.
				sensorDataHandler.postDelayed(this, 2000);
			}
		}, 2000);
	}

	/**
	 * Sets the same flag as sensor notifications but does not start the data loop.
	 */
	@Override
	public void enableAlarmNotifications() {
		fSensorNotificationsEnabled = true;
	}

	@Override
	public void disableSensorNotifications() {
		// Stops the loop at its next tick, not immediately.
		fSensorNotificationsEnabled = false;
	}

	@Override
	public String getAdvertismentString()
	{
		// Each call draws new random values, so two calls rarely give the same string.
		Measurement meas = getAdvertismentMeasurement();

		String s = "";
		// String.format uses the default locale. The comma replacement below turns a decimal comma
		// into a point, so humidity 65 and temperature 22 give "65.0% 22.0°C".
		if (deviceType==DEVICE_TYPE_AIR_HUMIDITY)
			s += String.format("%.1f%% %.1f\u00B0C", meas.value_0, meas.value_1);
		else if (deviceType==DEVICE_TYPE_AIR_QUALITY)
			s += String.format("%.1fppb %.1fppm", meas.value_1, meas.value_2);
		else
			s += String.format("%.1f %.1f", meas.value_0, meas.value_1);

		s=s.replace(',','.');
		return s;
	}

	@Override
	public Measurement getAdvertismentMeasurement()
	{
		// Unlike the loop readings, this measurement gets no timestamp and no GPS, so getTimestamp
		// returns null for it.
		Measurement meas = new Measurement();

		switch (deviceType)
		{
			case DEVICE_TYPE_AIR_HUMIDITY :
				meas.value_0 = getRandom(50, 80);
				meas.value_1 = getRandom(10, 30);
				meas.value_2 = getRandom(10, 20);
			break;
			case DEVICE_TYPE_AIR_QUALITY_CO2 :
				meas.value_0 = getRandom(1, 500);
				meas.value_1 = getRandom(0, 1500);
				meas.value_2 = getRandom(0, 100);
				meas.value_3 = getRandom(10, 20);
			break;
			case DEVICE_TYPE_AIR_QUALITY_INDEX :
				meas.value_0 = getRandom(1, 500);
				meas.value_1 = getRandom(50, 80);
				meas.value_2 = getRandom(10, 20);
			break;
			case DEVICE_TYPE_TEMPERATURE :
				meas.value_0 = getRandom(1, 150);
			break;
			case DEVICE_TYPE_AIR_QUALITY :
				meas.value_0 = getRandom(1, 5);
				meas.value_1 = getRandom(0, 1500);
				meas.value_2 = getRandom(400, 2000);
				meas.value_3 = getRandom(50, 80);
				meas.value_4 = getRandom(10, 20);
			break;
			case DEVICE_TYPE_AIR_PM :
				meas.value_0 = getRandom(1, 25);
				meas.value_1 = getRandom(1, 25);
				meas.value_2 = getRandom(1, 25);
				meas.value_3 = getRandom(1, 25);
				break;
			default:
				meas.value_0 = getRandom(0, 0);
				meas.value_1 = getRandom(0, 0);
				meas.value_2 = getRandom(0, 0);
				meas.value_3 = getRandom(0, 0);
				meas.value_4 = getRandom(0, 0);
		}

		meas.deviceMAC = macAddress;
		meas.deviceName = name;
		meas.sensorType = deviceType;

		return meas;
	}

	/**
	 * The simulator never reports an alarm.
	 */
	public boolean isAdvertismentAlarm()
	{
		return false;
	}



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

	public void requestMqttBroker() {

	}

	public void requestMqttPort() {

	}

	@Override
	public void triggerFirmwareUpdate() {

	}

	@Override
	public void configureSensorIntervalMs(int sensorIntervalMs) {
		// Stores values in the inherited fields only. No data loop or log reads them here.
		this.sensorInterval = sensorIntervalMs;
	}

	@Override
	public void configureAlarmMode(int alarmMode) {
		this.alarmMode = alarmMode;
	}

	@Override
	public void configureName(String deviceName) {

	}

	@Override
	public void configureSensorCalibration(boolean on) {

	}

	@Override
	public void configureSensorConfiguration(byte[] sensorConfiguration) {

	}

	@Override
	public void configureLoggerOnOff(boolean on) {
		this.loggerEnabled = on;
	}

	@Override
	public void configureLoggerIntervalSec(int loggerIntervalsec) {
		this.loggerIntervalSec = loggerIntervalsec;
	}

	@Override
	public void configureLoggerTimeSince1970sec(int timeSince1970) {
		this.loggerTimeSince1970Sec = timeSince1970;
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

	public void configureMQTT(String broker, int port) {

	}

	@Override
	public void rebootDevice() {

	}

	@Override
	public void resetDevice() {

	}

	@Override
	public void requestLog() {

		// Progress reaches 40 after 500 ms, 80 after 1000 ms and 100 after 1500 ms. Processing
		// then starts at 0 and the log task is launched.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				informDelegatesLoggerDataProgress(40);
			}
		}, 500);
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				informDelegatesLoggerDataProgress(80);
			}
		}, 1000);
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				informDelegatesLoggerDataProgress(100);
				informDelegatesLoggerDataProcessing(0);
				new ProcessLogTask ().execute();
			}
		}, 1500);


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

	/**
	 * doInBackground builds the 45000 readings off the main thread. onPostExecute then runs on the
	 * main thread, reports processing 100 and delivers lastSensorLog to the delegates.
	 */
	private class ProcessLogTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params)
		{
			lastSensorLog = new BluSensorLog();
			lastSensorLog.setMeasurements(buildSimLogData());
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			informDelegatesLoggerDataProcessing(100);
			informDelegatesLoggerData(lastSensorLog);
		}

	}


	/**
	 * Builds 45000 readings, 30 minutes apart, oldest first as a sensor's log lists them. The
	 * newest is 30 minutes before now, and the oldest is 937.5 days back (45000 × 30 min).
	 */
	private ArrayList<Measurement> buildSimLogData ()
	{
		int i=0;
		// getLocation may return null. In that case every reading gets the fixed fallback
		// coordinates below.
		Location location = BluSensorPlatformApp.getInstance().getGpsManager().getLocation();
		// Sized to 45000 up front, so adding the entries never regrows the list.
		ArrayList<Measurement> measurements =  new ArrayList<Measurement>(45000);
		Measurement meas;
		long time =  System.currentTimeMillis();

		while (i<45000)
		{
			meas = new Measurement();
			meas.deviceMAC = macAddress;
			meas.deviceName = name;
			meas.sensorType = deviceType;
			meas.value_0 = getRandom(50, 70);
			meas.value_1 = getRandom(15, 25);
			meas.value_2 = getRandom(0, 10);
			if (location!=null)
				meas.setGPSFromDouble(location.getLatitude(), location.getLongitude());
			else
				meas.setGPSFromDouble(47.7228917, 12.9185020);
			// 30*60*1000 is 1,800,000, which fits in an int and is then subtracted from the long
			// time. The loop walks backward, so the list is newest first until it is reversed.
			time = time - 30*60*1000;
			Date date = new Date(time);
			meas.setTimestampFromDate(date);

			measurements.add(meas);
			i++;
		}
		Collections.reverse(measurements);
		return measurements;
	}

	private int getRandom (int minValue, int maxValue) {
		// Both bounds are inclusive: getRandom(50, 80) calls nextInt(31), giving 0 to 30, plus 50
		// yields 50 to 80. If maxValue is less than minValue, the bound is not positive and
		// nextInt throws IllegalArgumentException. A new Random is created on every call.
		return new Random().nextInt((maxValue - minValue) + 1) + minValue;
	}
}
