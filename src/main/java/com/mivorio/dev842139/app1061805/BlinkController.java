package com.mivorio.dev842139.app1061805;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its runnable on the main thread every 500 ms between start() and stop(); the screens use it
 * to blink the current time while the player is paused.
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // Rescheduled before the tick, so a tick that calls stop() removes the next one.
            handler.postDelayed(this, INTERVAL_MS);
            tick.run();
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** First tick 500 ms after the call; a second start() while running does not add a second tick chain. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    /** Removes pending ticks; safe when not running. */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
