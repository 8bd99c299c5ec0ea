package com.valroren.blusensor.platform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomappbar.BottomAppBar;

import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.IBluSensorDatabase;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import blesensor.BleSensorStandIn;

/**
 * The app with Bluetooth LE sensors, played by the stand-in in stubs/blesensor, driven through the
 * app's screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class BleSensorTest {

    private static final String MAC = "C4:4F:33:5A:10:01";

    private final IBluSensorDatabase db = BluSensorPlatformApp.getInstance().getDatabase();
    private ActivityController<MainActivity> mainController;

    @Before
    public void phoneWithBluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void scanFindsTheSensorWhichCanBeAddedAndRemoved() throws Exception {
        BleSensorStandIn sensor = new BleSensorStandIn(MAC, 1, 9, "BSP02AIR-0001");
        sensor.switchOn();
        ListView list = deviceList(startMain());
        waitFor(() -> list.getAdapter().getCount() == 1);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals(text(R.string.NLS_DEVICE_UNKOWN), text(row, R.id.textViewDeviceName));
        assertEquals(R.drawable.ic_icon_drop, shadowOf(((ImageView) row.findViewById(R.id.imageViewSensorType)).getDrawable()).getCreatedFromResId());
        assertEquals("45.0% 21.5°C", text(row, R.id.textViewSensorValues));
        // model 9 has Wi-Fi: its connection icon shows
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewConnection1).getVisibility());

        list.performItemClick(row, 0, 0);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        find(add.getWindow().getDecorView(), EditText.class).setText("Kitchen");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Kitchen", db.findDeviceForAddress(MAC).name);
        assertEquals("Kitchen", text(list.getAdapter().getView(0, null, list), R.id.textViewDeviceName));

        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(db.findDeviceForAddress(MAC));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void openedSensorIsReadUntilReadyAndItsLiveValuesShowWithUnits() throws Exception {
        BleSensorStandIn sensor = new BleSensorStandIn(MAC, 1, 9, "BSP02AIR-0001");
        sensor.switchOn();
        DeviceActivity screen = addAndOpen(sensor, "Kitchen");
        waitFor(() -> text(screen, R.id.textViewSensorValue1).equals("21.5°C"));
        assertEquals(text(R.string.NLS_HUMIDITY), text(screen, R.id.textViewSensorName0));
        assertEquals("45.0%", text(screen, R.id.textViewSensorValue0));

        // the reads queued on connection ran: what the sensor holds is now the app's
        BluSensorDevice device = BluSensorPlatformApp.getInstance().getDeviceManager().getKnownDevice(MAC);
        assertTrue(device.isReadyBLE);
        assertEquals("BSP02AIR-0001", device.serialnr);
        assertEquals("BSP02AIR", device.model);
        assertEquals("1.0.0", device.firmwareVersion);
        // the sensor had no name, so the app gave it the one the user chose
        assertEquals("Kitchen", sensor.text("32ec"));

        sensor.temperature = 23.4;
        waitFor(() -> text(screen, R.id.textViewSensorValue1).equals("23.4°C"));
    }

    @Test
    public void loggerDownloadGoesIntoSQLiteInTheOrderTheSensorLogged() throws Exception {
        BleSensorStandIn sensor = new BleSensorStandIn(MAC, 13, 8, "BSP01TEMP-0001");
        sensor.switchOn();
        // a cold room warms by a degree a minute; the sensor logs each minute into its ring buffer
        for (int minute = 0; minute < 12; minute++) {
            sensor.temperature = 4 + minute;
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        }
        DeviceActivity screen = addAndOpen(sensor, "Cold room");
        Menu menu = ((BottomAppBar) screen.findViewById(R.id.bottom_appbar_device)).getMenu();
        waitFor(() -> menu.findItem(R.id.menu_device_action).isEnabled());
        menu.performIdentifierAction(R.id.menu_device_action, 0);

        waitFor(() -> db.findByMAC(MAC).size() == BleSensorStandIn.FLASH_RECORDS);
        List<Measurement> rows = db.findByMAC(MAC);
        List<Double> logged = sensor.loggedTemperatures();
        assertEquals(Arrays.asList(8.0, 9.0, 10.0, 11.0, 12.0, 13.0, 14.0, 15.0), logged);
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(logged.get(i), rows.get(i).value_0, 0.001);
            if (i > 0)
                assertEquals(60000, rows.get(i).getTimestamp().getTime() - rows.get(i - 1).getTimestamp().getTime());
        }
    }

    // H E L P E R S -------------------------------------------------------------------------------

    private MainActivity startMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return mainController.get();
    }

    /**
     * Finds the sensor in the device list, adds it under the name and opens it.
     */
    private DeviceActivity addAndOpen(BleSensorStandIn sensor, String name) throws Exception {
        MainActivity main = startMain();
        ListView list = deviceList(main);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        find(add.getWindow().getDecorView(), EditText.class).setText(name);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return (DeviceActivity) next(main);
    }

    /**
     * Shows the screen that the activity started, which hides the activity.
     */
    private Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity to = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        shadowOf(from).getNextStartedActivity();
        if (from == mainController.get())
            mainController.pause().stop();
        ShadowLooper.idleMainLooper();
        return to;
    }

    private static ListView deviceList(MainActivity main) {
        return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView().findViewById(R.id.listView);
    }

    /**
     * Runs the main looper, its clock included, until the condition holds; the GATT command queue
     * works on its own thread meanwhile.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean())
                return;
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue("waited in vain", condition.getAsBoolean());
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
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
