package net.garnolia.client.smb1;

import java.util.Arrays;

import net.garnolia.client.smb2.info.FileDirectoryEntry;
import net.garnolia.client.util.Buf;

/**
 * Maps the SMB2 information classes the public query/set calls use onto SMB1
 * information levels, and reshapes SMB1 replies into the SMB2 layouts.
 */
public final class Smb1InfoLevels {

    /** Length of the fixed part of an {@code SMB_QUERY_FILE_ALL_INFO} reply:
     *  CreationTime through FileNameLength. */
    public static final int ALL_INFO_FIXED = 72;

    private Smb1InfoLevels() {
    }

    /**
     * The SMB1 FIND InformationLevel for the given SMB2 directory information class,
     * or {@code -1} when there is none.
     */
    public static int findLevel(int smb2Level) {
        switch (smb2Level) {
            case 1:  // FILE_DIRECTORY_INFORMATION
                return Smb1.FIND_FILE_DIRECTORY_INFO;
            case 2:  // FILE_FULL_DIRECTORY_INFORMATION
                return Smb1.FIND_FILE_FULL_DIRECTORY_INFO;
            case 3:  // FILE_BOTH_DIRECTORY_INFORMATION
                return Smb1.FIND_FILE_BOTH_DIRECTORY_INFO;
            case 12: // FILE_NAMES_INFORMATION
                return Smb1.FIND_FILE_NAMES_INFO;
            case 37: // FILE_ID_BOTH_DIRECTORY_INFORMATION
                return Smb1.FIND_FILE_ID_BOTH_DIRECTORY_INFO;
            case 38: // FILE_ID_FULL_DIRECTORY_INFORMATION
                return Smb1.FIND_FILE_ID_FULL_DIRECTORY_INFO;
            default:
                return -1;
        }
    }

    /**
     * Offset of the {@code FileNameLength} field inside one directory entry of the given
     * information class.
     */
    private static int nameLengthOffset(int infoClass) {
        // FILE_NAMES_INFORMATION has it right after NextEntryOffset and FileIndex;
        // the other directory classes after the timestamps, sizes and attributes.
        return infoClass == 12 ? 8 : 60;
    }

    /**
     * Returns a copy of a FIND batch with trailing NUL characters trimmed from each name,
     * the last entry's {@code NextEntryOffset} set to zero and the block cut after the
     * last name.
     *
     * @param blob the raw batch
     * @param count number of entries in the batch
     * @param infoClass the information class the entries are laid out in
     * @return the normalised copy; an empty array if {@code blob} is null or empty or
     *         {@code count <= 0}
     */
    public static byte[] normaliseFind(byte[] blob, int count, int infoClass) {
        if (blob == null || count <= 0 || blob.length == 0) {
            return new byte[0];
        }
        byte[] out = blob.clone();
        // Entries are walked through NextEntryOffset; the name always starts right after the fixed
        // part of the class.
        int fixed = FileDirectoryEntry.fixedLength(infoClass);
        int nameLenOff = nameLengthOffset(infoClass);
        Buf buf = new Buf(out);
        int entryOff = 0;
        int previous = -1;
        int end = 0;
        for (int i = 0; i < count; i++) {
            if (entryOff + fixed > out.length) {
                throw new Smb1Exception("FIND entry " + i + " of " + count + " at offset "
                        + entryOff + " needs " + fixed + " bytes; the block is " + out.length);
            }
            long nameLen = buf.readUIntAt(entryOff + nameLenOff);
            // The subtraction is done in long arithmetic, so an oversize uint32 from the wire
            // cannot wrap past the check.
            if (nameLen > out.length - entryOff - fixed) {
                throw new Smb1Exception("FIND entry " + i + " names " + nameLen
                        + " bytes, which runs past the " + out.length + "-byte block");
            }
            int trimmed = (int) nameLen;
            // Trimming goes by whole UTF-16 code units, so a name of "a\0" (4 bytes) ends up as 2
            // bytes.
            while (trimmed >= 2 && out[entryOff + fixed + trimmed - 2] == 0 && out[entryOff + fixed + trimmed - 1] == 0) {
                trimmed -= 2;
            }
            if (trimmed != nameLen) {
                buf.writeIntAt(entryOff + nameLenOff, trimmed);
            }
            previous = entryOff;
            end = entryOff + fixed + trimmed;
            long nextOffset = buf.readUIntAt(entryOff);
            // The last counted entry, or an early zero offset, ends the walk; any bytes after that
            // entry are dropped.
            if (i == count - 1 || nextOffset == 0) {
                break;
            }
            // Each step must move forward by at least one fixed part and land inside the block,
            // which rules out loops and out-of-range reads.
            if (nextOffset < fixed || entryOff + nextOffset >= out.length) {
                throw new Smb1Exception("FIND entry " + i + " has NextEntryOffset " + nextOffset
                        + ", which does not lead to another entry in the " + out.length
                        + "-byte block");
            }
            entryOff += (int) nextOffset;
        }
        // previous is always set here, because count is at least 1 and the first entry was
        // checked.
        buf.writeIntAt(previous, 0);
        return Arrays.copyOf(out, end);
    }

    /**
     * The native {@code TRANSACT2_QUERY_FILE_INFORMATION} level that carries
     * {@code smb2Level}, or {@code -1}.
     */
    public static int nativeQueryLevel(int smb2Level) {
        switch (smb2Level) {
            case 4: // FILE_BASIC_INFORMATION
                return Smb1.QUERY_FILE_BASIC_INFO;
            case 5: // FILE_STANDARD_INFORMATION
                return Smb1.QUERY_FILE_STANDARD_INFO;
            default:
                return -1;
        }
    }

    /**
     * Tells whether the information class can be rebuilt from the fields of
     * {@code SMB_QUERY_FILE_ALL_INFO}.
     */
    public static boolean derivableFromAllInfo(int smb2Level) {
        switch (smb2Level) {
            case 4:  // FILE_BASIC_INFORMATION
            case 5:  // FILE_STANDARD_INFORMATION
            case 7:  // FILE_EA_INFORMATION
            case 9:  // FILE_NAME_INFORMATION
            case 18: // FILE_ALL_INFORMATION
            case 34: // FILE_NETWORK_OPEN_INFORMATION
                return true;
            default:
                return false;
        }
    }

    /**
     * Pads a BASIC or STANDARD reply to 40 or 24 bytes, the fixed length of the
     * corresponding SMB2 structure. Other classes are returned as they are.
     */
    public static byte[] padNative(int smb2Level, byte[] body) {
        int size;
        switch (smb2Level) {
            case 4: // FILE_BASIC_INFORMATION
                size = 40;
                break;
            case 5: // FILE_STANDARD_INFORMATION
                size = 24;
                break;
            default:
                return body;
        }
        // Short replies are zero-filled; longer ones are returned unchanged and not cut down.
        return body.length >= size ? body : Arrays.copyOf(body, size);
    }

    /**
     * Rebuilds the information class from an {@code SMB_QUERY_FILE_ALL_INFO} reply.
     */
    public static byte[] fromAllInfo(byte[] all, int smb2Level) {
        if (all == null || all.length < ALL_INFO_FIXED) {
            throw new Smb1Exception("SMB_QUERY_FILE_ALL_INFO needs " + ALL_INFO_FIXED
                    + " bytes but the server returned " + (all == null ? 0 : all.length));
        }
        Buf f = new Buf(all);
        long created = f.readLongAt(0);
        long lastAccess = f.readLongAt(8);
        long lastWrite = f.readLongAt(16);
        long change = f.readLongAt(24);
        int attrs = f.readIntAt(32);
        long allocation = f.readLongAt(40);
        long endOfFile = f.readLongAt(48);
        int links = f.readIntAt(56);
        int deletePending = f.readUByteAt(60);
        int directory = f.readUByteAt(61);
        int eaSize = f.readIntAt(64);
        long nameLen = f.readUIntAt(68);

        // The name follows the fixed part; never read past the reply.
        byte[] name = Arrays.copyOfRange(all, ALL_INFO_FIXED, ALL_INFO_FIXED + (int) Math.min(nameLen, all.length - ALL_INFO_FIXED));

        Buf out = new Buf(128);
        switch (smb2Level) {
            case 4: // FILE_BASIC_INFORMATION
                basic(out, created, lastAccess, lastWrite, change, attrs);
                break;
            case 5: // FILE_STANDARD_INFORMATION
                standard(out, allocation, endOfFile, links, deletePending, directory);
                break;
            case 7: // FILE_EA_INFORMATION
                out.writeInt(eaSize);
                break;
            case 9: // FILE_NAME_INFORMATION
                out.writeInt(name.length).writeBytes(name);
                break;
            case 18: // FILE_ALL_INFORMATION
                basic(out, created, lastAccess, lastWrite, change, attrs);
                standard(out, allocation, endOfFile, links, deletePending, directory);
                // The SMB2 ALL layout is BASIC(40), STANDARD(24), INTERNAL(8), EA(4), ACCESS(4),
                // POSITION(8), MODE(4), ALIGNMENT(4), NAME.
                out.writeLong(0);               // INTERNAL.IndexNumber: undefined.
                out.writeInt(eaSize);
                out.writeInt(0);                // ACCESS_INFORMATION
                out.writeLong(0);               // POSITION_INFORMATION
                out.writeInt(0);                // MODE_INFORMATION
                out.writeInt(0);                // ALIGNMENT_INFORMATION
                out.writeInt(name.length).writeBytes(name);
                break;
            case 34: // FILE_NETWORK_OPEN_INFORMATION
                out.writeLong(created).writeLong(lastAccess).writeLong(lastWrite).writeLong(change);
                // The trailing int is the Reserved field that pads NETWORK_OPEN to 56 bytes.
                out.writeLong(allocation).writeLong(endOfFile).writeInt(attrs).writeInt(0);
                break;
            default:
                throw new IllegalArgumentException("information class " + smb2Level
                        + " cannot be derived from SMB_QUERY_FILE_ALL_INFO");
        }
        return out.toBytes();
    }

    /**
     * Builds the information class from separate BASIC and STANDARD replies by laying them
     * out as an {@code SMB_QUERY_FILE_ALL_INFO} block and passing that to {@link #fromAllInfo}.
     * Fields neither reply carries are zero.
     */
    public static byte[] composeFromBasicAndStandard(byte[] basic, byte[] standard, int smb2Level) {
        // Padding makes the fixed copies below safe even when a reply is short.
        byte[] b = padNative(4, basic);
        byte[] s = padNative(5, standard);

        Buf all = new Buf(ALL_INFO_FIXED);
        // BASIC: timestamps (0..32) and FileAttributes (32..36), then a zero pad.
        all.writeBytes(b, 0, 36);
        all.writeInt(0);
        // STANDARD: AllocationSize through Directory (40..62).
        all.writeBytes(s, 0, 22);
        all.writeShort(0);              // Pad2
        all.writeInt(0);                // EaSize: not in STANDARD_INFORMATION.
        // The block is exactly ALL_INFO_FIXED bytes long, which fromAllInfo requires.
        all.writeInt(0);                // FileNameLength: no name.
        return fromAllInfo(all.toBytes(), smb2Level);
    }

    private static void basic(Buf o, long created, long lastAccess, long lastWrite, long change, int attrs) {
        o.writeLong(created).writeLong(lastAccess).writeLong(lastWrite).writeLong(change)
         .writeInt(attrs).writeInt(0);
    }

    private static void standard(Buf o, long allocation, long endOfFile, int links, int deletePending, int directory) {
        o.writeLong(allocation).writeLong(endOfFile).writeInt(links)
         .writeByte(deletePending).writeByte(directory).writeShort(0);
    }

    /**
     * The {@code SMB_QUERY_FS_INFORMATION} level that carries {@code smb2Level}, or {@code -1}.
     */
    public static int fsLevel(int smb2Level) {
        switch (smb2Level) {
            case 1: // FILE_FS_VOLUME_INFORMATION
                return Smb1.QUERY_FS_VOLUME_INFO;
            case 3: // FILE_FS_SIZE_INFORMATION
            case 7: // FILE_FS_FULL_SIZE_INFORMATION
                // Both are asked as SIZE; fsAnswer widens the reply for FULL_SIZE.
                return Smb1.QUERY_FS_SIZE_INFO;
            case 4: // FILE_FS_DEVICE_INFORMATION
                return Smb1.QUERY_FS_DEVICE_INFO;
            case 5: // FILE_FS_ATTRIBUTE_INFORMATION
                return Smb1.QUERY_FS_ATTRIBUTE_INFO;
            default:
                return -1;
        }
    }

    /**
     * Turns a SIZE reply into the FULL_SIZE layout when FULL_SIZE was asked for; other
     * replies are returned as they are. The available unit count fills both the caller
     * and the actual available fields.
     *
     * <p>{@code FILE_FS_SIZE_INFORMATION}:</p>
     * <pre>
     *   0..8    TotalAllocationUnits
     *   8..16   AvailableAllocationUnits
     *  16..20   SectorsPerAllocationUnit
     *  20..24   BytesPerSector
     * </pre>
     * {@code FILE_FS_FULL_SIZE_INFORMATION}:
     * <pre>
     *   0..8    TotalAllocationUnits
     *   8..16   CallerAvailableAllocationUnits
     *  16..24   ActualAvailableAllocationUnits
     *  24..28   SectorsPerAllocationUnit
     *  28..32   BytesPerSector
     * </pre>
     */
    public static byte[] fsAnswer(int smb2Level, byte[] reply) {
        if (smb2Level != 7) { // FILE_FS_FULL_SIZE_INFORMATION
            return reply;
        }
        if (reply.length < 24) {
            throw new Smb1Exception("SMB_QUERY_FS_SIZE_INFO needs 24 bytes but the server returned "
                    + reply.length);
        }
        Buf in = new Buf(reply);
        Buf out = new Buf(32);
        // Reporting the one available count as both caller-available and actual-available is a
        // simplification; SMB1 SIZE has no separate quota figure.
        long available = in.readLongAt(8);
        out.writeLong(in.readLongAt(0))   // TotalAllocationUnits
           .writeLong(available)           // Caller
           .writeLong(available)           // Actual
           .writeInt(in.readIntAt(16))     // SectorsPerAllocationUnit
           .writeInt(in.readIntAt(20));    // BytesPerSector
        return out.toBytes();
    }

    /**
     * The {@code SMB_SET_FILE_INFORMATION} level that sets {@code smb2Level}, or {@code -1}.
     */
    public static int setLevel(int smb2Level) {
        switch (smb2Level) {
            case 4:  // FILE_BASIC_INFORMATION
                return Smb1.SET_FILE_BASIC_INFO;
            case 13: // FILE_DISPOSITION_INFORMATION
                return Smb1.SET_FILE_DISPOSITION_INFO;
            case 19: // FILE_ALLOCATION_INFORMATION
                return Smb1.SET_FILE_ALLOCATION_INFO;
            case 20: // FILE_END_OF_FILE_INFORMATION
                return Smb1.SET_FILE_END_OF_FILE_INFO;
            default:
                return -1;
        }
    }
}
