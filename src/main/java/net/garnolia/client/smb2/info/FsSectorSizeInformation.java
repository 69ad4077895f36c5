package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The result of {@code SMB2_0_INFO_FILESYSTEM} {@code FileFsSectorSizeInformation}
 * (MS-FSCC) -- the geometry detail underneath {@link FsSizeInformation}:
 * logical and physical sector sizes, the alignment offsets, and flags
 * describing the media.
 */
public final class FsSectorSizeInformation {

    /** Bytes on the wire. */
    public static final int SIZE = 28;

    /** The device is aligned. */
    public static final int SSINFO_FLAGS_ALIGNED_DEVICE = 0x00000001;
    /** The partition is aligned on the device. */
    public static final int SSINFO_FLAGS_PARTITION_ALIGNED_ON_DEVICE = 0x00000002;
    /** No seek penalty -- a solid state device. */
    public static final int SSINFO_FLAGS_NO_SEEK_PENALTY = 0x00000004;
    /** The storage supports TRIM. */
    public static final int SSINFO_FLAGS_TRIM_ENABLED = 0x00000008;

    /** Byte offset for sector alignment; -1 when not known. */
    public int byteOffsetForSectorAlignment;
    /** Byte offset for partition alignment; -1 when not known. */
    public int byteOffsetForPartitionAlignment;

    /** Logical bytes per sector. */
    public int logicalBytesPerSector;
    /** Physical bytes per sector for atomicity. */
    public int physicalBytesPerSectorForAtomicity;
    /** Physical bytes per sector, for performance. */
    public int physicalBytesPerSectorForPerformance;
    /** Effective physical sector size for atomicity, as the file system sees it. */
    public int fileSystemEffectivePhysicalBytesPerSectorForAtomicity;
    /** {@code SSINFO_FLAGS_*} bit set. */
    public int flags;

    public static FsSectorSizeInformation decode(Buf in) {
        if (in.remaining() < SIZE) {
            throw new Smb2DecodeException("FsSectorSizeInformation needs " + SIZE
                    + " bytes but only " + in.remaining() + " remain");
        }
        FsSectorSizeInformation info = new FsSectorSizeInformation();
        // The wire order is the four sector sizes, then flags, then the two alignment offsets,
        // which differs from the field order above.
        info.logicalBytesPerSector = in.readInt();
        info.physicalBytesPerSectorForAtomicity = in.readInt();
        info.physicalBytesPerSectorForPerformance = in.readInt();
        info.fileSystemEffectivePhysicalBytesPerSectorForAtomicity = in.readInt();
        info.flags = in.readInt();
        // Both offsets are signed ints, so ALIGNMENT_NOT_KNOWN (-1) reads back as -1 here.
        info.byteOffsetForSectorAlignment = in.readInt();
        info.byteOffsetForPartitionAlignment = in.readInt();
        return info;
    }

    public static FsSectorSizeInformation decode(byte[] data) {
        return decode(new Buf(data));
    }

    /** True when {@code bits} are all set in the flag bit set. */
    public boolean has(int bits) {
        // Needs every bit in the mask; has(0) is always true.
        return (flags & bits) == bits;
    }

    /** True on solid-state media -- no seek penalty. */
    public boolean isSolidState() {
        return has(SSINFO_FLAGS_NO_SEEK_PENALTY);
    }

    /** True when {@link #byteOffsetForSectorAlignment} is known. */
    public boolean isSectorAlignmentKnown() {
        // Known means anything but -1; 0 counts as known.
        return byteOffsetForSectorAlignment != ALIGNMENT_NOT_KNOWN;
    }

    /** True when {@link #byteOffsetForPartitionAlignment} is known. */
    public boolean isPartitionAlignmentKnown() {
        return byteOffsetForPartitionAlignment != ALIGNMENT_NOT_KNOWN;
    }

    /** Alignment fields that are not known contain this value. */
    public static final int ALIGNMENT_NOT_KNOWN = -1;

    @Override
    public String toString() {
        return "FsSectorSizeInformation[logical=" + logicalBytesPerSector
                + " physical=" + physicalBytesPerSectorForPerformance
                + " flags=0x" + Integer.toHexString(flags) + "]";
    }
}
