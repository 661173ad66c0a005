package com.bradeno.android.message;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.bradeno.android.R;

/**
 * Text row: the data is the text itself.
 */
public final class TextMessageView extends MessageView {

	public TextMessageView(FragmentActivity activity) {
		super(activity);
	}

	@Override
	public final View createView() {
		View view = super.createView();
		dataStub.setLayoutResource(R.layout.inc_message_text);
		View content = dataStub.inflate();
		((TextView) content.findViewById(R.id.message_text)).setText(messageData);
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
