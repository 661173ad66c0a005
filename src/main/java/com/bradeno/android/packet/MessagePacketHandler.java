/*
 * Sends outgoing message operations over the socket and relays server message events to the UI as
 * broadcasts. It owns a MessageReceivePacketHandler for incoming messages. SendResultListener
 * forwards a send result to an intent named after its msg_id. ReadCountListener stores a channel's
 * read data in the message cache before broadcasting it under that channel's id. Both listeners
 * broadcast through the handler they were built with.
 */
package com.bradeno.android.packet;

import android.content.Intent;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.bradeno.android.VorService;
import com.bradeno.android.db.MessageDbManager;
import com.valravio.core.component.CoreComponent;
import com.valravio.library.util.BroadcastSender;
import com.valravio.library.util.ListAdapterHelper;

import org.json.JSONArray;
import org.json.JSONException;

public final class MessagePacketHandler extends CoreComponent implements ListAdapterHelper.Tagged
{
	private static String handlerName = "MessagePacketHandler";

	public MessageReceivePacketHandler messageReceiver;
	/**
	 * The field initializer runs after super(application) returns, so it sees whatever app the
	 * base constructor set.
	 */
	MessageDbManager messageCache = new MessageDbManager(app);

	public MessagePacketHandler(VorService application)
	{
		super(application);
		messageReceiver = new MessageReceivePacketHandler(application);
	}

	@Override
	public final String getTag()
	{
		return handlerName;
	}

	/**
	 * No acknowledge is registered, so nothing here sees a reply.
	 */
	public void sendMessage(Packet packet)
	{
		app.sendPacket("message_send", packet, null);
	}

	public void markAllRead(Packet packet)
	{
		// Like sendMessage, this sends with no acknowledge.
		app.sendPacket("message_read_all", packet, null);
	}

	/**
	 * Asks the server who read the message; its ack goes out as wt.WHO_READ_MESSAGE_RECEIVED with
	 * the reply as "packet" (readers [{member_name, time}]).
	 */
	public void requestReaders(String msgId)
	{
		Packet packet = new Packet();
		packet.put("msg_id", msgId);
		app.sendPacket("message_who_read", packet, new Acknowledge()
		{
			@Override
			public void acknowledge(JSONArray data)
			{
				com.valravio.core.Packet rpl = Packet.toPacket(data);
				// Only an OK reply is broadcast; with no status it counts as FAIL and the reply is
				// dropped.
				if (rpl.optString("status", "FAIL").equals("OK"))
				{
					Intent intent = new Intent("wt.WHO_READ_MESSAGE_RECEIVED");
					intent.putExtra("packet", rpl);
					BroadcastSender.send(MessagePacketHandler.this, intent);
				}
			}
		});
	}

	public static final class SendResultListener implements EventCallback
	{
		private final MessagePacketHandler handler;

		public SendResultListener(MessagePacketHandler handler)
		{
			this.handler = handler;
		}

		@Override
		public final void onEvent(JSONArray data, Acknowledge acknowledge)
		{
			Packet packet = Packet.toPacket(data);
			String msgId = packet.getString("msg_id");
			// Listeners subscribe per message, e.g. msg_id m7 yields
			// wt.INTER_MESSAGE_SEND_RESULT_m7.
			Intent intent = new Intent("wt.INTER_MESSAGE_SEND_RESULT_" + msgId);
			intent.putExtra("packet", packet);
			BroadcastSender.send(handler, intent);
		}
	}

	public static final class ReadCountListener implements EventCallback
	{
		private final MessagePacketHandler handler;

		public ReadCountListener(MessagePacketHandler handler)
		{
			this.handler = handler;
		}

		@Override
		public final void onEvent(JSONArray data, Acknowledge acknowledge)
		{
			Packet packet = Packet.toPacket(data);
			String channelId = packet.getString("channel_id");

			// If data is missing or not an array the cache is left unchanged, but the broadcast
			// below still goes out with the packet.
			try
			{
				JSONArray membersRead = packet.getJSONArray("data");
				handler.messageCache.updateReadCount(channelId, membersRead);
			}

			catch (JSONException ex)
			{
				ex.printStackTrace();
			}

			// Per-channel action, e.g. channel c3 yields
			// wt.INTER_MESSAGE_UPDATE_READ_COUNT_CHANNEL_c3.
			Intent intent = new Intent("wt.INTER_MESSAGE_UPDATE_READ_COUNT_CHANNEL_" + channelId);
			intent.putExtra("packet", packet);
			BroadcastSender.send(handler, intent);
		}
	}
}
