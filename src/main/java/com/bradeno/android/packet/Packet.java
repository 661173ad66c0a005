/*
 * Extends the core packet with this app's kind codes and with builders for packets sent from and
 * received by the app. packingUp fills a new packet with the channel, this member's id, a random
 * message id, the sending status, the kind, the payload, a time and an extra JSON string. toPacket
 * and fromIntent let the core class parse its input, then re-parse the result's JSON text into
 * this subclass. Both return null on any failure.
 */
package com.bradeno.android.packet;

import android.content.Context;
import android.content.Intent;

import com.bradeno.android.MyProfile;
import com.bradeno.android.db.MessageDbManager;
import com.bradeno.android.item.LocationItem;
import com.bradeno.android.message.ChatMessage;
import com.valravio.library.Prefs;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Packet extends com.valravio.core.Packet {

    /**
     * Kind codes that identify each packet, some abbreviated and some spelled out. One is passed
     * as type to packingUp.
     */
    public static final String GROUP_FOLLOW = "gf";
    public static final String GROUP_UN_FOLLOW = "guf";

    public static final String CHANNEL_LISTEN = "chl";
    public static final String CHANNEL_UN_LISTEN_ALL = "chula";

    public static final String CALLING_HS1 = "calling_hs1";
    public static final String CALLING_HS1_RPL = "calling_hs1_rpl";
    public static final String CALLING_HS2 = "calling_hs2";

    public static final String MESSAGE_SEND = "message_send";
    public static final String MESSAGE_SEND_RPL = "message_send_rpl";
    public static final String MESSAGE_RECEIVE = "message_receive";
    public static final String MESSAGE_RECEIVE_RPL = "message_receive_rpl";
    public static final String MESSAGE_READ_ALL = "message_read_all";
    public static final String MESSAGE_READ_COUNT_UPDATE = "message_read_count_update";

    public static final String GROUP_STATUS_UPDATE = "gsu";

    public static final String STREAMING_AUDIO_V1_SEND = "sa_s_v1";
    public static final String STREAMING_AUDIO_V1_RECEIVE = "sa_r_v1";

    public static final String PING = "ping";

    public static final String AUTHEN = "authen";
    public static final String DISCARD_PASS_KEY = "discard_pass_key";

    public Packet() {}

    /**
     * Parses the JSON text through the base constructor, which throws JSONException on malformed
     * input.
     */
    public Packet(String data) throws JSONException {
        super(data);
    }

    /**
     * Builds an outgoing packet for a channel.
     * @param type  packet type
     * @param data  packet payload
     * @param channelId target channel
     */
    public static Packet packingUp(Context context, String type, String data, String channelId) {

        Packet packet = new Packet();
        packet.put("channel_id", channelId);
        packet.put("member_id", MyProfile.getMemberId());
        // A fresh random UUID gives each outgoing packet its own message id.
        packet.put("msg_id", UUID.randomUUID());
        // A new packet starts in the sending status.
        packet.put("status", ChatMessage.STATUS_SENDING);
        packet.put("type", type);
        packet.put("data", data);
        MessageDbManager db = new MessageDbManager(context);
        // "time" is the latest stored message time plus one, so the new message sorts after the
        // stored ones.
        packet.put("time", db.getLatestMessageTime()+1);

        JSONObject extra = new JSONObject();

        try {
            // Location is attached only when the backend flag attach_location is true, and it
            // defaults to false. If putting it fails, the trace is printed and the packet is still
            // built without a location.
            if (Prefs.getBackendBoolean("attach_location", false)) {
                extra.put("location", LocationItem.getCurrentLocation());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stored as a JSON string, which is an empty object when no location was added.
        packet.put("extra", extra.toString());

        return packet;
    }

    /**
     * Round-trips through the JSON string to get this subclass. Any exception yields null, so
     * callers must check the result.
     */
    public static Packet toPacket(JSONArray data) {
        try {
            com.valravio.core.Packet corePacket = com.valravio.core.Packet.toPacket(data);
            return new Packet(corePacket.toString());
        } catch (Exception ex) {
            return null;
        }
    }

    public static Packet fromIntent(Intent intent) {
        try {
            com.valravio.core.Packet corePacket = com.valravio.core.Packet.fromIntent(intent);
            return new Packet(corePacket.toString());
        } catch (Exception ex) {
            return null;
        }
    }
}
