/*
 * Common part of the native stat structure: mode, owner ids, a block size and three timestamps.
 * The two architecture layouts insert these fields among their own members. create picks the
 * layout from Architecture.current() and returns null when the architecture is undefined.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.StructParameter;
import com.jniwrapper.Marker;
import com.jniwrapper.ba;

abstract class FileStat extends StructParameter {

    /**
     * Protected so Stat32 and Stat64 can place these members at their own positions in the member
     * array.
     */
    protected final Marker mode = new Marker();
    protected final Marker uid = new Marker();
    protected final Marker gid = new Marker();
    protected final ba blockSize = new ba();
    protected final LongPair accessTime = new LongPair();
    protected final LongPair modifyTime = new LongPair();
    protected final LongPair changeTime = new LongPair();

    // true for a directory (S_IFDIR)
    public final boolean isDirectory() {
        return (mode.getHandle() & 0xF000L) == 0x4000L;
    }

    // true for a symbolic link (S_IFLNK)
    public final boolean isSymbolicLink() {
        return (mode.getHandle() & 0xF000L) == 0xA000L;
    }

    public static FileStat create() {
        FileStat result = null;
        if (Architecture.current() == Architecture.i386) {
            result = new Stat32();
        } else if (Architecture.current() == Architecture.x86_64) {
            result = new Stat64();
        }
        return result;
    }

}
