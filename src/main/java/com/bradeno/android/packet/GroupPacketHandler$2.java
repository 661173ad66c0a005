package com.bradeno.android.packet;

import org.json.JSONArray;

/**
 * Listener that parses the payload and hands it to handleStatusPacket, the same path gf/guf
 * replies take.
 */
public final class GroupPacketHandler$2 implements com.b.a.c.f.e
{
	private final GroupPacketHandler handler;

	public GroupPacketHandler$2(GroupPacketHandler handler)
	{
		super();
		this.handler = handler;
	}

	@Override
	public final void a(JSONArray data)
	{
		Packet rpl = Packet.toPacket(data);
		handler.handleStatusPacket(rpl);
	}
}
