package com.valravio.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketTest {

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
