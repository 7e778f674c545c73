package com.valtavel.read.assalehine;

import android.os.Handler;

/**
 * Runs a task again and again on the main thread, every delayMillis, while running is set.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final long delayMillis = 500;
    final Runnable runnable;
    boolean running;

    BlinkTimer(final Runnable task) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                if (BlinkTimer.this.running) {
                    task.run();
                    BlinkTimer.this.handler.postDelayed(this, BlinkTimer.this.delayMillis);
                }
            }
        };
    }

    void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.runnable);
    }
}
