package com.bradeno.android;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.k;
import com.google.android.gms.common.api.p;
import com.google.android.gms.common.api.q;
import com.google.android.gms.common.internal.t;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.f;
import com.google.android.gms.location.h;
import com.bradeno.android.item.LocationItem;
import com.valravio.library.util.NetworkHelper;

/**
 * Keeps location updates running only while a session key exists and location is enabled.
 */
public final class LocationTracker implements com.google.android.gms.common.api.c_2.b_2, com.google.android.gms.common.api.c_2.d {
    private static final LocationRequest HIGH_ACCURACY_REQUEST = LocationRequest.a().b().c().a(100);
    private static final LocationRequest BALANCED_REQUEST = LocationRequest.a().b().c().a(102);

    private VorApp app;
    private com.google.android.gms.common.api.c_2 apiClient;

    private boolean locationRequested = false;
    private f locationListener = new f() {
        @Override
        public void a(Location location) {
            // Every fix is stored locally, but it is sent to the server only while tracking is
            // still allowed.
            LocationItem.setCurrentLocation(location.getLatitude(), location.getLongitude());
            if (!canTrackLocation()) apiClient.c();
            else LocationItem.updateLocationToServer();
        }
    };

    public LocationTracker(Context context) {
        app = (VorApp) VorApp.getInstance();

        // Builds the location services API client
        com.google.android.gms.common.api.c_2.a_2 builder = new com.google.android.gms.common.api.c_2.a_2(context);

        com.google.android.gms.common.api.b_2 api = h.a;
        builder.c.put(api, null);
        builder.a.addAll(api.c);

        builder.j.add(this);
        builder.k.add(this);

        // Always satisfied here, since one API was put into builder.c just above.
        t.b(!builder.c.isEmpty(), "must call addApi() to add at least one API");

        com.google.android.gms.common.api.c_2 client;
        if (builder.e >= 0) {
            p fragmentManager = p.a(builder.d);
            client = new k(
                    builder.b.getApplicationContext(), builder.h, builder.a(),
                    builder.i, builder.c, builder.j, builder.k, builder.e, -1
            );
            int clientId = builder.e;
            com.google.android.gms.common.api.c_2.d failedListener = builder.g_3;
            t.a(client, "GoogleApiClient instance cannot be null");
            // Each client id may be managed only once; a second registration under the same id
            // fails with this message.
            t.a(fragmentManager.c.indexOfKey(clientId) < 0, "Already managing a GoogleApiClient with id " + clientId);
            p.a_2 managedClient = fragmentManager.new a_2(clientId, client, failedListener);
            fragmentManager.c.put(clientId, managedClient);
            if (fragmentManager.a && !fragmentManager.b) {
                client.b();
            }

        } else if (builder.f >= 0) {
            q supportManager = q.a(builder.d);
            int clientId = builder.f;
            q.a_2 managedClient;
            // An existing client registered under the same id is reused when an activity is
            // attached.
            if (supportManager.getActivity() != null && (managedClient = supportManager.a(clientId)) != null) {
                client = managedClient.j;
            } else {
                client = null;
            }
            if (client == null) {
                client = new k(
                        builder.b.getApplicationContext(), builder.h, builder.a(),
                        builder.i, builder.c, builder.j, builder.k, -1, builder.f
                );
            }
            int loaderId = builder.f;
            com.google.android.gms.common.api.c_2.d failedListener = builder.g_3;
            t.a(client, "GoogleApiClient instance cannot be null");
            // The same one-registration-per-id rule applies to loader ids.
            t.a(supportManager.a.indexOfKey(loaderId) < 0, "Already managing a GoogleApiClient with id " + loaderId);
            q.b_2 managedEntry = new q.b_2(client, failedListener);
            supportManager.a.put(loaderId, managedEntry);
            if (supportManager.getActivity() != null) {
                LoaderManager.enableDebugLogging(false);
                supportManager.getLoaderManager().initLoader(loaderId, null, supportManager);
            }

        } else {
            client = new k(
                    builder.b, builder.h, builder.a(),
                    builder.i, builder.c, builder.j, builder.k, -1, -1
            );
        }
        apiClient = client;
    }

    public final void updateLocationRequests() {
        boolean canTrackLocation = canTrackLocation();
        // locationRequested is set once and never cleared, so both requests are made at most once
        // per tracker, even if the client later reconnects.
        if (canTrackLocation && apiClient.d() && !locationRequested) {
            h.b.a(apiClient, HIGH_ACCURACY_REQUEST, locationListener);
            h.b.a(apiClient, BALANCED_REQUEST, locationListener);
            locationRequested = true;

        } else if (canTrackLocation) {
            if (!apiClient.d() && !apiClient.e()) apiClient.b();

        } else {
            apiClient.c();
        }
    }

    @Override
    public void a(Bundle bundle) {
        updateLocationRequests();
    }

    @Override
    public void a(int i) {
    }

    @Override
    public void a(ConnectionResult result) {
        new StringBuilder("onConnectionFailed ").append(result.toString());
    }

    private boolean canTrackLocation() {
        // Requires a stored pass key and enabled location. VorApp.getSessionId returns null when
        // no key is stored.
        return app.getSessionId() != null && NetworkHelper.isLocationEnabled();
    }
}
