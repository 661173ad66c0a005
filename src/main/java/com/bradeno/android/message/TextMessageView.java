/*
 * Renders a message whose data is plain text into a configurable layout and text view, and lets it
 * be copied as it is. The package-private constructor lets AppState swap in the system layout
 * while keeping the same binding.
 */
package com.bradeno.android.message;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.bradeno.android.R;

/**
 * Text row: the data is the text itself.
 */
public class TextMessageView extends MessageView {

	/**
	 * Resource ids fixed at construction, chosen by which constructor is used.
	 */
	private final int layout, textId;

	public TextMessageView(FragmentActivity activity) {
		this(activity, R.layout.inc_message_text, R.id.message_text);
	}

	TextMessageView(FragmentActivity activity, int layout, int textId) {
		super(activity);
		this.layout = layout;
		this.textId = textId;
	}

	@Override
	public final View createView() {
		View view = super.createView();
		dataStub.setLayoutResource(layout);
		View content = dataStub.inflate();
		((TextView) content.findViewById(textId)).setText(messageData);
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
