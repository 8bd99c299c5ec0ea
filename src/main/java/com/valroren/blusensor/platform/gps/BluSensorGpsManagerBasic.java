package com.valroren.blusensor.platform.gps;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.tools.LogTools;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GPS MANAGER Basic CLASS
 */

public class BluSensorGpsManagerBasic implements IBluSensorGpsManager {

    private static final String LOG_TAG = "BluSensorGpsManagerBasic";

    private HashMap<String, IBluSensorGpsDelegate> fDelegates;
    private Address fAddress;
    private Geocoder fGeocoder;

    /**
     * init GPS manager
     */
    public boolean initGPS() {

        // Created here, so delegates can only be added after initGPS.
        fDelegates = new HashMap<>();

        // init Geocoder for address lookups
        fGeocoder = new Geocoder(BluSensorPlatformApp.getInstance().getApplicationContext(), Locale.getDefault());

        // successfully ended
        LogTools.i(LOG_TAG, "init GPS...OK");
        return true;
    }

    /**
     * update GPS Location and reverse address lookup
     */
    public void updateLocation() {

        // request current location from provider and do a reverse address lookup
        try {
            // getLocation returns null when no provider has a fix; then nothing is passed on.
            Location location = getLocation();

            // do whenever there is a location
            if (location != null) {

                // lookup address (-> synch version)
                try {
                    List<Address> addresses;
                    // This is a blocking reverse lookup for up to 10 candidates. Errors are caught
                    // below, and the location is still distributed.
                    addresses = fGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 10);

                    // get most significant address
                    if (addresses.size() >= 1) {
                        // With an empty result list, fAddress keeps the address from an earlier
                        // lookup.
                        fAddress = addresses.get(0);
                    }

                    // if "City-Level" info is missing, iterate addresses to get more cleanly ones
                    if (fAddress.getLocality() == null) {

                        // The first address with a locality or a sub-admin area wins. If none
                        // matches, entry 0 stays.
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
                    if (fAddress.getLocality() != null) LogTools.i(LOG_TAG, "current address: " + fAddress.getLocality());
                    else LogTools.i(LOG_TAG, "current address: " + fAddress.toString());

                } catch (Exception e) {
                    LogTools.e(LOG_TAG, "getting address FAILED: " + e.toString());
                }

                // handle current location
                handleNewLocation(location);
            }

        } catch (SecurityException e) {

            // Exception when we don't have Access to GPS Provider
            LogTools.e(LOG_TAG, "getting location FAILED: " + e.toString());
        }
    }

    /**
     * start GPS
     */
    public void startGPS() {
        // No listener is registered. Locations come only from the cached fixes that updateLocation
        // reads.
        LogTools.i(LOG_TAG, "start GPS");
    }

    /**
     * stop GPS
     */
    public void stopGPS() {

        LogTools.i(LOG_TAG, "stop GPS");
    }

    /**
     * get location
     * @return last known location, or null if none is available
     */
    public Location getLocation() {

        Context ctx = BluSensorPlatformApp.getInstance().getApplicationContext();
        // Null is returned when LocationManager is unavailable, when no provider has a cached fix,
        // or on any exception, including missing permission.
        Location location = null;

        try {

            LocationManager locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) return location;

            // check GPS provider
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (gpsLocation != null) {
                LogTools.i(LOG_TAG, "using GPS location from GPS_PROVIDER");
                return gpsLocation;
            }

            // check PASSIVE provider
            Location passiveLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (passiveLocation != null) {
                LogTools.i(LOG_TAG, "using GPS location from PASSIVE_PROVIDER");
                return passiveLocation;
            }

            // check NETWORK provider
            Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (networkLocation != null) {
                LogTools.i(LOG_TAG, "using GPS location from NETWORK_PROVIDER");
                return networkLocation;
            }

            LogTools.e(LOG_TAG, "no GPS provider found on device");
        }
        catch (Exception e) {
            LogTools.e(LOG_TAG, "exception getting location", e);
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
     * handle new location, distribute to delegate
     */
    private void handleNewLocation(Location location) {

        // dump current location
        LogTools.i(LOG_TAG, "current location: " + location.toString());

        // distribute new location
        for (Map.Entry<String, IBluSensorGpsDelegate> entry : fDelegates.entrySet()) {
            entry.getValue().handleLocation(location);
        }
    }

    /**
     * add delegate interface
     */
    public void addDelegate (String key, IBluSensorGpsDelegate delegate) {
        fDelegates.put(key, delegate);
    }

    /**
     * remove delegate interface
     */
    public void removeDelegate (String key) {
        fDelegates.remove(key);
    }
}
