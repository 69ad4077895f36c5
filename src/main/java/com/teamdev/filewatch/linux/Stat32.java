package com.teamdev.filewatch.linux;

import com.jniwrapper.Parameter;
import com.jniwrapper.ax;
import com.jniwrapper.az;
import com.jniwrapper.ba;
import com.jniwrapper.bg;
import com.jniwrapper.d;

/**
 * Stat layout used on i386. FileStat.create picks it when Architecture.current() is i386.
 */
final class Stat32 extends FileStat {

    private final d deviceId = new d();
    private final bg padding1 = new bg();
    private final ba inode = new ba();
    private final bg hardLinks = new bg();
    private final ax rawDevice = new ax();
    private final bg size3 = new bg();
    private final az blockSize2 = new az();
    private final d blockCount = new d();
    private final d reserved = new d();

    protected Stat32() {
        // The array order is the native field order. Here mode follows inode, unlike Stat64, and
        // reordering shifts every later field.
        init(new Parameter[]{deviceId, padding1, inode, mode, hardLinks, uid, gid, rawDevice, size3,
                blockSize2, blockSize, blockCount, accessTime, modifyTime, changeTime, reserved}, (short) 8);
    }

    /**
     * Returns a new Stat32 so the copy keeps this layout.
     */
    @Override
    public final Object clone() {
        Stat32 copy = new Stat32();
        copy.a(this);
        return copy;
    }

}
