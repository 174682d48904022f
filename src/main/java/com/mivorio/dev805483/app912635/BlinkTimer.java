/*
 * Repeats a Runnable on the main looper every 500 ms between start() and stop(), rescheduling
 * itself after each run. The pause and blink methods only call start() or stop().
 */
package com.mivorio.dev805483.app912635;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every BLINK_INTERVAL ms while started. start() while running
 * restarts the cycle; stop() removes what is pending and is safe when not running.
 */
public class BlinkTimer {
    public static final long BLINK_INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    /**
     * One Runnable instance is posted each time, so removeCallbacks(loop) can find and drop
     * whatever is pending.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // A null tick is allowed and only keeps the loop cycling.
            if (tick != null) {
                tick.run();
            }
            handler.postDelayed(this, BLINK_INTERVAL);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Without this removal, a second start() would leave two chains each ticking every 500 ms.
        handler.removeCallbacks(loop);
        running = true;
        // post, not a direct call, so the first tick runs on a later main-loop pass, never inside
        // start().
        handler.post(loop);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }

    /** Blinks for the paused state. */
    public void pause() {
        start();
    }

    public void startBlink() {
        start();
    }

    public void startBlinking() {
        start();
    }

    public void stopBlink() {
        stop();
    }

    public void stopBlinking() {
        stop();
    }
}
