/*
 * Ties its work to a main-looper Handler; passing null to removeCallbacksAndMessages drops every
 * pending callback and message of that handler at once.
 */
package refresh;

import android.os.Handler;
import android.os.Looper;

/**
 * A poll task that runs on the main looper; stop() ends what it has scheduled.
 */
public class Refresher {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
