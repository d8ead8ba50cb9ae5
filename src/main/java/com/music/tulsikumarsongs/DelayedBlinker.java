package com.music.tulsikumarsongs;

import android.os.Handler;

/**
 * Runs an action every delayMillis while running is set. The caller posts task once and sets
 * running; reset() stops the repetition.
 */
public class DelayedBlinker
{
    public boolean running;
    public final Handler handler = new Handler();
    public long delayMillis = 500;
    public final Runnable task;

    public DelayedBlinker(final Runnable action)
    {
        task = new Runnable()
        {
            @Override
            public void run()
            {
                if ( running )
                {
                    action.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    public void reset()
    {
        running = false;
        handler.removeCallbacks(task);
    }
}
