package com.valroren.blusensor.platform.tools;

import android.os.Build;

/**
 * Facts about the phone the app runs on.
 */
public class DeviceModelTools {

	// Phone models known for Bluetooth LE trouble while Wi-Fi is on
	private static final String[] MODELS_BLE_WIFI_ISSUE = {"Nexus 5", "Nexus 7", "GT-I9300", "GT-I9505"};

	/**
	 * Manufacturer and model, e.g. "Google Pixel 4"
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model != null && manufacturer != null && model.startsWith(manufacturer)) {
			return model;
		}
		return manufacturer + " " + model;
	}

	/**
	 * Amazon's Fire tablets have no Google Play services.
	 */
	public static boolean isRunningOnKindleFire() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isDeviceWithBleWifiIssue() {
		for (String model : MODELS_BLE_WIFI_ISSUE) {
			if (model.equals(Build.MODEL)) return true;
		}
		return false;
	}
}
