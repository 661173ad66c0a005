/*
 * Renders an image message with Picasso, scaled inside the thumbnail size. A tap opens
 * ImageViewerPage with the channel id and image id. The upload and send flow comes from
 * MediaMessageView; this class only supplies the JPEG content type and marks images as not
 * copyable.
 */
package com.bradeno.android.message;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.bradeno.android.R;
import com.bradeno.android.VorApp;
import com.bradeno.android.page.ImageViewerPage;

/**
 * Image row. Before the upload the picture comes from the local file, after it from the image
 * host; a tap on an uploaded picture opens the channel's images.
 */
public final class ImageUrls extends MediaMessageView {

	/**
	 * Thumbor URL of an uploaded message image.
	 */
	public static String getUrl(String id) {
		// Wraps the hosted image location in a Thumbor URL through the app's shared builder. The
		// id is appended without escaping.
		return VorApp.thumborUrlBuilder.buildImage("https://static.chatservice.example/image/" + id).toUrl();
	}

	public ImageUrls(FragmentActivity activity) {
		super(activity);
	}

	@Override
	public final View createView() {
		View view = super.createView();
		dataStub.setLayoutResource(R.layout.inc_message_image);
		View content = dataStub.inflate();
		ImageView image = (ImageView) content.findViewById(R.id.message_image);

		String id = getMediaId();
		// A row waiting for its upload shows the local file_path. Once updateData has set an id, a
		// row built after that loads the hosted copy.
		String url = id != null ? getUrl(id) : getDataJson().optString("file_path");
		Picasso.with(hostActivity).load(url)
				.resizeDimen(R.dimen.item_message_file_thumbnail, R.dimen.item_message_file_thumbnail)
				.centerInside().into(image, null);

		if (interactive) {
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					String imageId = getMediaId();
					// A tap before the upload does nothing, because the viewer needs an uploaded
					// id.
					if (imageId != null) {
						Intent intent = new Intent(hostActivity, ImageViewerPage.class);
						intent.putExtra("channel_id", channelId);
						intent.putExtra("img_id", imageId);
						hostActivity.startActivity(intent);
					}
				}
			});
		}
		bindLongClick(content);
		return view;
	}

	@Override
	protected final String getMimeType() {
		return "image/jpeg";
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
