/*
 * Contract for location readiness: requesting permissions from an Activity, a combined readiness
 * check, and separate tests for the GPS and network providers.
 */
package com.valroren.blusensor.platform.permissions;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

public interface IBluSensorPermissionsManager {

    public void requestLocationPermissions(@NonNull Activity activity);
    public boolean isLocationPermissionOk(@NonNull Context context);

    public boolean isLocationManagerGpsEnabled(Context context);
    public boolean isLocationManagerNetworkEnabled(Context context);

}
