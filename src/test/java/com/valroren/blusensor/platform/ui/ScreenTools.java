/*
 * Gives the app's UI tests a way to drive Robolectric screens. Front holds the controller of the
 * one resumed activity and hands the front to each newly started screen: it pauses the old one,
 * sets up the new one, then stops the old one and destroys it if it finished. waitFor alternates
 * main-looper idling with short real sleeps so work on other threads can progress, and fails the
 * test after a bounded number of rounds. The text, find and press helpers read views, strings and
 * dialogs; only press idles the looper itself.
 */
package com.valroren.blusensor.platform.ui;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valroren.blusensor.platform.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the Bluetooth and IoT tests do on the screens: wait, read, find, press.
 */
final class ScreenTools {

    private ScreenTools() {
    }

    /**
     * The screen in front, the only one resumed.
     */
    static final class Front {

        /**
         * Controller of the resumed screen; it is null until startMain runs, so next and start
         * need startMain first.
         */
        ActivityController<? extends Activity> controller;

        MainActivity startMain() {
            // setup runs create, start and resume; the idle that follows lets work posted during
            // them run before the activity is returned.
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            ShadowLooper.idleMainLooper();
            return (MainActivity) controller.get();
        }

        /**
         * Brings the screen last started to the front; the one in front goes behind it, or away
         * if it finished.
         */
        Activity next(Activity from) throws Exception {
            // getNextStartedActivity takes the intent off the shadow's queue, so each recorded
            // start can be followed only once.
            return start(shadowOf(from).getNextStartedActivity());
        }

        Activity start(Intent intent) throws Exception {
            // The old screen pauses before the new one is created, in the same order as on a
            // device.
            ActivityController<? extends Activity> behind = controller.pause();
            // The intent needs an explicit component; asSubclass throws ClassCastException if the
            // named class is not an Activity.
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            // The old screen stops only after the new one is set up. It is destroyed only if it
            // called finish; otherwise it stays behind but is kept in no field.
            behind.stop();
            if (behind.get().isFinishing())
                behind.destroy();
            ShadowLooper.idleMainLooper();
            return controller.get();
        }
    }

    static ListView deviceList(MainActivity main) {
        return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView().findViewById(R.id.listView);
    }

    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the main looper, its clock included, until the condition holds; Volley and the GATT
     * command queue work on their own threads meanwhile.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds, each moving the looper clock by 100 ms and sleeping 5 ms of real
        // time: up to 60 s of looper time.
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean())
                return;
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        // A last check after the final round, so a timeout fails with a message instead of
        // returning silently.
        assertTrue("waited in vain", condition.getAsBoolean());
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first and pre-order, the root included; returns the first view of the type, or null
     * when none matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
