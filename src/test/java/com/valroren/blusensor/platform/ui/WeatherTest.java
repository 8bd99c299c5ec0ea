/*
 * Runs the app under Robolectric against a local web API server and checks how outdoor weather and
 * air-quality readings reach the main screen's header, the two device screens, their map screens
 * and a humidity sensor's airing advice. Setup runs before each test: it fixes the device identity
 * before the lazily loaded application is created, grants location permissions, points both API
 * addresses at the server and places the phone at one position. Positions go through the shadowed
 * location manager and the geocoder held by the app's GPS manager. Answers arrive on Volley's
 * threads and the main looper, so the checks poll through waitFor instead of asserting right after
 * an action.
 */
package com.valroren.blusensor.platform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.android.volley.NetworkDispatcher;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.ui.analytics.AnalyticsAirHumidity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import webapi.WebApiServer;

/**
 * The two virtual devices against the web-API stand-in (stubs/webapi), at a position set through
 * the location manager and the geocoder. The application starts in each test after the device
 * identity is set: an Amazon device has no Play services (the basic GPS manager), an emulator
 * device gets simulated sensors. The plugins' package follows Robolectric's clock, so a reading
 * can grow old.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(instrumentedPackages = "com.valroren.blusensor.platform.device.pluginsvirtual")
public class WeatherTest {

    private BluSensorPlatformApp app;
    private WebApiServer webApi;

    @Before
    public void startTheAppInBonnWithTheWebApiStandIn() throws Exception {
        // The identity has to be set before getApplication, because with lazy loading the
        // application is only created on that call.
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setDevice("generic_x86");
        app = (BluSensorPlatformApp) RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so the location requests made at startup are
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        webApi = new WebApiServer(0);
        // Both the weather and the air-quality address point at the same server, whose recorded
        // request paths count and the request-size checks read.
        app.getSettingsManager().setWeatherAPI_Address(webApi.getAddress());
        app.getSettingsManager().setAirQualityAPI_Address(webApi.getAddress());
        // the station Bonn-Zentrum
        moveTo(50.7340, 7.0990, "Bonn");
    }

    @After
    public void stopTheWebApiStandIn() {
        // Runs after every test, a failing one too, because JUnit always calls @After methods.
        webApi.stop();
    }

    @Test
    public void deviceListHeaderShowsTheOutdoorWeatherAndAirQuality() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView location = main.findViewById(R.id.textViewWeatherLocation);
        TextView airQuality = main.findViewById(R.id.textViewAirQuality);
        // the two devices answer each on its own
        waitFor(() -> location.getText().toString().equals("Bonn, Germany") && !airQuality.getText().toString().equals("..."));
        assertEquals("14.2°C", text(main, R.id.textViewThermometer));
        assertEquals("72%", text(main, R.id.textViewHumidity));
        assertEquals("3UV", text(main, R.id.textViewUV));
        assertEquals("Air quality good", text(main, R.id.textViewAirQuality));
    }

    @Test
    public void headerTapOpensTheWeatherDeviceWithItsValuesInFahrenheitAndTheWeatherMap() {
        // Set before tapHeader builds the activities, so the weather screen shows Fahrenheit from
        // the start and the map URL carries _f units.
        app.getSettingsManager().enableMetricUnits(false);
        DeviceActivityWeather weather = tapHeader(R.id.textViewWeatherLocation, DeviceActivityWeather.class);
        waitFor(() -> text(weather, R.id.textViewSensorValue0).equals("72%"));
        // 14.2°C × 9/5 + 32 = 57.56, shown as 57.6°F; the humidity bar below shows 72, like the
        // 72% label.
        assertEquals("57.6°F", text(weather, R.id.textViewSensorValue1));
        assertEquals("48.6°F", text(weather, R.id.textViewSensorValue2));
        assertEquals("3UV", text(weather, R.id.textViewSensorValue3));
        assertEquals(72f, bar(weather, R.id.progressWeatherHumidity), 0f);
        assertEquals(47f, bar(weather, R.id.progressWeatherTemperature), 0f);
        assertEquals(27f, bar(weather, R.id.progressWeatherUVIndex), 0f);

        // the menu, prepared again, keeps the map
        weather.invalidateOptionsMenu();
        // Runs the queued menu preparation so that the map item's view comes from the rebuilt menu
        // before it is looked up.
        ShadowLooper.idleMainLooper();
        View map = weather.findViewById(R.id.menu_device_weather_map);
        assertEquals(View.VISIBLE, map.getVisibility());
        map.performClick();
        Intent next = shadowOf(weather).getNextStartedActivity();
        assertEquals(AirWeatherMapActivity.class.getName(), next.getComponent().getClassName());
        AirWeatherMapActivity weatherMap = Robolectric.buildActivity(AirWeatherMapActivity.class, next).setup().get();
        // The coordinates appear as 50.734 and 7.099, without the trailing zero of 50.7340, and
        // the space in the place name is encoded as %20.
        assertEquals("https://maps.darksky.net/@temperature,50.734,7.099,12?embed=true&marker=50.734,7.099&defaultField=temperature&defaultUnits=_f&marker-name=Bonn,%20Germany",
                shadowOf((WebView) weatherMap.findViewById(R.id.webViewAirWeather)).getLastLoadedUrl());
    }

    @Test
    public void airQualityLabelTapOpensTheAirQualityDeviceWithItsValuesAndTheAirQualityMap() {
        DeviceActivityWeatherAiq airQuality = tapHeader(R.id.textViewAirQuality, DeviceActivityWeatherAiq.class);
        waitFor(() -> text(airQuality, R.id.textViewSensorValue0).equals("Air quality good"));
        // pm25 before pm10
        assertEquals("42 μg/m³", text(airQuality, R.id.textViewSensorValue1));
        // NO2 has no unit
        assertEquals("21.5 ", text(airQuality, R.id.textViewSensorValue2));
        assertEquals("Air quality station Bonn-Zentrum", text(airQuality, R.id.textViewStatus));
        assertEquals(21f, bar(airQuality, R.id.progressAirQualityIndex), 0f);
        assertEquals(42f, bar(airQuality, R.id.progressAirQualityPM), 0f);
        assertEquals(71f, bar(airQuality, R.id.progressAirQualityNO2), 0f);

        // the menu, prepared again, keeps the map
        airQuality.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        View map = airQuality.findViewById(R.id.menu_device_airquality_map);
        assertEquals(View.VISIBLE, map.getVisibility());
        map.performClick();
        Intent next = shadowOf(airQuality).getNextStartedActivity();
        assertEquals(AirQualityMapActivity.class.getName(), next.getComponent().getClassName());
        AirQualityMapActivity airQualityMap = Robolectric.buildActivity(AirQualityMapActivity.class, next).setup().get();
        // The air-quality map is a local asset page that gets only the position, as query
        // parameters.
        assertEquals("file:///android_asset/aiq.html?lat=50.734&lon=7.099",
                shadowOf((WebView) airQualityMap.findViewById(R.id.webViewAirQuality)).getLastLoadedUrl());
    }

    @Test
    public void moveOverAKilometreOrOldReadingFetchesAgainAndFailedAnswerKeepsTheValues() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> header(main).equals("14.2°C Air quality good"));
        // each device sends its requests through one queue: later requests start no more threads
        long dispatchers = volleyDispatchers();

        // 840 m on, nearer to the station Bonn-Auerberg: no new request while the reading is fresh
        moveTo(50.7400, 7.0918, "Bonn");
        // Taken after the move, so only requests caused by the move or by polling during the next
        // 10 s of looper time would raise it.
        int requests = webApi.getRequests().size();
        // 10 s of looper time covers two of the plugins' 5 s polling rounds.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(requests, webApi.getRequests().size());
        assertEquals("14.2°C Air quality good", header(main));
        // a quarter of an hour later the reading is old
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        // Advancing the clock alone makes the next poll treat the reading as old and fetch for the
        // new position.
        waitFor(() -> header(main).equals("13.6°C Air quality unhealthy"));

        // Cologne, 25 km away; its station measures no pm25
        moveTo(50.9375, 6.9603, "Köln");
        // The 25 km move is past the kilometre threshold, so no clock advance is needed before the
        // new values arrive.
        waitFor(() -> header(main).equals("16.8°C Air quality moderate"));

        // the North Sea, far from every station: both APIs answer without the values
        moveTo(56.0, 3.0, null);
        // a second request from each device means its first answer was handled
        waitFor(() -> count("/forecast/YOUR_DARKSKY_API_KEY/56.000000,3.000000") >= 2 && count("/feed/geo:56.000000;3.000000") >= 2);
        // Lets the handling of those answers finish on the main looper before the header is
        // compared.
        ShadowLooper.idleMainLooper();
        // Answers without values leave the Köln values in place.
        assertEquals("16.8°C Air quality moderate", header(main));
        // With no address from the geocoder, the place label also keeps its previous name.
        assertEquals("Köln, Germany", text(main, R.id.textViewWeatherLocation));
        // Every fetch in this test reused the queues' existing dispatcher threads.
        assertEquals(dispatchers, volleyDispatchers());
    }

    @Test
    public void withoutAPositionNothingIsFetchedUntilTheFirstFix() throws Exception {
        // Clearing the last known position of both providers leaves the app with no position at
        // start.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, null);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // a request would reach the stand-in on Volley's own threads
        Thread.sleep(1000);
        // No request reached the server during 10 s of looper time plus one second of real time.
        assertEquals(0, webApi.getRequests().size());
        // The first simulated position alone starts both fetches.
        moveTo(50.7340, 7.0990, "Bonn");
        waitFor(() -> header(main).equals("14.2°C Air quality good"));
    }

    @Test
    public void airingAdviceOfAHumiditySensorUsesTheWeatherStation() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(main, R.id.textViewWeatherLocation).equals("Bonn, Germany"));

        // past the prompt to switch Bluetooth on, the emulator's scan finds a humidity sensor (model
        // BSP01AIR); the user adds it and opens it
        shadowOf(main).clearNextStartedActivities();
        ListView list = main.findViewById(R.id.listView);
        int position = 0;
        // Walks the list positions until it reaches the entry with this address.
        while (!((BluSensorDevice) list.getItemAtPosition(position)).macAddress.equals("00:00:00:FF:FF:01")) {
            position++;
        }
        // Clicking a device that has not been added yet shows a dialog asking for its name.
        list.performItemClick(null, position, position);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's text field is found by searching its whole view tree.
        editText(add.getWindow().getDecorView()).setText("Living room");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the addition take effect, so that the second click on the same entry opens the
        // device screen instead of the dialog.
        ShadowLooper.idleMainLooper();
        list.performItemClick(null, position, position);
        Intent open = shadowOf(main).getNextStartedActivity();
        DeviceActivity sensor = Robolectric.buildActivity(DeviceActivity.class, open).setup().get();
        // A value ending in % shows that the sensor is delivering humidity readings.
        waitFor(() -> text(sensor, R.id.textViewSensorValue0).endsWith("%"));

        BottomAppBar bar = sensor.findViewById(R.id.bottom_appbar_device);
        assertTrue(bar.getMenu().findItem(R.id.menu_device_analytics).isVisible());
        bar.getMenu().performIdentifierAction(R.id.menu_device_analytics, 0);
        Intent advice = shadowOf(sensor).getNextStartedActivity();
        assertEquals(AnalyticsAirHumidity.class.getName(), advice.getComponent().getClassName());
        // The outdoor place and the Bonn values travel as extras: humidity 72 and temperature
        // 14.2, compared within 0.001 because of float rounding.
        assertEquals("Bonn, Germany", advice.getStringExtra("outdoorWeatherLocation"));
        assertEquals(72f, advice.getFloatExtra("outdoorHum", 0f), 0f);
        assertEquals(14.2f, advice.getFloatExtra("outdoorTemp", 0f), 0.001f);
        AnalyticsAirHumidity airing = Robolectric.buildActivity(AnalyticsAirHumidity.class, advice).setup().get();
        assertEquals("Bonn, Germany", airing.getSupportActionBar().getSubtitle().toString());
        // Building the advice screen shows a dialog straight away.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The position as the location manager reports it, and the geocoder's place for it (none: null). */
    private void moveTo(double latitude, double longitude, String locality) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The simulated position reaches the listeners registered for the GPS provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Address address = new Address(Locale.GERMANY);
        address.setLocality(locality);
        address.setCountryName("Germany");
        // The geocoder is read from the GPS manager's private field, so its shadow answers the
        // app's own lookups; the country is always Germany and only the locality changes.
        Geocoder geocoder = ReflectionHelpers.getField(app.getGpsManager(), "fGeocoder");
        // A null locality makes every lookup return no address at all.
        shadowOf(geocoder).setFromLocation(locality == null ? Collections.<Address>emptyList() : Collections.singletonList(address));
    }

    /**
     * Searches depth-first and returns the first EditText in child order, or null if the tree has
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Counts the recorded requests that start with the given prefix, so a path followed by any
     * query still matches.
     */
    private int count(String request) {
        int n = 0;
        for (String r : webApi.getRequests()) {
            if (r.startsWith(request)) n++;
        }
        return n;
    }

    /** The live network threads of Volley's request queues. */
    private static long volleyDispatchers() {
        // Threads are matched by class and liveness across the whole JVM, so the dispatchers of
        // every queue are counted.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    /** Taps a label of the main screen's header, past the prompt to switch Bluetooth on. */
    private static <T extends Activity> T tapHeader(int label, Class<T> screen) {
        // Builds its own main screen, so each call starts the main activity afresh.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the intent of the Bluetooth prompt, so the next started activity is the one the
        // tap opens.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(label).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // Fails here if the tap opened a different screen.
        assertEquals(screen.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(screen, open).setup().get();
    }

    private static String header(Activity main) {
        // The temperature and the air-quality verdict joined by one space, for example "14.2°C Air
        // quality good".
        return text(main, R.id.textViewThermometer) + " " + text(main, R.id.textViewAirQuality);
    }

    private static String text(Activity activity, int id) {
        // The view with this id must be a TextView, or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static float bar(Activity activity, int id) {
        // The bar's progress as it reports it; the tests compare it with zero tolerance.
        return ((RoundCornerProgressBar) activity.findViewById(id)).getProgress();
    }

    /** Volley answers on its own threads through the main looper; the plugins poll every 5 s. */
    private static void waitFor(BooleanSupplier shown) {
        // At most 500 rounds: 50 s of looper time and at least 10 s of real sleep, about ten of
        // the plugins' polling rounds.
        for (int i = 0; i < 500 && !shown.getAsBoolean(); i++) {
            // Idling advances the looper clock and runs the callbacks that are due; the sleep
            // gives Volley's threads real time to deliver.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        // Checked once more after the loop, so a condition met in the last round still passes.
        assertTrue("not shown in time", shown.getAsBoolean());
    }
}
