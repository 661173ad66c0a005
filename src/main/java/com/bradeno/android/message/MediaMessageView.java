/*
 * Adds an upload step in front of sending for file, image and video rows. getDataJson parses
 * messageData again on every call and falls back to an empty object, so bad data reads as not
 * uploaded. send checks for an id. Without one it marks the row uploading, turns a content uri
 * into a plain file, and posts it with messageType and getMimeType. On success it replaces the
 * data with {id, name} and then calls MessageView.send.
 */
package com.bradeno.android.message;

import android.support.v4.app.FragmentActivity;

import com.bradeno.android.api.ApiClient;
import com.bradeno.android.item.MediaUpload;
import com.valravio.core.CoreApplication;
import com.valravio.library.util.FileUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Row of a message that carries a file. Its data is {"file_path","name"} until the file is
 * uploaded and {"id","name"} after; only the uploaded form goes out to the channel.
 */
public abstract class MediaMessageView extends MessageView {

	public MediaMessageView(FragmentActivity activity) {
		super(activity);
	}

	/**
	 * Content type the file is uploaded with.
	 */
	protected abstract String getMimeType();

	/**
	 * The uploaded file's id, or null while the file is not uploaded.
	 */
	protected final String getMediaId() {
		JSONObject json = getDataJson();
		// has only checks for the key, so an id stored as JSON null still counts as present.
		return json.has("id") ? json.optString("id") : null;
	}

	protected final JSONObject getDataJson() {
		try {
			return new JSONObject(messageData);
		} catch (JSONException e) {
			e.printStackTrace();
			return new JSONObject();
		}
	}

	/**
	 * Uploads the file first when the data has no id yet, then sends the message with the
	 * uploaded id in its data.
	 */
	@Override
	public void send() {
		final JSONObject json = getDataJson();
		if (json.has("id")) {
			super.send();
			return;
		}

		// Set before the copy, which runs on the calling thread, and before the upload starts.
		setStatus(STATUS_UPLOADING);
		String path = json.optString("file_path");
		// A picked file may be a content uri; it is copied to a plain file first.
		if (path.startsWith("content://")) {
			path = FileUtils.saveToDir(path, CoreApplication.getInstance().getUploadPath());
		}
		TypedFile file = new TypedFile(getMimeType(), new File(FileUtils.toFilePath(path)));
		ApiClient.createService(MediaUpload.RestAPI.class).upload(messageType, file, new Callback<MediaUpload>() {
			@Override
			public void success(MediaUpload upload, Response response) {
				JSONObject uploaded = new JSONObject();
				try {
					uploaded.put("id", upload.id);
					// name comes from the data captured before the upload. file_path is dropped,
					// so getMediaId returns the id from then on.
					uploaded.put("name", json.optString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				updateData(uploaded.toString());
				MediaMessageView.super.send();
			}

			@Override
			public void failure(RetrofitError error) {
				// The data keeps its file_path, so a later send starts the upload over.
				setStatus(STATUS_UPLOAD_FAILED);
			}
		});
	}
}
