/*
 * Repeats a task on the thread whose looper the Handler took at construction, every 500 ms: the
 * wrapper runs the task first, then reposts itself only while running is true, so clearing running
 * ends the chain after the current run.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.os.Handler;

/**
 * Runs a task every interval while running is set. The owner posts runnable once to start and
 * removes it to stop; each run posts the next one itself.
 */
final class BlinkScheduler {
    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable runnable;

    BlinkScheduler(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();

                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
