// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model), which no registry serves:
// a marker placed by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final Runnable remover;

    /** Made by the map; remover takes the marker off it again. */
    public Marker(MarkerOptions options, Runnable remover) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.remover = remover;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        remover.run();
    }
}
