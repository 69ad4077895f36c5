/*
 * Watches a folder tree with kqueue. startWatching creates the queue and a pipe whose read end is
 * registered, then registers the root folder: one FileHandle per file, descending into directories
 * when the subtree is watched or for the root. Each handle maps to an entry in entriesByKey and,
 * through its inode, in entriesByInode. Entries store names and rebuild paths through their parent
 * keys. readEvents turns queued KEvents into FileEvents and rescans directories; processNewFile
 * reports new names as additions, or as renames or moves when the inode is known. stopWatching
 * writes to the pipe; release closes everything.
 */
package com.teamdev.filewatch.mac;

import com.jniwrapper.Function;
import com.jniwrapper.CallbackWriter;
import com.jniwrapper.ArrayParameter;
import com.jniwrapper.NativeLong2;
import com.jniwrapper.Instruction;
import com.teamdev.filewatch.FileEvent;
import com.teamdev.filewatch.FileEventFilter;
import com.teamdev.filewatch.FileWatcher;
import com.teamdev.filewatch.WatchingAttributes;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File watcher based on the OS X kqueue mechanism.
 */
public class KEventWatcher extends FileWatcher {

    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Read from a system property. When true, a move between directories is reported as one Moved
     * event; otherwise it becomes Deleted for the old path plus Added for the new one.
     */
    private static final boolean reportMoveEvents = Boolean.getBoolean("teamdev.jxfilewatcher.reportMoveEvents");
    private final Function pipeFunction;
    private final Function writeFunction;

    /**
     * Sentinel parent key of the root entry. An entry whose parent equals it keeps an absolute
     * path, and getPath stops climbing there.
     */
    private static final FileHandle rootKey = new FileHandle(-1, 0L);

    /**
     * Entry for every registered handle. getPath resolves parents through this map, so removing a
     * directory's entry changes how its children resolve; unregister compensates by renaming them.
     */
    private final Map<FileHandle, WatchedEntry> entriesByKey = new HashMap<FileHandle, WatchedEntry>();
    /**
     * Maps each value of FileHandle.getInode() to its handle. processNewFile looks new files
     * up here to recognise renames and moves.
     */
    private final Map<Long, FileHandle> entriesByInode = new HashMap<Long, FileHandle>();
    /**
     * New absolute paths recorded by processNewFile after a rename or move. The rename KEvent of
     * the original handle removes its path here once and then emits no Deleted event.
     */
    private final Set<String> removedPaths = new HashSet<String>();

    private KQueue kqueue;

    /**
     * Pipe ends. stopWatching writes to the write end so a query waiting on the read end returns,
     * and readEvents skips that key's events.
     */
    private FileHandle pipeReadKey = new FileHandle();
    private FileHandle pipeWriteKey = new FileHandle();


    /**
     * Array of 100 KEvent slots reused by every query in readEvents.
     */
    private ArrayParameter eventBuffer;

    public KEventWatcher(File folder) {
        super(folder);
        pipeFunction = SystemFramework.loadLibrary().getFunction("pipe");
        writeFunction = SystemFramework.loadLibrary().getFunction("write");
    }

    @Override
    protected void startWatching() {
        kqueue = new KQueue();

        if (!kqueue.isValid()) {
            throw new RuntimeException("Could not create KQueue descriptor.");
        }

        try {
            ArrayParameter array = new ArrayParameter(Instruction.class, 2);
            NativeLong2 result = new NativeLong2();
            pipeFunction.invoke(result, array);

            // pipe returns -1 on failure; in that case nothing is registered for the pipe.
            if (result.getHandle() != -1L) {
                pipeReadKey.setHandle(((Instruction) array.getElement(0)).getHandle());
                pipeWriteKey.setHandle(((Instruction) array.getElement(1)).getHandle());

                // read filter (-1) with add, enable and clear flags (37)
                final KEvent event = new KEvent(
                        pipeReadKey,
                        (short) -1,
                        37);

                ArrayParameter kQueueEventsArray = new ArrayParameter(new KEvent(), 1);
                kQueueEventsArray.setElement(0, event);
                kqueue.registerFile(kQueueEventsArray);
            }

            eventBuffer = new ArrayParameter(new KEvent(), 100);

            // root = true makes registerFile descend into the folder even without the subtree
            // option. Using rootKey as parent makes the entry store the folder's absolute path.
            register(rootKey, getFolder(), true);

        } catch (RuntimeException e) {
            stopWatching();
            release();
            throw e;
        }
    }

    @Override
    protected void stopWatching() {

        // Only the write matters: it makes the registered read end readable so a query in
        // readEvents returns. readEvents skips that key's events without reading the data.
        if (pipeWriteKey.isValid()) {
            writeFunction.invoke(null,
                    pipeWriteKey,
                    new CallbackWriter(kqueue),
                    new NativeLong2(kqueue.getSize()));
        }

    }

    @Override
    protected void release() {
        // Handles are unwatched before the maps are cleared, because unwatchAll receives the live
        // key set of entriesByKey.
        if (kqueue != null && kqueue.isValid()) {

            pipeReadKey.close();
            pipeWriteKey.close();

            kqueue.unwatchAll(entriesByKey.keySet());

            entriesByKey.clear();
            entriesByInode.clear();
            kqueue.closeQueue();
        }
        // With these null, the guard in readEvents returns an empty list.
        eventBuffer = null;
        kqueue = null;
    }

    /**
     * Directory events pass when DirectoryName is set. Any other event passes if it is a Changed
     * event or FileName is set. For example, a directory Deleted event with only FileName set
     * fails the first two tests and is added by the last branch.
     */
    private void addEvent(List<FileEvent> events, FileEvent event, boolean isDirectory) {
        if (isDirectory && getOptions().contains(WatchingAttributes.DirectoryName)) {
            events.add(event);
        } else if (!(event instanceof FileEvent.Changed) && !getOptions().contains(WatchingAttributes.FileName)) {
            // skip this event
        } else {
            // add event
            events.add(event);
        }
    }

    @Override
    protected List<FileEvent> readEvents() {
        // Returns nothing when not running, or after release has nulled the queue.
        if (!isRunning() || kqueue == null || !kqueue.isValid()) {
            return Collections.emptyList();
        }

        int result = kqueue.queryFile(eventBuffer);
        if (result <= 0) {
            return Collections.emptyList();
        }

        final List<FileEvent> events = new LinkedList<FileEvent>();
        for (int i = 0; i < result; i++) {
            final KEvent event = (KEvent) eventBuffer.getElement(i);
            final FileHandle key = event.toFileHandle();
            // Events from the pipe carry no file change.
            if (pipeReadKey.equals(key)) {
                continue;
            }
            final WatchedEntry entry = getEntry(key);
            final String name = entry.getPath();
            final File watchedFile = new File(name);
            boolean isDirectory = entry.isDirectory();

            // A write on a watched directory means its contents changed. With a delete flag as
            // well, the directory itself is gone; otherwise it is rescanned for new names.
            if (isDirectory && event.isWriteEvent()) {
                if (event.isDeleteEvent()) {
                    FileHandle parentKey = entry.getParentKey();
                    DirectoryEntry parent;
                    // The root's parent key has no entry, so there is no child list to update.
                    if (!rootKey.equals(parentKey)) {
                        parent = (DirectoryEntry) getEntry(parentKey);
                        if (parent != null) {
                            parent.removeChild(key);
                            put(parentKey, parent);
                        }
                    }
                    // a folder being watched was deleted
                    unregister(key);
                    key.close();
                    addEvent(events, new FileEvent.Deleted(this, watchedFile, isDirectory), isDirectory);
                } else {
                    // check for children
                    List<FileEvent> children = scanDirectory(key, (DirectoryEntry) entry);
                    events.addAll(children);
                }
            } else {
                // Refresh the stored time; WatchedEntry equality uses it in scanDirectory's
                // comparison.
                getEntry(key).setLastModified(watchedFile.lastModified());
                if (event.isWriteEvent()) {
                    addEvent(events, new FileEvent.Changed(this, watchedFile), isDirectory);
                } else if (event.isAttribEvent()) {
                    addEvent(events, new FileEvent.Changed(this, watchedFile), isDirectory);
                } else if (event.isRenameEvent()) {
                    // a file being watched was deleted or renamed! Scan parent
                    FileHandle parentKey = entry.getParentKey();
                    DirectoryEntry parent = (DirectoryEntry) getEntry(parentKey);
                    events.addAll(scanDirectory(parentKey, parent));
                    // a path already reported as a rename target is not reported as deleted
                    if (!removedPaths.remove(entry.getPath())) {
                        // Without a recorded rename, a missing path is reported as deleted; if the
                        // path still exists, nothing is reported.
                        if (!watchedFile.exists()) {
                            addEvent(events, new FileEvent.Deleted(this, watchedFile, isDirectory), isDirectory);
                            if (parent != null) {
                                parent.removeChild(key);
                            }
                            unregister(key);
                            key.close();
                            // unregister has already stored each child's full path as its name, so
                            // getName gives a usable path once the parent's entry is gone.
                            // Descendants are visited breadth-first from a ConcurrentLinkedQueue,
                            // which, unlike a plain list, does not throw
                            // ConcurrentModificationException when nested children are appended
                            // during the loop.
                            if (entry.isDirectory()) {
                                DirectoryEntry dir = (DirectoryEntry) entry;
                                Queue<FileHandle> keysToClose = new ConcurrentLinkedQueue<FileHandle>(dir.getChildKeys());
                                for (FileHandle keyToClose : keysToClose) {
                                    WatchedEntry watchedEntry = getEntry(keyToClose);
                                    boolean isClosingDirectory = watchedEntry.isDirectory();
                                    if (isClosingDirectory) {
                                        keysToClose.addAll(((DirectoryEntry) watchedEntry).getChildKeys());
                                    }
                                    File childFile = new File(watchedEntry.getName());
                                    unregister(keyToClose);
                                    keyToClose.close();
                                    addEvent(events, new FileEvent.Deleted(this, childFile, isClosingDirectory), isClosingDirectory);
                                }
                            }
                        }
                    }
                } else if (event.isDeleteEvent()) {
                    // a piece of cake - the file being watched was deleted
                    FileHandle parentKey = entry.getParentKey();
                    // The isDirectory check keeps the DirectoryEntry cast from failing when the
                    // parent is missing or is not a directory.
                    WatchedEntry parentEntry = getEntry(parentKey);
                    DirectoryEntry parent = null;
                    if (parentEntry != null && parentEntry.isDirectory()) {
                        parent = (DirectoryEntry) parentEntry;
                    }
                    if (!rootKey.equals(parentKey) && parent != null) {
                        parent.removeChild(key);
                        put(parentKey, parent);
                    }
                    unregister(key);
                    key.close();
                    addEvent(events, new FileEvent.Deleted(this, watchedFile, isDirectory), isDirectory);
                }
            }
        }
        return events;
    }

    /**
     * Collects events for names listed on disk that the directory entry does not yet know. The
     * listing goes through the event filter when that filter is also a FileFilter. A null entry
     * yields no events.
     */
    private List<FileEvent> scanDirectory(FileHandle directoryKey, DirectoryEntry entry) {
        final List<FileEvent> events = new LinkedList<FileEvent>();
        if (entry != null) {
            FileFilter filter = null;
            FileEventFilter eventFilter = getFilter();
            if (eventFilter != null && eventFilter instanceof FileFilter) {
                filter = (FileFilter) eventFilter;
            }
            File directory = new File(entry.getPath());
            final List<String> files = namesOf(filter != null ? directory.listFiles(filter) : directory.listFiles());
            List<String> childNames = entry.getChildNames();
            files.removeAll(childNames);

            // With no unknown names, a regular file is still processed if no child entry equals a
            // fresh entry for it. Equality compares the stored name and lastModified, so a known
            // name whose time differs from the recorded one qualifies.
            if (files.isEmpty()) {
                Set<WatchedEntry> entries = entry.getChildEntries();
                List<String> currentFiles = namesOf(filter != null ? directory.listFiles(filter) : directory.listFiles());
                for (String file : currentFiles) {
                    String subDir = entry.getPath() + File.separatorChar + file.toString();
                    File newFile = new File(subDir);
                    WatchedEntry newWatchedEntry = new WatchedEntry(directoryKey, newFile);
                    if (!entries.contains(newWatchedEntry) && newWatchedEntry.isFile()) {
                        processNewFile(directoryKey, entry, events, file, newFile);
                    }
                }
            } else {
                files.removeAll(childNames);
                for (String file : files) {
                    String subDir = entry.getPath() + File.separatorChar + file.toString();
                    File newFile = new File(subDir);
                    processNewFile(directoryKey, entry, events, file, newFile);
                }
            }
        }
        return events;
    }

    private void processNewFile(FileHandle directoryKey, DirectoryEntry entry, List<FileEvent> events, String file, File newFile) {
        FileHandle fileKey;
        try {
            fileKey = new FileHandle(newFile);
            // a new file has been created
            // or a file has been renamed/moved to
            // this directory, check if it is a RENAME
            long inode = fileKey.getInode();
            // A known inode means an already watched file has appeared in this directory under a
            // new name; otherwise the file is new.
            FileHandle originalKey = entriesByInode.get(inode);

            if (originalKey == null) {
                // no rename - it is a new file
                registerFile(directoryKey, fileKey, newFile, false);
                events.addAll(collectAddedEvents(fileKey));
            } else {
                // rename operation on the same file system
                fileKey.close();
                WatchedEntry originalEntry = getEntry(originalKey);
                DirectoryEntry originalParent = (DirectoryEntry) getEntry(originalEntry.getParentKey());
                if (originalParent != null) {
                    originalParent.removeChild(originalKey);
                }
                String originalPath = originalEntry.getPath();
                int originalPrefix = originalPath.lastIndexOf(File.separator);
                String newPath = newFile.getAbsolutePath();
                int newPrefix = newPath.lastIndexOf(File.separator);
                boolean isRename = false;
                boolean isDirectory = originalEntry.isDirectory();
                File oldFile = new File(originalPath);
                // Same parent path counts as a rename: the last separators must be at the same
                // index and the text before them must match. Example: /w/a/x to /w/a/y has both at
                // index 4 and '/w/a' matches, so Renamed. /w/a/x to /w/b/x also has index 4, but
                // '/w/a' differs from '/w/b', so Moved, or Deleted plus Added.
                if (originalPrefix == newPrefix) {
                    isRename = originalPath.regionMatches(0, newPath, 0, originalPrefix);
                }
                if (isRename) {
                    addEvent(events, new FileEvent.Renamed(this, newFile, oldFile), isDirectory);
                } else if (reportMoveEvents) {
                    addEvent(events, new FileEvent.Moved(this, newFile, oldFile), isDirectory);
                } else {
                    addEvent(events, new FileEvent.Deleted(this, oldFile, isDirectory), isDirectory);
                    addEvent(events, new FileEvent.Added(this, newFile), isDirectory);
                }
                // old != new, filter next KEvent
                removedPaths.add(newFile.getAbsolutePath());

                // reuse the existing entry under its new name and parent
                originalEntry.setName(file);
                originalEntry.setParentKey(directoryKey);
                // From here fileKey is the original handle, so the directory below gains the
                // existing key rather than the closed one.
                fileKey = originalKey;
            }
            entry.addChild(fileKey);
        } catch (FileOpenException e) {
            // files that cannot be opened are skipped
            logger.debug("Failed to open file: " + newFile.getAbsolutePath());
        }
    }

    /**
     * listFiles returns null for a non-directory or on an I/O error. The immutable empty list
     * returned then still accepts the removeAll calls in scanDirectory.
     */
    private static List<String> namesOf(File[] filenames) {
        if (filenames != null) {
            final List<String> result = new ArrayList<String>(filenames.length);
            for (File file : filenames) {
                result.add(file.getName());
            }

            return result;
        }
        return Collections.emptyList();
    }

    /**
     * Opening the handle may throw FileOpenException; the child loop in registerFile catches it.
     */
    private FileHandle register(FileHandle directoryKey, File entry, boolean root) {
        FileHandle key = new FileHandle(entry);
        return registerFile(directoryKey, key, entry, root);
    }

    private FileHandle registerFile(FileHandle directoryKey, FileHandle key, File newFile, boolean root) {
        // An invalid handle is returned without being watched or stored.
        if (key.isValid()) {

            kqueue.watch(key, getOptions(), newFile.isFile(), root);

            // Children are registered depth-first before this directory's entry is stored. Any
            // child that throws FileOpenException is left out of the child list.
            if (newFile.isDirectory() && (isSubtreeWatched() || root)) {

                File[] files = null;
                FileFilter filter = null;
                FileEventFilter eventFilter = getFilter();
                if (eventFilter != null && eventFilter instanceof FileFilter) {
                    filter = (FileFilter) eventFilter;
                }

                files = filter != null ? newFile.listFiles(filter) : newFile.listFiles();
                List<FileHandle> childKeys = null;
                if (files != null) {
                    childKeys = new ArrayList<FileHandle>(files.length);
                    for (File nextFile : files) {
                        try {
                            FileHandle childKey = register(key, nextFile, false);
                            childKeys.add(childKey);
                        } catch (FileOpenException e) {
                            // files that cannot be opened are skipped
                            logger.debug("Failed to open file: " + nextFile.getAbsolutePath());
                        }
                    }
                }
                putEntry(key, directoryKey, newFile, childKeys);
            } else {
                putEntry(key, directoryKey, newFile, null);
            }
        }
        return key;
    }

    /**
     * Reports Added for the entry and, when the subtree is watched, for its registered
     * descendants, in pre-order.
     */
    private List<FileEvent> collectAddedEvents(FileHandle fileKey) {
        final List<FileEvent> result = new LinkedList<FileEvent>();
        WatchedEntry entry = getEntry(fileKey);
        String entryName = entry.getPath();
        File newFile = new File(entryName);
        addEvent(result, new FileEvent.Added(this, newFile), entry.isDirectory());
        if (entry.isDirectory() && isSubtreeWatched()) {
            List<FileHandle> children = ((DirectoryEntry) entry).getChildKeys();
            for (FileHandle child : children) {
                List<FileEvent> childEvents = collectAddedEvents(child);
                result.addAll(childEvents);
            }
        }
        return result;
    }

    private boolean isSubtreeWatched() {
        return getOptions().contains(WatchingAttributes.Subtree);
    }

    /**
     * Re-stores an entry under its key and refreshes the inode index. Used after a parent's child
     * list changes and when unregister renames children.
     */
    private void put(FileHandle dirKey, WatchedEntry entry) {
        entriesByKey.put(dirKey, entry);
        entriesByInode.put(dirKey.getInode(), dirKey);
    }

    private void putEntry(FileHandle key, FileHandle parent, File file, List<FileHandle> childKeys) {
        // Anything that is not a regular file becomes a DirectoryEntry, with the given child keys
        // copied in.
        WatchedEntry entry = file.isFile() ? new WatchedEntry(parent, file) : new DirectoryEntry(parent, file, childKeys);
        if (key.isValid()) {
            entriesByKey.put(key, entry);
            entriesByInode.put(key.getInode(), key);
        }
    }

    private void unregister(FileHandle deletedKey) {
        WatchedEntry deletedEntry = getEntry(deletedKey);
        DirectoryEntry parentDir = (DirectoryEntry) getEntry(deletedEntry.getParentKey());
        if (parentDir != null) {
            parentDir.removeChild(deletedKey);
        }

        // Children of a removed directory keep their entries. Each gets its full path as its name,
        // because getPath falls back to the stored name once the parent's entry is missing, so the
        // child still resolves to where it was.
        if (deletedEntry.isDirectory()) {
            DirectoryEntry deletedDir = (DirectoryEntry) deletedEntry;
            List<FileHandle> removedKeys = deletedDir.getChildKeys();
            for (FileHandle removedKey : removedKeys) {
                WatchedEntry entry = getEntry(removedKey);
                if (entry != null) {
                    // virtually move to root
                    entry.setName(entry.getPath());
                    put(removedKey, entry);
                }
            }
        }

        entriesByKey.remove(deletedKey);
        // Dropping the inode mapping keeps a later file with the same inode from being taken for a
        // rename of this one.
        entriesByInode.remove(deletedKey.getInode());
    }

    private WatchedEntry getEntry(FileHandle key) {
        return entriesByKey.get(key);
    }

    /**
     * Per-handle record: the parent key, a name (or absolute path for the root), file and
     * directory flags fixed at creation, and the last modification time.
     */
    class WatchedEntry {
        private FileHandle parentKey;
        private String path;
        private final boolean file;
        private final boolean directory;
        private long lastModified;

        public WatchedEntry(FileHandle key, File file) {
            parentKey = key;
            // the root entry keeps its absolute path, other entries only their names
            path = rootKey.equals(key) ? file.getAbsolutePath() : file.getName();
            this.file = file.isFile();
            this.directory = file.isDirectory();
            lastModified = file.lastModified();
        }

        public final FileHandle getParentKey() {
            return parentKey;
        }

        public final void setParentKey(FileHandle key) {
            this.parentKey = key;
        }

        /**
         * Recurses up the parent keys and joins the parts with '/'. For example, root /w with
         * child a and grandchild b.txt gives /w/a/b.txt. When the parent has no entry, only the
         * stored name is returned.
         */
        public final String getPath() {
            if (rootKey.equals(parentKey)) {
                return path;
            } else {
                WatchedEntry parentEntry = getEntry(parentKey);
                if (parentEntry != null) {
                    StringBuilder pathBuilder = new StringBuilder(parentEntry.getPath());
                    pathBuilder.append('/').append(path);
                    return pathBuilder.toString();
                }
                // fallback;
                return path;
            }
        }

        public final String getName() {
            return path;
        }

        public final void setName(String name) {
            this.path = name;
        }

        public final boolean isFile() {
            return file;
        }

        public final boolean isDirectory() {
            return directory;
        }

        public final void setLastModified(long lastModified) {
            this.lastModified = lastModified;
        }

        @Override
        public int hashCode() {
            return getPath().hashCode();
        }

        @Override
        public boolean equals(Object entry) {
            boolean result = false;
            if (entry instanceof WatchedEntry) {
                result = path.equals(((WatchedEntry) entry).path) && this.lastModified == ((WatchedEntry) entry).lastModified;
            }
            return result;
        }
    }

    /**
     * Adds an ordered list of child handle keys. Names and entries are looked up in entriesByKey
     * at call time, and keys no longer registered are skipped.
     */
    final class DirectoryEntry extends WatchedEntry {
        private List<FileHandle> children = new LinkedList<FileHandle>();

        public DirectoryEntry(FileHandle key, File file, List<FileHandle> children) {
            super(key, file);
            if (children != null) {
                this.children.addAll(children);
            }
        }

        /**
         * Returns a copy, so callers can iterate while unregister or removeChild changes the list.
         */
        public final List<FileHandle> getChildKeys() {
            return new LinkedList<FileHandle>(children);
        }

        public final void addChild(FileHandle key) {
            children.add(key);
        }

        public final void removeChild(FileHandle key) {
            children.remove(key);
        }

        public final List<String> getChildNames() {
            final List<String> names = new ArrayList<String>(children.size());
            for (FileHandle fileHandle : children) {
                WatchedEntry entry = getEntry(fileHandle);
                if (entry != null) {
                    names.add(entry.getName());
                }
            }
            return names;
        }

        public final Set<WatchedEntry> getChildEntries() {
            final Set<WatchedEntry> entries = new HashSet<WatchedEntry>(children.size());
            for (FileHandle fileHandle : children) {
                WatchedEntry entry = getEntry(fileHandle);
                if (entry != null) {
                    entries.add(entry);
                }
            }
            return entries;
        }
    }
}
