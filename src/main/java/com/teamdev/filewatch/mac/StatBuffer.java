package com.teamdev.filewatch.mac;

import com.jniwrapper.aa;
import com.jniwrapper.ad;
import com.jniwrapper.ax;
import com.jniwrapper.az;
import com.jniwrapper.bg;
import com.jniwrapper.bp;
import com.jniwrapper.cj;

/**
 * Library-specific struct equivalent for <code>struct stat</code> structure.
 * Note that this file is Mac-specific.
 */
final class StatBuffer extends bp {

  private final cj device = new cj();
  private final ax inode = new ax();
  private final bg mode = new bg();
  private final bg linkCount = new bg();
  private final ax uid = new ax();
  private final ax gid = new ax();
  private final cj rdev = new cj();

  private final BufferPair accessTime = new BufferPair();
  private final BufferPair modifiedTime = new BufferPair();
  private final BufferPair changeTime = new BufferPair();

  private final az size4 = new az();
  private final az blocks = new az();
  private final ax blockSize = new ax();

  private final ax flags = new ax();
  private final ax generation = new ax();

  private final cj birthTime = new cj();
  private final aa extended = new aa(az.class, 2);

  public StatBuffer() {
    // Order and widths must mirror the Mac struct stat, because fstat fills this buffer in place
    // and layout reads inode from its position.
    a(new ad[] {
        device,
        inode,
        mode,
        linkCount,
        uid,
        gid,
        rdev,

        accessTime,
        modifiedTime,
        changeTime,

        size4,
        blocks,
        blockSize,

        flags,
        generation,

        birthTime,
        extended
    });
  }

  /**
   * Gets the inode number object.
   *
   * @return Inode number
   */
  public final long layout() {
    // Only the inode is read. The other fields exist so the struct has its full native size.
    return inode.b();
  }

  @Override
  public final Object clone() {
    StatBuffer result = new StatBuffer();
    result.a(this);
    return result;
  }
}
