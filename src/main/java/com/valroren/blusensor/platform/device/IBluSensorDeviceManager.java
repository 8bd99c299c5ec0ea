/*
 * Contract for scanning, tracking known and unknown devices, saving and removing them, and
 * notifying delegates registered under a signature string.
 */
package com.valroren.blusensor.platform.device;

import android.content.Context;

import java.util.ArrayList;

public interface IBluSensorDeviceManager
{   
	public boolean isRunningOnEmulator();
	public void initDeviceManager(Context c);
	
	/**
	 * ms is the scan duration in milliseconds.
	 */
	public int scanForDevices(int ms);
	
	public void cancelScan();
	
	public boolean isReady();
	
	public boolean isBluetoothEnabled();
	
	public void addDelegate(String sig, IBluSensorDeviceManagerDelegate delegate);
	
	/**
	 * Takes the same sig string used in addDelegate.
	 */
	public void removeDelegate(String sig);

	public void updateDevice(BluSensorDevice device);
	
	public void saveDevice(BluSensorDevice device);
	
	public void removeDevice(BluSensorDevice device);
	
	public ArrayList<BluSensorDevice> getKnownDevices();
	
	public BluSensorDevice getKnownDevice(String macAddress);	
	
	public ArrayList<BluSensorDevice> getUnkownDevices();
	
	public ArrayList<BluSensorDevice> getKnownDevicesBLE();

	/**
	 * These three are void, so callers report connection changes to the manager rather than query
	 * it.
	 */
	public void isConnectingDevice(BluSensorDevice device);
	
	public void didConnectDevice(BluSensorDevice device);
	
	public void didDisconnectDevice(BluSensorDevice device);
}
