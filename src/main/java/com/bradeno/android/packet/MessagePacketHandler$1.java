package com.bradeno.android.packet;

import android.content.Intent;

import com.valravio.library.util.BroadcastSender;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;

import org.json.JSONArray;

/**
 * Rebroadcasts a send result under an action ending in its msg_id. For example, msg_id 42 gives
 * wt.INTER_MESSAGE_SEND_RESULT_42, heard only by listeners for that message.
 */
public final class MessagePacketHandler$1 implements EventCallback
{
	private final MessagePacketHandler handler;

	public MessagePacketHandler$1(MessagePacketHandler handler)
	{
		super();
		this.handler = handler;
	}

	@Override
	public final void onEvent(JSONArray data, Acknowledge acknowledge)
	{
		new StringBuilder("Socket receive : onMessageSendRpl : ").append(data.toString());
		Packet packet = Packet.toPacket(data);
		String msgId = packet.getString("msg_id");
		Intent intent = new Intent("wt.INTER_MESSAGE_SEND_RESULT_" + msgId);
		intent.putExtra("packet", packet);
		BroadcastSender.send(handler, intent);
	}
}
