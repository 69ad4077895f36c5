package com.teamdev.filewatch.win;

import com.jniwrapper.Bool;
import com.jniwrapper.CallbackWriter;
import com.jniwrapper.Function;
import com.jniwrapper.ArrayParameter;
import com.jniwrapper.Parameter;
import com.jniwrapper.UnsignedByte;
import com.jniwrapper.Marker;
import com.jniwrapper.bb;
import com.jniwrapper.WideString;
import com.jniwrapper.NativeLong2;
import com.teamdev.filewatch.FileEvent;
import com.teamdev.filewatch.FileWatcher;
import com.teamdev.filewatch.WatchingAttributes;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Watches the file system on NTFS-compatible volumes for changes.
 */
public final class NTFSWatcher extends FileWatcher {

  private final Function getOverlappedResultFunction;
  private final Function readChangesFunction;
  private final Function createFileFunction;

  /**
   * Default 64 KB. When more changes occur than fit, ReadDirectoryChangesW reports zero bytes and
   * the batch is lost.
   */
  private int bufferSize = 65536;
  private WinHandle directoryHandle;
  private ArrayParameter changeBuffer;
  private OverlappedStruct overlapped;
  private EventHandle eventHandle;

  public NTFSWatcher(File file) {
    super(file);

    Kernel32Library library = Kernel32Library.loadLibrary();
    getOverlappedResultFunction = library.getFunction("GetOverlappedResult");
    readChangesFunction = library.getFunction("ReadDirectoryChangesW");
    createFileFunction = library.getFunction("CreateFileW");
  }

  /**
   * Returns the size of a buffer used to collect the change events.
   *
   * @return Int value that represents the buffer size in bytes
   * @see NTFSWatcher#setBufferSize(int)
   */
  public final int getBufferSize() {
    return bufferSize;
  }

  /**
   * Sets the size (in bytes) for the buffer to use with <code>ReadDirectoryChangesW()</code>.
   * By default it is set to 64KB. The size should be not less than 1024 bytes.
   * <p/>If you want to make sure you are not miss any updates to the directory, the buffer size
   * should be large enough to accept all directory changes that might occur between calls to the
   * watching routine.
   *
   * @param size A buffer size in bytes.
   */
  public final void setBufferSize(final int size) {
    if (size <= 0) {
      throw new IllegalArgumentException("Invalid buffer size value: " + size);
    } else if (size < 1024) {
      throw new IllegalArgumentException(
          "Buffer size is too small: " + size + ". It should be not less than " + 1024 + " bytes"
      );
    }
    this.bufferSize = size;
  }

  @Override
  protected final void startWatching() {
    final File folder = getFolder();

    WinHandle handle = new WinHandle();
    // FILE_FLAG_BACKUP_SEMANTICS is needed to open a directory, and FILE_FLAG_OVERLAPPED makes the
    // reads asynchronous, completing through the OVERLAPPED event.
    long errorCode = createFileFunction.invoke(handle, new Parameter[] {
        new WideString(folder.getAbsolutePath()),
        new Marker(1L), // dwDesiredAccess: FILE_LIST_DIRECTORY
        new Marker(7L), // dwShareMode: read, write and delete
        new WinHandle(),
        new Marker(3L), // dwCreationDisposition: OPEN_EXISTING
        new Marker(1107296256L), // dwFlagsAndAttributes: FILE_FLAG_BACKUP_SEMANTICS | FILE_FLAG_OVERLAPPED
        new WinHandle()
    });

    if (!handle.isValid()) {
      throw new RuntimeException("Could not create handle for folder: "
          + getFolder() + " because of error: " + WinErrors.describe(errorCode));
    }

    directoryHandle = handle;
    // The buffer length must equal the size passed to ReadDirectoryChangesW in requestChanges.
    // requestChanges takes the size from the buffer itself.
    changeBuffer = new ArrayParameter(UnsignedByte.class, getBufferSize());
    eventHandle = new EventHandle("NTFSWatcher" + this.hashCode());
    overlapped = new OverlappedStruct(eventHandle);

    // Issues the first asynchronous read. readEvents reissues it after each batch.
    requestChanges();
  }

  private void requestChanges() {
    Marker result = new Marker();
    NativeLong2 returnValue = new NativeLong2();

    WatchFlags flags = new WatchFlags(getOptions());
    long watchingFlags = flags.getFlags();
    boolean subtree = getOptions().contains(WatchingAttributes.Subtree);

    // Returns at once because OVERLAPPED is given. Completion signals eventHandle, and the byte
    // count is read later through GetOverlappedResult.
    long errorCode = readChangesFunction.invoke(returnValue, new Parameter[] {
        directoryHandle, // directory handle
        new CallbackWriter(changeBuffer), // change buffer array
        new Marker(changeBuffer.getSize()), // size of the above array
        new Bool(subtree), // subtree
        new Marker(watchingFlags), // watching flags (look for WatchFlags)
        new CallbackWriter(result), // number of received bytes
        new CallbackWriter(overlapped), // OVERLAPPED structure to use to receive change events
        new WinHandle() // null
    });

    if (returnValue.getHandle() == 0) {
      throw new RuntimeException("readDirectoryChanges failed: " + WinErrors.describe(errorCode));
    }
  }

  @Override
  protected final List<FileEvent> readEvents() {
    // waiting until signal comes
    eventHandle.waitForSignal();

    // The watching may have been stopped by the user while waiting.
    if (!isRunning()) {
      return Collections.emptyList();
    }

    Bool result = new Bool();
    // number of received bytes when reading
    Marker bytesRead = new Marker();

    // The event has already fired, so no wait is needed. Zero bytes means an overflow or no
    // records, and no events are reported.
    getOverlappedResultFunction.invoke(
        result,
        directoryHandle,
        new CallbackWriter(overlapped),
        new CallbackWriter(bytesRead),
        new Bool(false) // do not wait
    );

    final List<FileEvent> fileEvents;
    if (bytesRead.getHandle() == 0) {
      fileEvents = Collections.emptyList();
    } else {
      // change buffer
      byte[] rawBuffer = Parameter.toBytes(changeBuffer);
      final NTFSWatcher holder = this;
      int nextOffsetValue = 0;

      boolean lastNotificationReached = false;

      fileEvents = new LinkedList<FileEvent>();
      String originalName = null;

      final EventReader reader = new EventReader(rawBuffer);
      // Each record holds NextEntryOffset, Action and FileNameLength, then the name.
      // NextEntryOffset is relative to the record, so the running sum gives absolute positions.
      // Example: offsets 40 and 48 put records at 0, 40 and 88.
      while (reader.getPosition() < bufferSize && !lastNotificationReached) {
        final int nextEntryOffset = reader.readInt(); // NextEntryOffset
        nextOffsetValue += nextEntryOffset;
        // A zero offset marks the last record, which is still processed before the loop ends.
        lastNotificationReached = (nextEntryOffset == 0);

        final int action = reader.readInt(); // Action
        // FileNameLength counts bytes of UTF-16, so a five-character name has length 10.
        final int length = reader.readInt(); // FileNameLength

        StringBuilder fileNameBuilder = new StringBuilder(holder.getFolder().getAbsolutePath());
        fileNameBuilder.append(File.separatorChar);
        fileNameBuilder.append(reader.readString(length));

        // Jumps to the next record by absolute offset, skipping any padding after the name.
        reader.setPosition(nextOffsetValue);

        File file = new File(fileNameBuilder.toString());
        FileEvent event;

        switch (action) {
        case 1: { // FILE_ACTION_ADDED
          event = new FileEvent.Added(holder, file);
          break;
        }
        case 2: { // FILE_ACTION_REMOVED
          event = new FileEvent.Deleted(holder, file);
          break;
        }
        case 3: { // FILE_ACTION_MODIFIED
          event = new FileEvent.Changed(holder, file);
          break;
        }
        case 4: { // FILE_ACTION_RENAMED_OLD_NAME
          // The old name is held until the new-name record arrives. No event is added for this
          // record.
          originalName = fileNameBuilder.toString();
          continue;
        }
        case 5: { // FILE_ACTION_RENAMED_NEW_NAME
          event = new FileEvent.Renamed(holder, file, new File(originalName));
          originalName = null;
          break;
        }
        default:
          // An unknown action throws before requestChanges, so no further read is issued.
          throw new IllegalArgumentException("Unsupported event kind: " + action);
        }
        fileEvents.add(event);
      } 
    }

    // The read is reissued only after parsing, because the same buffer receives the next batch.
    requestChanges();

    return fileEvents;
  }

  /**
   * Signaling the manual-reset event wakes a thread blocked in readEvents. The isRunning check
   * there decides whether anything is read.
   */
  @Override
  protected final void stopWatching() {
    // stops the watching loop
    eventHandle.signal();
  }

  @Override
  protected final void release() {
    // Closing the directory handle also cancels the pending asynchronous read.
    if (directoryHandle.isValid()) {
      directoryHandle.close();
    }
    eventHandle.close();
  }

  /**
   * Sequential cursor over the raw change bytes. Reads advance the position, and setPosition jumps
   * to an absolute offset.
   */
  private static final class EventReader {

    private byte[] buffer;
    private int position;
    private final Marker longValue = new Marker();
    private final bb charValue = new bb();

    public EventReader(byte[] buffer) {
      this.buffer = buffer;
    }

    public final int readInt() {
      longValue.read(buffer, position);
      position += longValue.getSize();
      return (int) longValue.getHandle();
    }

    public final String readString(final int length) {
      StringBuilder resultBuilder = new StringBuilder(length / charValue.getSize());
      for (int i = 0; i < length / charValue.getSize(); i++) {
        charValue.read(buffer, position);
        position += charValue.getSize();
        resultBuilder.append(charValue.getValue());
      }
      return resultBuilder.toString();
    }

    public final int getPosition() {
      return position;
    }

    public final void setPosition(final int position) {
      this.position = position;
    }

  }

}
