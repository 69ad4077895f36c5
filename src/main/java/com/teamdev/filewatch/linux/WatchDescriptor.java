/*
 * Holds an inotify watch number, where -1 means there is no watch. The first constructor builds
 * the event mask from the watching options and stores the result of inotify_add_watch in this
 * object. The second wraps a number taken from an event record so it can be used for map lookups.
 * remove calls inotify_rm_watch.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.Function;
import com.jniwrapper.NativeLong2;
import com.jniwrapper.NativeString;
import com.teamdev.filewatch.WatchingAttributes;

import java.io.File;
import java.util.Set;

final class WatchDescriptor extends NativeLong2
{
  private final InotifyHandle inotifyHandle;

  public WatchDescriptor( InotifyHandle inotify, File path, boolean skipSubtree, Set<WatchingAttributes> mask )
  {
    // Starting at -1 keeps the object invalid unless inotify_add_watch writes a watch number into
    // it.
    super(-1);
    inotifyHandle = inotify;

    // IN_MOVED_FROM | IN_MOVED_TO | IN_CREATE | IN_DELETE
    long notificationMask = 960L;
    // IN_DELETE_SELF | IN_MOVE_SELF
    if( skipSubtree )
      notificationMask |= 0xc00L;
    // IN_ATTRIB
    if( mask.contains(WatchingAttributes.Attributes))
      notificationMask |= 4L;
    // IN_MODIFY
    if( mask.contains(WatchingAttributes.Size) || mask.contains(WatchingAttributes.ModifiedDate) )
      notificationMask |= 2L;
    // IN_ACCESS
    if( mask.contains(WatchingAttributes.AccessDate) )
      notificationMask |= 1L;

    Function inotify_add_watch = com.teamdev.filewatch.linux.GlibcLibrary.loadLibrary().getFunction( "inotify_add_watch");

    // The return value lands in this object. For example, a root watch with Size and Attributes
    // asks for 960|0xc00|4|2 = 4038.
    inotify_add_watch.invoke(this, inotifyHandle, new NativeString(path.getAbsolutePath()), new NativeLong2(notificationMask));
  }

  public WatchDescriptor( int value, InotifyHandle inotify  )
  {
    super( value );
    inotifyHandle = inotify;
  }

  public final boolean isValid()
  {
    long value = getHandle();
    if( value != -1 )
    {
      return true;
    }
    return false;
  }

  /**
   * Returns true when there is no watch to remove or when inotify_rm_watch succeeds, and false
   * when it returns -1. The stored number is left unchanged.
   */
  public final boolean remove()
  {
    if( isValid() )
    {
      Function closefd = com.teamdev.filewatch.linux.GlibcLibrary.loadLibrary().getFunction("inotify_rm_watch");
      NativeLong2 result = new NativeLong2();
      closefd.invoke(result, inotifyHandle, this );
      if( result.getHandle() != -1 )
      {
        return true;
      }
      return false;
    }
    return true;
  }
}
