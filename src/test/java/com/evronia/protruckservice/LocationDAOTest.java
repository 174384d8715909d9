/*
 * Robolectric test of LocationDAO that steps the shadow location manager through four states: no
 * locations, network only, an older GPS and a newer GPS. At each step it checks by identity which
 * cached object comes back.
 */
package com.evronia.protruckservice;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationDAOTest {

    /**
     * Sets only provider and time, because time is the only field the comparison reads.
     */
    private static Location fix(String provider, long time) {
        Location location = new Location(provider);
        location.setTime(time);
        return location;
    }

    @Test
    public void theNewerOfGpsAndNetworkWins() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Nothing is cached yet, so both providers give null and so does the result.
        assertNull(new LocationDAO().getLastBestLocation(app));

        Location network = fix(LocationManager.NETWORK_PROVIDER, 2000);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        assertSame(network, new LocationDAO().getLastBestLocation(app));

        Location olderGps = fix(LocationManager.GPS_PROVIDER, 1000);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, olderGps);
        // GPS at 1000 is older than network at 2000, so network still wins.
        assertSame(network, new LocationDAO().getLastBestLocation(app));

        Location newerGps = fix(LocationManager.GPS_PROVIDER, 3000);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, newerGps);
        // GPS at 3000 is now newer than network at 2000, so GPS replaces it as the result.
        assertSame(newerGps, new LocationDAO().getLastBestLocation(app));
    }
}
