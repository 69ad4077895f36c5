package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * FileDispositionInformation: a single Boolean byte marking the file to be deleted when the last
 * open handle closes.
 *
 * Wire layout, 1 byte, no padding:
 *
 *   offset  size  field
 *        0     1  DeletePending  // nonzero = delete on close
 */
public final class FileDispositionInformation
{
    /**
     * One Boolean byte.
     */
    public static final int SIZE = 1;

    /** True marks the file for delete on close; false cancels a pending delete. */
    public boolean deletePending;

    public FileDispositionInformation()
    {
    }

    public FileDispositionInformation(boolean deletePending)
    {
        this.deletePending = deletePending;
    }

    // A disposition with deletePending = true.
    public static FileDispositionInformation delete()
    {
        return new FileDispositionInformation(true);
    }

    /** Encode the 1-byte body: 1 for delete-on-close, 0 to cancel a pending delete. */
    public byte[] encode()
    {
        // Always exactly 1 or 0, even though decode accepts any nonzero value as true.
        return new byte[]{ (byte) (deletePending ? 1 : 0) };
    }

    /** Parse the 1-byte body: any nonzero byte is treated as true. */
    public static FileDispositionInformation decode(Buf buf)
    {
        if (buf.remaining() < SIZE)
            throw new Smb2DecodeException("FileDispositionInformation needs 1 byte but none remain");

        // Any nonzero byte, not just 1, decodes to true.
        return new FileDispositionInformation(buf.readUByte() != 0);
    }

    /** Parse a whole buffer; any trailing bytes beyond the first are ignored. */
    public static FileDispositionInformation decode(byte[] bytes)
    {
        return decode(new Buf(bytes));
    }

    @Override
    public String toString()
    {
        return "FileDispositionInformation[deletePending=" + deletePending + "]";
    }
}
