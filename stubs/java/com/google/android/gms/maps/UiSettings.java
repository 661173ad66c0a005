// Stand-in for Google Maps' UiSettings (com.google.android.gms.maps), which no registry serves.
// The plain map stand-in has no controls, so the setter changes nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    /**
     * Google Maps' own setter shows or hides the map toolbar.
     */
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
