package com.bradeno.android.packet;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;

import org.json.JSONArray;

import com.bradeno.android.audio.PcmPlayer;

/**
 * Each JSON array this callback receives is rebuilt as an app Packet and passed to the PCM player.
 */
public final class PacketService$1
    implements EventCallback
{

    final PacketService service;

    public PacketService$1(PacketService packetService)
    {
        service = packetService;
    }

    @Override
    public final void onEvent(JSONArray jsonarray, Acknowledge acknowledge)
    {
        com.bradeno.android.packet.Packet packet = Packet.toPacket(jsonarray);
        PcmPlayer.playPacket(packet);
    }
}
