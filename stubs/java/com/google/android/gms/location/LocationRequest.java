// Stand-in for Google Play services' LocationRequest (com.google.android.gms.location), which no
// registry serves: the quality of service asked of FusedLocationProviderApi.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    /** The shortest time between fixes: a sixth of the default hour between them. */
    private final long fastestInterval = 60 * 60 * 1000L / 6;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * Always 600000 ms, ten minutes, as nothing can set it, unlike Play services.
     */
    public long getFastestInterval() {
        return fastestInterval;
    }
}
