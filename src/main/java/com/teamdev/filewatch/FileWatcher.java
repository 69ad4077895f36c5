package com.teamdev.filewatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * Provides a filesystem-dependant functionality for watching folder's content.
 * The watcher will send events to the registered listeners asynchronously.
 * FileWatcher can be disconnected from the associated watching folder
 * using the {@link #stop()} method.
 * <p/>
 */
public abstract class FileWatcher {

    private static final Logger log = LoggerFactory.getLogger(FileWatcher.class);

    /**
     * Specifies whether the watcher should report move and rename events or not.
     */
    public static final String MOVE_EVENTS_OPTION = "teamdev.jxfilewatcher.reportMoveEvents";

    /**
     * Specifies whether the watcher should process fake renamings or not.
     */
    public static final String FAKE_RENAMES_OPTION = "teamdev.jxfilewatcher.noFakeRenames";

    private final File folder;
    private FileEventFilter filter;

    /**
     * Never empty after construction: the constructor fills it with all attributes, and setOptions
     * rejects empty or Subtree-only sets.
     */
    private final Set<WatchingAttributes> options =
            EnumSet.noneOf(WatchingAttributes.class);

    /**
     * The notify thread copies this list before each batch, so an added or removed listener takes
     * effect from the next batch.
     */
    private final List<FileEventsListener> fileEventsListeners =
            Collections.synchronizedList(new LinkedList<FileEventsListener>());

    private final List<WatcherEventListener> watcherEventListeners =
            Collections.synchronizedList(new LinkedList<WatcherEventListener>());

    /**
     * A one-element array so it can serve both as the running flag and as the monitor for the
     * start handshake; every read and write holds its lock.
     */
    private final boolean[] runningFlag = new boolean[]{false};

    private Thread watcherThread;
    private Thread notifyThread;

    /**
     * Queue between the watcher thread, which appends, and the notify thread, which drains it;
     * both use its monitor, and stop and folder removal notify it to wake a waiting notify thread.
     */
    private final List<FileEvent> pendingEvents = new LinkedList<FileEvent>();

    /**
     * Creates new instance of FileWatcher.
     *
     * @param folder watching folder
     * @throws NullPointerException     if {@code folder} is null
     * @throws IllegalArgumentException if folder does not exist or is not a directory
     */
    protected FileWatcher(File folder) {
        // Validation runs before the field is assigned, so a watcher never holds a missing or
        // non-directory folder.
        LicenseManager.checkLicensed();
        validateFolder(folder);
        this.folder = folder;
        // A new watcher starts with every watching attribute enabled.
        resetOptions();
    }

    /**
     * Validates specified folder.
     *
     * @param folder folder to validate
     */
    private static void validateFolder(File folder) {
        if (folder == null) {
            throw new NullPointerException("Watching folder is null");
        }
        if (!folder.exists()) {
            throw new IllegalArgumentException(
                    "The specified folder \"" + folder + "\" does not exist");
        }
        if (!folder.isDirectory()) {
            throw new IllegalArgumentException(
                    "The specified path \"" + folder + "\" is not a directory");
        }
    }

    /**
     * Sets default watching options: all watching attributes.
     */
    public final void resetOptions() {
        options.clear();
        options.addAll(EnumSet.allOf(WatchingAttributes.class));
    }

    /**
     * Sets specified options as the FileWatcher's watching options.
     * Throws an exception if the empty set specified as an argument or set
     * contains only the {@link WatchingAttributes#Subtree} value.
     *
     * @param options watching attributes to set
     * @throws NullPointerException     if the {@code options} argument is null
     * @throws IllegalArgumentException if set in the {@code options} is empty or
     *                                  contains only {@link WatchingAttributes#Subtree} value
     * @see #getOptions()
     */
    public void setOptions(Set<WatchingAttributes> options) {
        if (options == null) {
            throw new NullPointerException("WatchingAttributes set is null");
        }
        if (options.isEmpty()) {
            throw new IllegalArgumentException("Watching options cannot be empty");
        }
        // A set holding only Subtree is rejected; Subtree together with any other attribute is
        // accepted.
        if (options.contains(WatchingAttributes.Subtree) && options.size() == 1) {
            throw new IllegalArgumentException("At least one watching attribute (except Subtree) should be specified");
        }
        // All checks run before clearing, so a rejected set leaves the current options unchanged.
        this.options.clear();
        this.options.addAll(options);
    }

    /**
     * Sets specified options as the FileWatcher's watching options.
     * Throws an exception if the empty set specified as an argument or set
     * contains only an {@link WatchingAttributes#Subtree} value.
     *
     * @param options watching attributes to set
     * @throws NullPointerException     if the {@code options} argument is null
     * @throws IllegalArgumentException if set in the {@code options} is empty or
     *                                  contains only {@link WatchingAttributes#Subtree} value
     * @see #getOptions()
     */
    public void setOptions(WatchingAttributes... options) {
        if (options == null) {
            throw new NullPointerException("WatchingAttributes array is null");
        }
        // Duplicate values in the array collapse into one set entry.
        Set<WatchingAttributes> set = new HashSet<WatchingAttributes>();
        Collections.addAll(set, options);
        setOptions(set);
    }

    /**
     * Start dispatching events from watching folder.
     * After calling this method, this method will call {@link #startWatching()}
     * method to notify the implementation.
     *
     * @throws RuntimeException   if watching initialization has failed.
     * @throws IllegalStateException if watcher has already started
     */
    public final void start() {
        LicenseManager.checkLicensed();
        // Having no listeners is only logged; start goes on.
        if (fileEventsListeners.isEmpty()) {
            log.warn("There are no file events fileEventListeners attached.");
        }

        // The state check and startWatching both come before any thread is created, so a failure
        // here leaves no threads behind.
        if (isRunning()) {
            throw new IllegalStateException("File watcher is already running.");
        }
        try {
            startWatching();
        } catch (Exception e) {
            log.error("Failed to start watching", e);
            throw new RuntimeException("Failed to start watching", e);
        }

        watcherThread = new Thread(new Runnable() {
            public final void run() {
                // The watcher thread sets the flag itself and then wakes start(), which waits for
                // it; the notify thread loops on isRunning and would exit at once if it started
                // before the flag was true.
                setRunning(true, new WatcherEvent.Started(FileWatcher.this));
                synchronized (runningFlag) {
                    runningFlag.notify();
                }
                try {
                    while (isRunning()) {
                        // Checked on every pass: a removed folder clears the flag, reports
                        // WATCHING_FOLDER_REMOVED, releases resources and wakes the notify thread
                        // so it can see the flag and exit.
                        if (!getFolder().exists()) {
                            setRunning(false, new WatcherEvent.Stopped(FileWatcher.this,
                                    WatcherEvent.StopReason.WATCHING_FOLDER_REMOVED));
                            log.error(WATCHING_FOLDER_REMOVED);
                            release();
                            synchronized (pendingEvents) {
                                // unlock thread with possible listeners
                                pendingEvents.notify();
                            }

                            return;
                        }

                        List<FileEvent> events = readEvents();

                        // The notify thread is woken even for an empty list; it then finds nothing
                        // and re-checks the flag.
                        synchronized (pendingEvents) {
                            pendingEvents.addAll(events);
                            pendingEvents.notify();
                        }
                    }
                } catch (Exception e) {
                    // An exception while the folder is gone counts as folder removal; any other
                    // exception stops with reason UNDEFINED.
                    if (!getFolder().exists()) {
                        setRunning(false, new WatcherEvent.Stopped(FileWatcher.this,
                                WatcherEvent.StopReason.WATCHING_FOLDER_REMOVED));
                        log.error(WATCHING_FOLDER_REMOVED);
                        release();
                        synchronized (pendingEvents) {
                            // unlock thread with possible listeners
                            pendingEvents.notify();
                        }

                        return;
                    }
                    setRunning(false, new WatcherEvent.Stopped(FileWatcher.this,
                            WatcherEvent.StopReason.UNDEFINED));
                    log.error("WatcherThread has stopped unexpectedly", e);
                    release();
                    synchronized (pendingEvents) {
                        // unlock thread with possible listeners
                        pendingEvents.notify();
                    }

                }
            }
        }, "WatcherThread" + hashCode());
        watcherThread.start();
        synchronized (runningFlag) {
            try {
                // If the flag is already true, the watcher thread has notified already, and
                // waiting would block forever.
                if (!runningFlag[0]) {
                    // wait for watcher's thread to start
                    runningFlag.wait();
                }
            } catch (InterruptedException e) {
                // An interrupt is only logged; start goes on and creates the notify thread.
                log.warn("waiting for started object failed", e);
            }
        }
        notifyThread = new Thread(new Runnable() {
            public final void run() {

                try {
                    while (isRunning()) {
                        List<FileEvent> events;
                        synchronized (pendingEvents) {
                            // An if rather than a loop: after a wake-up with an empty queue,
                            // caused by stop or folder removal, the copy is empty and the outer
                            // loop re-checks isRunning.
                            if (pendingEvents.isEmpty() && isRunning()) {
                                pendingEvents.wait();
                            }
                            // The events are copied and the queue cleared under the lock, so
                            // dispatch below runs without it and the watcher thread can keep
                            // queuing.
                            events = new LinkedList<FileEvent>(pendingEvents);
                            pendingEvents.clear();
                        }
                        List<FileEventsListener> fileEventsListeners =
                                new LinkedList<FileEventsListener>(FileWatcher.this.fileEventsListeners);

                        while (!events.isEmpty()) {
                            dispatchFileEvent(fileEventsListeners, events.remove(0));
                        }

                    }
                } catch (Exception e) {
                    // A failure here clears the flag, which also ends the watcher thread's loop;
                    // resources are released once that thread has finished.
                    log.error("NotifyThread has stopped unexpectedly", e);
                    shutDown(WatcherEvent.StopReason.UNDEFINED);
                }
            }
        }, "NotifyThread" + hashCode());
        notifyThread.start();
        log.info("FileWatcher started, folder: " + getFolder());
    }

    /**
     * Dispatches the specified event to the given listeners
     * when the filter accepts it.
     *
     * @param fileEventsListeners A list of file event listeners.
     * @param event File change event.
     */
    private void dispatchFileEvent(List<FileEventsListener> fileEventsListeners, FileEvent event) {
        // With no listeners the filter is never consulted; otherwise accept runs once per listener
        // for the same event.
        for (FileEventsListener listener : fileEventsListeners) {
            if (accept(event)) {
                try {
                    // A failing listener is logged and the remaining listeners still receive the
                    // event.
                    event.dispatch(listener);
                } catch (Exception e) {
                    log.warn("File event listener has failed to process event", e);
                }
            }
        }
    }

    /**
     * Dispatches the specified event to all registered watcher listeners.
     *
     * @param event File watcher event.
     */
    private void dispatchWatcherEvent(WatcherEvent event) {
        // Listeners are called on a copy, so the list can change during dispatch; each failure is
        // logged and the rest still run.
        List<WatcherEventListener> watcherEventListeners =
                new LinkedList<WatcherEventListener>(FileWatcher.this.watcherEventListeners);

        for (WatcherEventListener watcherEventListener : watcherEventListeners) {
            try {
                event.dispatch(watcherEventListener);
            } catch (Exception e) {
                log.warn("Watcher listener has failed to process event", e);
            }
        }
    }

    /**
     * Returns whether FileWatcher dispatches events or not.
     *
     * @return true if the watcher is running.
     */
    public boolean isRunning() {
        synchronized (runningFlag) {
            return runningFlag[0];
        }
    }

    /**
     * Makes the necessary actions when the running
     * state of FileWatcher changed.
     *
     * @param running Running state to set
     * @param event   Event to report watcher running state
     */
    protected void setRunning(boolean running, WatcherEvent event) {
        // The flag is set before listeners run, so a Stopped listener already sees isRunning as
        // false; listeners run on the calling thread.
        setRunning(running);
        dispatchWatcherEvent(event);
    }

    /**
     * Makes the necessary actions when the running
     * state of FileWatcher changed.
     *
     * @param running Running state to set
     */
    protected void setRunning(boolean running) {
        synchronized (runningFlag) {
            runningFlag[0] = running;
        }
    }

    /**
     * Stops dispatching events from watching folder. After calling this
     * method, it will call {@link #stopWatching()} method to
     * notify the implementation. This method blocks the caller until it
     * has finished.
     *
     * @throws IllegalStateException if watcher has not been started.
     */
    public final void stop() {
        // Also thrown after the watcher thread has stopped by itself, for example when the folder
        // was removed.
        if (!isRunning()) {
            throw new IllegalStateException("File watcher is already stopped.");
        }

        // The order matters: shut down and report, then wake and wait for the notify thread.
        shutDown(WatcherEvent.StopReason.STOPPED_BY_CALLER);

        if (notifyThread != null) {
            try {
                // The notify thread may be waiting on an empty queue; waking it lets it see the
                // cleared flag and end, so the join can return.
                synchronized (pendingEvents) {
                    // terminating thread from listeners loop
                    pendingEvents.notify();
                }
                notifyThread.join();
            } catch (InterruptedException e) {
                log.error("Failed to join to notify thread", e);
            }
        }
    }

    /**
     * Clears the flag so the watcher loop ends, stops the implementation, waits for the watcher
     * thread, releases and reports Stopped with the given reason.
     */
    private void shutDown(WatcherEvent.StopReason reason) {
        setRunning(false);

        try {
            stopWatching();
        } catch (Exception e) {
            log.error("Failed to stop watching", e);
        }

        if (watcherThread != null) {
            try {
                watcherThread.join();
            } catch (InterruptedException e) {
                log.error("Failed to join to watcher thread", e);
            }
        }

        try {
            // Release runs only after the watcher thread has finished with the resources; the
            // Stopped event is sent on the calling thread.
            this.release();
            dispatchWatcherEvent(new WatcherEvent.Stopped(this, reason));
        } catch (Exception e) {
            log.error("Failed to stop watching", e);
        }
    }

    /**
     * Reads the file events that occurred in the watching folder.
     * This method is called repeatedly by the watcher thread
     * while the watcher is running.
     *
     * @return list of read file events
     */
    protected abstract List<FileEvent> readEvents();

    /**
     * This method is called by the start() method before the watching
     * threads are created. It is supposed to perform watching bootstrap:
     * such as initializing necessary data structures, opening
     * operating system handles, creating file descriptors, etc.
     * Any exception thrown by this method is rethrown by start()
     * wrapped into a RuntimeException.
     */
    protected abstract void startWatching();

    /**
     * This method is called by the stop() method to stop the watching.
     * Exceptions thrown by this method are logged.
     */
    protected abstract void stopWatching();

    /**
     * Performs the necessary clean-up actions.
     * <p/>
     * The method should release all of the native OS resources
     * and any other resources that have been acquired to provide
     * the filesystem watching. It is called by stop() and when
     * the watcher thread stops.
     */
    protected abstract void release();

    /**
     * Attaches listener to receive notifications when a file event occurs.
     *
     * @param listener listener to receive notifications about file events
     */
    public void addListener(FileEventsListener listener) {
        addFileEventsListener(listener);
    }

    /**
     * Attaches listener to receive notifications when a file event occurs.
     *
     * @param listener listener to receive notifications about file events
     */
    public void addFileEventsListener(FileEventsListener listener) {
        fileEventsListeners.add(listener);
    }

    /**
     * Removes file event listener that earlier was attached to watcher.
     *
     * @param listener the listener to remove
     */
    public void removeListener(FileEventsListener listener) {
        removeFileEventsListener(listener);
    }

    /**
     * Removes file event listener that earlier was attached to watcher.
     *
     * @param listener the listener to remove
     */
    public void removeFileEventsListener(FileEventsListener listener) {
        fileEventsListeners.remove(listener);
    }

    /**
     * Attaches listener to receive notifications about
     * starting and stopping watcher.
     *
     * @param listener listener to receive notifications about
     *                 starting and stopping watcher
     */
    public void addListener(WatcherEventListener listener) {
        addWatcherListener(listener);
    }

    /**
     * Attaches listener to receive notifications about
     * starting and stopping watcher.
     *
     * @param listener listener to receive notifications about
     *                 starting and stopping watcher
     */
    public void addWatcherListener(WatcherEventListener listener) {
        watcherEventListeners.add(listener);
    }

    /**
     * Removes watcher event listener that earlier was attached to watcher.
     *
     * @param listener the listener to remove
     */
    public void removeListener(WatcherEventListener listener) {
        removeWatcherListener(listener);
    }

    /**
     * Removes watcher event listener that earlier was attached to watcher.
     *
     * @param listener the listener to remove
     */
    public void removeWatcherListener(WatcherEventListener listener) {
        watcherEventListeners.remove(listener);
    }

    /**
     * Returns the watching filesystem folder associated with this FileWatcher.
     *
     * @return associated filesystem folder
     */
    public File getFolder() {
        return folder;
    }

    /**
     * Returns an instance of {@link FileEventFilter} that
     * can be used to filter out unwanted file change events on top of the
     * list of watching attributes.
     *
     * @return this FileWatcher's file event filter
     */
    public FileEventFilter getFilter() {
        return filter;
    }

    /**
     * Sets an instance of {@link FileEventFilter} that
     * can be used to filter out unwanted file change events on top of the
     * list of watching attributes.
     *
     * @param filter filter to set
     */
    public void setFilter(FileEventFilter filter) {
        this.filter = filter;
    }

    /**
     * Checks whether the file event filter accepts this event. The event is
     * accepted when the {@code filter} property is null (no filter is set)
     * or when the property has been set and accepts this file event.
     *
     * @param event event to check
     * @return true when no filter is set or filter is set and accepts this event
     */
    protected boolean accept(FileEvent event) {
        // A null filter accepts every event.
        if (filter == null) {
            return true;
        } else {
            return filter.accept(event);
        }
    }

    /**
     * Returns the currently set of FileWatcher's watching attributes.
     *
     * @return unmodifiable Set of watching attributes.
     */
    public Set<WatchingAttributes> getOptions() {
        // A read-only view: it reflects later setOptions calls.
        return Collections.unmodifiableSet(options);
    }

    /**
     * Creates a valid FileWatcher implementation by folder.
     *
     * @param folder folder to watch
     * @return newly created FileWatcher
     * @throws NullPointerException     if {@code folder} is null
     * @throws IllegalArgumentException if folder not exists or is not a folder
     */
    public static FileWatcher create(File folder) {
        LicenseManager.checkLicensed();
        validateFolder(folder);

        OperatingSystem os = OperatingSystem.detectCurrent();
        log.info("Detected OS: " + os);
        FileSystemType fsType = FileSystemType.fileSystemOf(os);
        // The key is built from the enum names, for example "Linux.UFS" or "Windows.NTFS".
        String propertyName = os.toString() + '.' + fsType.toString();
        String fileWatcherClassName = WatcherProperties.properties.getProperty(propertyName);

        // A combination with no entry in the properties fails here, before any class is loaded.
        if (fileWatcherClassName == null) {
            throw new IllegalStateException("Unable to find an appropriate watcher for given operating " +
                    "system and file system type: " + propertyName);
        }

        Class<? extends FileWatcher> fileWatcherClass;
        try {
            Class<?> watcher = Class.forName(fileWatcherClassName);
            // asSubclass rejects a class that is not a FileWatcher; the error is wrapped below.
            fileWatcherClass = watcher.asSubclass(FileWatcher.class);
        } catch (Exception e) {
            throw new RuntimeException("Could not find a required watcher class: " + fileWatcherClassName, e);
        }
        try {
            // The class must declare a constructor taking a File; setAccessible allows one that is
            // protected or package-private.
            Constructor<? extends FileWatcher> constructor = fileWatcherClass.getDeclaredConstructor(File.class);
            constructor.setAccessible(true);

            return constructor.newInstance(folder);
        } catch (Exception e) {
            throw new RuntimeException("Could not create a watcher instance", e);
        }
    }

    /**
     * Holds the watcher class names loaded from 'watchers.properties',
     * keyed by operating system and file system type.
     */

    private final static class WatcherProperties {
        private static final Properties properties;

        static {
            // Loaded once, when create first touches this class; the resource name is resolved
            // relative to FileWatcher's package. An exception thrown here reaches callers as
            // ExceptionInInitializerError, and later uses of the class also fail.
            properties = new Properties();
            try {
                InputStream propertiesStream =
                        FileWatcher.class.getResourceAsStream("watchers.properties");
                properties.load(propertiesStream);
            } catch (IOException e) {
                throw new IllegalStateException(
                        "Cannot locate or read the required 'watchers.properties' file", e);
            }
        }
    }

    /**
     * The message logged when the watching folder disappears; it is protected so implementations
     * can use the same message.
     */
    protected static final String WATCHING_FOLDER_REMOVED = "Watching folder was removed";
}
