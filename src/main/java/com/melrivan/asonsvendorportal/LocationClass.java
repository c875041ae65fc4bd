/*
 * Gets one location fix and passes it to a caller's callback as a plain latitude and longitude
 * pair. requestSingleUpdate picks a provider and registers a one-shot listener. The listener turns
 * the Location into a GPSCoordinates. A caller may receive null and has to check for it.
 */
package com.melrivan.asonsvendorportal;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

class LocationClass {

    interface LocationCallback {
        void onNewLocationAvailable(GPSCoordinates location);
    }

    // Asks the LocationManager for one fix, from GPS when it is enabled, else from the network.
    // Where neither is enabled, the callback gets null.
    @SuppressWarnings("MissingPermission")
    static void requestSingleUpdate(final Context context, final LocationCallback callback) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            callback.onNewLocationAvailable(null);
            return;
        }
        // With a null Looper, the listener runs on the calling thread's looper. The calling thread
        // must therefore have one, such as the main thread.
        locationManager.requestSingleUpdate(provider, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onNewLocationAvailable(new GPSCoordinates(location.getLatitude(), location.getLongitude()));
            }

            // The status and provider methods are left empty. Only the first fix matters for a
            // single update.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, null);
    }

    /**
     * Holds a fix's latitude and longitude in degrees, copied from the Location. The fields are
     * package-visible and mutable.
     */
    static class GPSCoordinates {
        double latitude;
        double longitude;

        GPSCoordinates(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
