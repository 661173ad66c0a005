// Part of the Google Play services location stand-in (com.google.android.gms.location): the
// fused provider done with the platform LocationManager's GPS and network providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PlatformFusedLocationApi implements FusedLocationProviderApi {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> registrations =
            new HashMap<LocationListener, android.location.LocationListener>();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public synchronized void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                                    final LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager = locationManager(client);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Updates end with the client's connection.
                if (!client.isConnected()) {
                    // Unlike Play services, disconnecting removes nothing at once: the
                    // registration is dropped, and the fix discarded, only when a fix next
                    // arrives.
                    synchronized (PlatformFusedLocationApi.this) {
                        if (registrations.get(listener) == this) removeLocationUpdates(client, listener);
                    }
                    return;
                }
                listener.onLocationChanged(location);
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
        List<String> available = manager.getAllProviders();
        for (String provider : PROVIDERS) {
            if (available.contains(provider)) {
                // Each provider feeds the listener separately, so GPS and network fixes arrive
                // unmerged, unlike the real fused provider; priority is ignored.
                manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, forwarder, Looper.getMainLooper());
            }
        }
        registrations.put(listener, forwarder);
    }

    @Override
    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = registrations.remove(listener);
        if (forwarder != null) locationManager(client).removeUpdates(forwarder);
    }
}
