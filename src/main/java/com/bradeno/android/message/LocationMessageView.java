/*
 * Renders a location message. The title view shows getCopyText, which is also the copied text, and
 * a tap opens LocationViewerPage with the latitude, longitude and title. messageData is parsed
 * into a LocationItem separately in createView and in getCopyText. A failed parse shows an empty
 * title and disables the tap.
 */
package com.bradeno.android.message;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.bradeno.android.R;
import com.bradeno.android.item.LocationItem;
import com.bradeno.android.page.LocationViewerPage;

import java.util.Locale;

/**
 * Location row: the data is a LocationItem; shows its title, or the coordinates when it has none,
 * and a tap opens the place on the map.
 */
public final class LocationMessageView extends MessageView {

	public LocationMessageView(FragmentActivity activity) {
		super(activity);
	}

	@Override
	public final View createView() {
		View view = super.createView();
		dataStub.setLayoutResource(R.layout.inc_message_location);
		View content = dataStub.inflate();

		// Final so the click listener can capture it.
		final LocationItem place = LocationItem.fromString(messageData);
		((TextView) content.findViewById(R.id.message_location_title)).setText(getCopyText());

		if (interactive && place != null) {
			content.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					Intent intent = new Intent(hostActivity, LocationViewerPage.class);
					intent.putExtra("lat", place.getLat());
					intent.putExtra("lng", place.getLng());
					intent.putExtra("title", place.optString("title"));
					hostActivity.startActivity(intent);
				}
			});
		}
		bindLongClick(content);
		return view;
	}

	@Override
	protected final String getCopyText() {
		LocationItem place = LocationItem.fromString(messageData);
		if (place == null) {
			return "";
		}
		String title = place.optString("title");
		// With no title, the coordinates are printed to five decimals with a dot separator
		// whatever the device locale, e.g. 35.68123, 139.76712.
		return title.isEmpty()
				? String.format(Locale.US, "%.5f, %.5f", place.getLat(), place.getLng())
				: title;
	}

	@Override
	protected final boolean canCopy() {
		return true;
	}
}
