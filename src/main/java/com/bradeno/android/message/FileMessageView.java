/*
 * Renders a file message by inflating the file layout into the data stub and showing the name from
 * the data JSON. On an interactive row, a tap opens the file with ACTION_VIEW: getFileUrl once the
 * file is uploaded, the local file_path before that. VideoMessageView reuses all of this by
 * overriding getFileUrl.
 */
package com.bradeno.android.message;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bradeno.android.R;

/**
 * File row: shows the file's name; a tap opens the uploaded file.
 */
public class FileMessageView extends MediaMessageView {

	public FileMessageView(FragmentActivity activity) {
		super(activity);
	}

	/**
	 * Where the uploaded file with this id is served.
	 */
	protected String getFileUrl(String id) {
		// VideoMessageView overrides this to point at its video location instead.
		return "https://static.chatservice.example/file/" + id;
	}

	@Override
	public View createView() {
		View view = super.createView();
		dataStub.setLayoutResource(R.layout.inc_message_file);
		View content = dataStub.inflate();
		((TextView) content.findViewById(R.id.message_file_name)).setText(getDataJson().optString("name"));

		if (interactive) {
			content.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					String id = getMediaId();
					// Before the upload the local path is opened as it is. An empty file_path
					// gives an empty Uri.
					Uri uri = Uri.parse(id != null ? getFileUrl(id) : getDataJson().optString("file_path"));
					try {
						hostActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} catch (ActivityNotFoundException e) {
						// Shown when no installed app can handle the uri.
						Toast.makeText(hostActivity, R.string.please_install_fileman, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		bindLongClick(content);
		return view;
	}

	@Override
	protected String getMimeType() {
		return "application/octet-stream";
	}

	@Override
	protected final String getCopyText() {
		return getDataJson().optString("name");
	}

	@Override
	protected final boolean canCopy() {
		return true;
	}
}
