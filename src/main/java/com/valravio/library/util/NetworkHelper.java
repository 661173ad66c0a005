/*
 * Answers two yes-or-no questions from system services, asking again on every call and caching
 * nothing.
 */
package com.valravio.library.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network and location state of the device, read through the context given to ListAdapterHelper.init. */
public final class NetworkHelper {

    private NetworkHelper() {
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) ListAdapterHelper.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network counts as unavailable, and a network that exists but is still
        // connecting also gives false.
        return info != null && info.isConnected();
    }

    /** True when the device has a location provider (GPS or network) switched on. */
    public static boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) ListAdapterHelper.context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS and network providers are checked; the passive provider is not.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
