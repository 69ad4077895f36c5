package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The result of {@code SMB2_0_INFO_FILESYSTEM} {@code FileFsFullSizeInformation}
 * (MS-FSCC) -- {@link FsSizeInformation} plus a second count of free
 * space in the same allocation units: the space available to the caller,
 * and the space actually free on the volume.
 */
public final class FsFullSizeInformation {

    /** Bytes on the wire. */
    public static final int SIZE = 32;

    /** Total volume size, in allocation units. */
    public long totalAllocationUnits;
    /** Units available to the caller. */
    public long callerAvailableAllocationUnits;
    /** Units actually free on the volume. */
    public long actualAvailableAllocationUnits;
    /** Disk sectors in one allocation unit. */
    public int sectorsPerAllocationUnit;
    /** Bytes in one disk sector. */
    public int bytesPerSector;

    public static FsFullSizeInformation decode(Buf in) {
        if (in.remaining() < SIZE) {
            throw new Smb2DecodeException("FsFullSizeInformation needs " + SIZE
                    + " bytes but only " + in.remaining() + " remain");
        }
        FsFullSizeInformation info = new FsFullSizeInformation();
        info.totalAllocationUnits = in.readLong();
        info.callerAvailableAllocationUnits = in.readLong();
        info.actualAvailableAllocationUnits = in.readLong();
        info.sectorsPerAllocationUnit = in.readInt();
        info.bytesPerSector = in.readInt();
        return info;
    }

    public static FsFullSizeInformation decode(byte[] data) {
        return decode(new Buf(data));
    }

    /** Bytes in one allocation unit. */
    public int bytesPerAllocationUnit() {
        // An int product: 8 sectors * 512 bytes = 4096. A very large product can overflow.
        return sectorsPerAllocationUnit * bytesPerSector;
    }

    /** Total volume size, in bytes. */
    public long totalBytes() {
        // The int unit size is widened to long before multiplying: 1,000,000 units * 4096 =
        // 4,096,000,000 bytes.
        return totalAllocationUnits * bytesPerAllocationUnit();
    }

    /** Bytes available to the caller. */
    public long freeBytes() {
        // Caller-available units, which can be fewer than actualFreeBytes, for example under a
        // quota.
        return callerAvailableAllocationUnits * bytesPerAllocationUnit();
    }

    /** Bytes actually free on the volume. */
    public long actualFreeBytes() {
        return actualAvailableAllocationUnits * bytesPerAllocationUnit();
    }

    @Override
    public String toString() {
        return "FsFullSizeInformation[total=" + totalBytes()
                + " caller=" + freeBytes()
                + " actual=" + actualFreeBytes()
                + " cluster=" + bytesPerAllocationUnit() + "]";
    }
}
