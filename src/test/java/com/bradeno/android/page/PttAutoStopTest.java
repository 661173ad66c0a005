/*
 * Checks that a PTT recording stops on its own once page.maxRecordSeconds has passed, and that the
 * later release does not start a new one.
 */
package com.bradeno.android.page;

import android.view.MotionEvent;

import com.bradeno.android.R;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class PttAutoStopTest extends InChannelTestBase {

    /** Held past the limit (lowered from 180 s), recording stops by itself; the later release starts nothing. */
    @Test
    public void recordingStopsByItselfAtTheLimitAndReleaseThenStartsNothing() {
        TalkPage page = openChannel();
        // Lowering the limit to half a second keeps the wait short; the field is set before the
        // touch so the new recording uses it.
        page.maxRecordSeconds = 0.5f;
        touch(page, MotionEvent.ACTION_DOWN);
        waitFor("recording", () -> page.recorder.isRecording());
        waitFor("stopped by itself", () -> !page.isPttActive() && !page.findViewById(R.id.timer).isShown());
        // The finger goes up only after the automatic stop, which is the case where a release must
        // not toggle recording back on.
        touch(page, MotionEvent.ACTION_UP);
        assertFalse(page.isPttActive());
    }
}
