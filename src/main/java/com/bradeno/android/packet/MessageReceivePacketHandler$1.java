package com.bradeno.android.packet;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;

import org.json.JSONArray;

/**
 * Socket listener that passes the raw payload straight to onMessageReceive.
 */
public final class MessageReceivePacketHandler$1 implements EventCallback
{
	private final MessageReceivePacketHandler handler;

	public MessageReceivePacketHandler$1(MessageReceivePacketHandler handler)
	{
		super();
		this.handler = handler;
	}

	@Override
	public final void onEvent(JSONArray data, Acknowledge acknowledge)
	{
		handler.onMessageReceive(data);
	}
}
