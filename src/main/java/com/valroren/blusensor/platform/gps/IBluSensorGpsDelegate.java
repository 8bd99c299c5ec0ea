/*
 * Callback through which a GPS manager passes each location it handles to registered listeners.
 */
package com.valroren.blusensor.platform.gps;

import android.location.Location;

/**
 * Delegate INTERFACE
 */

public interface IBluSensorGpsDelegate {

    void handleLocation(Location location);
}
