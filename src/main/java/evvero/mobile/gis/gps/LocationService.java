package evvero.mobile.gis.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import evvero.mobile.gis.GeoPoint;

/**
 * Location updates from the device's LocationManager. Subclasses override onPositionChanged, which
 * is called on the main thread for every fix between enable() and disable().
 */
public class LocationService {
    private LocationManager locationManager = null;
    private boolean enabled = false;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A fix already queued when disable() ran is dropped.
            if (enabled)
                onPositionChanged(LocationService.this, new GeoPoint(location.getLongitude(), location.getLatitude()));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Must run before any other method.
     */
    public void initialize(Context context) {
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    /**
     * Requests updates from every enabled provider except the passive one, which only repeats
     * the others' fixes. Calling it again renews the requests. Throws SecurityException without
     * the location permission.
     */
    public void enable() {
        locationManager.removeUpdates(listener);
        enabled = true;
        for (String provider : locationManager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
                locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        }
    }

    /**
     * Stops the updates. Does nothing when not enabled.
     */
    public void disable() {
        if (!enabled)
            return;
        enabled = false;
        locationManager.removeUpdates(listener);
    }

    public void onPositionChanged(LocationService service, GeoPoint point) {
    }
}
