package com.teamdev.filewatch.linux;

import com.jniwrapper.Structure;
import com.jniwrapper.ax;
import com.jniwrapper.ba;

/**
 * Fields shared by both stat layouts. Each subclass places them at its native offsets through its
 * own init order.
 */
abstract class FileStat extends Structure {

    protected final ax mode = new ax();
    protected final ax uid = new ax();
    protected final ax gid = new ax();
    protected final ba blockSize = new ba();
    protected final LongPair accessTime = new LongPair();
    protected final LongPair modifyTime = new LongPair();
    protected final LongPair changeTime = new LongPair();

    // true for a directory (S_IFDIR)
    public final boolean layout() {
        return (mode.b() & 0xF000L) == 0x4000L;
    }

    // true for a symbolic link (S_IFLNK)
    public final boolean checkInitialized() {
        return (mode.b() & 0xF000L) == 0xA000L;
    }

    /**
     * Returns null when the architecture is undefined, so callers must check the result.
     */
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
