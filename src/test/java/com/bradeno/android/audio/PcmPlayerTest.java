package com.bradeno.android.audio;

import com.bradeno.android.page.InChannelTestBase;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertTrue;

public class PcmPlayerTest extends InChannelTestBase {

    /** Ben's voice, relayed by the server as sa_r_v1, comes out of Amy's speaker. */
    @Test
    public void voiceOfAnotherMemberPlaysOnTheSpeaker() {
        openChannel();
        Speaker.clear();
        Map<String, Object> packet = new HashMap<>();
        packet.put("audio_id", "a1");
        packet.put("channel_id", GROUP);
        packet.put("member_id", ben);
        packet.put("frame_length", 42);
        packet.put("data", Speaker.encodedTone(25));
        server.act(ben, "sa_s_v1", packet);
        waitFor("the voice played", () -> Speaker.heard().length >= 25 * 320);
        assertTrue(Speaker.closeTo(Speaker.heard(), Speaker.tone(25 * 320, 0)));
        assertTrue(server.pushed("sa_r_v1").stream().noneMatch(p -> p.to.equals(ben)));
    }
}
