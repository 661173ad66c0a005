/*
 * Holds the PTT button on TalkPage and follows the microphone's audio until it reaches the other
 * listener through the stub server. One touch sequence checks the stop-all broadcast, vibration,
 * the counting timer and the voice pushes. The pushed packets are then decoded with a wide-band
 * Speex decoder and compared with the tone, and a second press ended by ACTION_CANCEL must also
 * stop recording.
 */
package com.bradeno.android.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.TextView;

import com.bradeno.android.R;
import com.bradeno.android.audio.Speaker;
import com.google.gson.JsonObject;
import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexDecoder;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

import stubserver.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PttPageTest extends InChannelTestBase {

    @Test
    public void holdingPttStreamsTheMicrophoneToTheOtherListeners() {
        TalkPage page = openChannel();
        // A one-element array lets the anonymous receiver increment a count that the lambda below
        // can read.
        int[] stopAll = new int[1];
        LocalBroadcastManager.getInstance(page).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopAll[0]++;
            }
        }, new IntentFilter("wt.AUDIO_MESSAGE_STOP_ALL"));
        TextView timer = (TextView) page.findViewById(R.id.timer);

        touch(page, MotionEvent.ACTION_DOWN);
        // The stop-all broadcast is posted to the main thread as recording starts.
        waitFor("recording, other audio stopped", () -> page.recorder.isRecording() && stopAll[0] == 1);
        assertTrue(shadowOf((Vibrator) page.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        waitFor("the timer counting", () -> {
            // Each poll moves the main looper clock forward 100 ms so the timer's scheduled
            // updates run; its text is read as seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return timer.isShown() && Float.parseFloat(timer.getText().toString()) >= 0.5f;
        });
        // The test waits for at least five sa_r_v1 pushes before releasing, so there is enough
        // voice to decode.
        waitFor("a second of voice relayed", () -> server.pushed("sa_r_v1").size() >= 5);
        touch(page, MotionEvent.ACTION_UP);
        waitFor("stopped", () -> !page.isPttActive() && !timer.isShown());

        // Amy's voice, as Ben's decoder gets it packet by packet, is the tone.
        SpeexDecoder decoder = new SpeexDecoder(FrequencyBand.WIDE_BAND);
        short[] heard = new short[0];
        for (ChatServer.Pushed p : server.pushed("sa_r_v1")) {
            JsonObject packet = p.payload.getAsJsonObject();
            // Every push must go to ben and name GROUP and amy; these come from InChannelTestBase.
            assertEquals(ben, p.to);
            assertEquals(GROUP, packet.get("channel_id").getAsString());
            assertEquals(amy, packet.get("member_id").getAsString());
            byte[] data = Base64.decode(packet.get("data").getAsString(), Base64.DEFAULT);
            // frame_length is the byte size of one encoded frame, and data is frames joined end to
            // end; for example, 60 bytes with step 20 decode as the frames at 0, 20 and 40.
            int step = packet.get("frame_length").getAsInt();
            for (int i = 0; i < data.length; i += step) {
                // copyOfRange pads with zeros if the last frame is shorter than step; each decoded
                // frame is appended to heard by growing the array and copying the frame to its
                // end.
                short[] frame = decoder.decode(Arrays.copyOfRange(data, i, i + step));
                heard = Arrays.copyOf(heard, heard.length + frame.length);
                System.arraycopy(frame, 0, heard, heard.length - frame.length, frame.length);
            }
        }
        // The joined samples are compared with a tone of the same length starting at offset 0, so
        // lost or reordered packets would break the match.
        assertTrue(Speaker.closeTo(heard, Speaker.tone(heard.length, 0)));

        waitFor("750 ms since the last start", () -> System.currentTimeMillis() >= page.lastStartTime + 750);
        touch(page, MotionEvent.ACTION_DOWN);
        waitFor("recording again", () -> page.recorder.isRecording());
        // Cancel takes a separate path from release, and the button must go back to its normal
        // image.
        touch(page, MotionEvent.ACTION_CANCEL); // a parent view took the gesture
        waitFor("stopped on cancel", () -> !page.isPttActive() && page.findViewById(R.id.ptt_normal_img).isShown());
    }
}
