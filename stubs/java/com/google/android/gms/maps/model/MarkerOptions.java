// Stand-in for Google Maps' MarkerOptions (com.google.android.gms.maps.model), which no registry
// serves: what GoogleMap.addMarker puts on the map.
package com.google.android.gms.maps.model;

/**
 * Holds only a position, unlike Maps' MarkerOptions.
 */
public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
