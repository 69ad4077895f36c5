package net.garnolia.client.smb2.info;

import java.nio.charset.StandardCharsets;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.SmbPaths;

/**
 * The {@code FileRenameInformation} (MS-FSCC) a {@code SetInfo} carries to
 * rename an open file.
 * <p>
 * The payload is a 20-byte header -- {@code ReplaceIfExists} (1 byte),
 * seven reserved bytes, an 8-byte {@code RootDirectory} handle, a 4-byte
 * {@code FileNameLength} -- followed by the UTF-16LE name.
 * {@link #fileName} is the destination path; it is normalized with
 * {@link SmbPaths#normalize} before encoding. {@code RootDirectory} is
 * written as zero.
 */
public final class FileRenameInformation {

    /** The fixed part's size; the {@link #fileName} follows. */
    public static final int FIXED_SIZE = 20;

    /** true to replace an existing file at the destination; false to fail the rename if the destination exists. */
    public boolean replaceIfExists;
    /** The destination name (may be empty). */
    public String fileName = "";

    public FileRenameInformation() {
    }

    public FileRenameInformation(String fileName, boolean replaceIfExists) {
        // Null becomes an empty name so encode never sees null.
        this.fileName = fileName == null ? "" : fileName;
        this.replaceIfExists = replaceIfExists;
    }

    /** This structure on the wire, for a {@code SetInfo} request. */
    public byte[] encode() {
        // The name is normalized at encode time, so decode after encode can give a different
        // string from the one set.
        String name = SmbPaths.normalize(fileName);
        // An empty name gives FileNameLength 0 and only the 20-byte header.
        byte[] nameBytes = name.isEmpty() ? new byte[0]
                : name.getBytes(StandardCharsets.UTF_16LE);
        Buf out = new Buf(FIXED_SIZE + nameBytes.length);
        out.writeByte(replaceIfExists ? 1 : 0);     // ReplaceIfExists
        out.writeZero(7);                          // Reserved: 7 bytes, whole block zero
        out.writeLong(0);                          // RootDirectory = 0
        // FileNameLength counts bytes, not chars: "a\b" is 3 chars, 6 bytes.
        out.writeInt(nameBytes.length);            // FileNameLength
        out.writeBytes(nameBytes);
        return out.toBytes();
    }

    /** Decode the header and name. */
    public static FileRenameInformation decode(Buf in) {
        if (in.remaining() < FIXED_SIZE) {
            throw new Smb2DecodeException("FileRenameInformation needs " + FIXED_SIZE
                    + " bytes but only " + in.remaining() + " remain");
        }
        FileRenameInformation info = new FileRenameInformation();
        info.replaceIfExists = in.readUByte() != 0;
        in.skip(7);                                 // Reserved: 7 bytes
        in.skip(8);                                // RootDirectory
        long nameLength = in.readUInt();
        // Checked before the cast to int; since remaining is an int, passing this check also means
        // the cast cannot overflow.
        if (nameLength > in.remaining()) {
            throw new Smb2DecodeException("FileRenameInformation FileNameLength "
                    + nameLength + " exceeds the " + in.remaining() + " bytes that remain");
        }
        // An odd length is passed to readUnicode as it is.
        info.fileName = nameLength == 0 ? "" : in.readUnicode((int) nameLength);
        return info;
    }

    public static FileRenameInformation decode(byte[] data) {
        return decode(new Buf(data));
    }

    @Override
    public String toString() {
        return "FileRenameInformation[" + fileName
                + (replaceIfExists ? " replace" : "") + "]";
    }
}
