package com.teamdev.filewatch;

/**
 * Decides which file events reach the listeners.
 */
public interface FileEventFilter {
    /**
     * Returns false to keep the event from every listener.
     */
    boolean accept(FileEvent event);
}
