package net.garnolia.client.smb2.info;

import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The records of {@code SMB2_0_INFO_FILE} {@code FileStreamInformation}
 * (MS-FSCC) -- the data streams of a file. The unnamed default stream has
 * an empty simple name; a file with alternate data streams reports one
 * record per stream.
 * <p>
 * The fixed part is {@link #FIXED_SIZE} bytes and the name is a trailing
 * variable part, so records are separated by a leading {@code NextEntryOffset}
 * rather than a length known from the fixed part.
 */
public final class FileStreamInformation {

    /** Bytes of the fixed part: NextEntryOffset, StreamNameLength, StreamSize, StreamAllocationSize. */
    public static final int FIXED_SIZE = 24;

    /** Offset from this record to the next, or 0 on the last record. */
    public int nextEntryOffset;
    /**
     * The full stream name: {@code ::$DATA} for the default stream,
     * {@code :name:$DATA} for a user stream.
     */
    public String streamName = "";
    /** Bytes of data in the stream. */
    public long streamSize;
    /** Bytes the stream occupies, a multiple of the allocation unit. */
    public long streamAllocationSize;

    /** Decode the record starting at the buffer's cursor. */
    public static FileStreamInformation decode(Buf in) {
        // Decodes one record from the cursor; the cursor ends after its name, not at
        // NextEntryOffset.
        return decodeAt(in, in.position(), in.limit());
    }

    /**
     * Decode the whole chain of records -- the layout a query output buffer
     * arrives in. Null or empty input gives an empty list.
     */
    public static List<FileStreamInformation> decodeAll(byte[] data) {
        // Null and empty input both give a new, empty list instead of throwing.
        if (data == null || data.length == 0) {
            return new ArrayList<>();
        }
        return decodeAll(new Buf(data));
    }

    /**
     * The chain starts at the cursor and runs to the buffer's limit. Each
     * record is read from its own origin, which is what makes the
     * {@code NextEntryOffset} arithmetic direct.
     */
    public static List<FileStreamInformation> decodeAll(Buf in) {
        List<FileStreamInformation> out = new ArrayList<>();
        final int limit = in.limit();
        int at = in.position();
        // A cursor already at the limit is an empty chain, not an error.
        if (at >= limit) {
            return out;
        }
        while (true) {
            // Each record is read from its own start, so NextEntryOffset is added to that start
            // and not to where the last name ended.
            FileStreamInformation info = decodeAt(in, at, limit);
            out.add(info);
            if (info.nextEntryOffset == 0) {
                return out;
            }
            // Checked seek: a malformed offset must not push the cursor
            // past the limit and wrap around to report a bogus record at a
            // later position.
            if (info.nextEntryOffset < FIXED_SIZE) {
                throw new Smb2DecodeException("FileStreamInformation NextEntryOffset "
                        + info.nextEntryOffset + " overlaps the entry that carries it");
            }
            // Added as a long so a large offset cannot overflow int: at 100 + offset 24 gives next
            // 124, which needs at least 148 within the limit.
            long next = (long) at + info.nextEntryOffset;
            if (next + FIXED_SIZE > limit) {
                throw new Smb2DecodeException("FileStreamInformation chain runs past"
                        + " the buffer: next entry at " + next + ", limit " + limit);
            }
            at = (int) next;
        }
    }

    private static FileStreamInformation decodeAt(Buf in, int at, int limit) {
        // The record needs its 24 fixed bytes before its limit.
        if (at + FIXED_SIZE > limit) {
            throw new Smb2DecodeException("FileStreamInformation needs " + FIXED_SIZE
                    + " bytes at " + at + " but the buffer ends at " + limit);
        }
        in.position(at);
        FileStreamInformation info = new FileStreamInformation();
        info.nextEntryOffset = in.readInt();
        // The name length is an unsigned 32-bit count of BYTES.
        long nameLength = in.readUInt();
        info.streamSize = in.readLong();
        info.streamAllocationSize = in.readLong();
        // Long arithmetic, so a name length up to 4 GiB cannot wrap; passing this check makes the
        // int cast safe from overflow.
        if (at + FIXED_SIZE + nameLength > limit) {
            throw new Smb2DecodeException("FileStreamInformation name of " + nameLength
                    + " bytes at " + (at + FIXED_SIZE) + " runs past the buffer limit "
                    + limit);
        }
        info.streamName = nameLength == 0 ? "" : in.readUnicode((int) nameLength);
        return info;
    }

    /**
     * The stream name with the leading colon stripped and the
     * {@code :$DATA} type suffix cut, so the unnamed default stream is empty
     * and {@code :Zone.Identifier:$DATA} is {@code Zone.Identifier}.
     */
    public String simpleName() {
        String n = streamName;
        // ":Zone.Identifier:$DATA" loses the leading colon, then everything from the next colon
        // on; "::$DATA" becomes empty.
        if (n.startsWith(":")) {
            n = n.substring(1);
        }
        int end = n.indexOf(':');
        if (end >= 0) {
            n = n.substring(0, end);
        }
        return n;
    }

    /** True for the unnamed default stream. */
    public boolean isDefaultStream() {
        return simpleName().isEmpty();
    }

    @Override
    public String toString() {
        return "FileStreamInformation[" + streamName
                + " size=" + streamSize + " alloc=" + streamAllocationSize + "]";
    }
}
