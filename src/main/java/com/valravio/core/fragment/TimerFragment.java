/*
 * Drives a seconds display from a Handler loop: onResume posts tick, tick redraws and re-posts
 * itself every TICK_MS, and onPause removes it, so the loop runs only between those two calls. The
 * public fields are state shared between the host, which writes them, and tick, which reads them
 * on the main thread.
 */
package com.valravio.core.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradeno.android.R;

/**
 * Shows the seconds elapsed since startTime, with one decimal, in the TextView "timer" of its
 * layout. The host starts it by setting running and startTime and showing timerView; hideTimer
 * stops and hides it. While resumed the text is refreshed every 100 ms.
 */
public class TimerFragment extends Fragment {

    private static final long TICK_MS = 100;

    public boolean running = false;
    public long startTime = 0;
    public View timerView;

    private final Handler handler = new Handler();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running && timerView != null) {
                // Elapsed wall-clock seconds: 1234 ms after startTime gives 1234 / 1000.0 = 1.234,
                // shown as "1.2" (the format uses the default locale's decimal mark).
                float seconds = (System.currentTimeMillis() - startTime) / 1000.0F;
                ((TextView) timerView.findViewById(R.id.timer)).setText(String.format("%.1f", seconds));
            }
            // Re-posted even when nothing is drawn, so hideTimer stops the redraws but the loop
            // keeps running until onPause.
            handler.postDelayed(this, TICK_MS);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        timerView = inflater.inflate(R.layout.fragment_timer, container, false);
        return timerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(tick);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(tick);
    }

    public void hideTimer() {
        running = false;
        if (timerView != null) {
            timerView.setVisibility(View.GONE);
        }
    }
}
