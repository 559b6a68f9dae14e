/*
 * Runs a runnable on the main looper every INTERVAL_MILLISECS, from start until stop.
 */
package com.healthcare.metallica.ringtones;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable every half second on the main looper while started. */
public class Blinker {
    private static final long INTERVAL_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick;

    public Blinker(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Reposts itself after each run; stop removes the pending post and so ends the
                // chain.
                handler.postDelayed(this, INTERVAL_MILLISECS);
            }
        };
    }

    public void start() {
        // Removing first keeps a second start from running two chains, and the first tick runs at
        // once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
