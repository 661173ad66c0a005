/*
 * Sends a voice packet as Ben to the group that Amy's page has open. It then checks that the
 * server relays it to Amy only and that her speaker plays the tone it carried.
 */
package com.bradeno.android.audio;

import com.bradeno.android.page.InChannelTestBase;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        // Ben talks until Amy's page listens to the group: its "chl" and "chula" may cross on the
        // transport, and the page sends "chl" again every 10 s (the looper's clock).
        waitFor("the voice played", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Resends only while no sa_r_v1 has reached Amy, so the packet stops going out once
            // one relay arrives.
            if (server.pushed("sa_r_v1").stream().noneMatch(p -> p.to.equals(amy))) server.act(ben, "sa_s_v1", packet);
            return Speaker.heard().length >= 25 * 320;
        });
        // closeTo is used rather than an exact match, because Speex is lossy and delays the
        // signal.
        assertTrue(Speaker.closeTo(Speaker.heard(), Speaker.tone(25 * 320, 0)));
        // The sender must not receive his own voice back.
        assertTrue(server.pushed("sa_r_v1").stream().noneMatch(p -> p.to.equals(ben)));
    }
}
