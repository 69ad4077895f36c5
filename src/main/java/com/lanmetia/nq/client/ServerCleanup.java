package com.lanmetia.nq.client;

/**
 * Starts, once, the clean-up of resources whose File, Directory or Mount objects are no longer
 * referenced (CleanerManager's daemon thread).
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class ServerCleanup {

	private ServerCleanup() {
	}

	public static void initializeCleanupThread() {
		// Only the side effect of getInstance is wanted here; the instance itself is dropped.
		CleanerManager.getInstance();
	}
}
