package com.teamdev.filewatch;

import java.io.File;
import java.util.EventObject;

/**
 * A change in the watched folder, sent by the watcher that saw it.
 */
public abstract class FileEvent extends EventObject {
    private final File file;

    /**
     * The source is always the watcher that saw the change.
     */
    protected FileEvent(FileWatcher source, File file) {
        super(source);
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * Calls the listener method for this kind of event.
     */
    public abstract void dispatch(FileEventsListener listener);

    public String toString() {
        // For example "Added: a.txt".
        return getClass().getSimpleName() + ": " + file;
    }

    public static class Added extends FileEvent {
        public Added(FileWatcher source, File file) {
            super(source, file);
        }

        /**
         * Each subclass calls its own listener method, so callers need no instanceof checks.
         */
        public void dispatch(FileEventsListener listener) {
            listener.fileAdded(this);
        }
    }

    public static class Deleted extends FileEvent {
        private final boolean directory;

        public Deleted(FileWatcher source, File file) {
            // A watcher that cannot tell uses this constructor and reports a file.
            this(source, file, false);
        }

        public Deleted(FileWatcher source, File file, boolean directory) {
            super(source, file);
            this.directory = directory;
        }

        /**
         * Whether the deleted file was a directory; a watcher that cannot tell reports false.
         */
        public boolean isDirectory() {
            return directory;
        }

        public void dispatch(FileEventsListener listener) {
            listener.fileDeleted(this);
        }
    }

    public static class Changed extends FileEvent {
        public Changed(FileWatcher source, File file) {
            super(source, file);
        }

        public void dispatch(FileEventsListener listener) {
            listener.fileChanged(this);
        }
    }

    /**
     * A file that got another name or place: getFile() is where it is now.
     */
    public abstract static class Relocated extends FileEvent {
        private final File oldFile;

        /**
         * Package-private, so only Renamed and Moved here extend it.
         */
        Relocated(FileWatcher source, File file, File oldFile) {
            super(source, file);
            this.oldFile = oldFile;
        }

        public File getOldFile() {
            return oldFile;
        }

        public String toString() {
            // For example "Renamed: b.txt <- a.txt".
            return super.toString() + " <- " + oldFile;
        }
    }

    /**
     * A file that got another name in the same folder.
     */
    public static class Renamed extends Relocated {
        public Renamed(FileWatcher source, File file, File oldFile) {
            super(source, file, oldFile);
        }

        public void dispatch(FileEventsListener listener) {
            listener.fileRenamed(this);
        }
    }

    /**
     * A file moved to another folder.
     */
    public static class Moved extends Relocated {
        public Moved(FileWatcher source, File file, File oldFile) {
            super(source, file, oldFile);
        }

        public void dispatch(FileEventsListener listener) {
            listener.fileMoved(this);
        }
    }
}
