package com.teamdev.filewatch.mac;

import com.jniwrapper.ArrayParameter;
import com.jniwrapper.Parameter;
import com.jniwrapper.Marker;
import com.jniwrapper.Int32Value;
import com.jniwrapper.bg;
import com.jniwrapper.StructParameter;
import com.jniwrapper.Instruction;

/**
 * Library-specific struct equivalent for <code>struct stat</code> structure.
 * Note that this file is Mac-specific.
 */
final class StatBuffer extends StructParameter {

  private final Instruction device = new Instruction();
  private final Marker inode = new Marker();
  private final bg mode = new bg();
  private final bg linkCount = new bg();
  private final Marker uid = new Marker();
  private final Marker gid = new Marker();
  private final Instruction rdev = new Instruction();

  private final BufferPair accessTime = new BufferPair();
  private final BufferPair modifiedTime = new BufferPair();
  private final BufferPair changeTime = new BufferPair();

  private final Int32Value size4 = new Int32Value();
  private final Int32Value blocks = new Int32Value();
  private final Marker blockSize = new Marker();

  private final Marker flags = new Marker();
  private final Marker generation = new Marker();

  private final Instruction birthTime = new Instruction();
  private final ArrayParameter extended = new ArrayParameter(Int32Value.class, 2);

  public StatBuffer() {
    // Order and widths must mirror the Mac struct stat, because fstat fills this buffer in place
    // and getInode reads inode from its position.
    setMembers(new Parameter[] {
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
  public final long getInode() {
    // Only the inode is read. The other fields exist so the struct has its full native size.
    return inode.getHandle();
  }

  @Override
  public final Object clone() {
    StatBuffer result = new StatBuffer();
    result.copyFrom(this);
    return result;
  }
}
