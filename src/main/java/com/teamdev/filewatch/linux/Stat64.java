package com.teamdev.filewatch.linux;

import com.jniwrapper.Parameter;
import com.jniwrapper.ba;
import com.jniwrapper.bw;
import com.jniwrapper.cr;

/**
 * Stat layout used on x86_64. FileStat.create picks it when Architecture.current() is x86_64.
 */
final class Stat64 extends FileStat {

    private final cr deviceId = new cr();
    private final cr inode = new cr();
    private final cr hardLinks = new cr();
    private final bw padding = new bw();
    private final cr rawDevice = new cr();
    private final ba size2 = new ba();
    private final ba blockCount = new ba();
    private final ba reserved1 = new ba();
    private final ba reserved2 = new ba();
    private final ba reserved3 = new ba();

    protected Stat64() {
        // The array order is the native field order. Moving, adding or dropping an entry shifts
        // every later field.
        init(new Parameter[]{deviceId, inode, hardLinks, mode, uid, gid, padding, rawDevice, size2,
                blockSize, blockCount, accessTime, modifyTime, changeTime, reserved1, reserved2, reserved3}, (short) 8);
    }

    /**
     * Returns a new Stat64 so the copy keeps this layout.
     */
    @Override
    public final Object clone() {
        Stat64 copy = new Stat64();
        copy.a(this);
        return copy;
    }

}
