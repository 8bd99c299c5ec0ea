/*
 * Edits four IBM cloud settings. onCreate fills the fields from the settings manager, and
 * onBackPressed writes all four back, as typed, before closing. The toolbar up button is routed
 * through onBackPressed, so both ways out save the fields.
 */
package com.valroren.blusensor.platform.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.settings.IBluSensorSettingsManager;

public class SettingsCloudIBMActivity extends BluSensorActivity {

	/**
	 * Package-private fields that hold the views, so onBackPressed can read them.
	 */
	EditText ibmOrgID;
	EditText ibmDeviceType;
	EditText ibmDeviceID;
	EditText ibmToken;

	/**
	 * called when activity is (re)created
	 *
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_cloud_ibm);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		IBluSensorSettingsManager settingsMgr = getSettingsManager();

		ibmOrgID =(EditText) findViewById(R.id.editTextIBMOrgID);
		ibmOrgID.setText(settingsMgr.getCloudIBM_OrganizationID());

		ibmDeviceType =(EditText) findViewById(R.id.editTextIBMDeviceType);
		ibmDeviceType.setText(settingsMgr.getCloudIBM_DeviceTYPE());

		ibmDeviceID =(EditText) findViewById(R.id.editTextIBMDeviceID);
		ibmDeviceID.setText(settingsMgr.getCloudIBM_DeviceID());

		ibmToken =(EditText) findViewById(R.id.editTextIBMToken);
		ibmToken.setText(settingsMgr.getCloudIBM_Token());

	}

	@Override
	public void onBackPressed() {

		IBluSensorSettingsManager settingsMgr = getSettingsManager();

		// Values are stored exactly as typed, with no trimming or checks; an empty field stores an
		// empty string.
		settingsMgr.setCloudIBM_Token(ibmToken.getText().toString());
		settingsMgr.setCloudIBM_DeviceID(ibmDeviceID.getText().toString());
		settingsMgr.setCloudIBM_DeviceTYPE(ibmDeviceType.getText().toString());
		settingsMgr.setCloudIBM_OrganizationID(ibmOrgID.getText().toString());


		// Saving happens before this call, so the values are written before the activity finishes.
		super.onBackPressed();

		overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


}
