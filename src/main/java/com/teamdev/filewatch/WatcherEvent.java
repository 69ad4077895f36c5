/*
 * Announces that a watcher has started or stopped, with the watcher as the event source.
 * dispatch() picks the listener method: each subclass calls its own method on
 * WatcherEventListener, so code that holds a plain WatcherEvent needs no type checks. A stop also
 * carries a StopReason.
 */
package com.teamdev.filewatch;

import java.util.EventObject;

/**
 * A watcher started or stopped.
 */
public abstract class WatcherEvent extends EventObject {
    public enum StopReason {
        STOPPED_BY_CALLER,
        WATCHING_FOLDER_REMOVED,
        UNDEFINED
    }

    protected WatcherEvent(FileWatcher source) {
        super(source);
    }

    /**
     * Calls the listener method for this kind of event.
     */
    public abstract void dispatch(WatcherEventListener listener);

    public static class Started extends WatcherEvent {
        public Started(FileWatcher source) {
            super(source);
        }

        public void dispatch(WatcherEventListener listener) {
            listener.watcherStarted(this);
        }
    }

    public static class Stopped extends WatcherEvent {
        private final StopReason reason;

        /**
         * The reason is stored as given, with no null check.
         */
        public Stopped(FileWatcher source, StopReason reason) {
            super(source);
            this.reason = reason;
        }

        public StopReason getReason() {
            return reason;
        }

        public void dispatch(WatcherEventListener listener) {
            listener.watcherStopped(this);
        }
    }
}
