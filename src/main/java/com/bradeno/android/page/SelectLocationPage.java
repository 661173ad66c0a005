/*
 * Lets the user pick a point on a map and returns it to the caller as a result with "lat", "lng"
 * and "title" extras. On create, the map centres on a position passed in the intent, or else on
 * the newest last known device fix. That centring and each later camera change start an
 * AddressLookup in the background, which turns the position into resultTitle. The search box
 * geocodes a typed place name off the UI thread and moves the camera there. Accept returns the
 * camera target with the latest title, and Up only finishes.
 */
package com.bradeno.android.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.bradeno.android.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectLocationPage extends BasePage {
    protected static String pageTag = "LocationPage";
    /**
     * Null until the map fragment yields one; initMap tries again on each resume.
     */
    GoogleMap map;
    /**
     * Written by each AddressLookup as it finishes, so with several lookups in flight the last to
     * finish wins. It stays "Location" if none has finished by the time the user accepts.
     */
    String resultTitle = "Location";


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search item's action view is a SearchView; only submitted queries are handled, and
        // text changes return false.
        getMenuInflater().inflate(R.menu.menu_location, menu);
        ((SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.location_search))).setOnQueryTextListener(new SearchView
                .OnQueryTextListener() {
            @Override
            public final boolean onQueryTextSubmit(final String query) {
                // The lookup may go over the network, so it runs off the UI thread and hands its
                // result back to it.
                runInBackground(new Runnable() {
                    @Override
                    public final void run() {
                        Geocoder gc = new Geocoder(SelectLocationPage.this);

                        final List<Address> list;
                        try {
                            // At most one match is requested; an IOException is logged and the
                            // search ends with no toast.
                            list = gc.getFromLocationName(query, 1);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // With no match, a toast is shown and the map stays put. A geocoder
                                // without a backend gives null.
                                if (list == null || list.size() == 0) {
                                    Toast.makeText(SelectLocationPage.this, getString(R.string.location_not_found), Toast.LENGTH_SHORT).show();
                                } else {
                                    // The first match is centred at zoom 15, and that camera move
                                    // reaches the listener set in initMap, which looks up a new
                                    // title.
                                    Address address = list.get(0);
                                    LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());

                                    CameraPosition.Builder builder = CameraPosition.builder();
                                    builder.target(latLng);
                                    builder.zoom(15);
                                    map.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                                }
                            }
                        });
                    }
                });
                return true;
            }

            @Override
            public final boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Accept returns the current camera centre, not the search hit or device fix, with the
        // title left by the latest finished lookup.
        if (itemId == R.id.menu_accept) {
            LatLng mapCenter = this.map.getCameraPosition().target;
            Intent intent = new Intent();
            intent.putExtra("lat", mapCenter.latitude);
            intent.putExtra("lng", mapCenter.longitude);
            intent.putExtra("title", this.resultTitle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (itemId == android.R.id.home) {
            finish();
        }
        // Both branches still fall through to the superclass call after finish.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void setupContent() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        pageName = pageTag;
        setContentView(R.layout.page_location);
        initMap();
        // Called from onCreate on the UI thread, runOnUiThread runs this at once, so the map set
        // by initMap above is already in place.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                // pick the provider with the newest last known fix
                long maxTime = 0;
                String bestProvider = null;
                Location lastLocation = null;
                // Picks the newest fix by time: for example, a gps fix at time 1000 and a network
                // fix at 2000 picks network. Providers with no fix are skipped, and if none has
                // one, bestProvider stays null.
                for (String provider : locationManager.getAllProviders()) {
                    lastLocation = locationManager.getLastKnownLocation(provider);
                    if (lastLocation != null && lastLocation.getTime() > maxTime) {
                        bestProvider = provider;
                        maxTime = lastLocation.getTime();
                    }
                }
                LatLng location = null;
                if (bestProvider != null) {
                    // Asked again for the chosen provider because lastLocation ends the loop
                    // holding the last provider's fix, not the best one.
                    Location bestLocation = locationManager.getLastKnownLocation(bestProvider);
                    location = new LatLng(bestLocation.getLatitude(), bestLocation.getLongitude());
                }
                // a position passed in by the caller wins over the device location
                if (getIntent().getDoubleExtra("lat", Double.MAX_VALUE) != Double.MAX_VALUE) {
                    location = new LatLng(getIntent().getDoubleExtra("lat", 0.0), getIntent().getDoubleExtra("lng", 0.0));
                }
                // With no position or no map the camera stays at its default and no lookup runs,
                // so resultTitle keeps its default until the camera moves.
                if (location != null && SelectLocationPage.this.map != null) {
                    runInBackground(new AddressLookup(location));
                    CameraPosition.Builder builder = CameraPosition.builder();
                    builder.target(location);
                    builder.zoom(15);
                    SelectLocationPage.this.map.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                }
            }
        });
        setupContent();
    }

    @Override
    protected void onResume() {
        currentPage = pageTag;
        super.onResume();
        // Retried here because the map may not have been available during create.
        initMap();
    }

    /**
     * Fetches the map only while the field is null, so the listener is registered once per map; a
     * null from getMap() leaves the field null for the next try.
     */
    private void initMap() {
        if (map == null) {
            map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

            if (map != null) {
                GoogleMap googleMap = map;
                GoogleMap.OnCameraChangeListener listener = new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public final void onCameraChange(CameraPosition cameraPosition) {
                        // Each camera change starts its own lookup; lookups are neither cancelled
                        // nor ordered.
                        runInBackground(new AddressLookup(cameraPosition.target));
                    }
                };
                googleMap.setOnCameraChangeListener(listener);
            }
        }
    }

    /** Resolves the address of a position into {@link #resultTitle}. */
    final class AddressLookup implements Runnable {
        final LatLng position;

        AddressLookup(LatLng latLng) {
            position = latLng;
        }

        @Override
        public final void run() {
            Geocoder gc = new Geocoder(SelectLocationPage.this);
            try {
                // Any failure falls to the catch, which sets the title to the coordinates with the
                // default locale's decimal mark. Failures include an IOException, a null or empty
                // list, or an address with no lines, where remove(0) throws.
                List<Address> list = gc.getFromLocation(position.latitude, position.longitude, 1);
                Address address = list.get(0);
                ArrayList<String> parts = new ArrayList<String>();
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    parts.add(address.getAddressLine(i));
                }

                // Address lines are joined with single spaces, so lines "Main St 1" and
                // "Springfield" give "Main St 1 Springfield".
                StringBuilder sb = new StringBuilder();
                sb.append(parts.remove(0));
                for (String part : parts) {
                    sb.append(" ");
                    sb.append(part);
                }

                resultTitle = sb.toString();
            } catch (Exception e) {
                resultTitle = String.format(Locale.getDefault(), "lat/lng: (%.4f,%.4f)", position.latitude, position.longitude);
            }
        }
    }
}
