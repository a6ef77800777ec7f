package com.mivorio.dev627090.app651573;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second until stopped (the blinking position while
 * paused).
 */
public class BlinkController {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			runnable.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkController(Runnable runnable) {
		this.runnable = runnable;
	}

	public void start() {
		// Removing first keeps start() idempotent, so a second call never leaves two ticks running
		// at double rate.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
