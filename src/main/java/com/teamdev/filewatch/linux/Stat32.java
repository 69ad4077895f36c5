/*
 * i386 layout of the stat structure. The shared FileStat fields (mode, uid, gid, blockSize and the
 * three times) are interleaved with layout-specific members in native order.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.Parameter;
import com.jniwrapper.Marker;
import com.jniwrapper.Int32Value;
import com.jniwrapper.ba;
import com.jniwrapper.bg;
import com.jniwrapper.UInt64;

final class Stat32 extends FileStat {

    private final UInt64 deviceId = new UInt64();
    private final bg padding1 = new bg();
    private final ba inode = new ba();
    private final bg hardLinks = new bg();
    private final Marker rawDevice = new Marker();
    private final bg size3 = new bg();
    private final Int32Value blockSize2 = new Int32Value();
    private final UInt64 blockCount = new UInt64();
    private final UInt64 reserved = new UInt64();

    protected Stat32() {
        // The array order is the structure's field order; moving an entry shifts the offset of
        // every later field.
        setMembers(new Parameter[]{deviceId, padding1, inode, mode, hardLinks, uid, gid, rawDevice, size3,
                blockSize2, blockSize, blockCount, accessTime, modifyTime, changeTime, reserved}, (short) 8);
    }

    @Override
    public final Object clone() {
        // Builds a fresh instance and copies this one's contents into it, so the copy has its own
        // member objects.
        Stat32 copy = new Stat32();
        copy.copyFrom(this);
        return copy;
    }

}
