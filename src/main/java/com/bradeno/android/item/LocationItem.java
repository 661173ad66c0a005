/*
 * Keeps the device's last known position and builds location packets in GeoJSON Point form, with
 * coordinates stored as [lng, lat]. setCurrentLocation records a fix in static fields and in
 * preferences under "last_location". getCurrentLocation reads the fix back, preferring the
 * in-memory one and falling back to the stored one. updateLocationToServer sends it with the
 * show_location setting as a multipart POST. A packet without a usable fix has no "loc" object,
 * and its getters then return Double.MAX_VALUE, which callers treat as the no-location marker.
 */
package com.bradeno.android.item;

import com.google.gson.JsonObject;
import com.bradeno.android.AppPreferences;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.api.EmptyCallback;
import com.bradeno.android.packet.Packet;
import com.valravio.library.Prefs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PartMap;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

public class LocationItem extends Packet {

	/**
	 * 90 * 100 * 1000 is 9,000,000 ms, two and a half hours. An in-memory fix older than this is
	 * ignored, and a stored one is kept for twice as long.
	 */
	public static long LOCATION_TIMEOUT = 90 * 100 * 1000;

	/**
	 * Double.MAX_VALUE and Long.MIN_VALUE mark that no fix has been recorded since the process
	 * started.
	 */
	protected static double  currentLat = Double.MAX_VALUE;
	protected static double  currentLng = Double.MAX_VALUE;
	protected static long lastUpdateCurrentLocationTime = Long.MIN_VALUE;

	private static final long	serialVersionUID	= -1691742585329574509L;

	public LocationItem(String json) throws JSONException {
		super(json);
	}

	protected LocationItem() {
		super();
	}

	/**
	 * Returns null, not an empty item, when the string is not valid JSON.
	 */
	public static LocationItem fromString(String loc) {
		LocationItem ret = null;
		try {
			ret = new LocationItem(loc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static LocationItem getCurrentLocation() {
		final LocationItem locationItem = new LocationItem();

		// For example, a fix set one hour ago passes. One set three hours ago falls through to the
		// stored copy, which is accepted up to five hours old.
		if (currentLat != Double.MAX_VALUE && currentLng != Double.MAX_VALUE
				&& lastUpdateCurrentLocationTime + LOCATION_TIMEOUT >= System.currentTimeMillis()) {
			locationItem.prepare();
			locationItem.setLatLng(currentLat, currentLng);
		} else {
			final String locationInStorage = AppPreferences.getString("last_location");

			if (locationInStorage != null) {
				try {
					final Packet pktItem = new Packet(locationInStorage);
					if (pktItem.getLong("time") + (LOCATION_TIMEOUT * 2) >= System.currentTimeMillis()) {
						locationItem.prepare();
						locationItem.setLatLng(pktItem.getDouble("lat"), pktItem.getDouble("lng"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return locationItem;
	}

	public static LocationItem newLocation(final double lat, final double lng) {
		final LocationItem locationItem = new LocationItem();
		locationItem.prepare();
		locationItem.setLatLng(lat, lng);
		return locationItem;
	}

	public static void setCurrentLocation(final double lat, final double lng) {
		currentLat = lat;
		currentLng = lng;

		lastUpdateCurrentLocationTime = System.currentTimeMillis();

		final Packet pktItem = new Packet();
		pktItem.put("lat", currentLat);
		pktItem.put("lng", currentLng);
		pktItem.put("time", lastUpdateCurrentLocationTime);

		AppPreferences.putString("last_location", pktItem.toString());
	}

	public static void updateLocationVisibility(boolean hide) {
		final Map<String, TypedOutput> options = new HashMap<String, TypedOutput>();
		options.put("hide", new TypedString(String.valueOf(hide)));
		updateLocation(options);
	}

	public static void updateLocationToServer() {
		final LocationItem currentLoc = LocationItem.getCurrentLocation();
		final boolean showLocation = Prefs.getBackendBoolean("show_location", true);

		final Map<String, TypedOutput> options = new HashMap<String, TypedOutput>();
		// Without a recent fix (Double.MAX_VALUE) only the hide flag is sent.
		if (currentLoc.getLat() != Double.MAX_VALUE) {
			options.put("lat", new TypedString(String.valueOf(currentLoc.getLat())));
			options.put("lng", new TypedString(String.valueOf(currentLoc.getLng())));
		}
		// hide is the inverse of the backend preference, which defaults to shown, so hide is false
		// unless the user turned location off.
		options.put("hide", new TypedString(String.valueOf(!showLocation)));

		updateLocation(options);
	}

	private static void updateLocation(Map<String, TypedOutput> options) {
		final RestAPI api = ApiClient.createService(RestAPI.class);
		api.postUpdateLocation(options, new EmptyCallback());
	}

	public double getLat() {
		double ret = Double.MAX_VALUE;
		try {
			ret = getJSONObject("loc").getJSONArray("coordinates").getDouble(1);
		} catch (JSONException e) {
		}
		return ret;
	}

	public double getLng() {
		double ret = Double.MAX_VALUE;
		try {
			ret = getJSONObject("loc").getJSONArray("coordinates").getDouble(0);
		} catch (JSONException e) {
		}
		return ret;
	}

	/**
	 * Appends lng then lat, so it expects the empty coordinates array from prepare(). Without
	 * prepare the lookup throws, the exception is printed and nothing is set.
	 */
	public void setLatLng(final double lat, final double lng) {
		try {
			final JSONArray latLngArr = this.getJSONObject("loc").getJSONArray("coordinates");
			latLngArr.put(lng);
			latLngArr.put(lat);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setTitle(String title) {
		try {
			put("title", title);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void prepare() {
		try {
			final JSONObject locJson = new JSONObject();
			locJson.put("type", "Point");
			locJson.put("coordinates", new JSONArray());
			put("loc", locJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public interface RestAPI {
		@Multipart
		@POST("/v1/me/update_location")
		void postUpdateLocation(@PartMap Map<String, TypedOutput> options, Callback<JsonObject> cb);
	}
}
