/*
 * Sets the visibility, image and tint of a device's Bluetooth and IoT status icons and the
 * Bluetooth background view, from the device's category and connection flags. Only the BluSensor
 * and SIM categories show icons; all other categories hide all three views. The Bluetooth icon
 * reflects a connected, reachable or unavailable link. For IoT devices, the IoT icon shows a glyph
 * for the reported connectivity state while Bluetooth is available, and otherwise falls back to
 * the cloud shadow's online flag. The single method is static and keeps no state between calls.
 */
package com.valroren.blusensor.platform.ui;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.device.BluSensorDevice;

public class DeviceStatusIconHelper {

	public DeviceStatusIconHelper() {


	}

	/**
	 * Every call resets visibility on each path, because the same views may keep settings from an
	 * earlier call. The two colors tint the Bluetooth icon in its connected and other states.
	 */
	public static void setDeviceStatusIcons(BluSensorDevice device, ImageView iconIOTStatus, ImageView iconBLEStatus, ImageView imageViewBluetoothBackground, int colorReachable, int colorConnected) {

		if(device.deviceCategory == BluSensorDevice.DEVICE_CATEGORY_BLUSENSOR || device.deviceCategory == BluSensorDevice.DEVICE_CATEGORY_SIM) {

			iconIOTStatus.setVisibility(View.INVISIBLE);
			iconBLEStatus.setVisibility(View.VISIBLE);

			imageViewBluetoothBackground.setVisibility(View.VISIBLE);

			// A connected link takes precedence over one that is only reachable.
			if (device.isConnectedBLE) {

				iconBLEStatus.setImageResource(R.drawable.ic_baseline_bluetooth_24);
				iconBLEStatus.setColorFilter(colorConnected);
				// While a connection lasts, later calls find the existing animated background and
				// leave it running. A new animation is installed, tinted and started only when no
				// background is set.
				AnimationDrawable frameAnimation = (AnimationDrawable) iconBLEStatus.getBackground();

				if(frameAnimation == null) {

					iconBLEStatus.setBackgroundResource(R.drawable.ic_baseline_bluetooth_connected_24_animated);


					iconBLEStatus.getBackground().setTint(colorConnected);
					frameAnimation = (AnimationDrawable) iconBLEStatus.getBackground();
					frameAnimation.start();

				}


				imageViewBluetoothBackground.setVisibility(View.VISIBLE);

			} else if (device.isReachableBLE) {

				// Clearing the background removes any connection animation from an earlier call,
				// so the null check above installs a fresh one on the next connect.
				iconBLEStatus.setBackgroundResource(0);
				iconBLEStatus.setImageResource(R.drawable.ic_baseline_bluetooth_24);
				iconBLEStatus.setColorFilter(colorReachable);

				imageViewBluetoothBackground.setVisibility(View.VISIBLE);

			} else {

				iconBLEStatus.setBackgroundResource(0);
				iconBLEStatus.setImageResource(R.drawable.ic_baseline_bluetooth_disabled_24);
				// The disabled glyph reuses the reachable color; the background view keeps the
				// visibility set above.
				iconBLEStatus.setColorFilter(colorReachable);

			}

			if (device.isDeviceIOT()) {

				iconIOTStatus.setVisibility(View.VISIBLE);

				// The connectivity state reported by the device is used only while Bluetooth can
				// reach it.
				if (device.isReachableBLE || device.isConnectedBLE) {

					// connection state codes as reported by the device
					switch (device.deviceStateConnection) {
						// Wi-Fi that is configured or not, but not connected, shows Wi-Fi off;
						// connecting attempts and their errors show a scan glyph, and a connection
						// or time sync shows Wi-Fi on.
						case BluSensorDevice.STATE_CONNECTIVITY_WIFI_NOT_CONFIGURED:
						case BluSensorDevice.STATE_CONNECTIVITY_WIFI_CONFIGURED:

							iconIOTStatus.setImageResource(R.drawable.ic_baseline_wifi_off_24);

							break;

						case BluSensorDevice.STATE_CONNECTIVITY_WIFI_CONNECTING:
						case BluSensorDevice.STATE_CONNECTIVITY_WIFI_CONNECTING_ERROR:
						case BluSensorDevice.STATE_CONNECTIVITY_WIFI_CONNECTING_ERROR_AUTH:
						case BluSensorDevice.STATE_CONNECTIVITY_WIFI_CONNECTING_ERROR_SSID:

							iconIOTStatus.setImageResource(R.drawable.ic_baseline_perm_scan_wifi_24);

							break;

						case BluSensorDevice.STATE_CONNECTIVITY_WIFI_CONNECTED:
						case BluSensorDevice.STATE_CONNECTIVITY_WIFI_TIME_SYNC_RUNNING:
						case BluSensorDevice.STATE_CONNECTIVITY_WIFI_TIME_SYNC_OK:

							iconIOTStatus.setImageResource(R.drawable.ic_baseline_wifi_24);

							break;

						// Disconnected, connecting and error states for both cloud paths show
						// cloud off. Connected or subscribed states show a cloud, or a cloud
						// upload glyph for the MQTT path.
						case BluSensorDevice.STATE_CONNECTIVITY_IOT_BLUSENSOR_DISCONNECTED:
						case BluSensorDevice.STATE_CONNECTIVITY_IOT_BLUSENSOR_CONNECTING:
						case BluSensorDevice.STATE_CONNECTIVITY_IOT_BLUSENSOR_CONNECTING_ERROR:
						case BluSensorDevice.STATE_CONNECTIVITY_IOT_BLUSENSOR_SUBSCRIBE_ERROR:

							iconIOTStatus.setImageResource(R.drawable.ic_baseline_cloud_off_24);

							break;

						case BluSensorDevice.STATE_CONNECTIVITY_IOT_BLUSENSOR_CONNECTED:
						case BluSensorDevice.STATE_CONNECTIVITY_IOT_BLUSENSOR_SUBSCRIBED:

							iconIOTStatus.setImageResource(R.drawable.ic_baseline_cloud_24);

							break;

						case BluSensorDevice.STATE_CONNECTIVITY_IOT_MQTT_DISCONNECTED:
						case BluSensorDevice.STATE_CONNECTIVITY_IOT_MQTT_CONNECTING:
						case BluSensorDevice.STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR:
						case BluSensorDevice.STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_NETWORK:
						case BluSensorDevice.STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_ID_REJECTED:
						case BluSensorDevice.STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_BAD_USERNAME:
						case BluSensorDevice.STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_NOT_AUTHORIZED:
						case BluSensorDevice.STATE_CONNECTIVITY_IOT_MQTT_CONNECTING_ERROR_TLS:

							iconIOTStatus.setImageResource(R.drawable.ic_baseline_cloud_off_24);

							break;

						case BluSensorDevice.STATE_CONNECTIVITY_IOT_MQTT_CONNECTED:
						case BluSensorDevice.STATE_CONNECTIVITY_IOT_MQTT_SUBSCRIBED:

							iconIOTStatus.setImageResource(R.drawable.ic_baseline_cloud_upload_24);

							break;

						// IFTTT and HomeKit errors get their own glyphs.
						case BluSensorDevice.STATE_CONNECTIVITY_IFTTT_CONNECTING_ERROR:
						case BluSensorDevice.STATE_CONNECTIVITY_IFTTT_CONNECTING_ERROR_NETWORK:
						case BluSensorDevice.STATE_CONNECTIVITY_IFTTT_CONNECTING_ERROR_SEND:
						case BluSensorDevice.STATE_CONNECTIVITY_IFTTT_CONNECTING_ERROR_KEY:
							iconIOTStatus.setImageResource(R.drawable.ic_baseline_speaker_notes_off_24);

							break;

						case BluSensorDevice.STATE_CONNECTIVITY_HOMEKIT_ERROR:
						case BluSensorDevice.STATE_CONNECTIVITY_HOMEKIT_ERROR_SW_UUID:
						case BluSensorDevice.STATE_CONNECTIVITY_HOMEKIT_ERROR_SW_TOKEN:
						case BluSensorDevice.STATE_CONNECTIVITY_HOMEKIT_ERROR_SW_AUTH:

							iconIOTStatus.setImageResource(R.drawable.ic_baseline_warning_24);

							break;
						// An unknown state, or any code not listed above, hides the IoT icon.
						case BluSensorDevice.STATE_CONNECTIVITY_UNKOWN:
						default:

							iconIOTStatus.setVisibility(View.INVISIBLE);

							break;
					}

				} else {

					// Without Bluetooth, the cloud icon appears only when the device is reachable
					// over IoT and its shadow reports online; otherwise it is hidden.
					if (device.isReachableIOT) {

						if(device.iotShadowDevice.online) {
							iconIOTStatus.setImageResource(R.drawable.ic_baseline_cloud_24);
						} else {

							iconIOTStatus.setVisibility(View.INVISIBLE);
						}

					} else {

						iconIOTStatus.setVisibility(View.INVISIBLE);

					}

				}

			}


		} else if(device.deviceCategory == BluSensorDevice.DEVICE_CATEGORY_VIRTUAL) {

			// Virtual devices hide all three views, the same as unlisted categories.
			iconIOTStatus.setVisibility(View.INVISIBLE);
			iconBLEStatus.setVisibility(View.INVISIBLE);
			imageViewBluetoothBackground.setVisibility(View.INVISIBLE);

		} else {

			iconIOTStatus.setVisibility(View.INVISIBLE);
			iconBLEStatus.setVisibility(View.INVISIBLE);
			imageViewBluetoothBackground.setVisibility(View.INVISIBLE);

		}

	}
}
