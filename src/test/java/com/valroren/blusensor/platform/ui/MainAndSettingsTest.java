/*
 * Tests the main screen's navigation drawer, its back behaviour and its recreation, and then the
 * settings screens. Drawer items are selected, and the test checks either the fragment in
 * R.id.fragment or the intent that was started. Settings are read and written through the app's
 * settings manager: switch clicks are checked against the stored values and their effects (unit
 * formatting, GPS log lines). The cloud settings screens go through a shared routine that types
 * into fields and expects the values stored when the screen is closed by back or by the up button.
 * startMain drains the start-up intents first, so every later getNextStartedActivity sees only
 * what the test caused.
 */
package com.valroren.blusensor.platform.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.plugins.SensorPluginAIR;
import com.valroren.blusensor.platform.settings.IBluSensorSettingsManager;
import com.valroren.blusensor.platform.ui.fragment.DeviceListFragment;
import com.valroren.blusensor.platform.ui.fragment.SettingsAppFragment;
import com.valroren.blusensor.platform.ui.fragment.SettingsCloudFragmentLegacy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class MainAndSettingsTest {

    @Test
    public void drawerOpensDeviceListAndSettingsAndTheWebLinksInACustomTab() throws Exception {
        MainActivity main = startMain();
        selectDrawerItem(main, R.id.nav_settings);
        assertTrue(shownFragment(main) instanceof SettingsAppFragment);
        selectDrawerItem(main, R.id.nav_devices);
        assertTrue(shownFragment(main) instanceof DeviceListFragment);

        int[] items = {R.id.nav_help, R.id.nav_shop, R.id.nav_agb, R.id.nav_book, R.id.nav_privacy};
        int[] links = {R.string.WEBLINK_BLUSENSOR_HELP, R.string.WEBLINK_BLUSENSOR_SHOP, R.string.WEBLINK_BLUSENSOR_AGB,
                R.string.WEBLINK_BLUSENSOR_EBOOK, R.string.WEBLINK_BLUSENSOR_APP_PRIVACY};
        // items and links are parallel arrays, and each drawer link must open its matching web
        // address as an ACTION_VIEW intent.
        for (int i = 0; i < items.length; i++) {
            selectDrawerItem(main, items[i]);
            Intent tab = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, tab.getAction());
            assertEquals(main.getString(links[i]), tab.getDataString());
            // CustomTabsIntent puts EXTRA_SESSION on every intent it builds, so this extra tells a
            // Custom Tab apart from a plain browser intent.
            assertTrue("a Custom Tab intent", tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        }
        // the links leave the shown screen as it is
        assertTrue(shownFragment(main) instanceof DeviceListFragment);
    }

    @Test
    public void backClosesTheDrawerThenReturnsToTheDeviceListThenGoesHome() {
        MainActivity main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        selectDrawerItem(main, R.id.nav_settings);
        // Opened without animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        main.onBackPressed();
        // let the close animation run out; Robolectric draws no frames, so run the frame's computeScroll
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(shownFragment(main) instanceof SettingsAppFragment);

        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shownFragment(main) instanceof DeviceListFragment);
        // Back from the settings only swaps the fragment; no activity is started.
        assertNull(shadowOf(main).getNextStartedActivity());

        main.onBackPressed();
        // Back from the device list starts the home screen, and the activity is not finishing.
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }

    @Test
    public void settingsStayShownWhenTheScreenIsRecreated() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        selectDrawerItem(controller.get(), R.id.nav_settings);
        // recreate destroys and rebuilds the activity from its saved state, and the settings
        // fragment has to come back instead of the device list.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(shownFragment(controller.get()) instanceof SettingsAppFragment);
    }

    @Test
    public void metricUnitsSwitchIsStoredAndSwitchesTemperaturesToFahrenheit() throws Exception {
        MainActivity main = startMain();
        selectDrawerItem(main, R.id.nav_settings);
        View screen = shownFragment(main).getView();
        Switch metric = screen.findViewById(R.id.switchMetricUnits);
        Measurement measurement = new Measurement();
        measurement.value_1 = 20.0; // temperature of an AIR sensor, in °C
        SensorPluginAIR air = new SensorPluginAIR();

        // Metric units start out on. After one click, the same plugin formats 20 °C as 20 × 9/5 +
        // 32 = 68.0 °F.
        assertTrue(metric.isChecked());
        assertEquals("20.0°C", air.getMeasurementFormattedString(measurement)[1]);
        metric.performClick();
        assertFalse(settings().isEnabledMetricUnits());
        assertEquals("68.0°F", air.getMeasurementFormattedString(measurement)[1]);

        PackageInfo info = main.getPackageManager().getPackageInfo(main.getPackageName(), 0);
        TextView version = screen.findViewById(R.id.textViewVersion);
        assertEquals("V" + info.versionName + " (" + info.versionCode + ")", version.getText().toString());
    }

    @Test
    public void gpsLoggingSwitchIsStoredAndStartsOrStopsTheGpsManager() {
        // Logging is enabled before the screen starts, so the switch opens checked.
        settings().enableLogGPS(true);
        MainActivity main = startMain();
        selectDrawerItem(main, R.id.nav_settings);
        Switch logGps = shownFragment(main).getView().findViewById(R.id.switchLogGps);
        assertTrue(logGps.isChecked());

        // The log is cleared before each click, so only the lines from that click are checked.
        ShadowLog.reset();
        logGps.performClick();
        assertFalse(settings().isEnabledLogGPS());
        // Turning logging off must log a stop and no start. gpsLogged matches tags that begin with
        // BluSensorGpsManager and messages that are equal.
        assertTrue(gpsLogged("stop GPS") && !gpsLogged("start GPS"));

        ShadowLog.reset();
        logGps.performClick();
        assertTrue(settings().isEnabledLogGPS());
        assertTrue(gpsLogged("start GPS") && !gpsLogged("stop GPS"));
    }

    @Test
    public void ibmCloudScreenShowsTheStoredValuesAndStoresWhatIsTyped() {
        IBluSensorSettingsManager s = settings();
        s.setCloudIBM_OrganizationID("org-1");
        s.setCloudIBM_DeviceTYPE("type-1");
        s.setCloudIBM_DeviceID("device-1");
        s.setCloudIBM_Token("token-1");
        // The arguments run parallel: field ids, stored values and typed values, in the same order
        // that the supplier returns the settings.
        showsStoredAndStoresTypedOnBackAndUp(SettingsCloudIBMActivity.class,
                new int[]{R.id.editTextIBMOrgID, R.id.editTextIBMDeviceType, R.id.editTextIBMDeviceID, R.id.editTextIBMToken},
                new String[]{"org-1", "type-1", "device-1", "token-1"},
                new String[]{"org-2", "type-2", "device-2", "token-2"},
                () -> new String[]{s.getCloudIBM_OrganizationID(), s.getCloudIBM_DeviceTYPE(), s.getCloudIBM_DeviceID(), s.getCloudIBM_Token()});
    }

    @Test
    public void mqttCloudScreenShowsTheStoredValuesAndStoresWhatIsTyped() {
        IBluSensorSettingsManager s = settings();
        s.setCloudMQTT_Host("broker.example");
        s.setCloudMQTT_Port(1884);
        s.setCloudMQTT_User("user-1");
        s.setCloudMQTT_Pass("pass-1");
        // The port is compared as text through String.valueOf, because its field is an EditText.
        showsStoredAndStoresTypedOnBackAndUp(SettingsCloudMQTTActivity.class,
                new int[]{R.id.editTextMQTTHost, R.id.editTextMQTTPort, R.id.editTextMQTTUser, R.id.editTextMQTTPass},
                new String[]{"broker.example", "1884", "user-1", "pass-1"},
                new String[]{"mqtt.example", "8883", "user-2", "pass-2"},
                () -> new String[]{s.getCloudMQTT_Host(), String.valueOf(s.getCloudMQTT_Port()), s.getCloudMQTT_User(), s.getCloudMQTT_Pass()});

        // a cleared port keeps the stored one; the other fields are stored all the same
        SettingsCloudMQTTActivity cleared = Robolectric.buildActivity(SettingsCloudMQTTActivity.class).setup().get();
        // This runs after the shared routine, which ends by restoring the stored values, so 1884
        // is the port on hand.
        type(cleared, new int[]{R.id.editTextMQTTPort, R.id.editTextMQTTPass}, new String[]{"", "pass-3"});
        cleared.onBackPressed();
        assertTrue(cleared.isFinishing());
        assertEquals(1884, s.getCloudMQTT_Port());
        assertEquals("pass-3", s.getCloudMQTT_Pass());
    }

    @Test
    public void legacyCloudSettingsShowTheStoredSwitchesAndTheProviderList() {
        // Provider index 3 is stored, and the spinner's selected position is expected to equal it.
        settings().setCloudAPIProvider(3);
        MainActivity main = startMain();
        // The legacy fragment is placed into the fragment container directly, and commitNow makes
        // its view exist before the checks.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new SettingsCloudFragmentLegacy()).commitNow();
        Fragment fragment = shownFragment(main);
        assertTrue(fragment instanceof SettingsCloudFragmentLegacy);
        View screen = fragment.getView();

        // this build keeps cloud publishing off, so both switches show off and the API controls stay usable
        assertFalse(((Switch) screen.findViewById(R.id.switchCloudBluSensorLive)).isChecked());
        Switch cloudApi = screen.findViewById(R.id.switchCloudAPI);
        assertFalse(cloudApi.isChecked());
        assertTrue(cloudApi.isEnabled());

        Spinner providers = screen.findViewById(R.id.spinnerCloudAPIProvider);
        String[] shown = new String[providers.getCount()];
        for (int i = 0; i < shown.length; i++) shown[i] = (String) providers.getItemAtPosition(i);
        // The spinner lists exactly the cloud's API providers, in their order.
        assertArrayEquals(BluSensorPlatformApp.getInstance().getCloudLIVE().getAPIProvider().toArray(), shown);
        assertEquals(3, providers.getSelectedItemPosition());

        // the stored provider (MQTT) is the one the configure button opens
        ((Button) screen.findViewById(R.id.buttonCloudApiConfigure)).performClick();
        assertEquals(SettingsCloudMQTTActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Works in two rounds, each on a fresh screen. The typed values are stored on back and must
     * show in the next screen, which then types the original values back and closes through the up
     * button. Both ways of closing must finish the screen and store the fields, so the settings
     * end as they began.
     */
    private <A extends Activity> void showsStoredAndStoresTypedOnBackAndUp(Class<A> screenClass, int[] fields,
            String[] stored, String[] typed, Supplier<String[]> readSettings) {
        A screen = Robolectric.buildActivity(screenClass).setup().get();
        assertArrayEquals(stored, texts(screen, fields));
        type(screen, fields, typed);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertArrayEquals(typed, readSettings.get());

        A again = Robolectric.buildActivity(screenClass).setup().get();
        assertArrayEquals(typed, texts(again, fields));
        type(again, fields, stored);
        // clickMenuItem returns whether the home item was handled, and it must be.
        assertTrue(shadowOf(again).clickMenuItem(android.R.id.home));
        assertTrue(again.isFinishing());
        assertArrayEquals(stored, readSettings.get());
    }

    private static String[] texts(Activity screen, int[] fields) {
        String[] texts = new String[fields.length];
        for (int i = 0; i < fields.length; i++) texts[i] = ((EditText) screen.findViewById(fields[i])).getText().toString();
        return texts;
    }

    /**
     * values must be at least as long as fields, one text per field.
     */
    private static void type(Activity screen, int[] fields, String[] values) {
        for (int i = 0; i < fields.length; i++) ((EditText) screen.findViewById(fields[i])).setText(values[i]);
    }

    private static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // drop what start-up asks for (Bluetooth prompt), so only the screen's own intents remain
        while (shadowOf(main).getNextStartedActivity() != null) { }
        return main;
    }

    private static void selectDrawerItem(MainActivity main, int id) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // performIdentifierAction returns false for an item it cannot run, so a wrong id fails
        // here.
        assertTrue(drawer.getMenu().performIdentifierAction(id, 0));
        ShadowLooper.idleMainLooper();
    }

    private static Fragment shownFragment(MainActivity main) {
        // Gives null when no fragment is in the container.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static IBluSensorSettingsManager settings() {
        return BluSensorPlatformApp.getInstance().getSettingsManager();
    }

    private static boolean gpsLogged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Any one item with a matching tag prefix and an exact message is enough.
            if (item.tag.startsWith("BluSensorGpsManager") && message.equals(item.msg)) return true;
        }
        return false;
    }
}
