/*
 * Renders a sticker by splitting sticker_id on underscores into a set and a name. It loads the
 * set's PNG from the files directory and, if Picasso fails to load that, the Thumbor-wrapped
 * remote copy. Stickers are never copyable.
 */
package com.bradeno.android.message;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.bradeno.android.R;
import com.bradeno.android.VorApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sticker row: the data is {"sticker_id":"<set>_<name>"}, read the same way as
 * StickerThumbnailAdapter reads it. The picture comes from the downloaded set; a member without
 * that set gets it from the sticker host.
 */
public final class StickerMessageView extends MessageView {

	public StickerMessageView(FragmentActivity activity) {
		super(activity);
	}

	@Override
	public final View createView() {
		View view = super.createView();
		dataStub.setLayoutResource(R.layout.inc_message_sticker);
		View content = dataStub.inflate();
		final ImageView sticker = (ImageView) content.findViewById(R.id.message_sticker);

		// Stays empty when the data has no sticker_id. Splitting an empty string gives a single
		// part, so no picture is loaded.
		String stickerId = "";
		try {
			stickerId = new JSONObject(messageData).getString("sticker_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String[] parts = stickerId.split("_");
		// For example, "pack_smile" gives set pack and name smile, and "pack_big_smile" gives name
		// big_smile. With four or more parts, only the second and third form the name.
		if (parts.length >= 2) {
			String name = parts[1];
			if (parts.length == 3) {
				name += "_" + parts[2];
			}
			String local = "file://" + VorApp.getInstance().getFilesDir() + "/sticker/" + parts[0] + "/image/" + name + ".png";
			final String remote = VorApp.thumborUrlBuilder
					.buildImage("https://static.stickers.example/sticker/" + parts[0] + "/image/" + name + ".png").toUrl();
			// onSuccess has nothing to add. Only the error path acts, loading the remote copy into
			// the same view.
			Picasso.with(hostActivity).load(local).into(sticker, new Callback() {
				@Override
				public void onSuccess() {
				}

				@Override
				public void onError() {
					Picasso.with(hostActivity).load(remote).into(sticker, null);
				}
			});
		}
		bindLongClick(content);
		return view;
	}

	@Override
	protected final String getCopyText() {
		return null;
	}

	@Override
	protected final boolean canCopy() {
		return false;
	}
}
