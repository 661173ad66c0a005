/*
 * Checks which hardware keys work as push-to-talk on TalkPage. press sends a key down or up
 * straight to the page and then runs the main looper, so each key's effect is in place before the
 * next step. The loop tries the configured camera key, key 230, the headset key (which toggles on
 * release) and volume up, and it enables volume_key_ptt only after checking that volume up does
 * nothing while it is off.
 */
package com.bradeno.android.page;

import android.os.Looper;
import android.view.KeyEvent;

import com.valravio.library.Prefs;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class PttKeysTest extends InChannelTestBase {

    static void press(TalkPage page, int code, boolean down) {
        if (down) page.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        else page.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        // Idling runs whatever the key handler posted to the main thread, so the waits that follow
        // see its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The configured key and key 230 record while held; the headset key toggles on release; volume keys only when enabled. */
    @Test
    public void pttKeysRecordAndVolumeKeysOnlyWhenEnabled() {
        TalkPage page = openChannel();
        // The camera key is stored as the configured PTT key before the loop, so its first pass
        // tests that setting.
        Prefs.putBackendInt("ptt_button_keycode", KeyEvent.KEYCODE_CAMERA);
        for (int code : new int[]{KeyEvent.KEYCODE_CAMERA, 230, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_VOLUME_UP}) {
            // Volume up is pressed and released once with the setting off to show it starts
            // nothing; the setting is then enabled and the same key goes through the normal path
            // below.
            if (code == KeyEvent.KEYCODE_VOLUME_UP) {
                press(page, code, true);
                press(page, code, false);
                assertFalse(page.isPttActive());
                Prefs.putBoolean("volume_key_ptt", true);
            }
            // Each start waits until 750 ms have passed since page.lastStartTime, so no start
            // follows the previous one inside that gap.
            waitFor("750 ms since the last stop", () -> System.currentTimeMillis() >= page.lastStartTime + 750);
            boolean headset = code == KeyEvent.KEYCODE_HEADSETHOOK;
            press(page, code, true);
            // The headset key toggles: a full press and release starts recording, and the second
            // press and release below stops it, while the other keys record only while held.
            if (headset) press(page, code, false);
            waitFor("recording on key " + code, () -> page.recorder.isRecording());
            if (headset) press(page, code, true);
            press(page, code, false);
            waitFor("stopped on key " + code, () -> !page.isPttActive());
        }
    }
}
