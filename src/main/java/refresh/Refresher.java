package refresh;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread now and then every intervalMillis until stop() is called.
 */
public class Refresher {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final long intervalMillis;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, intervalMillis);
        }
    };

    public Refresher(Runnable task, long intervalMillis) {
        this.task = task;
        this.intervalMillis = intervalMillis;
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
