/*
 * A core component that holds the service, plus a socket.io event callback that turns incoming
 * audio events into packets. StreamingAudioListener parses each event's JSON array with
 * Packet.toPacket and passes the result straight to PcmPlayer.playPacket. The acknowledgement
 * argument is not used.
 */
package com.bradeno.android.packet;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.bradeno.android.VorService;
import com.bradeno.android.audio.PcmPlayer;

import org.json.JSONArray;

public final class PacketService extends com.valravio.core.component.CoreComponent {

    public PacketService(VorService service)
    {
        super(service);
    }

    public static final class StreamingAudioListener
        implements EventCallback
    {

        /**
         * The owning component, passed in at construction.
         */
        final PacketService service;

        public StreamingAudioListener(PacketService packetService)
        {
            service = packetService;
        }

        @Override
        public final void onEvent(JSONArray jsonarray, Acknowledge acknowledge)
        {
            Packet packet = Packet.toPacket(jsonarray);
            PcmPlayer.playPacket(packet);
        }
    }
}
