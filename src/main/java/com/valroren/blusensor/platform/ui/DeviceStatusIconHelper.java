package com.valroren.blusensor.platform.ui;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.device.BluSensorDevice;

/**
 * Sets the BLE and IOT status icons for a device. Only categories 1 and 3 show icons; every other
 * category hides all three views.
 */
public class DeviceStatusIconHelper {

	public DeviceStatusIconHelper() {


	}

	public static void setDeviceStatusIcons(BluSensorDevice device, ImageView iconIOTStatus, ImageView iconBLEStatus, ImageView imageViewBluetoothBackground, int colorReachable, int colorConnected) {

		if(device.deviceCategory == 3 || device.deviceCategory == 1) {

			iconIOTStatus.setVisibility(View.INVISIBLE);
			iconBLEStatus.setVisibility(View.VISIBLE);

			imageViewBluetoothBackground.setVisibility(View.VISIBLE);

			// Only the connected state shows the animated background. The other states clear it
			// with resource 0, so the next connect starts the animation fresh.
			if (device.isConnectedBLE) {

				iconBLEStatus.setImageResource(R.drawable.ic_baseline_bluetooth_24);
				iconBLEStatus.setColorFilter(colorConnected);
				AnimationDrawable frameAnimation = null;
				frameAnimation = (AnimationDrawable) iconBLEStatus.getBackground();

				// The animation is set up only while no background exists, so repeated refreshes
				// while connected do not restart it.
				if(frameAnimation == null) {

					iconBLEStatus.setBackgroundResource(R.drawable.ic_baseline_bluetooth_connected_24_animated);


					iconBLEStatus.getBackground().setTint(colorConnected);
					frameAnimation = (AnimationDrawable) iconBLEStatus.getBackground();
					frameAnimation.start();

				}


				imageViewBluetoothBackground.setVisibility(View.VISIBLE);

			} else if (device.isReachableBLE) {

				iconBLEStatus.setBackgroundResource(0);
				iconBLEStatus.setImageResource(R.drawable.ic_baseline_bluetooth_24);
				iconBLEStatus.setColorFilter(colorReachable);

				imageViewBluetoothBackground.setVisibility(View.VISIBLE);

			} else {

				iconBLEStatus.setBackgroundResource(0);
				iconBLEStatus.setImageResource(R.drawable.ic_baseline_bluetooth_disabled_24);
				iconBLEStatus.setColorFilter(colorReachable);

			}

			// For devices that are not IOT, the IOT icon stays hidden as set above.
			if (device.isDeviceIOT()) {

				iconIOTStatus.setVisibility(View.VISIBLE);

				// While BLE is reachable or connected, the icon follows the connection state
				// reported by the device. Otherwise it follows the online flag of iotShadowDevice.
				if (device.isReachableBLE || device.isConnectedBLE) {

					// connection state codes as reported by the device
					switch (device.deviceStateConnection) {
						case 1:
						case 2:

							iconIOTStatus.setImageResource(R.drawable.ic_baseline_wifi_off_24);

							break;

						case 3:
						case 4:
						case 5:
						case 6:

							iconIOTStatus.setImageResource(R.drawable.ic_baseline_perm_scan_wifi_24);

							break;

						case 7:
						case 8:
						case 10:

							iconIOTStatus.setImageResource(R.drawable.ic_baseline_wifi_24);

							break;

						case 20:
						case 21:
						case 22:
						case 25:

							iconIOTStatus.setImageResource(R.drawable.ic_baseline_cloud_off_24);

							break;

						case 23:
						case 24:

							iconIOTStatus.setImageResource(R.drawable.ic_baseline_cloud_24);

							break;

						case 41:
						case 42:
						case 43:
						case 44:
						case 45:
						case 46:
						case 47:
						case 48:

							iconIOTStatus.setImageResource(R.drawable.ic_baseline_cloud_off_24);

							break;

						case 49:
						case 50:

							iconIOTStatus.setImageResource(R.drawable.ic_baseline_cloud_upload_24);

							break;

						case 60:
						case 61:
						case 62:
						case 63:
							iconIOTStatus.setImageResource(R.drawable.ic_baseline_speaker_notes_off_24);

							break;

						case 80:
						case 81:
						case 82:
						case 83:

							iconIOTStatus.setImageResource(R.drawable.ic_baseline_warning_24);

							break;
						// Code 0 and any unlisted code hide the icon, and the previous image stays
						// set on the view.
						case 0:
						default:

							iconIOTStatus.setVisibility(View.INVISIBLE);

							break;
					}

				} else {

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


		} else if(device.deviceCategory == 4) {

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
