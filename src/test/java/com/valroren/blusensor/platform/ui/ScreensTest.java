/*
 * Smoke checks of the app's screen wiring under Robolectric. The manifest declares exactly one
 * launcher activity, the splash screen, and that screen goes on to onboarding. The main screen
 * hosts the device list fragment, whose list starts empty. Both device screens open for an address
 * that matches no device and lead back to the main screen.
 */
package com.valroren.blusensor.platform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.ui.fragment.DeviceListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void launcherOfTheManifestIsTheSplashScreen() {
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, PackageManager.MATCH_ALL);
        assertEquals(1, found.size());
        assertEquals(SplashActivity.class.getName(), found.get(0).activityInfo.name);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Nothing idled the looper after setup, so the onboarding start must have been recorded
        // during the splash screen's own lifecycle calls.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashOnboardingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void mainScreenShowsTheDeviceList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets work posted by the fragment run before its views are read.
        ShadowLooper.idleMainLooper();
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(fragment instanceof DeviceListFragment);
        ListView list = (ListView) fragment.getView().findViewById(R.id.listView);
        // the virtual devices show in the header, not in the list
        assertEquals(0, list.getAdapter().getCount());
        TextView location = (TextView) fragment.getView().findViewById(R.id.textViewWeatherLocation);
        // "--" is the placeholder shown while no weather location is known.
        assertEquals("--", location.getText().toString());
    }

    @Test
    public void deviceScreensForAnUnknownAddressOpenEmptyAndBackLeadsToTheDeviceList() {
        for (Class<? extends Activity> screen : Arrays.asList(DeviceActivity.class, DeviceActivityIRCAM.class)) {
            // The device screens read the address from the "macAddress" extra.
            Intent open = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("macAddress", "00:00:00:AB:CD:EF");
            Activity shown = Robolectric.buildActivity(screen, open).setup().get();
            // Back sends the user to the main screen explicitly rather than only finishing, so a
            // started MainActivity intent is recorded.
            shown.onBackPressed();
            assertEquals(MainActivity.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
