/*
 * Drives the first-run screens under Robolectric (splash, onboarding pages, location permission,
 * mailing-list registration and the buy screen), building each one directly with
 * Robolectric.buildActivity and checking the activity intent it starts next. The tests share the
 * app's settings manager and read back what each screen stored. Helpers simulate a swipe, click a
 * button found by its text and wait for the mail manager's reply. Intents are read with
 * getNextStartedActivity, which takes each one off the shadow's queue, so successive calls see
 * successive launches in order.
 */
package com.valroren.blusensor.platform.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.settings.IBluSensorSettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Read from the app singleton when the test instance is built; every test writes or checks
     * values through this one manager.
     */
    private final IBluSensorSettingsManager settings = BluSensorPlatformApp.getInstance().getSettingsManager();

    @Test
    public void splashWithStoredEmailOpensTheMainScreen() {
        // With an address already stored, the splash screen goes straight to the main screen
        // instead of the onboarding.
        settings.setMailingListEmail("anna@mail.example");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onboardingShowsFivePagesThenSkipLeadsThroughPermissionsToRegistration() {
        SplashOnboardingActivity onboarding = Robolectric.buildActivity(SplashOnboardingActivity.class).setup().get();
        View root = onboarding.findViewById(R.id.onboardingRootView);
        View skip = onboarding.findViewById(R.id.onboardingContentSkipButton);
        // Four swipes, for pages 2 to 5. The skip button is checked as invisible before each
        // swipe, so it is hidden on pages 1 to 4 and shows only once page 5 is reached.
        for (int page = 2; page <= 5; page++) {
            assertEquals(View.INVISIBLE, skip.getVisibility());
            swipeLeft(root);
        }
        assertEquals(View.VISIBLE, skip.getVisibility());

        // Skipping stores the placeholder support address as the mailing-list e-mail and leads on
        // to the permission screen.
        skip.performClick();
        assertEquals("support@mail.example", settings.getMailingListEmail());
        Intent next = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(SplashPermissionsActivity.class.getName(), next.getComponent().getClassName());

        // The permission screen is built from the very intent the onboarding started, so any
        // extras it carries arrive too.
        SplashPermissionsActivity permissions = Robolectric.buildActivity(SplashPermissionsActivity.class, next).setup().get();
        clickButtonWithText(permissions, "OK");
        // both in one request: a second one would be refused while the first is open
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(permissions).getLastRequestedPermission().requestedPermissions);
        // The permissions are granted before the result is delivered, and the test calls
        // onRequestPermissionsResult itself, with request code 0, so any check of the granted
        // state inside that callback finds them held.
        shadowOf(permissions.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(SplashRegisterActivity.class.getName(), shadowOf(permissions).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withLocationSwitchedOffThePermissionsScreenStaysAndOkOffersTheLocationSettings() {
        // Both permissions are already held, so only the switched-off location providers can keep
        // this screen from moving on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SplashPermissionsActivity permissions = Robolectric.buildActivity(SplashPermissionsActivity.class).setup().get();
        // No activity is started: with both the GPS and the network provider off, the screen stays
        // where it is.
        assertNull(shadowOf(permissions).getNextStartedActivity());
        clickButtonWithText(permissions, "OK");
        assertEquals(permissions.getString(R.string.NLS_NO_LOCATION), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void registrationSubscribesOnceAndRefusesAnInvalidAddress() {
        SplashRegisterActivity register = Robolectric.buildActivity(SplashRegisterActivity.class).setup().get();
        // invalid address: the invalid-e-mail text shows and the screen stays
        register("Anna", "anna-at-mail", register);
        // waitForNextActivity returns only after the progress dialog has closed, so null here
        // means the reply arrived and no screen was started.
        Intent next = waitForNextActivity(register);
        assertNull(next);
        // After the wait, the latest dialog is the result dialog, and its android.R.id.message
        // view holds the error text.
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(register.getString(R.string.NLS_MAIL_RESULT_EMAIL_INVALID), message.getText().toString());
        // A refused address leaves the stored e-mail empty.
        assertEquals("", settings.getMailingListEmail());

        // valid address: subscribed, stored, on to the buy screen
        register("Anna", "anna@mail.example", register);
        // Each register call opens a new progress dialog, and waitForNextActivity picks that one
        // up as the latest dialog.
        assertEquals(SplashBuyActivity.class.getName(), waitForNextActivity(register).getComponent().getClassName());
        assertEquals("anna@mail.example", settings.getMailingListEmail());
        assertEquals("Anna", settings.getMailingListFirstname());

        // the same address again counts as done
        register("Anna", "anna@mail.example", register);
        // Subscribing an address that was already subscribed still leads on to the buy screen.
        assertEquals(SplashBuyActivity.class.getName(), waitForNextActivity(register).getComponent().getClassName());
    }

    @Test
    public void registrationSkipStoresThePlaceholdersAndGoesOnToTheBuyScreen() {
        SplashRegisterActivity register = Robolectric.buildActivity(SplashRegisterActivity.class).setup().get();
        // Skipping stores the placeholder address and first name without any mail-manager round
        // trip, so the next activity is read at once with no wait.
        register.findViewById(R.id.buttonRegisterEmailSkip).performClick();
        assertEquals("support@mail.example", settings.getMailingListEmail());
        assertEquals("blusensor", settings.getMailingListFirstname());
        assertEquals(SplashBuyActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buyScreenStartsTheAppOrOpensTheShop() {
        SplashBuyActivity buy = Robolectric.buildActivity(SplashBuyActivity.class).setup().get();
        // The two launches are read in click order, because each getNextStartedActivity call
        // removes the intent it returns.
        buy.findViewById(R.id.buttonStart).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(buy).getNextStartedActivity().getComponent().getClassName());
        buy.findViewById(R.id.buttonBuy).performClick();
        Intent shop = shadowOf(buy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals(buy.getString(R.string.WEBLINK_BLUSENSOR_SHOP), shop.getDataString());
    }

    /**
     * Fills in both fields and presses the register button. It does not wait, so callers follow it
     * with waitForNextActivity.
     */
    private void register(String name, String email, SplashRegisterActivity register) {
        ((EditText) register.findViewById(R.id.editTextFirstname)).setText(name);
        ((EditText) register.findViewById(R.id.editTextEmail)).setText(email);
        register.findViewById(R.id.buttonRegisterEmail).performClick();
    }

    /** The mail manager answers from its own thread through the main looper. */
    private Intent waitForNextActivity(Activity activity) {
        // Precondition: the latest dialog is the progress dialog the register click opened. If
        // that dialog has already closed, the loop is skipped.
        Dialog progress = ShadowDialog.getLatestDialog();
        // A five-second cap keeps a reply that never comes from hanging the test; when it runs
        // out, the method returns whatever activity is queued, possibly null.
        long end = System.currentTimeMillis() + 5000;
        while (progress.isShowing() && System.currentTimeMillis() < end) {
            // Idling the main looper runs the reply that was posted from the mail manager's
            // thread, and the 10 ms sleep gives that thread time to post it.
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(10);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void swipeLeft(View view) {
        // All three events share the down time t, and their event times advance by 20 ms each.
        long t = SystemClock.uptimeMillis();
        // The finger moves from x 900 through 600 to 300 at a fixed y of 500: a 600-pixel drag to
        // the left in 40 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 600, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 500, 0));
        // Two seconds of main-looper time let the page scroll, and any delayed visibility change,
        // finish before the next check.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static void clickButtonWithText(Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<View>();
        // With FIND_VIEWS_WITH_TEXT the search matches case-insensitively and by containment, so
        // any label containing the text counts. Only the first Button among the matches is
        // clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof android.widget.Button) {
                view.performClick();
                return;
            }
        }
        // Fails the test when no Button carries the text.
        throw new AssertionError("no button " + text);
    }
}
