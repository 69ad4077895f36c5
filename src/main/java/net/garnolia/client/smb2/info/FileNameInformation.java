package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The result of {@code SMB2_0_INFO_FILE} {@code FileNameInformation}
 * (MS-FSCC) -- the file's name within the share, e.g.
 * {@code \Temp\hello.txt}.
 * <p>
 * The name can come back shorter than {@link #fileNameLength} reports;
 * {@link #isTruncated()} tells when.
 */
public final class FileNameInformation {

    /** Bytes of the fixed part: FileNameLength alone (the name is a trailing variable part). */
    public static final int FIXED_SIZE = 4;

    /** Name length in bytes as reported, even if the returned name was truncated. */
    public long fileNameLength;
    /** The share-relative path. */
    public String fileName = "";

    public static FileNameInformation decode(Buf in) {
        if (in.remaining() < FIXED_SIZE) {
            throw new Smb2DecodeException("FileNameInformation needs " + FIXED_SIZE
                    + " bytes but only " + in.remaining() + " remain");
        }
        FileNameInformation info = new FileNameInformation();
        // Read as unsigned, so a length above Integer.MAX_VALUE stays positive in the long and is
        // capped below instead of turning negative.
        info.fileNameLength = in.readUInt();
        // The variable part may be shorter than fileNameLength; read only
        // what remains. fileNameLength is in BYTES and is capped to the int
        // range before it is compared.
        int present = (int) Math.min(
                info.fileNameLength > Integer.MAX_VALUE ? Integer.MAX_VALUE : info.fileNameLength,
                in.remaining());
        // An odd count would split a UTF-16 code unit; dropping the last byte, for example 7 to 6,
        // keeps three whole characters.
        present &= ~1; // keep the UTF-16LE boundary even
        info.fileName = present == 0 ? "" : in.readUnicode(present);
        return info;
    }

    public static FileNameInformation decode(byte[] data) {
        return decode(new Buf(data));
    }

    /** True when the returned name was cut short of the reported length. */
    public boolean isTruncated() {
        // Compares bytes with bytes, two per char: a 5-char name against a reported 12 is
        // truncated.
        return (long) fileName.length() * 2 < fileNameLength;
    }

    @Override
    public String toString() {
        return "FileNameInformation[" + fileName
                + (isTruncated() ? " (truncated)" : "") + "]";
    }
}
