// Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps), which no registry
// serves: a support Fragment whose view is the plain map view of one GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();

    public SupportMapFragment() {
    }

    /** The map; it exists from the start, even before the fragment has a view. */
    public final GoogleMap getMap() {
        // Unlike Google Maps, whose getMap gives null until the view is ready, this is never null.
        return map;
    }

    /** Calls back at once if the view exists, otherwise once the view is created. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) callback.onMapReady(map);
        else pendingCallbacks.add(callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PlainMapView view = new PlainMapView(inflater.getContext(), map);
        map.view = view;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(pendingCallbacks);
        pendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) callback.onMapReady(map);
    }

    @Override
    public void onDestroyView() {
        map.view = null;
        super.onDestroyView();
    }
}
