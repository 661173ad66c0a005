/*
 * Checks two round trips of a Packet: through the text of toJSONArray back into toPacket, and as
 * the "packet" extra of an intent that is written to a Parcel, rebuilt with Intent.CREATOR and
 * handed to fromIntent. Robolectric supplies the Android classes.
 */
package com.valravio.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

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

        // Going through the string makes toPacket read what a JSON parser yields, not the objects
        // that were put in.
        Packet back = Packet.toPacket(new JSONArray(packet.toJSONArray().toString()));

        assertEquals("m1", back.getString("msg_id"));
        assertEquals(3, back.getInt("read_count"));
    }

    @Test
    public void fromIntentReadsThePacketOfADeliveredIntent() {
        Packet packet = new Packet();
        packet.put("msg_id", "m1");
        Parcel parcel = Parcel.obtain();
        new Intent("wt.MESSAGE_SEND").putExtra("packet", packet).writeToParcel(parcel, 0);
        // Rewinds the parcel; otherwise createFromParcel would start reading where writing ended.
        parcel.setDataPosition(0);

        Packet back = Packet.fromIntent(Intent.CREATOR.createFromParcel(parcel));

        assertEquals("m1", back.getString("msg_id"));
    }
}
