/*
 * A message row with a fixed blank layout that sends nothing and offers no copy entry; because
 * createView is replaced, none of MessageView's layout, location or status handling runs for it.
 */
package com.bradeno.android.message;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.bradeno.android.R;

public final class BlankMessageView extends MessageView {

	public BlankMessageView(final FragmentActivity activity) {
		super(activity);
	}

	@Override
	public final View createView() {
		return LayoutInflater.from(hostActivity).inflate(R.layout.inc_message_blank, null, false);
	}

	@Override
	public final void send() {
	}

	@Override
	protected final boolean canCopy() {
		return false;
	}

	@Override
	protected final String getCopyText() {
		return null;
	}

}
