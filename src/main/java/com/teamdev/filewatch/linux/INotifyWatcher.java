/*
 * Watches a folder tree on Linux through inotify, waits for data with epoll, and turns the raw
 * records into FileEvents. startWatching creates both handles and the read buffer, then adds
 * watches recursively. readEvents waits on epoll, asks FIONREAD how many bytes are queued, reads
 * them and walks the variable-length records. watchPaths maps each watch back to its folder. When
 * moves are reported, a moved-from record waits in movedFrom under its cookie. A timer task turns
 * it into a deletion if no matching moved-to arrives within pollTimeout, queuing that deletion in
 * pendingEvents for the next read. release removes the watches and closes both handles.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.CallbackWriter;
import com.jniwrapper.Function;
import com.jniwrapper.ArrayParameter;
import com.jniwrapper.Parameter;
import com.jniwrapper.UnsignedByte;
import com.jniwrapper.Marker;
import com.jniwrapper.NativeLong2;
import com.jniwrapper.Instruction;
import com.jniwrapper.NativeString;
import com.teamdev.filewatch.FileEvent;
import com.teamdev.filewatch.FileWatcher;
import com.teamdev.filewatch.WatchingAttributes;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class INotifyWatcher extends FileWatcher
{
  private final Function readFunction;
  private final Function ioctlFunction;
  private final Function statFunction;
  /**
   * Rename pairing is on unless teamdev.jxfilewatcher.noFakeRenames is true; moves between folders
   * are reported only with reportMoveEvents. Either one turns on cookie pairing through
   * reportMoves.
   */
  private static final boolean fakeRenames = !Boolean.getBoolean("teamdev.jxfilewatcher.noFakeRenames");
  private static final boolean reportMoveEvents = Boolean.getBoolean("teamdev.jxfilewatcher.reportMoveEvents");
  private static final boolean reportMoves = fakeRenames || reportMoveEvents;

  private InotifyHandle inotifyDescriptor;
  private EpollWatcher epollDescriptor;

  /**
   * Size of the read buffer in bytes; the buffer is allocated in startWatching, so a new size
   * takes effect only at the next start.
   */
  private int bufferSize = 1024;

  private ArrayParameter buffer;
  private Timer timer;
  /**
   * Milliseconds to wait for a moved-to after a moved-from, also used as the epoll timeout while
   * moves are pending; adjustLoad raises it as fileCount grows.
   */
  private int pollTimeout;
  /**
   * Number of moved-from records since the last reset.
   */
  private int fileCount;

  // FIONREAD
  private final Instruction bytesAvailableRequest = new Instruction( 0x541B );
  /**
   * Lookups use a new WatchDescriptor built from a record's number, so they rely on its equals and
   * hashCode.
   */
  private final Map<WatchDescriptor, String> watchPaths = new HashMap<WatchDescriptor, String>();
  /**
   * Synchronized because the timer thread removes entries while readEvents adds them.
   */
  private final Map<Marker, File> movedFrom = java.util.Collections.synchronizedMap(new HashMap<Marker, File>());
  /**
   * Filled by DeleteTask on the timer thread and emptied by readEvents.
   */
  private final List<FileEvent> pendingEvents = java.util.Collections.synchronizedList(new LinkedList<FileEvent>());

  public INotifyWatcher( File path )
  {
    super(path);
    // Each call to GlibcLibrary.loadLibrary throws LibraryException if glibc cannot be located, so
    // the constructor fails as well.
    this.readFunction  = GlibcLibrary.loadLibrary().getFunction( "read");
    this.ioctlFunction = GlibcLibrary.loadLibrary().getFunction( "ioctl");
    this.statFunction  = GlibcLibrary.loadLibrary().getFunction( "__lxstat64");
  }

  /**
   * Restores the shortest timeout, 20 ms from BELOW_HUNDRED_FILES_LOAD, and sets the move count
   * back to zero.
   */
  private void resetLoad()
  {
    pollTimeout = LoadLevel.BELOW_HUNDRED_FILES_LOAD.getFileLimit();
    fileCount = 0;
  }

  /**
   * Adds a watch, then, when Subtree is set, recurses into each child that lstat reports as a
   * directory and not a symbolic link, so links are never followed. skipSubtree is true only for
   * the root, which alone also asks for self-delete and self-move events.
   */
  private void addWatch( File path, boolean skipSubtree )
  {
    WatchDescriptor watch = new WatchDescriptor( inotifyDescriptor, path, skipSubtree, getOptions() );
    if( !watch.isValid() )
    {
      throw new RuntimeException( "Could not open folder: "+path );
    }

    watchPaths.put( watch, path.getAbsolutePath() );

    File[] content = path.listFiles();

    // Version argument of __lxstat64: 3 on i386 and 1 on x86_64; on other architectures it stays
    // null.
    NativeLong2 size = null;
    if (Architecture.current() == Architecture.i386)
    {
      size = new NativeLong2(3);
    }
    else if (Architecture.current() == Architecture.x86_64)
    {
      size = new NativeLong2(1);
    }

    // listFiles gives null for a folder it cannot read; the watch stays, but no children are
    // scanned.
    if( content == null )
    {
      return;
    }

    boolean subtree = getOptions().contains(WatchingAttributes.Subtree);

    for (File aContent : content) {
      NativeLong2 returnValue = new NativeLong2();

      FileStat stat = FileStat.create();

      statFunction.invoke(
          returnValue,
          size,
          new NativeString(aContent.getAbsolutePath()),
          new CallbackWriter(stat));

      // skip entries that could not be stat'ed
      if (returnValue.getHandle() != -1) {
        // A watch is added only for directories that are not symbolic links, and only when Subtree
        // is set.
        if (!stat.isSymbolicLink()) {
          if (subtree && stat.isDirectory()) {
            addWatch(aContent, false);
          }
        }
      }
    }
  }

  /**
   * The inotify handle must exist before it can be registered with epoll, and the buffer and timer
   * are created before addWatch runs.
   */
  protected final void startWatching()
  {
    resetLoad();
    inotifyDescriptor = new InotifyHandle();

    if( !inotifyDescriptor.isValid() )
    {
      throw new RuntimeException( "Could not create INotify descriptor. "+ Errno.lastErrorMessage() );
    }

    epollDescriptor = new EpollWatcher();

    if (!epollDescriptor.isValid())
    {
      throw new RuntimeException( "Could not create EPoll descriptor. "+ Errno.lastErrorMessage() );
    }

    epollDescriptor.addDescriptor((int)inotifyDescriptor.getHandle());

    buffer = new ArrayParameter( UnsignedByte.class, getBufferSize() );

    if( reportMoves )
      timer = new Timer( "TimerThread"+hashCode() );

    // -1 while no moves are pending; readEvents switches it to pollTimeout when a moved-from is
    // parked and back to -1 once movedFrom is empty.
    epollDescriptor.setTimeout(-1);
    addWatch(getFolder(), true);
  }

  /**
   * Only unregisters the inotify handle from epoll; the watches and both handles stay until
   * release.
   */
  protected final void stopWatching()
  {
    epollDescriptor.removeDescriptor((int)inotifyDescriptor.getHandle());
  }

  /**
   * Each step tests for null or an invalid handle, so this also works after a start that failed
   * partway.
   */
  protected final void release()
  {
    if( epollDescriptor != null && epollDescriptor.isValid() )
      epollDescriptor.closeEpoll();

    epollDescriptor = null;

    if( inotifyDescriptor != null && inotifyDescriptor.isValid() )
    {
      for( WatchDescriptor watch : watchPaths.keySet() )
        watch.remove();

      if( inotifyDescriptor.isValid() )
      {
        Function closefd = com.teamdev.filewatch.linux.GlibcLibrary.loadLibrary().getFunction("close");
        NativeLong2 result = new NativeLong2();
        closefd.invoke(result, inotifyDescriptor );
        // The handle is set to -1 only when close succeeds.
        if( result.getHandle() != -1 )
        {
          inotifyDescriptor.setHandle(-1);
        }
      }
    }

    inotifyDescriptor = null;

    if( timer != null )
      timer.cancel();
    timer = null;
  }

  protected final List<FileEvent> readEvents()
  {
    if( !isRunning() || inotifyDescriptor == null || !inotifyDescriptor.isValid() )
    {
      return Collections.emptyList();
    }

    boolean wasReadEvent = false;
    List<FileEvent> answer = new LinkedList<FileEvent>();
    // With move reporting, loops until epoll reports data or timer-made events are waiting. While
    // moves are pending each epoll wait is bounded by pollTimeout, which lets queued deletions be
    // collected even without new data.
    if( reportMoves )
    {
      if( epollDescriptor == null || !epollDescriptor.isValid() )
        return Collections.emptyList();

      boolean ready = false;
      while( !ready && isRunning() )
      {
        if( epollDescriptor.hasEvents() )
        {
          wasReadEvent = ready = true;
        }

        if( !pendingEvents.isEmpty() )
        {
          ready = true;
          synchronized( pendingEvents )
          {
            answer.addAll( pendingEvents );
            pendingEvents.clear();
          }

          // Once no moved-from is waiting, the epoll wait becomes unbounded again and the load
          // counters reset.
          if( movedFrom.isEmpty() )
          {
            epollDescriptor.setTimeout(-1);
            resetLoad();
          }
        }
      }
    }
    else
    {
      if( epollDescriptor == null || !epollDescriptor.isValid() || !epollDescriptor.hasEvents() )
        return Collections.emptyList();

      wasReadEvent = true;
    }

    if( wasReadEvent )
    {
      // FIONREAD returns the number of queued bytes; the read then takes at most the size of the
      // buffer made at start.
      Instruction result = new Instruction( 0 );
      ioctlFunction.invoke(null, inotifyDescriptor, bytesAvailableRequest, new CallbackWriter(result));

      // Zero bytes queued, or ioctl failed: there are no records to parse.
      if( result.getHandle() <=0 )
      {
        return Collections.emptyList();
      }
      else
      {
        // result is reused to receive the count that read actually returned, which is at most the
        // buffer size.
        readFunction.invoke(result, inotifyDescriptor, buffer, new NativeLong2( buffer.getSize() ));
        if( result.getHandle() <=0 )
        {
          return Collections.emptyList();
        }
      }

      long bytes = result.getHandle();
      // fixedSize is the size of an InotifyEvent without a name, the header that starts every
      // record.
      int iPos = 0, recordSize, fixedSize = new InotifyEvent().getSize();

      // Walks the records one after another. For example, with a 16-byte header and a name length
      // of 16, a record takes 32 bytes and the next one starts at iPos+32.
      while( bytes > 0 )
      {
        InotifyEvent record = new InotifyEvent();
        // The header is read first to learn the name length, then read again into a structure big
        // enough to hold the name.
        record.read(Parameter.toBytes(buffer),iPos);
        long variableSize = record.getNameLength();
        if( variableSize > 0 )
        {
          record = new InotifyEvent( (int)(fixedSize+variableSize) );
          record.read( Parameter.toBytes( buffer ), iPos );
        }

        recordSize = fixedSize + (int)variableSize;
        iPos += recordSize;
        bytes -= recordSize;

        // A temporary descriptor built from the record's number, used only as the map key.
        WatchDescriptor watch = new WatchDescriptor((int)record.getWatchDescriptor(), inotifyDescriptor );
        String path = watchPaths.get( watch );
        File file = new File( path + File.separatorChar + record.getName() );

        // Kinds are tested in a fixed order (create, self-delete or self-move, delete, change,
        // moved-from, moved-to), and the first match wins.
        FileEvent event = null;
        if( record.isCreate() )
        {
          event = new FileEvent.Added( this, file );
        }
        else
        {
          if( record.isDeleteSelf() || record.isMoveSelf() )
          {
            // Only the root watch asks for self events, so this reports the watched root as
            // deleted.
            event = new FileEvent.Deleted( this, this.getFolder() );
          }
          else
          {
            if( record.isDelete() )
            {
              event = new FileEvent.Deleted( this, file );
            }
            else
            {
              if( record.isChanged() )
              {
                // Changes go straight into answer, so the option filter in dispatchEvent is not
                // applied to them.
                answer.add( new FileEvent.Changed( this, file ));
              }
              else
              {
                if( record.isMovedFrom() )
                {
                  // Parks the source under its cookie and emits nothing yet; the first pending
                  // move switches epoll to a bounded wait.
                  if( reportMoves )
                  {
                    if( movedFrom.isEmpty() )
                    {
                      epollDescriptor.setTimeout( pollTimeout );
                    }

                    Marker marker = new Marker( record.getCookie() );
                    movedFrom.put( marker, file );

                    // Each move raises fileCount and may lengthen pollTimeout. DeleteTask fires
                    // after that timeout and reports a deletion if the pair never arrived.
                    fileCount++;
                    adjustLoad();
                    timer.schedule( new DeleteTask( marker, record.isDirectoryEvent() ), pollTimeout );
                  }
                  else
                  {
                    event = new FileEvent.Deleted( this, file );
                  }
                }
                else
                {
                  if( record.isMovedTo() )
                  {
                    if( reportMoves )
                    {
                      // Removing by cookie pairs this moved-to with its moved-from. A moved-to
                      // that arrives after DeleteTask has run finds nothing and is reported as
                      // Added.
                      File source = movedFrom.remove( new Marker( record.getCookie() ) );

                      if( source != null )
                      {
                        boolean sameDir = false;

                        // Treated as the same folder when the last separator is at the same index
                        // and the text before it matches. For example, /a/x.txt to /a/y.txt gives
                        // index 2 for both and the prefix /a.
                        String sourcePath = source.getAbsolutePath();
                        int sourceIndex = sourcePath.lastIndexOf(File.separator);
                        int targetIndex = file.getAbsolutePath().lastIndexOf(File.separator);
                        if( sourceIndex == targetIndex )
                          sameDir = file.getAbsolutePath().regionMatches( 0, sourcePath, 0, sourceIndex );

                        // A moved folder keeps its watches, so the stored paths under it are
                        // rewritten to the new location.
                        if( record.isDirectoryEvent() )
                          renameWatchPaths( sourcePath, file.getAbsolutePath() );

                        // A pair within one folder becomes Renamed when fakeRenames is on, and a
                        // pair across folders becomes Moved when reportMoveEvents is on. Any other
                        // pair gives Deleted for the source plus Added for the target.
                        if( fakeRenames && sameDir )
                        {
                          event = new FileEvent.Renamed( this, file, source );
                        }
                        else if( reportMoveEvents && !sameDir )
                        {
                          event = new FileEvent.Moved( this, file, source );
                        }
                        else
                        {
                          dispatchEvent( answer, record.isDirectoryEvent(), source, new FileEvent.Deleted( this, source ), false );
                          event = new FileEvent.Added( this, file );
                        }
                      }
                      else
                      {
                        event = new FileEvent.Added( this, file );
                      }
                    }
                    else
                      event = new FileEvent.Added( this, file );
                  }
                }
              }
            }
          }
        }

        // Every event except a change passes through here; a null event, such as a parked
        // moved-from, is dropped.
        dispatchEvent( answer, record.isDirectoryEvent(), file, event, true );
      }
    }

    return answer;
  }

  /**
   * Below 5000 moves, pollTimeout changes only when fileCount equals a level's load, so the 100th
   * move sets 300 ms. From 5000 on, it is recomputed at every multiple of 2500 as about
   * fileCount*9+800, which gives 45800 at 5000.
   */
  private void adjustLoad()
  {
    if (fileCount < LoadLevel.UPPER_LIMIT.getLoad())
    {
      LoadLevel[] possibleValues = LoadLevel.copyValues();

      for (LoadLevel level : possibleValues) {
        if (fileCount == level.getLoad()) {
          pollTimeout = level.getFileLimit();
          return;
        }
      }
    }
    else
    {
      if (fileCount % LoadLevel.TEN_THOUSAND_FILES_LOAD.getLoad() == 0)
      {
        pollTimeout = (int) Math.exp(Math.log(fileCount)) * 9 + 800;
      }
    }
  }

  /**
   * Points watches on oldPath and its subfolders to the same folders under newPath.
   */
  private void renameWatchPaths( String oldPath, String newPath )
  {
    // Matches the folder itself and paths under oldPath plus a separator, so /a/bc is left alone.
    // For example, /a/b/c becomes /x/c when /a/b is renamed to /x.
    for( Map.Entry<WatchDescriptor, String> entry : watchPaths.entrySet() )
    {
      String value = entry.getValue();
      if( value.equals( oldPath ) )
        entry.setValue( newPath );
      else if( value.startsWith( oldPath + File.separator ) )
        entry.setValue( newPath + value.substring( oldPath.length() ) );
    }
  }

  /**
   * Folder events pass when DirectoryName is set; all other events, including folder events
   * without DirectoryName, pass when FileName is set. A new folder gets a watch only in the
   * DirectoryName branch, and only when addWatch and Subtree are both true.
   */
  private void dispatchEvent( List<FileEvent> answer, boolean isDir, File path, FileEvent event, boolean addWatch )
  {
    if( event == null )
      return;

    if( isDir && getOptions().contains(WatchingAttributes.DirectoryName))
    {
      answer.add( event );

      if( addWatch && getOptions().contains(WatchingAttributes.Subtree) )
      {
        if( event instanceof FileEvent.Added )
          addWatch( path, false );
      }
    }
    else
    {
      if( getOptions().contains(WatchingAttributes.FileName) )
        answer.add( event );
    }
  }

  public final int getBufferSize()
  {
    return bufferSize;
  }

  public final void setBufferSize(int size)
  {
    bufferSize = size;
  }

  // fileLimit is the poll timeout used once the number of pending moves reaches loadValue
  private enum LoadLevel
  {
    /**
     * Values are (timeout in ms, move count); UPPER_LIMIT's 5000 is where adjustLoad switches to
     * its formula, and TEN_THOUSAND_FILES_LOAD's 2500 is that formula's step.
     */
    BELOW_HUNDRED_FILES_LOAD (20, 0),
    OVER_HUNDRED_FILES_LOAD  (300, 100),
    FIVE_HUNDRED_FILES_LOAD  (500, 800),
    THOUSAND_FILES_LOAD      (1000, 1300),
    FIVE_THOUSAND_FILES_LOAD (5000, 1700),
    TEN_THOUSAND_FILES_LOAD  (10000, 2500),
    UPPER_LIMIT              (100000, 5000);

    private final int fileLimit;

    private final int loadValue;

    public static LoadLevel[] copyValues() {
      return LoadLevel.values().clone();
    }

    private LoadLevel(int fileLimit, int loadValue) {
      this.fileLimit = fileLimit;
      this.loadValue = loadValue;
    }

    public final int getLoad() {
      return loadValue;
    }

    public final int getFileLimit() {
      return fileLimit;
    }
  }

  /**
   * Runs on the timer thread. If the cookie is still pending after the timeout, it reports the
   * source as deleted into pendingEvents for readEvents to collect; if a moved-to has already
   * taken the cookie, it does nothing.
   */
  private final class DeleteTask extends TimerTask
  {
    private Marker cookie;
    private boolean directory;
    private INotifyWatcher owner = INotifyWatcher.this;

    public DeleteTask( Marker cookie, boolean directory )
    {
      this.cookie = cookie;
      this.directory = directory;
    }

    public final void run()
    {
      File file = owner.movedFrom.remove( cookie );

      if( file != null )
      {
        FileEvent.Deleted event = new FileEvent.Deleted( owner, file );
        // addWatch is false because a deleted path needs no watch.
        dispatchEvent( pendingEvents, directory, file, event, false );
      }
    }
  }
}
