/*
 * Drives a repeating task on the main looper: start() posts tick once, and each tick runs the task
 * and reposts itself while running stays true; stop() clears the flag and removes any pending
 * tick.
 */
package com.obviZo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread from start() until stop().
 */
public class BlinkTimer
{
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			if (running)
			{
				task.run();
				handler.postDelayed(this, INTERVAL);
			}
		}
	};

	public BlinkTimer(Runnable task)
	{
		this.task = task;
	}

	public void start()
	{
		if (!running)
		{
			running = true;
			handler.postDelayed(tick, INTERVAL);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
