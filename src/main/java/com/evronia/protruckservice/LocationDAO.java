/*
 * Returns the newer of the last cached GPS and network locations, or whichever one exists, and
 * returns null when neither provider has a cached location.
 */
package com.evronia.protruckservice;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationDAO {
    public Location getLastBestLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (gps == null) {
            return network;
        }
        // Ties go to GPS, because the comparison uses >=.
        if (network == null || gps.getTime() >= network.getTime()) {
            return gps;
        }
        return network;
    }
}
