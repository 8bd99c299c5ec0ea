/*
 * Runs the firmware update screen for one known device, found by the MAC address passed in the
 * launching intent. onCreate registers the screen as a delegate with both the device manager and
 * the device, under the class name, and then triggers the update. State updates arrive through
 * handleDeviceEvent and are applied to the views on the UI thread. The first report that the
 * update is running starts a 120-second countdown on a Handler. The screen moves on to the device
 * list when the countdown ends or the device disconnects, while executeBack cancels the countdown,
 * removes both delegates and returns to the device detail screen.
 */
package com.valroren.blusensor.platform.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.BluSensorLog;
import com.valroren.blusensor.platform.device.IBluSensorDeviceDelegate;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManager;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManagerDelegate;

public class DeviceInfoFirmwareActivity extends BluSensorActivity implements IBluSensorDeviceDelegate, IBluSensorDeviceManagerDelegate {

	/**
	 * Stays null when the intent has no MAC address or the manager does not know it; in that case
	 * no delegates are registered and no update is triggered.
	 */
	private BluSensorDevice fCurrentDevice;
	/**
	 * Seconds left in the countdown, set to 120 when the update starts and decremented once per
	 * timer tick.
	 */
	private int             fCountdownTime;

	private TextView    fFirmwareUpdateStatus;
	private ProgressBar fFirmwareProgress;
	private ImageView   fFirmwareUpdateStatusBackground;
	private ImageView   fFirmwareUpdateImage;
	private TextView    fFirmwareUpdateCountdown;

	private Handler  fTimerHandler;
	private Runnable fTimerRunnable;

	/**
	 * Set when the running state is first seen, so later state updates carrying the same state do
	 * not start a second countdown.
	 */
	private boolean fUpdateAlreadyRunning;

	/**
	 * called when activity is (re)created
	 *
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_info_firmware);
		getSupportActionBar().setTitle("Firmware Update");

		fFirmwareUpdateStatus = (TextView) findViewById(R.id.textViewFirmwareUpdateStatus);
		fFirmwareProgress = (ProgressBar) findViewById(R.id.progressBarFirmwareUpdate);
		fFirmwareUpdateStatusBackground = (ImageView) findViewById(R.id.imageViewFirmwareUpdateBackgroundOverlay);
		fFirmwareUpdateImage = (ImageView) findViewById(R.id.imageViewFirmwareUpdate);
		fFirmwareUpdateCountdown = (TextView) findViewById(R.id.textViewFirmwareUpdateCountdown);

		fUpdateAlreadyRunning = false;

		// Receive Intent which contains the mac address of the device to update
		if (getIntent().hasExtra("macAddress")) {

			String mac = (String) getIntent().getExtras().get("macAddress");

			IBluSensorDeviceManager deviceMgr = getApp().getDeviceManager();

			// May return null for an unknown MAC, which the check below handles.
			fCurrentDevice = deviceMgr.getKnownDevice(mac);

			if (fCurrentDevice != null) {

				fFirmwareUpdateStatus.setText("...");
				fFirmwareUpdateImage.setVisibility(View.INVISIBLE);
				fFirmwareUpdateCountdown.setVisibility(View.INVISIBLE);

				// Both delegates are keyed by the class name, and executeBack removes both under the
				// same key.
				deviceMgr.addDelegate(getClass().getName(), this);
				fCurrentDevice.addDelegate(getClass().getName(), this);

				// Runs after both delegates are registered, so state events caused by the trigger
				// can reach this screen.
				fCurrentDevice.triggerFirmwareUpdate();

			}
		}

	}

	@Override
	public void onBackPressed() {
		executeBack();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			executeBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns to the detail screen of the same device, sliding in from the left. Removing the
	 * manager and device delegates first stops further events reaching this screen.
	 */
	public void executeBack() {
		Intent intent = new Intent(this, DeviceInfoActivity.class);

		// The countdown stops too, so it cannot take the user to the device list later.
		if (fTimerHandler != null) {
			fTimerHandler.removeCallbacks(fTimerRunnable);
		}

		if (fCurrentDevice != null) {
			getApp().getDeviceManager().removeDelegate(getClass().getName());
			fCurrentDevice.removeDelegate(getClass().getName());

			// The MAC address is passed only when a device was found, so the detail screen can
			// show the same device.
			intent.putExtra("macAddress", fCurrentDevice.macAddress);
		}


		startActivity(intent);

		overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
	}

	private BluSensorPlatformApp getApp() {
		return BluSensorPlatformApp.getInstance();
	}

	@Override
	public void deviceManagerReady() {

	}

	@Override
	public void deviceManagerLoaded() {

	}

	@Override
	public void deviceScanFinished() {

	}

	@Override
	public void deviceFound(BluSensorDevice device) {

	}

	@Override
	public void deviceConnecting(BluSensorDevice device) {

	}

	@Override
	public void deviceConnected(BluSensorDevice device) {

	}

	// Device Callbacks

	@Override
	public void handleDeviceEvent(BluSensorDevice device, int event_code) {
		// Other event codes are ignored. View changes are posted with runOnUiThread because views
		// may only be touched on the UI thread.
		if (event_code == DEVICE_EVENT_STATE_UPDATE) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					fFirmwareUpdateStatus.setText(fCurrentDevice.getStatusCodeNLS());

					if (fCurrentDevice.deviceState == BluSensorDevice.STATE_DEVICE_OTA_UPDATE_RUNNING && !fUpdateAlreadyRunning) {
						fUpdateAlreadyRunning = true;
						fFirmwareUpdateImage.setVisibility(View.VISIBLE);

						// 120 seconds is displayed first as "02:00".
						fCountdownTime = 120;
						// Created inside the UI-thread runnable, so the timer ticks run on the
						// main thread beside the view updates.
						fTimerHandler = new Handler();


						// Define the code block to be executed
						fTimerRunnable = new Runnable() {
							@Override
							public void run() {

								// split remaining seconds into minutes and seconds
								int mins = fCountdownTime % 3600 / 60;
								int secs = fCountdownTime % 3600 % 60;

								// The value is decremented after it is formatted, so the last text
								// shown is "00:01". The tick that shows it drops the count to 0
								// and leaves the screen instead of scheduling another tick, so
								// "00:00" is never displayed.
								fCountdownTime--;

								String timeStr = String.format("%02d:%02d", mins, secs);
								fFirmwareUpdateCountdown.setText(timeStr);
								fFirmwareUpdateCountdown.setVisibility(View.VISIBLE);

								if (fCountdownTime > 0) {
									// Repeat this the same runnable code block again (updating the countdown every second)
									fTimerHandler.postDelayed(this, 1000);
								} else {

									fFirmwareUpdateCountdown.setText("");

									executeBackToDeviceList();
								}

							}
						};

						// A delay of 0 shows the first value at once instead of after one second.
						fTimerHandler.postDelayed(fTimerRunnable, 0);


					} else if (fCurrentDevice.deviceState == BluSensorDevice.STATE_DEVICE_OTA_UPDATE_NOT_AVAILABLE) {

						// No update is available: the spinner is hidden and the status background
						// turns red, with no automatic navigation.
						fFirmwareProgress.setVisibility(View.INVISIBLE);
						fFirmwareUpdateStatusBackground.setImageDrawable(ContextCompat.getDrawable(DeviceInfoFirmwareActivity.this, R.drawable.sensor_view_red));
					}

				}
			});
		}


	}

	@Override
	public void deviceSaved(BluSensorDevice device) {

	}

	@Override
	public void deviceUpdated(BluSensorDevice device) {

	}

	@Override
	public void deviceDisconnected(BluSensorDevice device) {

		// Only a disconnect of the device being updated is handled; others are ignored.
		if (device.macAddress.equals(fCurrentDevice.macAddress)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// The countdown is cancelled first, so it cannot also navigate to the device
					// list after this handler does.
					if (fTimerHandler != null) {
						fTimerHandler.removeCallbacks(fTimerRunnable);
					}

					fCountdownTime = 0;
					fFirmwareUpdateCountdown.setText("");

					// A disconnect after the update started is shown as finished: the background
					// turns green, and the screen waits three seconds before going to the device
					// list. Before the update started, it goes to the list at once.
					if (fUpdateAlreadyRunning) {

						fFirmwareProgress.setVisibility(View.INVISIBLE);
						fFirmwareUpdateImage.setVisibility(View.INVISIBLE);
						fFirmwareUpdateStatus.setText(getNLS(R.string.NLS_STATE_DEVICE_OTA_UPDATE_FINISHED));
						fFirmwareUpdateStatusBackground.setImageDrawable(ContextCompat.getDrawable(DeviceInfoFirmwareActivity.this, R.drawable.sensor_view_green));

						(new Handler()).postDelayed(new Runnable() {
							@Override
							public void run() {
								executeBackToDeviceList();
							}
						}, 3000L);

					} else {
						executeBackToDeviceList();
					}


				}
			});
		}
	}

	@Override
	public void deviceRemoved(BluSensorDevice device) {

	}

	@Override
	public void handleDeviceMeasurement(BluSensorDevice device, Measurement measurement) {

	}

	@Override
	public void handleAlarmNotification(BluSensorDevice device, int type, String info) {

	}

	@Override
	public void handleLoggerData(BluSensorDevice device, BluSensorLog dataLog) {

	}

	@Override
	public void handleLoggerDataProgress(BluSensorDevice device, int progress) {

	}

	@Override
	public void handleLoggerDataProcessing(BluSensorDevice device, int code) {

	}

}
