package com.teamdev.filewatch.win;

import com.jniwrapper.Bool;
import com.jniwrapper.Function;
import com.jniwrapper.Instruction;
import com.jniwrapper.Marker;
import com.jniwrapper.WideString;
import com.teamdev.filewatch.FileEvent;
import com.teamdev.filewatch.FileEventFilter;
import com.teamdev.filewatch.FileWatcher;
import com.teamdev.filewatch.WatchingAttributes;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the file system on FAT(16, 32 etc)-compatible volumes for changes.
 */
public final class FATWatcher extends FileWatcher {

  private final Logger logger = LoggerFactory.getLogger(FATWatcher.class);
  private final Function findFirstFunction;
  private final Function findNextFunction;
  private final Function findCloseFunction;
  private final Function getAttributesFunction;

  private final WinHandle watchHandle;
  private boolean subtree;
  /**
   * Sorted result of the last scan. It is replaced after each readEvents and searched by binary
   * search.
   */
  private List<FileEntry> snapshot;

  public FATWatcher(File file) {
    super(file);

    this.watchHandle = new WinHandle();

    Kernel32Library library = Kernel32Library.loadLibrary();
    findFirstFunction = library.getFunction("FindFirstChangeNotificationW");
    findNextFunction = library.getFunction("FindNextChangeNotification");
    findCloseFunction = library.getFunction("FindCloseChangeNotification");

    getAttributesFunction = library.getFunction("GetFileAttributesW");
  }

  @Override
  protected final void startWatching() {
    subtree = getOptions().contains(WatchingAttributes.Subtree);
    // The baseline is taken before the notification is created. The first readEvents compares
    // against it.
    snapshot = scanFolder(getFolder(), subtree);

    WatchFlags flags = new WatchFlags(getOptions());
    long watchingFlags = flags.getFlags();

    long errorCode = findFirstFunction.invoke(
        watchHandle,
        new WideString(getFolder().getAbsolutePath()),
        new Bool(subtree),
        new Marker(watchingFlags)
    );

    // Failure is judged by the handle, not errorCode. FindFirstChangeNotificationW returns
    // INVALID_HANDLE_VALUE (-1) on failure, which is also <= 0.
    if (watchHandle.getHandle() <= 0) {
      throw new RuntimeException("Failed to start FATWatcher due to error: " + WinErrors.describe(errorCode));
    }
  }

  @Override
  protected final List<FileEvent> readEvents() {
    // Next check is to avoid the infinite waiting on invalid handle in situation
    // when watching has stopped by user, but reading process hasn't finished.
    if (!isRunning()) {
      return Collections.emptyList();
    }

    // The notification only says that something changed, so the folder is rescanned to find what.
    watchHandle.waitForSignal();

    long newScanStartTime = System.currentTimeMillis();
    List<FileEntry> newSnapshot = scanFolder(getFolder(), subtree);
    long newScanEndTime = System.currentTimeMillis();

    logTiming("Loading changes", newScanStartTime, newScanEndTime);

    Instruction changed = new Instruction();
    // Re-arms the notification for the next wait, after the rescan.
    long errorCode = findNextFunction.invoke(changed, watchHandle);

    long detectionStartTime;
    // A failed re-arm is an error only while running. After stopWatching has closed the handle,
    // the diff is still returned.
    if (changed.getHandle() == 0 && isRunning()) {
      throw new RuntimeException("Failed to resume FATWatcher: " + WinErrors.describe(errorCode));
    } else {
      detectionStartTime = System.currentTimeMillis();
      final List<FileEvent> events = detectChanges(snapshot, newSnapshot);
      logTiming("Detecting changes", detectionStartTime, System.currentTimeMillis());

      // The new scan becomes the baseline for the next call.
      snapshot.clear();
      snapshot = newSnapshot;
      return events;
    }
  }

  private void logTiming(String message, long startTime, long endTime) {
    logger.info(String.format("%s took: %d millis.", message, (endTime - startTime)));
  }

  private List<FileEvent> detectChanges(List<FileEntry> oldSnapshot, List<FileEntry> newSnapshot) {
    final List<FileEvent> events = new LinkedList<FileEvent>();

    final int oldListSize = oldSnapshot.size();
    final int newListSize = newSnapshot.size();

    // found modified files is new - old
    List<FileEntry> diff = subtractSnapshots(newSnapshot, oldSnapshot);
    // found modified files is old - new
    List<FileEntry> diff1 = subtractSnapshots(oldSnapshot, newSnapshot);

    // A name present in both differences is a file changed in place.
    final Iterator<FileEntry> changedIterator = diff.iterator();
    while (changedIterator.hasNext()) {
      final FileEntry newEntry = changedIterator.next();
      final Iterator<FileEntry> oldEntries = diff1.iterator();
      while (oldEntries.hasNext()) {
        if (newEntry.getFileName().equals(oldEntries.next().getFileName())) {
          events.add(new FileEvent.Changed(this, new File(newEntry.getFileName())));
          oldEntries.remove();
          changedIterator.remove();
          break;
        }
      }
    }

    // For the remaining entries, equal counts mean renamed; otherwise they are added or deleted.
    if (oldListSize == newListSize) {
      final Iterator<FileEntry> newIterator = diff.iterator();
      final Iterator<FileEntry> oldIterator = diff1.iterator();

      FileEntry newFile;
      FileEntry oldFile;
      // Entries are paired by position in the two sorted differences. With equal list sizes and
      // unique paths, both differences have the same length.
      while (newIterator.hasNext()) {
        newFile = newIterator.next();
        oldFile = oldIterator.next();
        if (newFile != null) {
          final File file = new File(newFile.getFileName());
          // diff1 is old - new so if files have different name than the also file have renamed
          if ((oldFile != null) && newFile.getFileName().equals(oldFile.getFileName())) {
            events.add(new FileEvent.Changed(this, file));
          } else {
            events.add(new FileEvent.Renamed(this, file, new File(oldFile.getFileName())));
          }
        }
      }

    } else {
      // new files added
      for (FileEntry file : diff) {
        events.add(new FileEvent.Added(this, new File(file.getFileName())));
      }
      // old files was removed
      for (FileEntry file : diff1) {
        events.add(new FileEvent.Deleted(this, new File(file.getFileName())));
      }
    }

    return events;
  }


  private static List<FileEntry> subtractSnapshots(List<FileEntry> listToSubtract,
                                                   List<FileEntry> listToSubtractFrom) {
    List<FileEntry> newFileList = new LinkedList<FileEntry>();
    for (FileEntry fileEntry : listToSubtract) {
      // Keeps the entries of the first list that are absent from the second. binarySearch requires
      // the second list to be sorted by compareTo, which scanFolder's final sort ensures.
      if (Collections.binarySearch(listToSubtractFrom, fileEntry) < 0) {
        newFileList.add(fileEntry);
      }
    }
    return newFileList;
  }

  /**
   * Recursively scans the <code>folder</code>, saves all the details of the files about which the
   * user wants be notified for the future comparison for change detection.
   *
   * @param folder complete or partial set of files on the file system for which to retrieve
   * information
   * @param recursive use <code>true</code> if nested directories should be traversed as well,
   * <code>false</code> otherwise
   * @return a list of entries appropriate for change detection
   */
  private List<FileEntry> scanFolder(File folder, boolean recursive) {
    final File[] files;
    final FileEventFilter filter = getFilter();

    // Only a filter that is also a java.io.FileFilter narrows the scan. Any other FileEventFilter
    // is not applied here.
    FileFilter nativeFilter = (filter instanceof FileFilter) ? (FileFilter) filter : null;

    if (nativeFilter == null) {
      files = folder.listFiles();
    } else {
      files = folder.listFiles(nativeFilter);
    }

    // listFiles returns null for a missing or unreadable folder. That is treated as empty, so
    // every previous entry is then reported deleted.
    if (files == null) {
      return Collections.emptyList();
    }

    final List<FileEntry> fileList = new ArrayList<FileEntry>(files.length);

    for (File file : files) {
      // Unwatched properties stay 0 so they never differ between scans. Directories record 0 for
      // all three.
      long fileSize = 0;
      long fileAttributes = 0;
      long lastModifiedTime = 0;

      final Set<WatchingAttributes> attributes = getOptions();

      if (file.isFile()) {
        if (attributes.contains(WatchingAttributes.Size)) {
          fileSize = file.length();
        }
        if (attributes.contains(WatchingAttributes.Attributes)) {
          Marker result = new Marker();
          this.getAttributesFunction.invoke(result, new WideString(file.getAbsolutePath()));
          fileAttributes = result.getHandle();
        }
        if ((attributes.contains(WatchingAttributes.AccessDate)
            || attributes.contains(WatchingAttributes.ModifiedDate))) {
          // AccessDate is covered by the modification time, because java.io.File exposes no access
          // time.
          lastModifiedTime = file.lastModified();
        }
      }
      fileList.add(new FileEntry(file.getAbsolutePath(), fileSize, fileAttributes, lastModifiedTime));

      // The subfolder's entries are appended here, and the sort below restores a single order.
      if (file.isDirectory() && recursive) {
        fileList.addAll(scanFolder(file, recursive));
      }
    }

    Collections.sort(fileList);

    return fileList;
  }

  @Override
  protected final void stopWatching() {
    final Instruction closed = new Instruction();
    long errorCode = findCloseFunction.invoke(closed, this.watchHandle);
    if (closed.getHandle() == 0) {
      throw new RuntimeException("Failed to stop FATWatcher: " + WinErrors.describe(errorCode));
    }
  }

  @Override
  protected final void release() {
    // Requires that startWatching has run, because snapshot is set there.
    this.snapshot.clear();
    this.snapshot = null;
  }
}
