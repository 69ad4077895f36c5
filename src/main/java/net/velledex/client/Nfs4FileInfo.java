package net.velledex.client;

import net.velledex.proto.Bitmap4;
import net.velledex.proto.Fattr4;
import net.velledex.proto.FileHandle;
import net.velledex.proto.NfsTime;

/**
 * One file or directory as the server describes it: its name, handle and attributes.
 *
 * @param name       the last path component, empty for the export root
 * @param handle     the file handle, or null when the server did not return one
 * @param attributes the attributes of {@link #requestedAttributes()} the server returned
 */
public record Nfs4FileInfo(String name, FileHandle handle, Fattr4 attributes) {

    /** The attributes stat and list ask for. */
    public static Bitmap4 requestedAttributes() {
        // Stat and list share this one set, so both return the same attributes.
        return Fattr4.requestable();
    }

    public static Nfs4FileInfo from(String name, FileHandle handle, Fattr4 attributes) {
        return new Nfs4FileInfo(name, handle, attributes);
    }

    public boolean isDirectory() {
        // attributes must not be null, because every accessor here reads it without a check.
        return attributes.isDirectory();
    }

    public boolean isSymbolicLink() {
        return attributes.isSymlink();
    }

    public long size() {
        return attributes.fileSize();
    }

    /** The owner as the server names it, e.g. {@code root@localdomain}, or null. */
    public String owner() {
        return attributes.owner();
    }

    /** The owning group as the server names it, or null. */
    public String ownerGroup() {
        return attributes.ownerGroup();
    }

    /** Modification time in epoch milliseconds, 0 when not returned. */
    public long modifiedMillis() {
        NfsTime t = attributes.timeModify();
        // A time the server left out reads as 0, the epoch, rather than as an error.
        return t == null ? 0L : t.toMillis();
    }
}
