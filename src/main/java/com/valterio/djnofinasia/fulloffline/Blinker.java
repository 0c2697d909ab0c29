package com.valterio.djnofinasia.fulloffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at once and then every INTERVAL_MS until stop(). Starting an
 * already running blinker does not add a second chain.
 */
public class Blinker {
    static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
