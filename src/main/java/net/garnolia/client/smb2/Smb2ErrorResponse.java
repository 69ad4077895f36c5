package net.garnolia.client.smb2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;

/**
 * [MS-SMB2] 2.2.2 SMB2 ERROR Response — the StructureSize-9 body. This carrier surfaces it with
 * typed accessors: the error-context array and the symbolic-link error response
 * ({@code STATUS_STOPPED_ON_SYMLINK}, [MS-SMB2] 2.2.2.1), whose substitute name needs
 * <em>relative</em> symlink targets resolved client-side.
 */
public final class Smb2ErrorResponse extends Smb2Response {

    /** The fixed StructureSize of the ERROR body. */
    public static final int STRUCTURE_SIZE = 9;

    /** {@code ErrorId} value meaning no error context follows. */
    public static final int ERROR_ID_DEFAULT = 0;

    /**
     * {@code SymLinkErrorTag} — the tag that marks a symbolic-link error response payload.
     * (The value is the ASCII bytes "SYML" in little-endian order = 0x4C4D5953.)
     */
    public static final int SYMLINK_ERROR_TAG = 0x4C4D5953;

    /**
     * {@code SYMLINK_FLAG_RELATIVE} — the substitute name is relative to the directory containing
     * the reparse point, not a path on any share.
     */
    public static final int SYMLINK_FLAG_RELATIVE = 0x00000001;

    /** Minimum size of a symbolic-link error payload before its PathBuffer. */
    private static final int SYMLINK_FIXED_SIZE = 28;

    /** ErrorContextCount from the wire. */
    public int errorContextCount;
    /** The error-data payload — error contexts if {@link #errorContextCount} > 0, else command data. */
    public byte[] errorData = new byte[0];
    /** The parsed error-context array. Empty when the response carried none. */
    public final List<ErrorContext> errorContexts = new ArrayList<>();

    public Smb2ErrorResponse(int command) {
        super(command);
    }

    // -------------------------------------------------------------- decode

    @Override
    public void decodeBody(Buf b) {
        // The ERROR body is parsed on any status, so a bad StructureSize throws here before any
        // field is trusted.
        expectStructureSize(b, STRUCTURE_SIZE, "ERROR response");
        errorContextCount = b.readUByte();
        b.skip(1);                          // Reserved
        long byteCount = b.readUInt();      // ByteCount
        // Reset both collections first so a reused instance never keeps contexts or data from an
        // earlier decode.
        errorContexts.clear();
        errorData = new byte[0];
        if (byteCount == 0) {
            return;                         // ByteCount may be zero, with zero ErrorData
        }
        // ByteCount is clamped to what the buffer holds, so a short PDU yields truncated data
        // instead of an exception; the int cast is safe because remaining() bounds it.
        errorData = b.readBytes((int) Math.min(byteCount, b.remaining()));
        // Contexts are only parsed when the count is nonzero; otherwise errorData stays as opaque
        // command-specific data.
        if (errorContextCount > 0) {
            parseContexts();
        }
    }

    /**
     * Encode the body (the packet-writing mirror of {@link #decodeBody}). When no explicit
     * {@link #errorData} is set, the {@link #errorContexts} array is serialized back to wire
     * contexts.
     */
    @Override
    public void encodeBody(Buf b) {
        byte[] data = errorData == null ? new byte[0] : errorData;
        // Explicit errorData wins; contexts are serialized only when no raw payload was set, and
        // then the count is overwritten to match the list.
        if (data.length == 0 && !errorContexts.isEmpty()) {
            data = encodeContexts(errorContexts);
            errorContextCount = errorContexts.size();
        }
        b.writeShort(STRUCTURE_SIZE);
        b.writeByte(errorContextCount);
        b.writeByte(0);                     // Reserved
        b.writeUInt(data.length);
        // With ByteCount 0 the body still carries one byte, so the encoded body is always at least
        // 9 bytes, matching StructureSize 9.
        if (data.length == 0) {
            b.writeByte(0);                 // a lone pad byte when there is no payload
        } else {
            b.writeBytes(data);
        }
    }

    /** Serialize error contexts back to the wire form {@code parseContexts} reads. */
    private static byte[] encodeContexts(List<ErrorContext> contexts) {
        Buf b = new Buf();
        for (int i = 0; i < contexts.size(); i++) {
            // Every context after the first starts on an 8-byte boundary relative to the payload
            // start, mirroring the padding parseContexts skips.
            if (i > 0) {
                b.align(8);
            }
            ErrorContext ec = contexts.get(i);
            b.writeUInt(ec.data.length);
            b.writeInt(ec.id);
            b.writeBytes(ec.data);
        }
        return b.toBytes();
    }

    @Override
    public boolean decodesOnStatus(int status) {
        // Always true because an ERROR body is the expected reply to a failed status, unlike
        // normal responses.
        return true;                        // ERROR responses decode on any status
    }

    /** Walk the error-context array (8-byte aligned entries) per the spec layout. */
    private void parseContexts() {
        Buf b = new Buf(errorData);
        for (int n = 0; n < errorContextCount; n++) {
            if (n > 0) {
                // Pad to the next multiple of 8 from the payload start, e.g. position 13 gives pad
                // 3; position 16 gives 0.
                int pad = (8 - b.position() % 8) % 8;
                // Truncated payloads stop parsing quietly, leaving errorContexts with fewer
                // entries than errorContextCount.
                if (pad > b.remaining()) {
                    return;
                }
                b.skip(pad);
            }
            // Each context needs its 8-byte prologue, ErrorDataLength then ErrorId, before any
            // data can be read.
            if (b.remaining() < 8) {
                return;
            }
            // A declared length beyond the remaining bytes is clamped, so the last context may
            // hold fewer bytes than it claims.
            long dataLength = b.readUInt();
            int id = b.readInt();
            errorContexts.add(new ErrorContext(id,
                    b.readBytes((int) Math.min(dataLength, b.remaining()))));
        }
    }

    // ------------------------------------------------------ symlink errors

    /** True when this is a {@code STATUS_STOPPED_ON_SYMLINK} error response. */
    public boolean isSymlink() {
        // Compares the raw NT status; the literal is the STATUS_STOPPED_ON_SYMLINK code noted
        // alongside.
        return status() == 0x8000002D;      // STATUS_STOPPED_ON_SYMLINK
    }

    /**
     * The parsed symbolic-link error, when present — from the first error context whose data
     * parses as a symlink error, falling back to the raw response data. Returns {@code null}
     * when no valid symlink error payload is found.
     */
    public SymlinkError symlinkError() {
        // Contexts are tried in order and the first that carries the SYML tag wins; the whole
        // errorData is the fallback when no context matches.
        for (ErrorContext ec : errorContexts) {
            SymlinkError se = parseSymlink(ec.data);
            if (se != null) {
                return se;
            }
        }
        return parseSymlink(errorData);
    }

    /**
     * Parse one {@code SYMBOLIC_LINK_ERROR_RESPONSE} PDU (everything after the error context's 8-byte
     * prologue): LE32 SymLinkLength, LE32 SymLinkErrorTag (= {@code "SYML"}), reparse tag/data length,
     * unparsed-path length, substitute/print name offsets and lengths (from the start of PathBuffer),
     * flags, then PathBuffer (UTF-16LE). Returns {@code null} when the data is too short or the tag
     * does not match.
     */
    public static SymlinkError parseSymlink(byte[] data) {
        // Anything shorter than the 28-byte fixed part cannot hold all header fields, so it is
        // rejected before reading.
        if (data == null || data.length < SYMLINK_FIXED_SIZE) {
            return null;
        }
        Buf b = new Buf(data);
        SymlinkError se = new SymlinkError();
        se.symLinkLength = b.readUInt();
        if (b.readInt() != SYMLINK_ERROR_TAG) {
            return null;            // SymLinkErrorTag — not a symlink payload
        }
        se.reparseTag = b.readInt();
        se.reparseDataLength = b.readUShort();
        se.unparsedPathLength = b.readUShort();
        se.substituteNameOffset = b.readUShort();
        se.substituteNameLength = b.readUShort();
        se.printNameOffset = b.readUShort();
        se.printNameLength = b.readUShort();
        se.flags = b.readInt();
        // Name offsets are relative to PathBuffer, which starts right after the 28-byte fixed
        // part, so this is 28.
        int pathBufferStart = b.position();
        // An out-of-range offset or length yields an empty name rather than an exception.
        se.substituteName = name(data, pathBufferStart, se.substituteNameOffset, se.substituteNameLength);
        se.printName = name(data, pathBufferStart, se.printNameOffset, se.printNameLength);
        return se;
    }

    private static String name(byte[] data, int pathBufferStart, int offset, int length) {
        if (length <= 0) {
            return "";
        }
        // Computed in long so offset plus length cannot overflow before the bounds check; e.g.
        // start 28 + 16 needs data.length >= 44.
        long start = (long) pathBufferStart + offset;
        if (start < 0 || start + length > data.length) {
            return "";
        }
        // Length is a byte count; an odd length leaves a trailing half character for the UTF-16LE
        // decoder.
        return new String(data, (int) start, length, StandardCharsets.UTF_16LE);
    }

    // --------------------------------------------------------------- value types

    /** One parsed error context: an error id plus its payload bytes. */
    public static final class ErrorContext {
        /** The ErrorId of this context. */
        public final int id;
        /** The payload (possibly empty). */
        public final byte[] data;

        public ErrorContext(int id, byte[] data) {
            this.id = id;
            // A null payload is stored as an empty array so data.length is always usable.
            this.data = data == null ? new byte[0] : data;
        }

        @Override
        public String toString() {
            return String.format("ErrorContext[id=0x%08X %d bytes]", id, data.length);
        }
    }

    /**
     * A parsed {@code SYMBOLIC_LINK_ERROR_RESPONSE}. {@link #isRelative()} tells whether
     * {@link #substituteName} is relative to the opened object's directory or a path from the
     * share root; {@link #printName} is the user-displayable form.
     */
    public static final class SymlinkError {
        public long symLinkLength;
        public int reparseTag;
        public int reparseDataLength;
        /** Bytes of the opened path that follow the link itself. */
        public int unparsedPathLength;
        public int substituteNameOffset;
        public int substituteNameLength;
        public int printNameOffset;
        public int printNameLength;
        public int flags;
        public String substituteName = "";
        public String printName = "";

        /**
         * Only bit 0 is tested; other flag bits are kept in flags but ignored here.
         */
        public boolean isRelative() {
            return (flags & SYMLINK_FLAG_RELATIVE) != 0;
        }

        @Override
        public String toString() {
            return "SymlinkError[" + (isRelative() ? "relative " : "absolute ")
                    + substituteName + " unparsed=" + unparsedPathLength + "B]";
        }
    }

    @Override
    public String toString() {
        return "Smb2ErrorResponse[" + Smb2Command.name(header.command)
                + " " + NtStatus.describe(status())
                + (errorContextCount > 0 ? " contexts=" + errorContextCount : "")
                + (errorData.length > 0 ? " data=" + Hex.encode(errorData) : "") + "]";
    }
}
