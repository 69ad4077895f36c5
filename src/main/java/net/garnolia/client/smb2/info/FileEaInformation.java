package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * FileEaInformation: a single DWORD, the size in bytes of the file's extended attributes.
 *
 * Wire layout, 4 bytes, no padding:
 *
 *   offset  size  field
 *        0     4  EaSize
 */
public final class FileEaInformation
{
    public static final int SIZE = 4;

    /** Byte size of the file's EA information (0 when it has none). */
    public long eaSize;

    /** Parse the 4-byte body as an unsigned EA size. */
    public static FileEaInformation decode(Buf buf)
    {
        // The size check comes before any read, so a short buffer fails with a message instead of
        // a read past its end.
        if (buf.remaining() < SIZE)
            throw new Smb2DecodeException("FileEaInformation needs " + SIZE + " bytes but only " + buf.remaining() + " remain");

        FileEaInformation info = new FileEaInformation();
        // An unsigned DWORD held in long, so sizes of 2 GiB and above are not negative.
        info.eaSize = buf.readUInt();
        return info;
    }

    /** Parse a whole 4-byte buffer. */
    public static FileEaInformation decode(byte[] bytes)
    {
        return decode(new Buf(bytes));
    }

    @Override
    public String toString()
    {
        return "FileEaInformation[eaSize=" + eaSize + "]";
    }
}
