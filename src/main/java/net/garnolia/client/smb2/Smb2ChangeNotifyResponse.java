package net.garnolia.client.smb2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.garnolia.client.util.Buf;

/**
 * SMB2 CHANGE_NOTIFY response: the batch of {@code FILE_NOTIFY_INFORMATION}
 * records describing the changed files.
 *
 * <p>Body: {@code StructureSize(2)=9 | OutputBufferOffset(2) | OutputBufferLength(4)}
 * then the buffer of {@code FILE_NOTIFY_INFORMATION} entries. A truncated or
 * malformed entry is a decode error.
 */
public final class Smb2ChangeNotifyResponse extends Smb2Response {

    /**
     * The size is 9 even though the fixed part is 8 bytes; encodeBody writes a pad byte when there
     * are no records.
     */
    private static final int STRUCTURE_SIZE = 9;   // fixed header size, 8 + 1 variable byte
    private static final int ENTRY_HEADER_SIZE = 12; // NextEntryOffset + Action + FileNameLength
    private static final byte[] EMPTY = new byte[0];

    // FILE_NOTIFY_INFORMATION Action values
    public static final int FILE_ACTION_ADDED            = 0x01;
    public static final int FILE_ACTION_REMOVED          = 0x02;
    public static final int FILE_ACTION_MODIFIED         = 0x03;
    public static final int FILE_ACTION_RENAMED_OLD_NAME = 0x04;
    public static final int FILE_ACTION_RENAMED_NEW_NAME = 0x05;
    public static final int FILE_ACTION_ADDED_STREAM     = 0x06;
    public static final int FILE_ACTION_REMOVED_STREAM   = 0x07;
    public static final int FILE_ACTION_MODIFIED_STREAM  = 0x08;
    public static final int FILE_ACTION_REMOVED_BY_DELETE = 0x09;
    public static final int FILE_ACTION_ID_NOT_TUNNELLED = 0x0A;
    public static final int FILE_ACTION_TUNNELLED_ID_COLLISION = 0x0B;

    /** One changed file: the action and the file name (relative to the watched dir). */
    public static final class Notification {
        public final int    action;
        public final String fileName;

        public Notification(int action, String fileName) {
            this.action = action;
            this.fileName = fileName;
        }

        public String actionName() {
            switch (action) {
                case FILE_ACTION_ADDED:            return "ADDED";
                case FILE_ACTION_REMOVED:          return "REMOVED";
                case FILE_ACTION_MODIFIED:         return "MODIFIED";
                case FILE_ACTION_RENAMED_OLD_NAME: return "RENAMED_OLD_NAME";
                case FILE_ACTION_RENAMED_NEW_NAME: return "RENAMED_NEW_NAME";
                case FILE_ACTION_ADDED_STREAM:     return "ADDED_STREAM";
                case FILE_ACTION_REMOVED_STREAM:   return "REMOVED_STREAM";
                case FILE_ACTION_MODIFIED_STREAM:  return "MODIFIED_STREAM";
                case FILE_ACTION_REMOVED_BY_DELETE: return "REMOVED_BY_DELETE";
                case FILE_ACTION_ID_NOT_TUNNELLED: return "ID_NOT_TUNNELLED";
                case FILE_ACTION_TUNNELLED_ID_COLLISION: return "TUNNELLED_ID_COLLISION";
                default: return "ACTION(" + action + ")";
            }
        }

        @Override public String toString() { return actionName() + " " + fileName; }
    }

    public int    outputBufferOffset;
    public int    outputBufferLength;
    /** The raw {@code FILE_NOTIFY_INFORMATION} record bytes, for a pass-through caller. */
    public byte[] buffer = EMPTY;
    /** The same records parsed into structured entries (chained via NextEntryOffset). */
    public List<Notification> notifications = Collections.emptyList();

    public Smb2ChangeNotifyResponse() {
        super(Smb2Command.CHANGE_NOTIFY);
    }

    /** The body is also decoded when the status is {@code STATUS_NOTIFY_ENUM_DIR}. */
    @Override
    public boolean decodesOnStatus(int status) {
        // With NOTIFY_ENUM_DIR, an error-class status, the body is still decoded. An empty buffer
        // then yields no notifications.
        return status == NtStatus.NOTIFY_ENUM_DIR;
    }

    @Override
    public void decodeBody(Buf body) {
        expectStructureSize(body, STRUCTURE_SIZE, "CHANGE_NOTIFY response");
        outputBufferOffset = body.readUShort();
        // The length is read as an unsigned long, so offset + length below cannot overflow int.
        // For example, 0xFFFFFFFF stays 4294967295.
        long outLen = body.readUInt();
        // A zero length resets all three fields, so a reused instance keeps no earlier records.
        if (outLen == 0) {
            // No buffer: no notifications.
            outputBufferLength = 0;
            buffer = EMPTY;
            notifications = Collections.emptyList();
            return;
        }
        // The offset counts from the start of the SMB2 header, so anything under 64 would point
        // into the header.
        if (outputBufferOffset < 64
                || outputBufferOffset + outLen > body.limit()) {
            throw new Smb2DecodeException("CHANGE_NOTIFY response: buffer at "
                    + outputBufferOffset + " length " + outLen + " runs past the "
                    + body.limit() + "-byte PDU");
        }
        outputBufferLength = (int) outLen;
        // The position is set explicitly because the buffer need not follow the fixed fields
        // directly.
        body.position(outputBufferOffset);
        buffer = body.readBytes(outputBufferLength);
        // Parse the contiguous FILE_NOTIFY_INFORMATION chain in place.
        notifications = parse(body, outputBufferOffset, outputBufferOffset + outputBufferLength);
    }

    @Override
    public void encodeBody(Buf body) {
        // If structured notifications were supplied, rebuild the record buffer from
        // them so the pass-through `buffer` field is never left stale.
        byte[] records = (notifications != null && !notifications.isEmpty())
                ? buildChain(notifications)
                : (buffer == null ? EMPTY : buffer);
        // Here the parsed list wins over the raw buffer whenever it is non-empty. The fields are
        // then overwritten with what was actually written.
        int len = records.length;
        body.writeShort(STRUCTURE_SIZE);
        // The offset is not known until the fixed fields are written, so a placeholder is patched
        // afterwards. For example, when the body starts at header end, it is 64 + 8 = 72.
        int offFixup = body.position();
        body.writeShort(0);                 // OutputBufferOffset, fixed up below
        body.writeInt(len);
        int dataPos = body.position();
        body.writeShortAt(offFixup, dataPos);
        outputBufferOffset = dataPos;
        outputBufferLength = len;
        buffer = records;
        if (len == 0) {
            body.writeByte(0);              // 1-byte pad so the body spans the 9-byte structure
        } else {
            body.writeBytes(records, 0, len);
        }
    }

    /**
     * Build a contiguous {@code FILE_NOTIFY_INFORMATION} chain: each record starts
     * with its {@code NextEntryOffset} to the next 4-byte aligned record; the last
     * entry's offset is 0.
     */
    private static byte[] buildChain(List<Notification> notifications) {
        Buf b = new Buf(64);
        for (int i = 0; i < notifications.size(); i++) {
            Notification n = notifications.get(i);
            int entryStart = b.position();
            b.writeInt(0);                           // NextEntryOffset - fixed up below
            b.writeInt(n.action);
            int lenFixup = b.position();
            b.writeInt(0);                           // FileNameLength - fixed up below
            int nameStart = b.position();
            b.writeUnicode(n.fileName == null ? "" : n.fileName);
            b.writeIntAt(lenFixup, b.position() - nameStart);
            if (i < notifications.size() - 1) {
                // Padding goes only between entries, so the last entry carries no trailing
                // alignment bytes and its NextEntryOffset stays 0.
                b.align(4);
                // The offset covers the 12-byte header, the name and the padding. For example, a
                // 3-character name takes 12 + 6 = 18 bytes, aligned to 20.
                b.writeIntAt(entryStart, b.position() - entryStart); // next entry offset
            }
        }
        return b.toBytes();
    }

    @Override
    public int suggestedBufferSize() {
        // This is 64 bytes of header plus 8 fixed bytes, plus at least 1 byte for the pad written
        // when the buffer is empty.
        return 72 + Math.max(1, buffer == null ? 0 : buffer.length);
    }

    /**
     * Parse the {@code FILE_NOTIFY_INFORMATION} records in
     * {@code [start, end)}, following the {@code NextEntryOffset} chain. An entry
     * whose record or file name runs past {@code end} is corrupt -> decode error;
     * a non-linking {@code NextEntryOffset} (smaller than an entry header, or one
     * that reaches past the buffer) is malformed -> decode error.
     *
     * @return the parsed entries (at least one)
     */
    private static List<Notification> parse(Buf body, int start, int end) {
        List<Notification> out = new ArrayList<Notification>();
        int entry = start;
        while (true) {
            // The check is repeated for each entry, so a chain that ends before a full 12-byte
            // header is rejected rather than read past end.
            if (entry + ENTRY_HEADER_SIZE > end) {
                throw new Smb2DecodeException("FILE_NOTIFY_INFORMATION at "
                        + entry + " is truncated: only " + (end - entry) + " bytes remain");
            }
            body.position(entry);
            long nextEntryOff = body.readUInt();
            int action = body.readInt();
            long fnLen = body.readUInt();
            // The file name is UTF-16, two bytes per character, so an odd length cannot be
            // decoded.
            if ((fnLen & 1) != 0) {
                throw new Smb2DecodeException("FILE_NOTIFY_INFORMATION: odd FileNameLength " + fnLen);
            }
            if (entry + ENTRY_HEADER_SIZE + fnLen > end) {
                throw new Smb2DecodeException("FILE_NOTIFY_INFORMATION at "
                        + entry + ": FileNameLength " + fnLen + " overruns the buffer");
            }
            out.add(new Notification(action, body.readUnicode((int) fnLen)));
            if (nextEntryOff == 0) {
                break;
            }
            // Requiring at least 12 bytes makes every step move forward, so the loop always ends.
            // Requiring the target to be below end rejects a link to, or past, the end of the
            // buffer.
            if (nextEntryOff < ENTRY_HEADER_SIZE || entry + nextEntryOff >= end) {
                throw new Smb2DecodeException("FILE_NOTIFY_INFORMATION at "
                        + entry + ": NextEntryOffset " + nextEntryOff + " does not point at a further entry");
            }
            // The cast is safe because the previous check bounds nextEntryOff by end - entry.
            entry += (int) nextEntryOff;
        }
        return out;
    }

    @Override
    public String toString() {
        return "CHANGE_NOTIFY response[" + notifications.size() + " notifications]";
    }
}
