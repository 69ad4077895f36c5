/*
 * x86_64 layout of the stat structure. It places the shared FileStat members among 64-bit-specific
 * fields in a different order from Stat32, for example mode after hardLinks and a padding member
 * after gid.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.Parameter;
import com.jniwrapper.ba;
import com.jniwrapper.NativeLong2;
import com.jniwrapper.SignedLong;

final class Stat64 extends FileStat {

    private final SignedLong deviceId = new SignedLong();
    private final SignedLong inode = new SignedLong();
    private final SignedLong hardLinks = new SignedLong();
    private final NativeLong2 padding = new NativeLong2();
    private final SignedLong rawDevice = new SignedLong();
    private final ba size2 = new ba();
    private final ba blockCount = new ba();
    private final ba reserved1 = new ba();
    private final ba reserved2 = new ba();
    private final ba reserved3 = new ba();

    protected Stat64() {
        // The array order is the structure's field order, so reordering changes where each value
        // is read from in native memory.
        setMembers(new Parameter[]{deviceId, inode, hardLinks, mode, uid, gid, padding, rawDevice, size2,
                blockSize, blockCount, accessTime, modifyTime, changeTime, reserved1, reserved2, reserved3}, (short) 8);
    }

    @Override
    public final Object clone() {
        // Builds a fresh instance and copies this one's contents into it, so the copy has its own
        // member objects.
        Stat64 copy = new Stat64();
        copy.copyFrom(this);
        return copy;
    }

}
