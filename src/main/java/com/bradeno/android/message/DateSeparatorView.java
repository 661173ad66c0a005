/*
 * A chat row that shows its timestamp's date, formatted as "d MMM yyyy" in the default locale,
 * between messages.
 */
package com.bradeno.android.message;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bradeno.android.R;
import com.bradeno.android.VorApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateSeparatorView extends ChatMessage {

	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());

	public DateSeparatorView(final FragmentActivity activity) {
		super(activity);
	}

	@Override
	public final View createView() {
		final LayoutInflater inflater = LayoutInflater.from(VorApp.getInstance().getApplicationContext());
		View view = inflater.inflate(R.layout.inc_message_date_separator, null, false);
		final TextView text = ((TextView) view.findViewById(R.id.datetext));
		// Date reads timestamp as milliseconds since the epoch; the layout is inflated from the
		// application context, not the activity.
		text.setText(dateFormat.format(new Date(timestamp)));
		return view;
	}

}
