/*
 * Tracks the latest network-provider location. The constructor seeds it with the last known fix
 * and registers for updates, and each non-null update replaces it.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import net.pridano.android.PlukApplication;

public final class LocationTracker implements LocationListener {

    private static final String LOG_TAG = PlukApplication.qualify("loc");

    private Location lastLocation;

    public LocationTracker(Context context) {
        LocationManager manager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        // Start from the last known network location, then keep listening
        // for network updates.
        Location location = manager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // The last known fix may be null. onLocationChanged skips null, so there is no location
        // until the first update arrives.
        this.onLocationChanged(location);
        // Asks for updates at least 300000 ms (five minutes) apart and after at least 1000 m of
        // movement.
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                300000L, 1000.0F, this);
    }

    public final Location getLocation() {
        return this.lastLocation;
    }

    public final GeoLocation toLocationInfo() {
        // The field is read once, so both coordinates come from the same fix.
        Location loc = this.lastLocation;
        GeoLocation info;
        if (loc != null) {
            info = new GeoLocation();
            info.longitude = loc.getLongitude();
            info.latitude = loc.getLatitude();
            // Missing accuracy is reported as 1000; with no fix at all, the result is null.
            info.accuracy = loc.hasAccuracy() ? loc.getAccuracy() : 1000.0D;
        } else {
            info = null;
        }

        return info;
    }

    @Override
    public final void onLocationChanged(Location location) {
        if (location != null) {
            this.lastLocation = location;
        }
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
