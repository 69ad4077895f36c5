/*
 * Wraps a native file descriptor that is opened with open and checked with fstat, and keeps the
 * file's inode number beside it. KEvent puts that inode into udata when it registers the
 * descriptor, and toFileHandle rebuilds a FileHandle from ident and udata through the
 * package-private constructor. close resets the descriptor to -1, which makes isValid return
 * false.
 */
package com.teamdev.filewatch.mac;

import com.jniwrapper.CallbackWriter;
import com.jniwrapper.Function;
import com.jniwrapper.Marker;
import com.jniwrapper.NativeLong2;
import com.jniwrapper.NativeString;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File descriptor opened for event notifications which also stores the
 * inode number of the file taken from its <code>stat</code> structure.
 */
final class FileHandle extends Marker {

  private Logger logger = LoggerFactory.getLogger(getClass());
  private static int invalidHandle = -1;
  private static NativeLong2 openFlags = new NativeLong2(32768L); // O_EVTONLY
  private long inode;

  /**
   * Starts at -1, so isValid is false and close does nothing until a descriptor is set.
   */
  public FileHandle() {
    super(invalidHandle);
  }

  public FileHandle(File file) {
    super(invalidHandle);

    String absolutePath = file.getAbsolutePath();

    try {
      NativeString path = new NativeString(absolutePath.getBytes("UTF8"));
      Function openFunction = SystemFramework.loadLibrary().getFunction("open");

      // open writes the descriptor into this object. A failed open leaves -1, and fstat on -1 then
      // fails as well, so the check below covers both calls.
      openFunction.invoke(this, path, openFlags);

      Function fstatFunction = SystemFramework.loadLibrary().getFunction("fstat");
      NativeLong2 returnValue = new NativeLong2();
      StatBuffer buffer = new StatBuffer();

      // fstat fills the buffer in place through the CallbackWriter. The inode is read only after
      // the return value has been checked.
      fstatFunction.invoke(returnValue, this, new CallbackWriter(buffer));

      if (returnValue.getHandle() == -1) {
        throw new FileOpenException();
      }

      // KEvent copies the inode number into udata.
      inode = buffer.getInode();
    } catch (UnsupportedEncodingException e) {
      // On this path getInode returns 0.
      logger.error("Failed to open file descriptor", e);
    }
  }

  /**
   * Used by KEvent.toFileHandle to rebuild a handle from a returned record without opening the
   * file again.
   */
  FileHandle(int value, long inode) {
    super(value);
    this.inode = inode;
  }

  public final boolean isValid() {
    long temp = getHandle();
    return (temp != invalidHandle);
  }

  public final long getInode() {
    return inode;
  }

  public final boolean close() {
    if (isValid()) {
      NativeLong2 returnValue = new NativeLong2();
      Function closeFunction = SystemFramework.loadLibrary().getFunction("close");
      closeFunction.invoke(returnValue, this);

      // Resetting to -1 makes isValid false, so a second close returns false without another
      // native call.
      if (returnValue.getHandle() >= 0) {
        setHandle(-1L);
        return true;
      }
    }
    return false;
  }

  @Override
  public final Object clone() {
    // The inode is assigned explicitly on the copy.
    FileHandle result = (FileHandle) super.clone();
    result.inode = this.inode;
    return result;
  }
}
