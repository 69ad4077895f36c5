package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * The fixed 64-byte SMB2 header that prefixes every SMB2 message.
 * [MS-SMB2] 2.2.1.1 (synchronous) / 2.2.1.2 (asynchronous).
 *
 * A single class serves both forms: when the ASYNC_COMMAND flag is set the
 * "reserved + TreeId" slot is replaced by an 8-byte AsyncId.
 */
public final class Smb2Header {

    /** Header size in bytes. The StructureSize field in the wire form is this value. */
    public static final int SIZE = 64;

    /** The magic at offset 0: 0xFE 'S' 'M' 'B'. */
    public static final int PROTOCOL_ID = 0xFE534D42;

    /** Offset of the 16-byte signature within the header (used to zero it for signing). */
    public static final int SIGNATURE_OFFSET = 48;
    public static final int SIGNATURE_SIZE = 16;

    // ---- Flags ([MS-SMB2] 2.2.1 Flags) ----
    public static final int FLAGS_SERVER_TO_REDIR       = 0x00000001; // response
    public static final int FLAGS_ASYNC_COMMAND         = 0x00000002; // async id in place of tree id
    public static final int FLAGS_RELATED_OPERATIONS    = 0x00000004;
    public static final int FLAGS_SIGNED                = 0x00000008;
    public static final int FLAGS_PRIORITY_MASK         = 0x00000070;
    public static final int FLAGS_DFS_OPERATIONS        = 0x10000000;
    public static final int FLAGS_REPLAY_OPERATION      = 0x20000000;

    // ---- Wire fields ----
    public int creditCharge;     // CreditCharge (in 64KiB multiples)
    public int status;           // Status / ChannelSequence+Reserved (NT status code)
    public int command;          // [MS-SMB2] Command
    public int credits = 1;      // credits requested / granted
    public int flags;
    public int nextCommand;      // offset to next chained header (0 = last)
    public long messageId;
    public long asyncId;         // valid when FLAGS_ASYNC_COMMAND
    public int treeId;           // valid when !FLAGS_ASYNC_COMMAND
    public long sessionId;
    public byte[] signature = new byte[SIGNATURE_SIZE];

    public Smb2Header() {}

    public Smb2Header(int command) {
        this.command = command;
    }

    public boolean isAsync()    { return (flags & FLAGS_ASYNC_COMMAND) != 0; }
    public boolean isResponse() { return (flags & FLAGS_SERVER_TO_REDIR) != 0; }
    public boolean isSigned()   { return (flags & FLAGS_SIGNED) != 0; }

    /** Encode into {@code b} (writes exactly {@link #SIZE} bytes). */
    public void encode(Buf b) {
        // Written byte by byte in this order rather than through PROTOCOL_ID, so the wire form
        // reads FE 'S' 'M' 'B' whatever the byte order writeInt uses.
        b.writeByte(0xFE).writeByte(0x53).writeByte(0x4D).writeByte(0x42);
        b.writeShort(SIZE);
        b.writeShort(creditCharge);
        b.writeInt(status);
        b.writeShort(command);
        b.writeShort(credits);
        b.writeInt(flags);
        b.writeInt(nextCommand);
        b.writeLong(messageId);
        // The async flag must be set before encoding, since it decides whether 8 bytes go out as
        // AsyncId or as Reserved plus TreeId; both forms are 8 bytes.
        if (isAsync()) {
            b.writeLong(asyncId);
        } else {
            b.writeInt(0); // reserved
            b.writeInt(treeId);
        }
        b.writeLong(sessionId);
        b.writeBytes(signature, 0, SIGNATURE_SIZE);
    }

    /** Decode the 64-byte header at the buffer's current position. */
    public static Smb2Header decode(Buf b) {
        int start = b.position();
        int p1 = b.readUByte(), p2 = b.readUByte(), p3 = b.readUByte(), p4 = b.readUByte();
        // The magic is checked byte by byte, and the start offset appears in the error because
        // compounded messages put headers mid-buffer.
        if (p1 != 0xFE || p2 != 0x53 || p3 != 0x4D || p4 != 0x42) {
            throw new Smb2DecodeException(String.format(
                    "not an SMB2 header at offset %d: %02X %02X %02X %02X", start, p1, p2, p3, p4));
        }
        int structureSize = b.readUShort();
        if (structureSize != SIZE) {
            throw new Smb2DecodeException("bad SMB2 header StructureSize " + structureSize);
        }
        Smb2Header h = new Smb2Header();
        h.creditCharge = b.readUShort();
        h.status = b.readInt();
        h.command = b.readUShort();
        h.credits = b.readUShort();
        h.flags = b.readInt();
        h.nextCommand = b.readInt();
        h.messageId = b.readLong();
        // Flags are read before this slot, so the slot layout follows the decoded flags; only one
        // of asyncId or treeId is filled.
        if (h.isAsync()) {
            h.asyncId = b.readLong();
        } else {
            b.skip(4); // reserved
            h.treeId = b.readInt();
        }
        h.sessionId = b.readLong();
        // Reads a fresh copy so the signature can later be compared against a header whose
        // signature slot is zeroed for signing.
        h.signature = b.readBytes(SIGNATURE_SIZE);
        return h;
    }

    /** Cheap check whether a message starts with the SMB2 magic. */
    public static boolean looksLikeSmb2(byte[] msg) {
        // The length guard avoids an index exception on short messages; msg[0] is masked because
        // 0xFE is negative as a Java byte.
        return msg.length >= 4
                && (msg[0] & 0xFF) == 0xFE && msg[1] == 0x53 && msg[2] == 0x4D && msg[3] == 0x42;
    }

    @Override
    public String toString() {
        return Smb2Command.name(command) + "[mid=" + messageId
                + " tid=" + treeId + " sid=" + Long.toHexString(sessionId)
                + " credits=" + credits
                + (status != 0 ? " status=" + NtStatus.name(status) : "")
                + (isSigned() ? " signed" : "")
                + (isAsync() ? " async" : "") + "]";
    }
}
