package net.velledex.client;

import net.velledex.proto.Fattr4;
import net.velledex.proto.Nfs4Attr;

/**
 * Filesystem-wide space and capacity figures as reported by the server: how much is stored, how
 * much is free, and the limits that bound a single file, filename, READ or WRITE.
 *
 * <p>A field is {@code 0} when the server did not report it, except {@code maxNameLength}, which
 * falls back to 255.
 *
 * @param totalBytes     total space on the filesystem (FATTR4_SPACE_TOTAL)
 * @param freeBytes      free space (FATTR4_SPACE_FREE)
 * @param availBytes     free space usable by this client (FATTR4_SPACE_AVAIL)
 * @param totalFiles     file slots on the filesystem (FATTR4_FILES_TOTAL)
 * @param freeFiles      free file slots (FATTR4_FILES_FREE)
 * @param availFiles     free file slots usable by this client (FATTR4_FILES_AVAIL)
 * @param maxFileSize    the largest file the server can represent (FATTR4_MAXFILESIZE)
 * @param maxNameLength  the longest filename (FATTR4_MAXNAME)
 * @param maxRead        the largest single READ (FATTR4_MAXREAD)
 * @param maxWrite       the largest single WRITE (FATTR4_MAXWRITE)
 */
public record Nfs4VolumeInfo(
        long totalBytes,
        long freeBytes,
        long availBytes,
        long totalFiles,
        long freeFiles,
        long availFiles,
        long maxFileSize,
        long maxNameLength,
        long maxRead,
        long maxWrite) {

    public static Nfs4VolumeInfo from(Fattr4 attrs) {
        // The arguments follow the record's field order. Every figure defaults to 0 when
        // unreported, except the name length, which defaults to 255.
        return new Nfs4VolumeInfo(
                attrs.uint(Nfs4Attr.SPACE_TOTAL, 0L),
                attrs.uint(Nfs4Attr.SPACE_FREE, 0L),
                attrs.uint(Nfs4Attr.SPACE_AVAIL, 0L),
                attrs.uint(Nfs4Attr.FILES_TOTAL, 0L),
                attrs.uint(Nfs4Attr.FILES_FREE, 0L),
                attrs.uint(Nfs4Attr.FILES_AVAIL, 0L),
                attrs.uint(Nfs4Attr.MAXFILESIZE, 0L),
                attrs.uint(Nfs4Attr.MAXNAME, 255L),
                attrs.uint(Nfs4Attr.MAXREAD, 0L),
                attrs.uint(Nfs4Attr.MAXWRITE, 0L));
    }

    /** Bytes in use: total storage less what is still free, never negative. */
    public long usedBytes() {
        // Clamps at 0 in case the server reports more free space than total space.
        return Math.max(0, totalBytes - freeBytes);
    }

    /**
     * The fraction of total capacity in use. Returns 0.0 rather than dividing by zero when the
     * total is 0.
     */
    public double usedFraction() {
        // For example, a total of 1000 bytes with 250 free gives 0.75.
        return totalBytes == 0 ? 0.0 : (double) usedBytes() / (double) totalBytes;
    }

    @Override
    public String toString() {
        return "volume[" + usedBytes() + " of " + totalBytes + " used, " + availBytes + " available]";
    }
}
