package net.garnolia.client.smb2.info;

import java.util.Arrays;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;

/**
 * The result of {@code SMB2_0_INFO_FILE} {@code FileIdInformation}
 * (MS-FSCC): the open file's volume serial number and a 128-bit file ID.
 * The file ID is kept as the raw 16 wire bytes; callers that want the
 * 64-bit form use {@link #fitsIn64Bits()} and {@link #fileId64()}.
 */
public final class FileIdInformation {

    /** Bytes on the wire: VolumeSerialNumber + FileId[16]. */
    public static final int SIZE = 24;

    /** Serial number of the volume (device) the file lives on. */
    public long volumeSerialNumber;
    /** The 128-bit file ID, little-endian, 16 bytes. */
    public byte[] fileId = new byte[16];

    /**
     * Reads SIZE bytes from the cursor and leaves it just past them; the length check comes first,
     * so a short buffer throws before any field is set.
     */
    public static FileIdInformation decode(Buf in) {
        if (in.remaining() < SIZE) {
            throw new Smb2DecodeException("FileIdInformation needs " + SIZE
                    + " bytes but only " + in.remaining() + " remain");
        }
        FileIdInformation info = new FileIdInformation();
        info.volumeSerialNumber = in.readLong();
        info.fileId = in.readRaw16();
        return info;
    }

    public static FileIdInformation decode(byte[] data) {
        return decode(new Buf(data));
    }

    /**
     * The file ID as a 64-bit value (its first 8 bytes, little-endian).
     * Only meaningful when {@link #fitsIn64Bits()} is true.
     */
    public long fileId64() {
        long v = 0;
        // Builds the value from byte 7 down to byte 0, so byte 0 lands lowest: bytes 01 02 00..
        // give 0x0201. The mask stops sign extension from negative bytes.
        for (int i = 7; i >= 0; i--) {
            v = (v << 8) | (fileId[i] & 0xFF);
        }
        return v;
    }

    /** True when the ID's upper 8 bytes are zero -- a genuine 64-bit ID. */
    public boolean fitsIn64Bits() {
        // Only bytes 8 to 15 are checked; an ID of all zero bytes also counts as fitting.
        for (int i = 8; i < 16; i++) {
            if (fileId[i] != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileIdInformation)) return false;
        FileIdInformation that = (FileIdInformation) o;
        return volumeSerialNumber == that.volumeSerialNumber
                && Arrays.equals(fileId, that.fileId);
    }

    @Override
    public int hashCode() {
        // Mixes both fields, so two infos that are equal here give the same hash, matching equals.
        return 31 * Long.hashCode(volumeSerialNumber) + Arrays.hashCode(fileId);
    }

    @Override
    public String toString() {
        return "FileIdInformation[volume=" + Long.toHexString(volumeSerialNumber)
                + " id=" + Hex.encode(fileId) + "]";
    }
}
