/*
 * Shows one coordinate passed in the launching Intent as a marker on a map, with an optional
 * title, and offers a menu action that opens the same point in any app handling geo URIs. onCreate
 * stores the extras in fields, applies the toolbar setup and then requests the map; onMapReady
 * reads those fields, so they must be set before getMapAsync is called.
 */
package com.bradeno.android.page;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bradeno.android.R;

import java.util.Locale;

public class LocationViewerPage extends BasePage implements OnMapReadyCallback {
	protected static String TAG = "LocationViewerPage";
	protected double latitude;
	protected double longitude;
	protected String title;

	@Override 
	protected final void setupContent() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The layout's pin view is hidden because this page shows a map marker.
		findViewById(R.id.pin).setVisibility(View.GONE);
		if (this.title != null) 
			getSupportActionBar().setTitle(this.title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = TAG;
        setContentView(R.layout.page_location);
        
		// Missing extras default to 0, which places the marker at latitude 0, longitude 0.
		latitude = getIntent().getDoubleExtra("lat", 0);
		longitude = getIntent().getDoubleExtra("lng", 0);
		title = getIntent().getStringExtra("title");

		// Called after the extras are read so that the title is already available.
		setupContent();
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// deliver the callback now if the map is ready, otherwise queue it
		mapFragment.getMapAsync(this);
	}
	
	@Override
	public final void onMapReady(GoogleMap googleMap) {
		
		LatLng position = new LatLng(latitude, longitude);
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(position);
		googleMap.addMarker(markerOptions);

		CameraPosition.Builder builder = CameraPosition.builder();
        builder.target(position);
        // Centres the camera on the marker at zoom level 15 without animating.
        builder.zoom(15);
        
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_location_viewer, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == android.R.id.home) // handle home button tap
			finish();
		else if (id == R.id.menu_open_map) {
			// The point is used both as the map centre and as the query, so the receiving app can
			// mark it.
			String geoFormat = "geo:%f,%f?q=%f,%f";
			// Locale.ENGLISH keeps a dot as the decimal separator; %f prints six decimals, so 1.5
			// and 2.25 give geo:1.500000,2.250000?q=1.500000,2.250000.
			String geoCoord = String.format(Locale.ENGLISH, geoFormat, latitude, longitude, latitude, longitude);
	        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoCoord));
	        startActivity(mapIntent);
		}

		// Returned for every item, including the two handled above.
		return super.onOptionsItemSelected(item);
	}
}
