package com.bradeno.android.packet;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;

import org.json.JSONArray;

/**
 * Socket listener that calls discardPassKey for any payload; the data itself is ignored.
 */
public final class AuthPacketHandler$2 implements EventCallback
{
	private final AuthPacketHandler handler;

	public AuthPacketHandler$2(AuthPacketHandler handler)
	{
		super();
		this.handler = handler;
	}

	@Override
	public final void onEvent(JSONArray data, Acknowledge acknowledge)
	{
		handler.discardPassKey();
	}
}
