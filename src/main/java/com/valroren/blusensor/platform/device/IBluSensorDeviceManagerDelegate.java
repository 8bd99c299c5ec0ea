/*
 * Listener for device manager loading and readiness, scan results, saves, removals, updates and
 * connection changes, registered through IBluSensorDeviceManager.addDelegate.
 */
package com.valroren.blusensor.platform.device;

public interface IBluSensorDeviceManagerDelegate
{	
	public void deviceManagerLoaded();
		
	public void deviceFound(BluSensorDevice device);
	
	public void deviceScanFinished();

	public void deviceSaved(BluSensorDevice device);
	
	public void deviceRemoved(BluSensorDevice device);
	
	public void deviceUpdated(BluSensorDevice device);
	
	public void deviceConnecting(BluSensorDevice device);
	
	public void deviceConnected(BluSensorDevice device);
	
	public void deviceDisconnected(BluSensorDevice device);
	
	public void deviceManagerReady();
}
