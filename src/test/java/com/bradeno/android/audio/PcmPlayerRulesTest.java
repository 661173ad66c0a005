/*
 * Tests PcmPlayer's play rules through its static state. The @Before hook disables the player,
 * waits until its threads are gone, re-enables it and resets Speaker, which records the samples
 * written to AudioTrack and feeds a tone to AudioRecord. Packets carry Speex-encoded tone frames
 * of 320 samples each, so n frames played add n × 320 samples to Speaker.heard().
 */
package com.bradeno.android.audio;

import android.content.Context;
import android.media.AudioManager;

import com.bradeno.android.AppTestBase;
import com.bradeno.android.Watchdog;
import com.bradeno.android.packet.Packet;
import com.bradeno.android.page.BasePage;
import com.valravio.library.util.ListAdapterHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Speaker replaces Robolectric's AudioTrack shadow for every test here.
 */
@Config(shadows = Speaker.class)
public class PcmPlayerRulesTest extends AppTestBase {
    AudioManager audio;
    Watchdog watchdog;

    @Before
    public void player() {
        PcmPlayer.app = app; // the player keeps the first test's application
        BasePage.currentPage = "TalkPage";
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        watchdog = new Watchdog();
        PcmPlayer.setEnabled(false); // a player the test before left running sees this and stops
        // The player, producer and watchdog threads must all have ended before re-enabling, so
        // each test starts with none running.
        waitFor("no player left running", () -> PcmPlayer.playerThread == null && PcmPlayer.producerThread == null
                && !ListAdapterHelper.isRunning(PcmPlayer.watchdogThread));
        PcmPlayer.setEnabled(true);
        Speaker.clear();
        Speaker.microphone();
    }

    /**
     * Builds a packet whose data is the first frames of the tone, Speex-encoded and Base64, under
     * the given audio_id.
     */
    static Packet voice(String audioId, int frames) {
        Packet p = new Packet();
        p.put("audio_id", audioId);
        p.put("frame_length", 42);
        p.put("data", Speaker.encodedTone(frames));
        return p;
    }

    /**
     * Both queues must be drained and the producer must not be RUNNABLE (null, waiting, blocked or
     * ended). A dropped packet and a played one both end here, so only the sample count tells them
     * apart.
     */
    static boolean idle() {
        Thread producer = PcmPlayer.producerThread;
        return PcmPlayer.packets.isEmpty() && PcmPlayer.frames.isEmpty()
                && (producer == null || producer.getState() != Thread.State.RUNNABLE);
    }

    /** Blocked by each condition in turn, a packet is dropped (never played, not even late); unblocked, the next plays. */
    @Test
    public void playsOnlyInNormalModeWithAudioActiveAndAutoPlay() {
        // Each blocker pairs with the unblocker at the same index. Audio mode reaches the player
        // only through a Watchdog heartbeat, so both mode changes are followed by one.
        Runnable[] block = {
                () -> { audio.setMode(AudioManager.MODE_IN_COMMUNICATION); watchdog.onHeartbeat(); },
                () -> { BasePage.currentPage = ""; app.setPlayAudioOutsideApp(false); },
                () -> app.setAutoPlayAudio(false)};
        Runnable[] unblock = {
                () -> { audio.setMode(AudioManager.MODE_NORMAL); watchdog.onHeartbeat(); },
                () -> BasePage.currentPage = "TalkPage",
                () -> app.setAutoPlayAudio(true)};
        int played = 0;
        for (int i = 0; i < block.length; i++) {
            block[i].run();
            PcmPlayer.playPacket(voice("blocked" + i, 5));
            waitFor("the blocked packet dropped", PcmPlayerRulesTest::idle);
            unblock[i].run();
            PcmPlayer.playPacket(voice("open" + i, 5));
            // played accumulates 1600, then 3200, then 4800. A blocked packet that played late
            // would push heard() past this value and fail the assertEquals.
            int expected = played += 5 * 320;
            waitFor("the open packet played", () -> Speaker.heard().length >= expected && idle());
            assertEquals("condition " + i, expected, Speaker.heard().length);
        }
    }

    /** Packets still queued behind a slow decode keep the player running: they play without waiting for later audio. */
    @Test
    public void queuedPacketsPlayWhenTheDecoderIsBehind() {
        long start = System.currentTimeMillis();
        // Holding PcmPlayer.decoder's monitor for over 12 s keeps any code that locks it waiting.
        synchronized (PcmPlayer.decoder) { // the decoder is busy for longer than the player's 10 s check
            PcmPlayer.playPacket(voice("a", 5));
            PcmPlayer.playPacket(voice("b", 5));
            waitFor("the player's stop check passed", () -> System.currentTimeMillis() > start + 12000);
        }
        // 10 × 320 = 3200 samples, which is both 5-frame packets.
        waitFor("both packets played", () -> Speaker.heard().length == 10 * 320);
    }

    /** The Watchdog enables the player in normal mode and disables it otherwise, but leaves it alone while recording. */
    @Test
    public void watchdogTogglesThePlayerByAudioModeUnlessRecording() {
        new VoiceSession().release(); // a TalkPage visit without talking: onResume makes one, onPause releases it
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        watchdog.onHeartbeat();
        assertFalse(PcmPlayer.enabled);
        audio.setMode(AudioManager.MODE_NORMAL);
        watchdog.onHeartbeat();
        assertTrue(PcmPlayer.enabled);

        VoiceSession talking = new VoiceSession();
        talking.prepare("7fe753ea7beafdc37a7c8480");
        // While this session records, the heartbeat below must leave the player enabled even in
        // communication mode.
        talking.startRecording();
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        watchdog.onHeartbeat();
        assertTrue(PcmPlayer.enabled);
        talking.release();
        // Once the session is released, the same communication mode disables the player on the
        // next heartbeat.
        watchdog.onHeartbeat();
        assertFalse(PcmPlayer.enabled);
    }
}
