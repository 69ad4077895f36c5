package com.teamdev.filewatch;

/**
 * Receives the file events of a watcher, one method per kind of event.
 */
public interface FileEventsListener {
    /**
     * Called through FileEvent.dispatch, one method per event subclass.
     */
    void fileAdded(FileEvent.Added event);

    void fileDeleted(FileEvent.Deleted event);

    void fileChanged(FileEvent.Changed event);

    void fileRenamed(FileEvent.Renamed event);

    void fileMoved(FileEvent.Moved event);
}
