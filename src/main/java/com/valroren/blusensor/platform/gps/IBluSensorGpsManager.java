/*
 * Contract for both GPS managers. initGPS must run first, since it creates the delegate map;
 * updateLocation refreshes the address, then notifies delegates.
 */
package com.valroren.blusensor.platform.gps;

import android.location.Address;
import android.location.Location;

/**
 * GPS MANAGER INTERFACE
 */

public interface IBluSensorGpsManager {

    boolean initGPS();
    void startGPS();
    void stopGPS();
    void updateLocation();
    void addDelegate (String key, IBluSensorGpsDelegate delegate);
    void removeDelegate (String key);
    Location getLocation();
    Address getAddress();
}
