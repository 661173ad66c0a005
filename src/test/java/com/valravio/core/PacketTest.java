package com.valravio.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketTest {

    @Test
    public void toJSONArrayWrapsThePacketAsTheOnlyElement() throws Exception {
        Packet packet = new Packet();
        packet.put("channel_id", "g12");
        packet.put("time", 1500L);

        JSONArray array = packet.toJSONArray();

        assertEquals(1, array.length());
        JSONObject first = array.getJSONObject(0);
        assertEquals("g12", first.getString("channel_id"));
        assertEquals(1500L, first.getLong("time"));
    }

    @Test
    public void toPacketReadsBackWhatToJSONArrayWrote() throws Exception {
        Packet packet = new Packet();
        packet.put("msg_id", "m1");
        packet.put("read_count", 3);

        Packet back = Packet.toPacket(new JSONArray(packet.toJSONArray().toString()));

        assertEquals("m1", back.getString("msg_id"));
        assertEquals(3, back.getInt("read_count"));
    }
}
