package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * FileAlignmentInformation: a single {@code AlignmentRequirement} DWORD. Its value is one less than
 * the alignment boundary, so {@link #alignmentRequirement} + 1 gives the boundary in bytes;
 * {@link #alignmentBytes()} applies that conversion. The constants below carry the raw wire values.
 *
 * Wire layout, 4 bytes, no padding:
 *
 *   offset  size  field
 *        0     4  AlignmentRequirement  // boundary - 1
 */
public final class FileAlignmentInformation
{
    /**
     * The raw requirement value, which is not the alignment itself.
     */
    public static final int SIZE = 4;

    //--- AlignmentRequirement ------------------------------------------------

    /** No alignment requirement. */
    public static final int BYTE_ALIGNMENT = 0x00000000;

    /** 2-byte boundary. */
    public static final int WORD_ALIGNMENT = 0x00000001;

    /** 4-byte boundary. */
    public static final int LONG_ALIGNMENT = 0x00000003;

    /** 8-byte boundary. */
    public static final int QUAD_ALIGNMENT = 0x00000007;

    /** 16-byte boundary. */
    public static final int OCTA_ALIGNMENT = 0x0000000F;

    /** 32-byte boundary. */
    public static final int ALIGNMENT_32_BYTE = 0x0000001F;

    /** 64-byte boundary. */
    public static final int ALIGNMENT_64_BYTE = 0x0000003F;

    /** 128-byte boundary. */
    public static final int ALIGNMENT_128_BYTE = 0x0000007F;

    /** 256-byte boundary. */
    public static final int ALIGNMENT_256_BYTE = 0x000000FF;

    /** 512-byte boundary. */
    public static final int ALIGNMENT_512_BYTE = 0x000001FF;

    /** Raw {@code AlignmentRequirement} DWORD (alignment minus one). */
    public int alignmentRequirement;

    /** Parse the 4-byte fixed structure. Extra trailing bytes are ignored; fewer than 4 is malformed. */
    public static FileAlignmentInformation decode(Buf buf)
    {
        // The size check comes before any read, so a short buffer fails with a message instead of
        // a read past its end.
        if (buf.remaining() < SIZE)
            throw new Smb2DecodeException("FileAlignmentInformation needs " + SIZE + " bytes but only " + buf.remaining() + " remain");

        FileAlignmentInformation info = new FileAlignmentInformation();

        // The raw value is kept unchanged. alignmentBytes() converts it on demand.
        info.alignmentRequirement = buf.readInt();

        return info;
    }

    /** Parse a whole 4-byte buffer. */
    public static FileAlignmentInformation decode(byte[] bytes)
    {
        return decode(new Buf(bytes));
    }

    /** The boundary, in bytes, the field stands for - {@link #alignmentRequirement} + 1. */
    public int alignmentBytes()
    {
        // For example, QUAD_ALIGNMENT 7 gives 8 and ALIGNMENT_512_BYTE 0x1FF gives 512. A raw
        // value of -1 would give 0.
        return alignmentRequirement + 1;
    }

    @Override
    public String toString()
    {
        return "FileAlignmentInformation[alignment=" + alignmentBytes() + "]";
    }
}
