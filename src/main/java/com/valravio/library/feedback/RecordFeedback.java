/*
 * Vibrates for START_VIBRATION_MS when recording starts, and does nothing when the context has no
 * vibrator service or the device cannot vibrate.
 */
package com.valravio.library.feedback;

import android.content.Context;
import android.os.Vibrator;

/** Signals to the user that voice recording has started: a short vibration. */
public final class RecordFeedback {

    private static final long START_VIBRATION_MS = 60;

    private RecordFeedback() {
    }

    public static void signalStart(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(START_VIBRATION_MS);
        }
    }
}
