// Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location),
// which no registry serves; LocationServices.FusedLocationApi implements it on the platform
// LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    /**
     * Hands fixes to the listener on the main thread until removeLocationUpdates or until the
     * client is disconnected. A listener asked for again keeps only its newest request.
     */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    /**
     * Returns nothing, where Play services returns a PendingResult.
     */
    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
