// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model), which no registry serves:
// a marker placed by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

/**
 * Its position never changes; Maps' Marker can be moved or removed.
 */
public final class Marker {
    private final LatLng position;

    /** Made by the map. */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }
}
