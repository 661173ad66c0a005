package com.bradeno.android.packet;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;

import org.json.JSONArray;

/**
 * Listener that parses the payload and hands it to handleStatusPacket, the same path gf/guf
 * replies take.
 */
public final class GroupPacketHandler$2 implements EventCallback
{
	private final GroupPacketHandler handler;

	public GroupPacketHandler$2(GroupPacketHandler handler)
	{
		super();
		this.handler = handler;
	}

	@Override
	public final void onEvent(JSONArray data, Acknowledge acknowledge)
	{
		Packet rpl = Packet.toPacket(data);
		handler.handleStatusPacket(rpl);
	}
}
