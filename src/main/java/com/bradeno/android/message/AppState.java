/*
 * Renders a system notice by reusing the text row with the system layout and text view. It
 * therefore copies and long-clicks like a text message.
 */
package com.bradeno.android.message;

import android.support.v4.app.FragmentActivity;

import com.bradeno.android.R;

/**
 * System row: a notice from the service about the channel; the data is its text.
 */
public final class AppState extends TextMessageView {

	public AppState(FragmentActivity activity) {
		super(activity, R.layout.inc_message_system, R.id.message_system_text);
	}
}
