/*
 * Reuses the file row for video, with the same name, tap and copy behaviour. It changes three
 * things: the video location, the mp4 upload type, and the file icon, which is swapped for the
 * play drawable after the parent has built the row.
 */
package com.bradeno.android.message;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.bradeno.android.R;

/**
 * Video row: the file row with a play icon; a tap opens the uploaded video.
 */
public final class VideoMessageView extends FileMessageView {

	public VideoMessageView(FragmentActivity activity) {
		super(activity);
	}

	@Override
	protected final String getFileUrl(String id) {
		return "https://static.chatservice.example/video/" + id;
	}

	@Override
	public final View createView() {
		View view = super.createView();
		((ImageView) view.findViewById(R.id.message_file_icon)).setImageResource(android.R.drawable.ic_media_play);
		return view;
	}

	@Override
	protected final String getMimeType() {
		return "video/mp4";
	}
}
