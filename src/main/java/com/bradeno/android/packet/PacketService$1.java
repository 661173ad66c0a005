package com.bradeno.android.packet;

import org.json.JSONArray;

import com.bradeno.android.audio.PcmPlayer;

/**
 * Each JSON array this callback receives is rebuilt as an app Packet and passed to the PCM player.
 */
public final class PacketService$1
    implements com.b.a.c.f.e
{

    final PacketService service;

    public PacketService$1(PacketService packetService)
    {
        service = packetService;
    }

    @Override
    public final void a(JSONArray jsonarray)
    {
        com.bradeno.android.packet.Packet packet = Packet.toPacket(jsonarray);
        PcmPlayer.playPacket(packet);
    }
}
