/*
 * Base for pages that record a voice message by push-to-talk, where a key press or a startPtt call
 * toggles recording on and off. startPtt starts a worker thread that mutes PcmPlayer, prepares the
 * recorder for the current sessionId and tells the subclass through onPttStarted on the UI thread.
 * The worker then records until stopPtt or maxRecordSeconds ends it. The recording flag and
 * recorder.isRecording() together make up isPttActive, and lastStartTime keeps a new start at
 * least 750 ms after the last start or stop. The VoiceSession is created in onResume and released
 * in onPause, and subclasses supply onPttStarted and updatePttUi.
 */
package com.bradeno.android.page;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.bradeno.android.AppPreferences;
import com.bradeno.android.audio.PcmPlayer;
import com.bradeno.android.audio.VoiceSession;
import com.valravio.library.feedback.RecordFeedback;
import com.valravio.library.util.ListAdapterHelper;

public abstract class PttPage extends BasePage implements ListAdapterHelper.KeyProvider {
    /** Recording stops by itself after this many seconds. */
    protected float maxRecordSeconds = 180.0F;
    /**
     * Holds null until the first onResume; a new instance is made on each resume and released on
     * each pause.
     */
    protected VoiceSession recorder;
    /**
     * startPtt copies this into a local before the worker starts, so a change during setup does
     * not reach prepare.
     */
    protected String sessionId;

    /**
     * Set when recording starts and when stopPtt stops a running recorder. startPtt refuses to
     * begin until 750 ms after it, so a stop at t=1000 ms blocks starts until t=1750 ms.
     */
    long lastStartTime = 0;

    /**
     * Set true by startPtt before the worker runs and cleared by stopPtt; the worker checks it
     * after each wait, so a stop during setup aborts the start.
     */
    boolean recording = false;
    /**
     * The worker of the last start; no new worker is made while ListAdapterHelper reports this one
     * as running.
     */
    private Thread recordThread;

    public final String getSessionId() {
        return this.sessionId;
    }

    /**
     * Clears the flag first so that a worker still in setup sees it and stops. The recorder is
     * stopped only if it runs, but playback is re-enabled and the UI refreshed on the UI thread in
     * every case.
     */
    public final void stopPtt() {
        recording = false;
        if (recorder.isRecording()) {
            lastStartTime = System.currentTimeMillis();
            recorder.stopRecording();
        }
        PcmPlayer.setEnabled(true);
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                PttPage.this.updatePttUi();
            }
        });
    }

    /**
     * Acts as a toggle: while active it stops. Otherwise it starts only if 750 ms have passed
     * since lastStartTime, nothing records and no earlier worker is alive; when any check fails it
     * does nothing.
     */
    public final void startPtt() {
        if (isPttActive()) {
            this.stopPtt();
        } else {
            final String session = this.sessionId;
            boolean delayEnough = this.lastStartTime + 750 <= System.currentTimeMillis();
            if (delayEnough && !recorder.isRecording() && !this.recording && !ListAdapterHelper.isRunning(this.recordThread)) {
                this.recording = true;
                this.recordThread = new Thread(new Runnable() {


                    @Override
                    public final void run() {
                        // Playback is muted here and turned back on by stopPtt.
                        PcmPlayer.setEnabled(false);
                        // After a 0.1 s pause the flag is checked again, so a stop in that window
                        // ends the start before prepare.
                        ListAdapterHelper.sleep(0.1, "delay before start record");
                        if (!recording) {
                            PttPage.this.stopPtt();
                        } else {
                            PttPage.this.recorder.prepare(session);
                            // prepare may take time, so the flag is checked once more before the
                            // start signal is given.
                            if (!PttPage.this.recording) {
                                PttPage.this.stopPtt();
                            } else {
                                RecordFeedback.signalStart(PttPage.this.app);
                                PttPage.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Other audio messages are told to stop, synchronously,
                                        // before the subclass hook runs.
                                        PttPage.this.localBroadcastManager.sendBroadcastSync(new Intent("wt.AUDIO_MESSAGE_STOP_ALL"));
                                        PttPage.this.onPttStarted();
                                    }
                                });
                                // The UI post above does not wait, so the flag is checked again
                                // right before the recorder starts.
                                if (PttPage.this.recording) {
                                    PttPage.this.lastStartTime = System.currentTimeMillis();
                                    PttPage.this.recorder.startRecording();
                                    float seconds = 0.0F;

                                    // Polls every 0.1 s while the recorder runs; with
                                    // maxRecordSeconds at 180 that is about 1800 passes.
                                    do {
                                        ListAdapterHelper.sleep(0.1, null);
                                        seconds += 0.1;
                                    } while (seconds < PttPage.this.maxRecordSeconds && PttPage.this.recorder.isRecording());

                                    // Only reaching the time cap stops the recorder here. If it
                                    // stopped another way, such as a key calling stopPtt, the loop
                                    // exits below the cap and the worker simply ends.
                                    if (seconds >= PttPage.this.maxRecordSeconds) {
                                        PttPage.this.stopPtt();
                                    }

                                } else {
                                    PttPage.this.stopPtt();
                                }
                            }
                        }
                    }
                });
                this.recordThread.start();
            }
        }
    }

    /**
     * Throws NullPointerException if this page's sessionId is null; a null argument gives false.
     */
    public final boolean matchesSession(String sessionId2) {
        return this.sessionId.equals(sessionId2);
    }

    protected abstract void onPttStarted();

    protected abstract void updatePttUi();

    @Override
    protected void onResume() {
        super.onResume();
        // The keep-screen-on flag is added on resume and cleared on pause under the same
        // preference, which defaults to true.
        if (AppPreferences.getBoolean("always_on_screen", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        this.recorder = new VoiceSession();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (AppPreferences.getBoolean("always_on_screen", true)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        this.recorder.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        int pttKeyCode = AppPreferences.getBackendInt("ptt_button_keycode", -1);
        boolean isVolumeKey = KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode;
        boolean isPttKey = pttKeyCode == keyCode || 230 == keyCode;

        if (isPttActive() && (isVolumeKey || isPttKey)) {
            result = true;
        } else {
            if (AppPreferences.getBoolean("volume_key_ptt", false) && isVolumeKey || isPttKey) {
                startPtt();
                result = true;
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        }

        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        // Unlike onKeyDown, this has no active check, so each release toggles: a key held from
        // down to up stops here what the press started.
        int pttKeyCode = AppPreferences.getBackendInt("ptt_button_keycode", -1);
        boolean isVolumeKey = KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode;
        boolean isPttKey = pttKeyCode == keyCode || 230 == keyCode;
        // startPtt toggles, so holding the key records from down to up. The headset hook and
        // play/pause keys act only here, one toggle per release.
        if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode || KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode || AppPreferences.getBoolean("volume_key_ptt", false) && isVolumeKey || isPttKey) {
            startPtt();
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    /**
     * True from the moment startPtt sets the flag, through setup, until both the flag and the
     * recorder are off.
     */
    public final boolean isPttActive() {
        return this.recorder.isRecording() || recording;
    }
}
