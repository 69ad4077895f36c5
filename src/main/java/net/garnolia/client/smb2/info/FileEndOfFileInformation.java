package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * FileEndOfFileInformation: the file's {@code EndOfFile} offset - its logical length.
 *
 * Wire layout, 8 bytes, no padding:
 *
 *   offset  size  field
 *        0     8  endOfFile  // LARGE_INTEGER
 */
public final class FileEndOfFileInformation
{
    /**
     * A LARGE_INTEGER is 8 bytes.
     */
    public static final int SIZE = 8;

    /** The file's EndOfFile offset, in bytes (a signed LARGE_INTEGER on the wire). */
    public long endOfFile;

    public FileEndOfFileInformation()
    {
    }

    public FileEndOfFileInformation(long endOfFile)
    {
        this.endOfFile = endOfFile;
    }

    /** Encode the 8-byte body: {@link #endOfFile} as a 64-bit signed LARGE_INTEGER. */
    public byte[] encode()
    {
        // Negative values are written as they are, with no range check.
        return new Buf(SIZE)
                .writeLong(endOfFile)
                .toBytes();
    }

    /** Parse the 8-byte fixed structure. Extra trailing bytes are ignored; fewer than 8 is malformed. */
    public static FileEndOfFileInformation decode(Buf buf)
    {
        if (buf.remaining() < SIZE)
            throw new Smb2DecodeException("FileEndOfFileInformation needs " + SIZE + " bytes but only " + buf.remaining() + " remain");

        // Read as a signed long. A high-bit value shows up as negative.
        return new FileEndOfFileInformation(buf.readLong());
    }

    /** Parse a whole 8-byte buffer. */
    public static FileEndOfFileInformation decode(byte[] bytes)
    {
        return decode(new Buf(bytes));
    }

    @Override
    public String toString()
    {
        return "FileEndOfFileInformation[" + endOfFile + "]";
    }
}
