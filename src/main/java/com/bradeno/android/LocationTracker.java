/*
 * Feeds the device's location to the server through the fused location API while a session exists
 * and location is enabled. updateLocationRequests() is the single entry point: it connects the
 * client, registers high-accuracy and balanced requests once connected, or disconnects when
 * tracking is not allowed. Both requests share one listener that stores each fix and pushes it to
 * the server, dropping the connection instead once tracking stops being allowed.
 */
package com.bradeno.android;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.bradeno.android.item.LocationItem;
import com.valravio.library.util.NetworkHelper;

public final class LocationTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final LocationRequest HIGH_ACCURACY_REQUEST = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    private static final LocationRequest BALANCED_REQUEST = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

    private VorApp app;
    private GoogleApiClient apiClient;

    private boolean locationRequested = false;
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LocationItem.setCurrentLocation(location.getLatitude(), location.getLongitude());
            if (!canTrackLocation()) apiClient.disconnect();
            else LocationItem.updateLocationToServer();
        }
    };

    /**
     * Only builds the client; no connection starts until updateLocationRequests() finds tracking
     * allowed.
     */
    public LocationTracker(Context context) {
        app = (VorApp) VorApp.getInstance();

        // Builds the location services API client
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public final void updateLocationRequests() {
        boolean canTrackLocation = canTrackLocation();
        // locationRequested is cleared on each new connection (see onConnected), so both requests
        // are made once per connection.
        if (canTrackLocation && apiClient.isConnected() && !locationRequested) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, HIGH_ACCURACY_REQUEST, locationListener);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, BALANCED_REQUEST, locationListener);
            locationRequested = true;

        } else if (canTrackLocation) {
            // Not yet connected: start a connection unless one is already under way; onConnected()
            // then comes back here to register the requests.
            if (!apiClient.isConnected() && !apiClient.isConnecting()) apiClient.connect();

        } else {
            // Tracking not allowed, so the client is disconnected whether or not it is connected.
            apiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // A disconnect drops the client's location requests; a new connection makes them again.
        locationRequested = false;
        updateLocationRequests();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    private boolean canTrackLocation() {
        // Tracking needs both a session id from VorApp and location enabled on the device; it is
        // rechecked on every fix and every update call.
        return app.getSessionId() != null && NetworkHelper.isLocationEnabled();
    }
}
