package com.valroren.blusensor.platform;

import androidx.fragment.app.Fragment;

import com.valroren.blusensor.platform.cloud.live.IBluSensorLIVE;
import com.valroren.blusensor.platform.database.IBluSensorDatabase;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManager;
import com.valroren.blusensor.platform.gps.IBluSensorGpsManager;
import com.valroren.blusensor.platform.mail.IBluSensorMailManager;
import com.valroren.blusensor.platform.notifications.IBluSensorNotificationManager;
import com.valroren.blusensor.platform.permissions.IBluSensorPermissionsManager;
import com.valroren.blusensor.platform.settings.IBluSensorSettingsManager;

/**
 * IMPORTANT: Define fragments with extends of BluSensorFragment
 * instead to extend Fragment to use
 * the standard features of application
 */
public abstract class BluSensorFragment extends Fragment
{
    /**
     * Reference Interface of PermissionsManager
     */
    protected IBluSensorPermissionsManager getPermissionsManager()
    {
        // These lookups use the application singleton instead of getActivity(), so they return the
        // same shared managers even while the fragment is detached.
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
    protected IBluSensorLIVE getCloud()
    {
        // Returns the LIVE cloud; this class offers no accessor for the IOT cloud.
        return BluSensorPlatformApp.getInstance().getCloudLIVE();
    }

    /**
     * Reference Interface of Device-Manager
     */
    protected IBluSensorDeviceManager getDeviceManager()
    {
        // The first call anywhere in the app creates the device manager, since start-up does not
        // build it.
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
        // Visibility and foreground state are counted over all activities of the app, not just
        // this fragment's host.
        return BluSensorPlatformApp.getInstance().isApplicationVisible();
    }

    /**
     * returns true if the application is in foreground (from lifecycle)
     */
    protected boolean isApplicationInForeground()
    {
        return BluSensorPlatformApp.getInstance().isApplicationInForeground();
    }

}
