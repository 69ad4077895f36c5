package com.branevik.as2core.client;

import java.time.Duration;

/** Attempts and back-off: attempt n waits n * step (at most cap), or the partner's Retry-After when longer. */
public final class RetryPolicy {
	final int attempts;
	final Duration step, cap;

	public RetryPolicy(int attempts, Duration step, Duration cap) {
		this.attempts = attempts;
		this.step = step;
		this.cap = cap;
	}

	/** The wait before the attempt after this one; null when the attempts are spent. */
	public Duration delayBefore(int attempt, Duration retryAfter, Duration elapsed) {
		// Attempts count from 1. With 6 attempts, attempt 6 returns null.
		if (attempt >= attempts)
			return null;
		// With a 1 s step and a 5 s cap, attempts 1 to 5 wait 1, 2, 3, 4 and 5 s.
		Duration d = step.multipliedBy(attempt);
		if (d.compareTo(cap) > 0)
			d = cap;
		if (retryAfter != null && retryAfter.compareTo(d) > 0)
			d = retryAfter;
		return d;
	}
}
