/*
 * Setup shared by talk tests that run with the Speaker shadow. signInConnected records both member
 * ids and waits until the server sees the first account online. openChannel builds on it: it joins
 * GROUP locally, builds the TalkPage from an intent, has the second member join through a chl
 * server action, and waits for channelJoined. touch sends one touch event to the push-to-talk
 * area.
 */
package com.bradeno.android.page;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.bradeno.android.AppTestBase;
import com.bradeno.android.R;
import com.bradeno.android.audio.Speaker;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * Amy signed in with her service connected, in a group's TalkPage as its join button opens it; Ben
 * listens to the group. The microphone gives a tone at the pace a real one does; the speaker is
 * Speaker. One test a class: a socket left behind can stop the next test's client.
 */
@Config(shadows = Speaker.class)
public abstract class InChannelTestBase extends AppTestBase {
    protected static final String GROUP = "7fe753ea7beafdc37a7c8480";
    protected String amy, ben;

    protected MainPage signInConnected() {
        MainPage main = signIn("amy@example.com", "secret1");
        amy = server.memberIdOf("amy@example.com");
        ben = server.memberIdOf("ben@example.com");
        waitFor("socket", () -> server.isOnline(amy));
        return main;
    }

    protected TalkPage openChannel() {
        // The microphone is set up before sign-in, so it is in place before the page is built.
        Speaker.microphone();
        MainPage main = signInConnected();
        joined(GROUP, "Morning Walkers");
        Intent intent = new Intent(main, TalkPage.class).putExtra("channel_id", GROUP);
        TalkPage page = Robolectric.buildActivity(TalkPage.class, intent).setup().get();
        server.act(ben, "chl", Collections.singletonMap("channel_id", GROUP));
        waitFor("channel joined", () -> page.channelJoined);
        return page;
    }

    protected static void touch(TalkPage page, int action) {
        // Down time, event time and coordinates are all 0, so callers choose only the action, for
        // example ACTION_DOWN and then ACTION_UP; the looper is drained so the page's reaction
        // runs before asserts.
        page.findViewById(R.id.ptt_btn_wrapper).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
