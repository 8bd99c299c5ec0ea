package com.valroren.blusensor.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.valroren.blusensor.platform.cloud.iot.BluSensorIOT;
import com.valroren.blusensor.platform.cloud.iot.IBluSensorIOT;
import com.valroren.blusensor.platform.cloud.live.BluSensorLIVE;
import com.valroren.blusensor.platform.cloud.live.IBluSensorLIVE;
import com.valroren.blusensor.platform.database.BluSensorDatabase;
import com.valroren.blusensor.platform.database.IBluSensorDatabase;
import com.valroren.blusensor.platform.device.BluSensorDeviceManager;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManager;
import com.valroren.blusensor.platform.gps.BluSensorGpsManager;
import com.valroren.blusensor.platform.gps.BluSensorGpsManagerBasic;
import com.valroren.blusensor.platform.gps.IBluSensorGpsManager;
import com.valroren.blusensor.platform.mail.BluSensorMailManager;
import com.valroren.blusensor.platform.mail.IBluSensorMailManager;
import com.valroren.blusensor.platform.notifications.BluSensorNotificationManager;
import com.valroren.blusensor.platform.notifications.IBluSensorNotificationManager;
import com.valroren.blusensor.platform.permissions.BluSensorPermissionsManager;
import com.valroren.blusensor.platform.permissions.IBluSensorPermissionsManager;
import com.valroren.blusensor.platform.settings.BluSensorSettingsManager;
import com.valroren.blusensor.platform.settings.IBluSensorSettingsManager;
import com.valroren.blusensor.platform.tools.DeviceModelTools;
import com.valroren.blusensor.platform.tools.LogTools;

/**
 * Global Blu-Sensor application
 */
public final class BluSensorPlatformApp extends Application implements Application.ActivityLifecycleCallbacks
{
    // Development mode
    public static boolean DEVELOPMENT_MODE = false;

    // Android tag for debugging
    private final static String TAG = "BluSensorPlatformApp";

    // Sigleton for Application
    private static BluSensorPlatformApp sInstance;

    // Permission-Manager
    private IBluSensorPermissionsManager sPermissionManager;

    // Settings-Manager
    private IBluSensorSettingsManager sSettingsManager;

    // Database
    private IBluSensorDatabase sDatabase;

    // GPS
    private IBluSensorGpsManager sGpsManager;

    // MailManager singleton
    private IBluSensorMailManager sMailManager;

    // NotificationManager
    private IBluSensorNotificationManager sNotificationManager;

    // Cloud
    private IBluSensorLIVE sCloudLIVE;

    // Cloud IOT
    private IBluSensorIOT sCloudIOT;

    // Device-Manager
    private IBluSensorDeviceManager sDeviceManager;

    /**
     * Lifecycle counters summed over all activities. App state comes only from comparing a pair,
     * never from a single flag.
     */
    private int resumed;
    private int paused;
    private int started;
    private int stopped;

    /**
     * Null until onCreate runs. Every manager accessor in BluSensorActivity and BluSensorFragment
     * depends on it.
     */
    public static BluSensorPlatformApp getInstance()
    {
        return sInstance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before init so getInstance() is already non-null while the managers are being built.
        sInstance = this;
        initBluSensorApp();
    }

    /**
     * Init global components of application
     */
    private void initBluSensorApp()
    {
        // Order matters. Settings are created before GPS because getGpsManager reads the
        // sSettingsManager field directly. The device manager is left out and is built on first
        // use. Callbacks are registered here, before any activity exists, so the counters miss no
        // event.
        LogTools.i(TAG, "init ...");

        // Device model information
        LogTools.i(TAG, "init " + "MODEL=" + DeviceModelTools.getDeviceName());

        // register lifecycle for application
        this.registerActivityLifecycleCallbacks(this);

        // 1. Set-up manager of user permissions
        getPermissionsManager();

        // 2. Setup preferences
        getSettingsManager();

        // 3. Database
        getDatabase();

        // 4. GPS Manager
        getGpsManager();

        // 5. Mail manager
        getMailManager();

        // 6. Notification manager
        getNotificationManager();

        // 7. Cloud LIVE
        getCloudLIVE();

        // 8. Cloud IOT
        getCloudIOT();

        LogTools.i(TAG, "init...DONE");
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        LogTools.i(TAG, "terminated");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {

    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        resumed++;
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        paused++;
        // Logged after the increment, so it reports the state this pause leaves behind.
        LogTools.w(TAG, "application is in foreground: " + (resumed > paused));
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        stopped++;
        // Going from activity A to B gives started=2 before A's stop makes stopped=1, so
        // visibility stays true across the switch. Leaving the app brings both counts level.
        LogTools.w(TAG, "application is visible: " + (started > stopped));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    /**
     * returns true if the application is visible (from lifecycle)
     */
    public boolean isApplicationVisible()
    {
        // True while more activities have started than stopped, e.g. started=3, stopped=2.
        return started > stopped;
    }

    /**
     * returns true if the application is in foreground (from lifecycle)
     */
    public boolean isApplicationInForeground()
    {
        // True while resumes outnumber pauses, e.g. resumed=4, paused=3.
        return resumed > paused;
    }


    /**
     * Reference Interface of Device-Manager
     */
    public IBluSensorDeviceManager getDeviceManager()
    {
        // make lazy initialization of Device-Manager
        if (sDeviceManager == null)
        {
            sDeviceManager = new BluSensorDeviceManager();
            // Runs only once, on the call that creates the instance.
            sDeviceManager.initDeviceManager(getApplicationContext());
        }
        return sDeviceManager;
    }

    /**
     * Reference Interface of Permission-Manager
     */
    public IBluSensorPermissionsManager getPermissionsManager()
    {
        // Singleton pattern of global Permission-Manager
        if (sPermissionManager == null)
        {
            // Unlike the other managers, this one gets no context and no init call.
            sPermissionManager = new BluSensorPermissionsManager();
        }
        return sPermissionManager;
    }

    /**
     * Reference Interface of Settings-Manager
     */
    public IBluSensorSettingsManager getSettingsManager()
    {
        // make lazy initialization of Settings-Manager
        if (sSettingsManager == null)
        {
            sSettingsManager = new BluSensorSettingsManager();
            sSettingsManager.initSettingsManager(getApplicationContext());
        }
        return sSettingsManager;
    }

    /**
     * Reference Interface of Database
     */
    public IBluSensorDatabase getDatabase()
    {
        // make lazy initialization of Database
        if (sDatabase == null)
        {
            sDatabase = new BluSensorDatabase(getApplicationContext());
        }
        return sDatabase;
    }

    /**
     * Reference Interface of MAIL Manager
     */
    public IBluSensorMailManager getMailManager()
    {
        // make lazy initialization of Mail-Manager
        if (sMailManager == null)
        {
            sMailManager = new BluSensorMailManager();
        }
        return sMailManager;
    }

    /**
     * Reference Interface of GPS
     */
    public IBluSensorGpsManager getGpsManager()
    {
        // make lazy initialization of GPS
        if (sGpsManager == null)
        {
            // Checked once. The chosen implementation is kept for the life of the process.
            if (DeviceModelTools.isRunningOnKindleFire())
            {
                // on Amazon Kindle Fire the basic gps manager is used
                sGpsManager = new BluSensorGpsManagerBasic();
            }
            else
            {
                sGpsManager = new BluSensorGpsManager();
            }
            sGpsManager.initGPS();
            // Reads the field, not getSettingsManager(), so settings must already exist. initGPS
            // always runs, but tracking starts only when GPS logging is enabled in settings.
            if (sSettingsManager.isEnabledLogGPS()) sGpsManager.startGPS();
        }
        return sGpsManager;
    }

    /**
     * Reference Interface of notification manager
     */
    public IBluSensorNotificationManager getNotificationManager()
    {
        // make lazy initialization of Notification-Manager
        if (sNotificationManager == null)
        {
            sNotificationManager = new BluSensorNotificationManager();
        }
        return sNotificationManager;
    }

    /**
     * Reference Interface of Cloud
     */
    public IBluSensorLIVE getCloudLIVE()
    {
        // make lazy initialization of Cloud
        if (sCloudLIVE == null)
        {
            sCloudLIVE = new BluSensorLIVE();
            sCloudLIVE.initCloud(getApplicationContext());
        }
        return sCloudLIVE;
    }

    /**
     * Reference Interface of Cloud
     */
    public IBluSensorIOT getCloudIOT()
    {
        // make lazy initialization of Cloud
        if (sCloudIOT == null)
        {
            sCloudIOT = new BluSensorIOT();
            sCloudIOT.initCloud(getApplicationContext());
        }
        return sCloudIOT;
    }

    /**
     * return context
     */
    public Context getContext()
    {
        return getApplicationContext();
    }

    /**
     * Returns national language string according to ID from resources
     */
    public String getNLS(int nlsId)
    {
        // Throws Resources.NotFoundException if nlsId is not a string resource.
        return getApplicationContext().getResources().getString(nlsId);
    }

    /**
     * Enable Wifi
     */
    public void enableWifi(boolean enabled)
    {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getSystemService may return null, and then the request is dropped without notice. The
        // result of setWifiEnabled is not checked.
        if (null != wifiManager)
        {
            wifiManager.setWifiEnabled(enabled);
        }
    }

    /**
     * Check if WIFI connection is enabled
     */
    public boolean isWifiEnabled()
    {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (null != wifiManager)
        {
            return wifiManager.isWifiEnabled();
        }
        // A missing WifiManager is reported as Wi-Fi disabled.
        return false;
    }

}
