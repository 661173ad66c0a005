/*
 * Base for every chat list entry. It holds the message columns as public fields that the caller
 * fills in, and leaves view creation to subclasses. The constructor captures the host activity and
 * the application before any subclass field initialiser runs.
 */
package com.bradeno.android.message;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.valravio.core.CoreApplication;

/**
 * One entry of a chat list: a message row or a date separator. The fields mirror the columns of
 * the message table; TYPE_* are the wire values of the "type" field and STATUS_* the stored
 * values of the "status" field.
 */
public abstract class ChatMessage {

	public static final String TYPE_TEXT = "text";
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_FILE = "file";
	public static final String TYPE_LOCATION = "location";
	public static final String TYPE_STICKER = "sticker";
	public static final String TYPE_SYSTEM = "system";
	public static final String TYPE_AUDIO = "audio";

	/** Stored, not yet handed to the sending thread; the row starts sending when it is built. */
	public static final int STATUS_QUEUED = 0;
	public static final int STATUS_SENDING = 1;
	public static final int STATUS_SENT = 2;
	public static final int STATUS_RECEIVED = 3;
	public static final int STATUS_SEND_FAILED = 4;
	/**
	 * Set by MediaMessageView.send while the file uploads. STATUS_UPLOAD_FAILED replaces it when
	 * the upload fails, and the message is then not sent.
	 */
	public static final int STATUS_UPLOADING = 5;
	public static final int STATUS_UPLOAD_FAILED = 6;

	public String channelId;
	/**
	 * VoiceMessageView compares it with equals to find the playing row, so it must be non-null for
	 * audio rows.
	 */
	public String messageId;
	public int messageStatus;
	/**
	 * VoiceMessageView uses it with channelId to find the channel's next message.
	 */
	public long timestamp;
	public String messageType;
	/**
	 * Its format depends on messageType: plain text, a LocationItem string, or a JSON object for
	 * media and sticker rows.
	 */
	public String messageData;
	public String senderId;
	public String senderName;
	public int readCount;
	/** JSON text; its "location" key is read by MessageView. */
	public String extra;

	/**
	 * May be null when the entry is built outside a page; the views then cannot be created.
	 */
	protected FragmentActivity hostActivity;
	/**
	 * The application, set here so that subclasses' field initialisers can use it.
	 */
	protected Context appContext;

	public ChatMessage(FragmentActivity activity) {
		hostActivity = activity;
		appContext = CoreApplication.getInstance();
	}

	/**
	 * The shown subclasses start from MessageView's view and inflate their own part into dataStub.
	 */
	public abstract View createView();
}
