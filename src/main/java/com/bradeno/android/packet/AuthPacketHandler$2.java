package com.bradeno.android.packet;

import org.json.JSONArray;

/**
 * Socket listener that calls discardPassKey for any payload; the data itself is ignored.
 */
public final class AuthPacketHandler$2 implements com.b.a.c.f.e
{
	private final AuthPacketHandler handler;

	public AuthPacketHandler$2(AuthPacketHandler handler)
	{
		super();
		this.handler = handler;
	}

	@Override
	public final void a(JSONArray data)
	{
		handler.discardPassKey();
	}
}
