/*
 * Edits the MQTT host, port, user and password. onCreate fills the fields from the settings
 * manager, and onBackPressed writes them back before closing. The port is kept as an integer and
 * shown as text, so it is the only field parsed on save. The toolbar up button goes through
 * onBackPressed, so both ways out save.
 */
package com.valroren.blusensor.platform.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.settings.IBluSensorSettingsManager;

public class SettingsCloudMQTTActivity extends BluSensorActivity {

	EditText mqttHost;
	EditText mqttPort;
	EditText mqttUser;
	EditText mqttPass;

	/**
	 * called when activity is (re)created
	 *
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_cloud_mqtt);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		IBluSensorSettingsManager settingsMgr = getSettingsManager();

		mqttHost =(EditText) findViewById(R.id.editTextMQTTHost);
		mqttHost.setText(settingsMgr.getCloudMQTT_Host());

		mqttPort =(EditText) findViewById(R.id.editTextMQTTPort);
		// The stored integer port is shown as decimal text, for example 1883 as "1883".
		mqttPort.setText(String.valueOf(settingsMgr.getCloudMQTT_Port()));

		mqttUser =(EditText) findViewById(R.id.editTextMQTTUser);
		mqttUser.setText(settingsMgr.getCloudMQTT_User());

		mqttPass =(EditText) findViewById(R.id.editTextMQTTPass);
		mqttPass.setText(settingsMgr.getCloudMQTT_Pass());

	}

	@Override
	public void onBackPressed() {

		IBluSensorSettingsManager settingsMgr = getSettingsManager();

		settingsMgr.setCloudMQTT_Host(mqttHost.getText().toString());
		try {
			// Integer.valueOf turns "1883" into 1883. An empty string, letters or a value outside
			// int range throw, and are caught below.
			settingsMgr.setCloudMQTT_Port(Integer.valueOf(mqttPort.getText().toString()));
		} catch (NumberFormatException e) {
			// An empty or non-numeric port keeps the stored one.
		}
		settingsMgr.setCloudMQTT_User(mqttUser.getText().toString());
		settingsMgr.setCloudMQTT_Pass(mqttPass.getText().toString());

		// The remaining fields are saved even when the port did not parse.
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
