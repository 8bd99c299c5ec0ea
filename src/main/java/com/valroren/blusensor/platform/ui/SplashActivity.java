/*
 * Picks the first real screen at app start: MainActivity when a mailing-list email is stored,
 * otherwise the onboarding screen. In both cases the new activity is started and this task's
 * activities are finished, so back does not return to the splash.
 */
package com.valroren.blusensor.platform.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.settings.IBluSensorSettingsManager;

public class SplashActivity extends BluSensorActivity {
	/**
	 * Called when activity is created
	 *
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		IBluSensorSettingsManager settingsMgr = getSettingsManager();

		String email = settingsMgr.getMailingListEmail();

		// A null or empty email both count as not yet onboarded.
		if (email != null && email.length() != 0) {

			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			// Finishes this activity and the ones below it in the task that share its affinity.
			ActivityCompat.finishAffinity(this);
		} else {

			Intent intent = new Intent(this, SplashOnboardingActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			ActivityCompat.finishAffinity(this);

		}
	}

}
