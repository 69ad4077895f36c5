package com.teamdev.filewatch;

/**
 * Learns when a watcher starts and stops.
 */
public interface WatcherEventListener {
    /**
     * Called through WatcherEvent.dispatch, one method per event subclass.
     */
    void watcherStarted(WatcherEvent.Started event);

    void watcherStopped(WatcherEvent.Stopped event);
}
