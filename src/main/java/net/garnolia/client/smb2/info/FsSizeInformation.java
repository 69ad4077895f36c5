package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The result of {@code SMB2_0_INFO_FILESYSTEM} {@code FileFsSizeInformation}
 * (MS-FSCC) -- how large the volume under a share is.
 * <p>
 * Sizes come as allocation-unit counts, never bytes;
 * {@link #bytesPerAllocationUnit()} gives the unit's size in bytes.
 */
public final class FsSizeInformation {

    /** Bytes on the wire. */
    public static final int SIZE = 24;

    /** Total volume size, in allocation units. */
    public long totalAllocationUnits;
    /** Free allocation units. */
    public long availableAllocationUnits;
    /** Disk sectors in one allocation unit. */
    public int sectorsPerAllocationUnit;
    /** Bytes in one disk sector. */
    public int bytesPerSector;

    public static FsSizeInformation decode(Buf in) {
        if (in.remaining() < SIZE) {
            throw new Smb2DecodeException("FsSizeInformation needs " + SIZE
                    + " bytes but only " + in.remaining() + " remain");
        }
        FsSizeInformation info = new FsSizeInformation();
        info.totalAllocationUnits = in.readLong();
        info.availableAllocationUnits = in.readLong();
        // Two ints after two longs, 8 + 8 + 4 + 4 = 24 bytes.
        info.sectorsPerAllocationUnit = in.readInt();
        info.bytesPerSector = in.readInt();
        return info;
    }

    public static FsSizeInformation decode(byte[] data) {
        return decode(new Buf(data));
    }

    /** Bytes in one allocation unit. */
    public int bytesPerAllocationUnit() {
        // An int product: 8 * 512 = 4096 bytes per unit. It can overflow for very large values.
        return sectorsPerAllocationUnit * bytesPerSector;
    }

    /** Total volume size, in bytes. */
    public long totalBytes() {
        // Widened to long: 2,000,000 units * 4096 = 8,192,000,000 bytes, past the int range.
        return totalAllocationUnits * bytesPerAllocationUnit();
    }

    /** Free space, in bytes. */
    public long freeBytes() {
        return availableAllocationUnits * bytesPerAllocationUnit();
    }

    @Override
    public String toString() {
        return "FsSizeInformation[total=" + totalBytes()
                + " free=" + freeBytes()
                + " cluster=" + bytesPerAllocationUnit() + "]";
    }
}
