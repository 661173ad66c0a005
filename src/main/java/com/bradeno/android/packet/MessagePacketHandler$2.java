package com.bradeno.android.packet;

import android.content.Intent;

import com.valravio.library.util.BroadcastSender;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;

import org.json.JSONArray;
import org.json.JSONException;

public final class MessagePacketHandler$2 implements EventCallback
{
	private final MessagePacketHandler handler;

	public MessagePacketHandler$2(MessagePacketHandler handler)
	{
		super();
		this.handler = handler;
	}

	@Override
	public final void onEvent(JSONArray data, Acknowledge acknowledge)
	{
		Packet packet = Packet.toPacket(data);
		String channelId = packet.getString("channel_id");

		// A missing "data" array skips the cache update, but the broadcast below still goes out
		// with the packet.
		try
		{
			JSONArray membersRead = packet.getJSONArray("data");
			handler.messageCache.updateReadCount(channelId, membersRead);
		}

		catch (JSONException ex)
		{
			ex.printStackTrace();
		}

		// The action ends with the channel id, so listeners registered for other channels do not
		// receive it.
		Intent intent = new Intent("wt.INTER_MESSAGE_UPDATE_READ_COUNT_CHANNEL_" + channelId);
		intent.putExtra("packet", packet);
		BroadcastSender.send(handler, intent);
	}
}
