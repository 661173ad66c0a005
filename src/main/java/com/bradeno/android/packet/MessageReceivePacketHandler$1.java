package com.bradeno.android.packet;

import org.json.JSONArray;

/**
 * Socket listener that passes the raw payload straight to onMessageReceive.
 */
public final class MessageReceivePacketHandler$1 implements com.b.a.c.f.e
{
	private final MessageReceivePacketHandler handler;

	public MessageReceivePacketHandler$1(MessageReceivePacketHandler handler)
	{
		super();
		this.handler = handler;
	}

	@Override
	public final void a(JSONArray data)
	{
		handler.onMessageReceive(data);
	}
}
