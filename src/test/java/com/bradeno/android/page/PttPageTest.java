package com.bradeno.android.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bradeno.android.AppTestBase;
import com.bradeno.android.MyProfile;
import com.bradeno.android.R;
import com.bradeno.android.db.ChannelDbManager;
import com.google.gson.JsonObject;
import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexDecoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.List;

import stubserver.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PttPageTest extends AppTestBase {
    static final String GROUP = "7fe753ea7beafdc37a7c8480";

    /** A 16 kHz tone, read from the microphone at the pace a real one gives it. */
    static short[] tone(int n, int from) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) s[i] = (short) (6000 * Math.sin(2 * Math.PI * 440 * (from + i) / 16000.0));
        return s;
    }

    static void microphone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            int at;

            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                System.arraycopy(tone(size, at), 0, buf, off, size);
                at += size;
                return size;
            }
        });
    }

    /** Signed in as Amy, in the group's TalkPage as its join button opens it; Ben listens to the group. */
    TalkPage openChannel() {
        MainPage main = signIn("amy@example.com", "secret1");
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(com.bradeno.android.VorService.class, service).create().startCommand(0, 1);
        waitFor("socket", () -> server.isOnline(server.memberIdOf("amy@example.com")));
        JsonObject channel = new JsonObject();
        channel.addProperty("id", GROUP);
        channel.addProperty("type", 0);
        channel.addProperty("image_id", "");
        channel.addProperty("name", "Morning Walkers");
        channel.addProperty("description", "Walk and talk before work");
        new ChannelDbManager(main).insertChannel(channel);
        Intent intent = new Intent(main, TalkPage.class).putExtra("channel_id", GROUP);
        TalkPage page = Robolectric.buildActivity(TalkPage.class, intent).setup().get();
        String ben = server.memberIdOf("ben@example.com");
        server.act(ben, "chl", singletonMap("channel_id", GROUP));
        waitFor("channel joined", () -> page.channelJoined);
        return page;
    }

    static java.util.Map<String, Object> singletonMap(String k, Object v) {
        return java.util.Collections.singletonMap(k, v);
    }

    static void touch(TalkPage page, int action) {
        View ptt = page.findViewById(R.id.ptt_btn_wrapper);
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void holdingPttStreamsTheMicrophoneToTheOtherListeners() {
        microphone();
        TalkPage page = openChannel();
        int[] stopAll = new int[1];
        LocalBroadcastManager.getInstance(page).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopAll[0]++;
            }
        }, new IntentFilter("wt.AUDIO_MESSAGE_STOP_ALL"));
        String amy = MyProfile.getMemberId(), ben = server.memberIdOf("ben@example.com");

        touch(page, MotionEvent.ACTION_DOWN);
        waitFor("recording", () -> page.recorder.isRecording());
        assertEquals(1, stopAll[0]);
        assertTrue(shadowOf((Vibrator) page.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        TextView timer = (TextView) page.findViewById(R.id.timer);
        assertTrue(timer.isShown());
        waitFor("a few packets relayed", () -> server.pushed("sa_r_v1").size() >= 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        System.out.println("TIMER " + timer.getText());
        touch(page, MotionEvent.ACTION_UP);
        waitFor("stopped", () -> !page.isPttActive() && !timer.isShown());

        List<ChatServer.Pushed> relayed = server.pushed("sa_r_v1");
        for (ChatServer.Pushed p : relayed) {
            assertEquals(ben, p.to);
            System.out.println(p.toString().substring(0, 300));
        }
    }
}
