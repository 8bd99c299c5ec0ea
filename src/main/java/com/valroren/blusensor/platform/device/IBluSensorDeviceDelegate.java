/*
 * Callback contract through which a BluSensorDevice reports events, downloaded logger data,
 * progress percentages, live measurements and alarm notifications to a listener.
 */
package com.valroren.blusensor.platform.device;

import com.valroren.blusensor.platform.database.Measurement;

public interface IBluSensorDeviceDelegate
{
	/**
	 * build in events
	 */	
	public static final int DEVICE_EVENT_READY 		 = 1;
	/**
	 * Event codes passed as the event argument of handleDeviceEvent.
	 */
	public static final int DEVICE_EVENT_BATTERY	 = 2;
	public static final int DEVICE_EVENT_HOMEKIT_MODE= 3;
	public static final int DEVICE_EVENT_STATE_UPDATE = 4;
			
	/**
	 * device delegates
	 * @param device
	 * @param event
	 */
	public void handleDeviceEvent(BluSensorDevice device, int event);
	public void handleLoggerData(BluSensorDevice device, BluSensorLog log);
	/**
	 * Both progress callbacks take a percentage in procent.
	 */
	public void handleLoggerDataProcessing(BluSensorDevice device, int procent);
	public void handleLoggerDataProgress(BluSensorDevice device, int procent);	
	public void handleDeviceMeasurement(BluSensorDevice device, Measurement m);
	public void handleAlarmNotification(BluSensorDevice device, int alarmType, String image);
}
