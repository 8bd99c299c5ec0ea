/*
 * Checks and requests the runtime location permissions, and checks whether a location provider is
 * switched on. requestLocationPermissions asks for coarse and fine location together if either is
 * missing. Then, when neither the GPS nor the network provider is enabled, it shows a dialog that
 * can open the system location settings. isLocationPermissionOk combines the same checks into one
 * answer for later re-checking, since neither the permission prompt nor the settings screen
 * reports back here.
 */
package com.valroren.blusensor.platform.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valroren.blusensor.platform.R;

public class BluSensorPermissionsManager implements IBluSensorPermissionsManager {

    /*
     *  Check location permissions and request missing ones
     */
    public void requestLocationPermissions(@NonNull Activity activity) {

        // requestPermissions is asynchronous, so the provider check below runs before the user has
        // answered any permission prompt. Both permissions go in one request with request code 0,
        // as a second request is refused while the first is open.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // permission is not granted yet, so request it
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }

        // One enabled provider is enough: GPS off with network on gives true and no dialog.
        boolean locationProviderEnabled = (isLocationManagerGpsEnabled(activity) || isLocationManagerNetworkEnabled(activity));

        if (!locationProviderEnabled) {
            requestLocationManagerEnable(activity);
        }

    }

    public boolean isLocationPermissionOk(@NonNull Context context) {

        boolean coarseGranted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        boolean fineGranted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        boolean providerEnabled = (isLocationManagerGpsEnabled(context) || isLocationManagerNetworkEnabled(context));

        // All three must hold; for example, fine granted but coarse denied returns false even with
        // GPS on.
        return (fineGranted && coarseGranted && providerEnabled);
    }

    public boolean isLocationManagerNetworkEnabled(Context context) {

        boolean enabled = false;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Any exception from the provider query is printed and the provider is reported as off.
        try {
            enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enabled;
    }

    public boolean isLocationManagerGpsEnabled(Context context) {

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        // Same fallback as the network check: on an exception the method returns false.
        try {
            enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return enabled;
    }


    private void requestLocationManagerEnable(Activity activity) {

        // Repeats the caller's provider test, so a direct call still shows the dialog only when
        // both providers are off.
        boolean locationProviderEnabled = (isLocationManagerGpsEnabled(activity) || isLocationManagerNetworkEnabled(activity));

        if (!locationProviderEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.drawable.ic_sattelite_24dp);
            builder.setTitle(R.string.NLS_NO_LOCATION);
            builder.setMessage(R.string.NLS_NO_LOCATION_DESCR);

            // Cancel just closes the dialog; location stays off and nothing is retried.
            builder.setNegativeButton(R.string.NLS_CANCEL, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.setPositiveButton(R.string.NLS_SETTINGS, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Opens the system location settings; the result is not observed, so callers
                    // must query the providers again afterwards.
                    Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(viewIntent);
                }
            });

            // Needs a live Activity context, as an AlertDialog cannot be shown from an application
            // context.
            builder.create().show();

        }

    }

}
