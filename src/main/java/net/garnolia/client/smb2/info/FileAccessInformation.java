package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * FileAccessInformation: the access mask the handle was granted.
 *
 * Wire layout, 4 bytes, no padding:
 *
 *   offset  size  field
 *        0     4  AccessFlags
 */
public final class FileAccessInformation
{
    public static final int SIZE = 4;

    /** The handle's access mask. */
    public int accessFlags;

    /** Parse the 4-byte fixed structure. Extra trailing bytes are ignored; fewer than 4 is malformed. */
    public static FileAccessInformation decode(Buf buf)
    {
        // The size check comes before any read, so a short buffer fails with a message instead of
        // a read past its end.
        if (buf.remaining() < SIZE)
            throw new Smb2DecodeException("FileAccessInformation needs " + SIZE + " bytes but only " + buf.remaining() + " remain");

        FileAccessInformation info = new FileAccessInformation();

        info.accessFlags = buf.readInt();

        return info;
    }

    /** Parse a whole 4-byte buffer. */
    public static FileAccessInformation decode(byte[] bytes)
    {
        // Reads from position 0 of the array.
        return decode(new Buf(bytes));
    }

    /** True if every bit of {@code mask} is set in {@code accessFlags}. */
    public boolean grants(int mask)
    {
        // A mask of 0 always returns true. A mask with several bits set needs every one of them
        // granted.
        return (accessFlags & mask) == mask;
    }

    @Override
    public String toString()
    {
        return "FileAccessInformation[accessFlags=0x" + Integer.toHexString(accessFlags) + "]";
    }
}
