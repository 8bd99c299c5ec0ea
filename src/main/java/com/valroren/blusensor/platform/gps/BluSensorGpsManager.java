package com.valroren.blusensor.platform.gps;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;

import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.tools.LogTools;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GPS MANAGER CLASS
 */

public class BluSensorGpsManager implements IBluSensorGpsManager, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "BluSensorGpsManager";

    private GoogleApiClient fGoogleApiClient;
    private LocationRequest fLocationRequest;
    private HashMap<String, IBluSensorGpsDelegate> fDelegates;

    private Address fAddress;
    private Geocoder fGeocoder;

    /**
     * Values are milliseconds. 1000 * 5 = 5000 ms is the shortest gap the fused provider may use
     * between updates, even though this request asks for one only every 30 s.
     */
    private static final long FASTEST_UPDATE_FREQ = 1000 * 5;   // 5 sec
    private static final long POLLING_FREQ = 1000 * 30;         // 30 sec

    /**
     * init GPS manager
     */
    public boolean initGPS()
    {
        // The delegate map is created here, so addDelegate, removeDelegate and any location
        // delivery need initGPS to have run first.
        fDelegates = new HashMap<>();

        // Google Fused Location: create the request
        fLocationRequest = LocationRequest.create();

        // Google Fused Location: use listener with high accuracy, location updates every POLLING [ms]
        fLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        fLocationRequest.setInterval(POLLING_FREQ);

        // Google Fused Location: no need for very frequent updates, use FASTEST_UPDATE_FREQ
        fLocationRequest.setFastestInterval(FASTEST_UPDATE_FREQ);

        // Google Fused Location Provider: connect to provider, add additional callbacks for connection changes
        fGoogleApiClient = new GoogleApiClient.Builder(BluSensorPlatformApp.getInstance().getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // validate
        if (fGoogleApiClient != null) {

            // connect Google Fused Location Provider
            fGoogleApiClient.connect();

            // init Geocoder for address lookups
            fGeocoder = new Geocoder(BluSensorPlatformApp.getInstance().getApplicationContext(), Locale.getDefault());

            LogTools.i(TAG, "init GPS...OK");
            return true;
        }
        else {
            LogTools.i(TAG, "init GPS...FAILED");
            return false;
        }
    }

    /**
     * update GPS Location and reverse address lookup
     */
    public void updateLocation() {

        // reconnect google fused location provider if not connected
        if (!fGoogleApiClient.isConnected()) {
            // connect() returns before the connection is made. The client may still be
            // disconnected when the lines below run, so the null-location branch checks
            // isConnected again.
            fGoogleApiClient.connect();
        }

        // request current location from provider and do a reverse address lookup
        try {
            // This is the provider's cached last fix. It is null while no fix exists yet, which
            // leads to the update request below.
            Location location = LocationServices.FusedLocationApi.getLastLocation(fGoogleApiClient);

            // do whenever there is a location
            if (location != null) {

                // lookup address (-> synch version)
                try {
                    List<Address> addresses;
                    // This is a blocking reverse lookup for up to 10 candidates. Any error is
                    // caught below: fAddress keeps its earlier value and the location is still
                    // passed on.
                    addresses = fGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 10);

                    // get most significant address
                    if (addresses.size() >= 1) {
                        // With an empty result list, fAddress keeps the address from an earlier
                        // lookup.
                        fAddress = addresses.get(0);
                    }

                    // if "City-Level" info is missing, iterate addresses to get more cleanly ones
                    if (fAddress.getLocality() == null) {

                        // Takes the first address that has either a locality or a sub-admin area.
                        // An earlier entry with only a sub-admin area wins over a later one with a
                        // locality. If none matches, entry 0 stays.
                        for (int i = 0; i < addresses.size(); i++) {

                            Address addr = addresses.get(i);
                            if (addr.getLocality() != null) {
                                fAddress = addr;
                                break;
                            } else if (addr.getSubAdminArea() != null) {
                                fAddress = addr;
                                break;
                            }
                        }
                    }

                    // dump current address
                    if (fAddress.getLocality() != null) LogTools.i(TAG, "current address: " + fAddress.getLocality());
                    else LogTools.i(TAG, "current address: " + fAddress.toString());

                } catch (Exception e) {
                    // A lookup failure is only logged; delegates still receive the location below.
                    LogTools.e(TAG, "getting address FAILED: " + e.toString());
                }

                // handle current location
                handleNewLocation(location);
            }
            else {

                // request GPS location updates. Updates will be returned via onLocationChanged later.
                LogTools.i(TAG, "request GPS UPDATE...");

                // requestLocationUpdates needs a connected client, so while the connection is
                // pending this only logs. A later updateLocation call tries again.
                if (fGoogleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(fGoogleApiClient, fLocationRequest, this);
                }
                else LogTools.e(TAG, "request GPS UPDATE...GOOGLE API CLIENT NOT CONNECTED");
            }

        } catch (SecurityException e) {

            // Exception when we don't have Access to GPS Provider
            LogTools.e(TAG, "getting location FAILED: " + e.toString());
        }
    }

    /**
     * start GPS (not needed here because of Google Fused Location Provider)
     */
    public void startGPS() {
        // Nothing is registered here. Updates start only through updateLocation, and stopGPS
        // removes them; the client stays connected for later updateLocation calls.
        LogTools.i(TAG, "start GPS");
    }

    /**
     * stop GPS
     */
    public void stopGPS() {

        LogTools.i(TAG, "stop GPS");
        if (fGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(fGoogleApiClient, this);
        }
    }

    /**
     * get location
     * @return location
     */
    public Location getLocation() {

        Location location = null;

        try {
            // Returns null when no fix is cached. A SecurityException from missing location
            // permission is logged, and null is returned.
            location = LocationServices.FusedLocationApi.getLastLocation(fGoogleApiClient);

        } catch (SecurityException e) {
            LogTools.e(TAG, "getting location FAILED: " + e.toString());
        }

        return location;
    }

    /**
     * get address
     * @return address
     */
    public Address getAddress() {
        // The last address chosen by updateLocation, or null until a lookup has succeeded.
        return fAddress;
    }

    /**
     * Google Fused Provider: on connect
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Only logs. Location updates are requested from updateLocation, not on connect.
        LogTools.i(TAG, "fused provider CONNECTED: " + bundle);
    }

    /**
     * Google Fused Provider: on disconnect
     */
    @Override
    public void onConnectionSuspended(int cause) {
        LogTools.i(TAG, "fused provider SUSPENDED: " + cause);
    }

    /**
     * Google Fused Provider: on new location
     */
    @Override
    public void onLocationChanged(Location location) {

        // location update from provider
        handleNewLocation(location);
    }

    /**
     * Google Fused Provider: on connection failure
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogTools.e(TAG, "fused provider FAILED: " + connectionResult);
    }

    /**
     * handle new location, distribute to delegate
     */
    private void handleNewLocation(Location location) {

        // dump current location
        LogTools.i(TAG, "current location: " + location.toString());

         // distribute new location
        for (Map.Entry<String, IBluSensorGpsDelegate> entry : fDelegates.entrySet()) {
            // Delegates are called in HashMap iteration order, which is unspecified, on whichever
            // thread delivered the location.
            entry.getValue().handleLocation(location);
        }
    }

    /**
     * add delegate interface
     */
    public void addDelegate (String key, IBluSensorGpsDelegate delegate) {
        // One delegate per key; putting an existing key replaces the earlier delegate.
        fDelegates.put(key, delegate);
    }

    /**
     * remove delegate interface
     */
    public void removeDelegate (String key) {
        fDelegates.remove(key);
    }
}
