/*
 * Maps an inotify event record as a fixed header (watch descriptor, mask, cookie, name length)
 * and, when built with a length, a trailing name of that many bytes. Each is* method tests bits of
 * the one mask, so an event can satisfy several of them; for example, a mask of 0x40000100 makes
 * both isCreate and isDirectoryEvent true.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.Parameter;
import com.jniwrapper.StructParameter;
import com.jniwrapper.Marker;
import com.jniwrapper.NativeLong2;
import com.jniwrapper.NativeString;

final class InotifyEvent extends StructParameter {

    private final NativeLong2 watchDescriptor = new NativeLong2();
    private final Marker mask = new Marker();
    private final Marker cookie = new Marker();
    private final Marker nameLength = new Marker();
    private NativeString name;

    /**
     * Header only. name stays null, so getName returns an empty string.
     */
    public InotifyEvent() {
        setMembers(new Parameter[]{watchDescriptor, mask, cookie, nameLength});
    }

    /**
     * nameLength sizes the name member, so the record is covered completely only when this value
     * matches the record's own name length field.
     */
    public InotifyEvent(int nameLength) {
        name = new NativeString(nameLength);
        setMembers(new Parameter[]{watchDescriptor, mask, cookie, this.nameLength, name});
    }

    public final long getWatchDescriptor() {
        return watchDescriptor.getHandle();
    }

    public final long getCookie() {
        return cookie.getHandle();
    }

    public final long getNameLength() {
        return nameLength.getHandle();
    }

    public final String getName() {
        if (name != null) {
            return name.toString();
        }
        return "";
    }

    public final boolean isCreate() {
        return (mask.getHandle() & 0x00000100L) != 0;
    }

    public final boolean isDirectoryEvent() {
        return (mask.getHandle() & 0x40000000L) != 0;
    }

    public final boolean isDeleteSelf() {
        return (mask.getHandle() & 0x00000400L) != 0;
    }

    public final boolean isDelete() {
        return (mask.getHandle() & 0x00000200L) != 0;
    }

    /**
     * True if any of the bits 0x1, 0x2 or 0x4 is set; for example, a mask of 0x4 alone returns
     * true.
     */
    public final boolean isChanged() {
        return (mask.getHandle() & 0x00000002L) != 0
                || (mask.getHandle() & 0x00000001L) != 0
                || (mask.getHandle() & 0x00000004L) != 0;
    }

    public final boolean isMoveSelf() {
        return (mask.getHandle() & 0x00000800L) != 0;
    }

    public final boolean isMovedFrom() {
        return (mask.getHandle() & 0x00000040L) != 0;
    }

    public final boolean isMovedTo() {
        return (mask.getHandle() & 0x00000080L) != 0;
    }
}
