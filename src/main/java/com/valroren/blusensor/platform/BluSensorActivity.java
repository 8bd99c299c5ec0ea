package com.valroren.blusensor.platform;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.valroren.blusensor.platform.cloud.iot.IBluSensorIOT;
import com.valroren.blusensor.platform.cloud.live.IBluSensorLIVE;
import com.valroren.blusensor.platform.database.IBluSensorDatabase;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManager;
import com.valroren.blusensor.platform.gps.IBluSensorGpsManager;
import com.valroren.blusensor.platform.mail.IBluSensorMailManager;
import com.valroren.blusensor.platform.notifications.IBluSensorNotificationManager;
import com.valroren.blusensor.platform.permissions.IBluSensorPermissionsManager;
import com.valroren.blusensor.platform.settings.IBluSensorSettingsManager;
import com.valroren.blusensor.platform.ui.MainActivity;

/**
 * IMPORTANT: Define activities with extends of BluSensorActivity
 * instead to extend AppCompatActivity to use
 * the standard features of application
 */
public abstract class BluSensorActivity extends AppCompatActivity
{
    /**
     * Reference Interface of PermissionsManager
     */
    protected IBluSensorPermissionsManager getPermissionsManager()
    {
        // Every accessor here goes through the application singleton, which is set in its onCreate
        // before any activity is created. A manager not built during start-up is created on the
        // first call.
        return BluSensorPlatformApp.getInstance().getPermissionsManager();
    }

    /**
     * Reference Interface of SettingsManager
     */
    protected IBluSensorSettingsManager getSettingsManager()
    {
        return BluSensorPlatformApp.getInstance().getSettingsManager();
    }

    /**
     * Reference Interface of Database
     */
    protected IBluSensorDatabase getDatabase()
    {
        return BluSensorPlatformApp.getInstance().getDatabase();
    }

    /**
     * Reference Interface of GPS
     */
    protected IBluSensorGpsManager getGpsManager()
    {
        return BluSensorPlatformApp.getInstance().getGpsManager();
    }

    /**
     * Reference Interface of MAIL-Manager
     */
    protected IBluSensorMailManager getMailManager()
    {
        return BluSensorPlatformApp.getInstance().getMailManager();
    }

    /**
     * Reference Interface of NotificationsManager
     */
    protected IBluSensorNotificationManager getNotificationManager()
    {
        return BluSensorPlatformApp.getInstance().getNotificationManager();
    }

    /**
     * Reference Interface of Cloud
     */
    protected IBluSensorLIVE getCloudLIVE()
    {
        return BluSensorPlatformApp.getInstance().getCloudLIVE();
    }

    /**
     * Reference Interface of Cloud
     */
    protected IBluSensorIOT getCloudIOT()
    {
        return BluSensorPlatformApp.getInstance().getCloudIOT();
    }

    /**
     * Reference Interface of Device-Manager
     */
    protected IBluSensorDeviceManager getDeviceManager()
    {
        // The device manager is not built at start-up, so the first call from anywhere creates and
        // initializes it on the calling thread.
        return BluSensorPlatformApp.getInstance().getDeviceManager();
    }

    /**
     * Returns national language string according to ID from resources
     */
    protected String getNLS(int nlsId)
    {
        // An id that is not a string resource throws Resources.NotFoundException.
        return BluSensorPlatformApp.getInstance().getNLS(nlsId);
    }

    /**
     * returns true if the application is visible (from lifecycle)
     */
    protected boolean isApplicationVisible()
    {
        return BluSensorPlatformApp.getInstance().isApplicationVisible();
    }

    /**
     * returns true if the application is in foreground (from lifecycle)
     */
    protected boolean isApplicationInForeground()
    {
        return BluSensorPlatformApp.getInstance().isApplicationInForeground();
    }

    /**
     * go back to device list
     */
    public void executeBackToDeviceList()
    {
        // Starts a new MainActivity with no intent flags, and the current activity is not
        // finished.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Must follow startActivity directly so the left-in, right-out transition replaces the
        // default animation.
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }
}
