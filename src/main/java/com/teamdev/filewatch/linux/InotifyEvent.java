package com.teamdev.filewatch.linux;

import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;
import com.jniwrapper.ax;
import com.jniwrapper.bw;
import com.jniwrapper.cq;

final class InotifyEvent extends Structure {

    private final bw watchDescriptor = new bw();
    private final ax mask = new ax();
    private final ax cookie = new ax();
    private final ax nameLength = new ax();
    private cq name;

    /**
     * Header only. name stays null, so getName2 returns an empty string.
     */
    public InotifyEvent() {
        init(new Parameter[]{watchDescriptor, mask, cookie, nameLength});
    }

    /**
     * Header followed by a name buffer of nameLength bytes. The header's nameLength field gives
     * the size of that trailing name.
     */
    public InotifyEvent(int nameLength) {
        name = new cq(nameLength);
        init(new Parameter[]{watchDescriptor, mask, cookie, this.nameLength, name});
    }

    public final long getWatchDescriptor() {
        return watchDescriptor.b();
    }

    public final long getCookie() {
        return cookie.b();
    }

    public final long getNameLength() {
        return nameLength.b();
    }

    public final String getName2() {
        if (name != null) {
            return name.toString();
        }
        return "";
    }

    public final boolean isCreate() {
        return (mask.b() & 0x00000100L) != 0;
    }

    /**
     * This bit is set alongside the event bits, so it is tested on its own rather than compared
     * with the whole mask.
     */
    public final boolean isDirectoryEvent() {
        return (mask.b() & 0x40000000L) != 0;
    }

    public final boolean isDeleteSelf() {
        return (mask.b() & 0x00000400L) != 0;
    }

    public final boolean isDelete() {
        return (mask.b() & 0x00000200L) != 0;
    }

    /**
     * Any of the lowest three mask bits counts as a change.
     */
    public final boolean isChanged() {
        return (mask.b() & 0x00000002L) != 0
                || (mask.b() & 0x00000001L) != 0
                || (mask.b() & 0x00000004L) != 0;
    }

    public final boolean isMoveSelf() {
        return (mask.b() & 0x00000800L) != 0;
    }

    public final boolean isMovedFrom() {
        return (mask.b() & 0x00000040L) != 0;
    }

    public final boolean isMovedTo() {
        return (mask.b() & 0x00000080L) != 0;
    }
}
