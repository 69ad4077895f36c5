package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * FileAllocationInformation: the file's {@code AllocationSize} on disk.
 *
 * Wire layout, 8 bytes, no padding:
 *
 *   offset  size  field
 *        0     8  AllocationSize  // LARGE_INTEGER
 */
public final class FileAllocationInformation
{
    /**
     * A LARGE_INTEGER is 8 bytes.
     */
    public static final int SIZE = 8;

    /** The allocation size, in bytes. */
    public long allocationSize;

    public FileAllocationInformation()
    {
    }

    public FileAllocationInformation(long allocationSize)
    {
        this.allocationSize = allocationSize;
    }

    /** Encode the 8-byte body: {@link #allocationSize} as a 64-bit signed LARGE_INTEGER. */
    public byte[] encode()
    {
        return new Buf(SIZE)
                .writeLong(allocationSize)
                .toBytes();
    }

    /** Parse the 8-byte fixed structure. Extra trailing bytes are ignored; fewer than 8 is malformed. */
    public static FileAllocationInformation decode(Buf buf)
    {
        if (buf.remaining() < SIZE)
            throw new Smb2DecodeException("FileAllocationInformation needs " + SIZE + " bytes but only " + buf.remaining() + " remain");

        // The value is read as a signed long with no range check.
        return new FileAllocationInformation(buf.readLong());
    }

    /** Parse a whole 8-byte buffer. */
    public static FileAllocationInformation decode(byte[] bytes)
    {
        return decode(new Buf(bytes));
    }

    @Override
    public String toString()
    {
        return "FileAllocationInformation[" + allocationSize + "]";
    }
}
