/*
 * Processes each chat message pushed over the socket: it acknowledges the message, stores it,
 * warms media caches, and then refreshes the open conversation or posts a system notification.
 * ReceiveListener drives onMessageReceive. That method records private channels and the message in
 * the local databases. It then reads the stored message back to decide whether and how to notify.
 * Notification text, sound, vibration and lights follow the preferences read from AppPreferences.
 */
package com.bradeno.android.packet;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.gson.JsonObject;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.squareup.picasso.Picasso;
import com.bradeno.android.AppPreferences;
import com.bradeno.android.R;
import com.bradeno.android.VorService;
import com.bradeno.android.db.ChannelDbManager;
import com.bradeno.android.db.MessageDbManager;
import com.bradeno.android.item.ChannelItem;
import com.bradeno.android.item.User;
import com.bradeno.android.message.ChatMessage;
import com.bradeno.android.message.ImageUrls;
import com.bradeno.android.message.MessageView;
import com.bradeno.android.page.BasePage;
import com.bradeno.android.page.TalkPage;
import com.valravio.core.component.CoreComponent;
import com.valravio.library.util.BroadcastSender;
import com.valravio.library.util.FileDownloader;
import com.valravio.library.util.ListAdapterHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageReceivePacketHandler extends CoreComponent implements ListAdapterHelper.Tagged
{
	private static String handlerName = "MessageReceivePacketHandler";

	private ChannelDbManager channelCache;
	/**
	 * Field initializer runs after super(application), so it uses the app set by the base
	 * constructor.
	 */
	private MessageDbManager messageCache = new MessageDbManager(app);

	public MessageReceivePacketHandler(VorService application)
	{
		super(application);
		channelCache =  new ChannelDbManager(app);
	}

	@Override
	public final String getTag()
	{
		return handlerName;
	}

	protected final void onMessageReceive(JSONArray data)
	{
		Packet packet = Packet.toPacket(data);
		String chanId = packet.getString("channel_id");
		// isGroup is false exactly when the id contains "##".
		boolean isGroup = ! chanId.contains("##");
		// Messages for the conversation open on the talk page get a direct UI refresh; all others
		// may get preloading and a notification.
		boolean isOnTalkpage = TalkPage.activeChannelId.equals(chanId);

		// Store private ("##") channels locally
		if (! isGroup)
		{
			JsonObject channel = new JsonObject();
			channel.addProperty("id", chanId);
			channel.addProperty("type", ChannelItem.CHANNEL_TYPE_MEMBER);
			channel.addProperty("image_id", User.DEFAULT_IMAGE_ID);
			channel.addProperty("name", packet.getString("member_name"));
			channel.addProperty("description", "");
			// Runs for every private message, naming the channel after the sender's member_name
			// and giving it the default user image.
			channelCache.insertChannel(channel);
		}

		// Acknowledge receipt of the message
		Packet returnPacket = new Packet();
		// The receipt is sent before storing, so it goes out even when the insert below returns
		// false.
		returnPacket.put("channel_id", chanId);
		returnPacket.put("msg_id", packet.getString("msg_id"));
		app.sendPacket("message_receive_rpl", returnPacket, null);

		// Set before the insert so the stored row carries the received status.
		packet.put("status", ChatMessage.STATUS_RECEIVED);

		// A false return ends processing here, with no preloading, broadcast or notification.
		if (messageCache.insertMessage(packet))
		{
			// pre-load image/sound into cache
			if (! isOnTalkpage)
			{
				String type = packet.getString("type");
				String mediaId = null;
				try
				{
					// data holds a JSON string; if it doesn't parse or has no id, mediaId stays
					// null and nothing is preloaded, as for plain text.
					mediaId = new JSONObject(packet.getString("data")).getString("id");
				}
				catch (Exception ex) {}

				if (mediaId != null)
				{
					if (type.equals(ChatMessage.TYPE_IMAGE))
					{
						// fetch downloads into Picasso's cache without displaying, so the image is
						// ready when the conversation is opened.
						Picasso.with(context)
							.load(ImageUrls.getUrl(mediaId))
							.fetch();
					}
					else if (type.equals(ChatMessage.TYPE_AUDIO))
					{
						// Audio is stored under its media id, e.g. id a1 downloads a1.mp3 to a
						// file named a1.mp3.
						String filename = mediaId + ".mp3" ;
						FileDownloader.download("https://static.chatservice.example/streaming_audio/" + filename, filename);
					}
				}
			}

			if (isOnTalkpage) // only the open conversation gets updated directly
			{
				Intent intent = new Intent("wt.MESSAGE_UPDATED");
				intent.putExtra("event", "message_receive");
				BroadcastSender.send(MessageReceivePacketHandler.this, intent);
			}

			// Read back from the cache, so isMine and the fields below come from the stored
			// row, not the packet.
			MessageView messageView = messageCache.getMessage(packet.getString("msg_id"));

			// Messages sent by this user never notify, and neither does anything for the open
			// conversation.
			if (! isOnTalkpage && ! messageView.isMine())
			{
				// Start notification
				if (AppPreferences.getBoolean("noti_enable", false))
				{
					// prepare data showed on notification
					ChannelItem channel = channelCache.getChannel(messageView.channelId);
					// The channel must be present in the cache; for private channels it was
					// inserted above.
					String id = channel.id;
					String title = channel.name;

					String messageType = messageView.messageType;
					// Cut to at most 250 characters, e.g. a 300-character text keeps its first
					// 250; media types replace it below.
					String message = messageView.messageData.substring(0, Math.min(250, messageView.messageData.length()));

					// change message of notification if message type != text
					if (ChatMessage.TYPE_AUDIO.equals(messageView.messageType))
						message = ListAdapterHelper.getString(R.string.sent_an_audio);

					else if (ChatMessage.TYPE_IMAGE.equals(messageView.messageType))
						message = ListAdapterHelper.getString(R.string.sent_an_image);

					else if (ChatMessage.TYPE_FILE.equals(messageView.messageType))
						message = ListAdapterHelper.getString(R.string.sent_file);

					else if (ChatMessage.TYPE_STICKER.equals(messageView.messageType))
						message = ListAdapterHelper.getString(R.string.sent_sticker);

					else if (ChatMessage.TYPE_VIDEO.equals(messageView.messageType))
						message = ListAdapterHelper.getString(R.string.sent_video);

					else if (ChatMessage.TYPE_LOCATION.equals(messageView.messageType))
						message = ListAdapterHelper.getString(R.string.sent_location);

					// append member name for group type, then cut the message
					if (! messageView.channelId.contains("##") && messageView.senderName.length() > 0)
					{
						message = messageView.senderName + " : " + message;
						// Cut again after prefixing, e.g. sender Ann with 250 characters of text
						// gives 256, trimmed back to 250.
						message = message.substring(0, Math.min(250, message.length()));
					}

					// setup data
					long notiTime = messageView.timestamp;
					boolean isAudio = messageType.equals(ChatMessage.TYPE_AUDIO);

					Intent notiIntent = new Intent(context, TalkPage.class);
					notiIntent.putExtra("channel_id", id);

					// The timestamp, narrowed to int, is the request code, so pending intents for
					// different times are kept apart rather than sharing one channel_id extra.
					PendingIntent contentIntent =
						PendingIntent.getActivity(context, (int) notiTime, notiIntent, 0);

					// setup notification builder
					NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(title)
						.setTicker(message)
						.setContentText(message)
						.setContentIntent(contentIntent)
						.setAutoCancel(true)
						.setWhen(notiTime);

					// setup sound
					boolean soundEnabled =
						AppPreferences.isNotiEnabled("noti_en_sound")
						&& AppPreferences.getString("noti_sound") != null;

					// True for a private ("##") channel while the talk page is not the current
					// page.
					boolean privateChatAwayFromTalkPage =
						id.contains("##")
						&& ! BasePage.currentPage.equals(TalkPage.tag);

					// Sound plays unless the message is audio and not a private chat away from the
					// talk page; so group audio never sounds, private audio sounds only while away
					// from the talk page, and other types sound whenever sound is enabled and set.
					if (soundEnabled && ! (isAudio && ! privateChatAwayFromTalkPage))
						notification.setSound(Uri.parse(AppPreferences.getString("noti_sound")));

					// Pattern waits 0 ms, vibrates 200 ms, pauses 100 ms, then vibrates 200 ms.
					if (AppPreferences.isNotiEnabled("noti_vibrate"))
						notification.setVibrate(new long[]{0, 200, 100, 200});

					// Green light on for 5000 ms, then off for 5000 ms.
					if (AppPreferences.isNotiEnabled("noti_light"))
						notification.setLights(Color.GREEN, 5000, 5000);

					// do show notification
					NotificationManager notificationManager =
						(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

					// The tag is the channel id and the id is 0, so a newer message in the same
					// channel replaces that channel's notification instead of adding another.
					notificationManager.notify(id, 0, notification.build());
				}
			}
		}
	}

	public static final class ReceiveListener implements EventCallback
	{
		private final MessageReceivePacketHandler handler;

		public ReceiveListener(MessageReceivePacketHandler handler)
		{
			this.handler = handler;
		}

		@Override
		public final void onEvent(JSONArray data, Acknowledge acknowledge)
		{
			// The acknowledge argument is unused; the receipt goes out as a separate
			// message_receive_rpl packet.
			handler.onMessageReceive(data);
		}
	}
}
