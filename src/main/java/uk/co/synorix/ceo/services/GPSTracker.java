/*
 * Reads a position once, when the object is built. GPS is tried first, and the network only if GPS
 * gave nothing. A SecurityException leaves no position.
 */
package uk.co.synorix.ceo.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The phone's last known position, from GPS or else from the network.
 */
public class GPSTracker {

    private Location location;

    public GPSTracker(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // The null check means the network is asked only when GPS gave no fix.
                // getLastKnownLocation can itself return null.
                if (location == null && lm.isProviderEnabled(provider)) location = lm.getLastKnownLocation(provider);
            }
        } catch (SecurityException e) {
            location = null;
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    /**
     * Callers must check canGetLocation first, because location can be null here.
     */
    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }
}
