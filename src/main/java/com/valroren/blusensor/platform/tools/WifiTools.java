package com.valroren.blusensor.platform.tools;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi state of the phone.
 */
public class WifiTools {

	private static final String TAG = "WifiTools";

	/**
	 * Android reports this when there is no connection or the SSID may not be read.
	 */
	private static final String UNKNOWN_SSID = "<unknown ssid>";

	/**
	 * The SSID of the Wi-Fi the phone is connected to, without the quotes Android puts around it,
	 * or null when there is none.
	 */
	public static String getCurrentWifiSSID(Context context) {
		String ssid = null;
		try {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null) {
					ssid = wifiInfo.getSSID();
				}
			}
		} catch (SecurityException e) {
			LogTools.w(TAG, "Wi-Fi state not readable: " + e.getMessage());
		}

		// SSIDs that decode as UTF-8 come quoted, e.g. "\"Home\"" gives "Home".
		if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		if (ssid == null || ssid.length() == 0 || UNKNOWN_SSID.equals(ssid)) {
			return null;
		}
		return ssid;
	}
}
