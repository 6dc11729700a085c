/*
 * Wraps a task in a runnable that runs it and reposts itself every 500 milliseconds while running
 * is true, and reset removes any pending post and clears the flag; nothing in this class sets
 * running to true.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;

/**
 * Runs a task again and again at a fixed interval on the main thread while running is true.
 */
class BlinkTimer
{
    /**
     * Built with no looper given, so it posts to the looper of the thread that creates the timer,
     * and the task runs there.
     */
    final Handler handler = new Handler();

    final long interval = 500L;

    boolean running;

    /**
     * Runs the task and posts itself again after the interval.
     */
    final Runnable runnable;

    BlinkTimer(final Runnable task)
    {
        this.runnable = new Runnable()
        {
            @Override
            public void run()
            {
                task.run();
                // Checked after the task runs, so a task that clears running ends the repeats.
                if (BlinkTimer.this.running)
                {
                    BlinkTimer.this.handler.postDelayed(this, BlinkTimer.this.interval);
                }
            }
        };
    }

    /**
     * Stops the blinking.
     */
    void reset()
    {
        this.handler.removeCallbacks(this.runnable);
        this.running = false;
    }
}
