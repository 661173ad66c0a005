// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps), which no registry serves: it
// keeps a camera position and markers, which SupportMapFragment's plain view draws, and calls the
// camera-change and click listeners.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    /** The view that draws this map, while it exists. */
    View view;

    GoogleMap() {
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        // Zoom and target are taken as given, without the zoom clamping Google Maps applies.
        cameraPosition = update.position;
        redraw();
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(cameraPosition);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker added = new Marker(options);
        markers.add(added);
        redraw();
        return added;
    }

    /** Removes all markers. */
    public void clear() {
        markers.clear();
        redraw();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    List<Marker> getMarkers() {
        return markers;
    }

    /** A tap on the plain view reports the point under the centre, the camera target. */
    void onTap() {
        // Unlike Google Maps, the point is the camera target wherever the tap lands.
        if (mapClickListener != null) mapClickListener.onMapClick(cameraPosition.target);
    }

    private void redraw() {
        if (view != null) view.invalidate();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }
}
