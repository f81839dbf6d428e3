/*
 * Runs the tick every 500 ms on the main looper. start posts a loop that runs the tick and posts
 * itself again while running is true; stop clears the flag and removes the pending post.
 */
package com.peldano.twice;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick repeatedly on the main thread between start and stop.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {

        @Override
        public void run() {
            // If the tick itself calls stop, the repost below still happens, and this check ends
            // the chain on the next run.
            if (BlinkTimer.this.running) {
                BlinkTimer.this.tick.run();
                BlinkTimer.this.handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(final Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!this.running) {
            this.running = true;
            this.handler.postDelayed(this.loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.loop);
    }
}
