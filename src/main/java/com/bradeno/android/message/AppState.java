package com.bradeno.android.message;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.bradeno.android.R;

/**
 * System row: a notice from the service about the channel; the data is its text.
 */
public final class AppState extends MessageView {

	public AppState(FragmentActivity activity) {
		super(activity);
	}

	@Override
	public final View createView() {
		View view = super.createView();
		dataStub.setLayoutResource(R.layout.inc_message_system);
		View content = dataStub.inflate();
		((TextView) content.findViewById(R.id.message_system_text)).setText(messageData);
		bindLongClick(content);
		return view;
	}

	@Override
	protected final String getCopyText() {
		return messageData;
	}

	@Override
	protected final boolean canCopy() {
		return true;
	}
}
