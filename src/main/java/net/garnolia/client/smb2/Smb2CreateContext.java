package net.garnolia.client.smb2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;

/**
 * One named context attached to a {@code SMB2 CREATE} request or response.
 *
 * <p>Create contexts are SMB2's extension mechanism for CREATE: durable handle negotiation,
 * lease requests, and information “piggy-backed” on an open (on-disk id, allocation size,
 * maximal access, EA lists, security descriptors, …). Each context is a chain entry
 * (MS-SMB2 2.2.13.2):
 *
 * <pre>
 * offset 0   DWORD Next       offset of the next context from the start of this one; 0 for last
 * offset 4   WORD  NameOffset offset of the name from the start of this context
 * offset 6   WORD  NameLength name length in bytes (names are always ASCII)
 * offset 8   WORD  Reserved
 * offset 10  WORD  DataOffset offset of the data from the start of this context
 * offset 12  DWORD DataLength data length in bytes
 * offset 16  name, then the data (8-byte aligned)
 * </pre>
 *
 * <p>Encoding lives in {@link #encodeList} / {@link #decodeList}; individual instances are
 * value holders around the raw name and data bytes, with factory helpers for the context types
 * this client sends.
 */
public final class Smb2CreateContext {

    /** Fixed part of one context entry: Next, NameOffset, NameLength, Reserved, DataOffset, DataLength. */
    public static final int HEADER_SIZE = 16;

    // --- Well-known context names (ASCII, MS-SMB2 2.2.13.2) -----------------------------------

    /** Durable handle request. */
    public static final String DURABLE_HANDLE_REQUEST = "DHnQ";
    /** Durable handle reconnect (by file id). */
    public static final String DURABLE_HANDLE_RECONNECT = "DHnC";
    /** Query maximal access. */
    public static final String QUERY_MAXIMAL_ACCESS = "MxAc";
    /** On-disk file id request. */
    public static final String QUERY_ON_DISK_ID = "QFid";
    /** Allocation size hint. */
    public static final String ALLOCATION_SIZE = "AlSi";
    /** Requested timewarp token (file version as of a point in time). */
    public static final String TIMEWARP_TOKEN = "TWrp";
    /** Extended attribute list. */
    public static final String EXTENDED_ATTRIBUTES = "ExtA";
    /** Security descriptor to apply on create. */
    public static final String SECURITY_DESCRIPTOR = "SecD";
    /** Lease request (see {@link #leaseRequest}). */
    public static final String LEASE_REQUEST = "RqLs";

    // --- Lease state bits (SMB2_LEASE_* in MS-SMB2 2.2.13.2.8) --------------------------------

    public static final int LEASE_NONE = 0x00;
    public static final int LEASE_READ_CACHING = 0x01;
    public static final int LEASE_HANDLE_CACHING = 0x02;
    public static final int LEASE_WRITE_CACHING = 0x04;

    /** The Data field of contexts that carry none. */
    private static final byte[] NO_DATA = new byte[0];

    /** Raw ASCII name bytes (no terminating zero). */
    public byte[] name;
    /** Raw data bytes (empty when the context carries none). */
    public byte[] data;

    /** A context with an empty data section. */
    public Smb2CreateContext(final String name) {
        // Shares the NO_DATA array, so every data-less context refers to the same empty array.
        this(name, NO_DATA);
    }

    /** A context with the given data bytes (may be {@code null} for an empty data section). */
    public Smb2CreateContext(final String name, final byte[] data) {
        // A null name falls through to the byte-array constructor, which rejects it with
        // IllegalArgumentException.
        this(name == null ? null : name.getBytes(StandardCharsets.US_ASCII), data);
    }

    /** A context from raw bytes (the arrays are kept, not copied — suitable for decoded slices). */
    public Smb2CreateContext(final byte[] name, final byte[] data) {
        // An empty name would encode a zero NameLength entry that a reader cannot match to any
        // context, so it is refused up front.
        if (name == null || name.length == 0)
            throw new IllegalArgumentException("create context name must not be empty");
        this.name = name;
        this.data = (data == null) ? NO_DATA : data;
    }

    /** The ASCII name as a string (e.g. {@code "DHnQ"}). */
    public String nameString() {
        return new String(name, StandardCharsets.US_ASCII);
    }

    /** Whether this context's name equals {@code wanted} (which must be ASCII). */
    public boolean is(final String wanted) {
        // Byte comparison is exact and case-sensitive; "dhnq" does not match "DHnQ".
        return Arrays.equals(name, wanted.getBytes(StandardCharsets.US_ASCII));
    }

    /** Bytes needed to encode this single context entry (data 8-byte aligned). */
    public int encodedLength() {
        // Mirrors encodeList: header plus name, then padding to 8 only when data follows; e.g.
        // name 4, data 8 gives 16+4=20, aligned to 24, plus 8 = 32. Padding before the entry
        // itself is not counted.
        int len = HEADER_SIZE + name.length;
        if (data.length > 0)
            len = align8(len) + data.length;
        return len;
    }

    // --- Factories for the context types this client sends ------------------------------------

    /** DHnQ: "I want a durable handle" (with an all-zero 16-byte reserved part). */
    public static Smb2CreateContext durableHandleRequest() {
        // A fresh zeroed array per call, so callers cannot share or alter each other's data.
        return new Smb2CreateContext(DURABLE_HANDLE_REQUEST, new byte[16]);
    }

    /**
     * DHnC: reconnect a durable handle by the 16-byte file id from the original
     * create response.
     */
    public static Smb2CreateContext durableHandleReconnect(final byte[] fileId) {
        if (fileId == null || fileId.length != 16)
            throw new IllegalArgumentException("fileId must be 16 bytes");
        // Cloned so later changes to the caller's array do not alter the queued request.
        return new Smb2CreateContext(DURABLE_HANDLE_RECONNECT, fileId.clone());
    }

    /** MxAc: ask for the maximal access this user has on the file (empty context). */
    public static Smb2CreateContext maximalAccessRequest() {
        return new Smb2CreateContext(QUERY_MAXIMAL_ACCESS);
    }

    /** MxAc with an 8-byte input timestamp. */
    public static Smb2CreateContext maximalAccessRequest(final long timestamp) {
        // Buf(8) holds exactly the one FILETIME; toBytes returns those 8 bytes as the data
        // section.
        return new Smb2CreateContext(QUERY_MAXIMAL_ACCESS, new Buf(8).writeFileTime(timestamp).toBytes());
    }

    /** QFid: ask for the on-disk (volume + file) id (empty context). */
    public static Smb2CreateContext queryOnDiskId() {
        return new Smb2CreateContext(QUERY_ON_DISK_ID);
    }

    /** AlSi: allocation size hint for a created file. */
    public static Smb2CreateContext allocationSize(final long bytes) {
        return new Smb2CreateContext(ALLOCATION_SIZE, new Buf(8).writeLong(bytes).toBytes());
    }

    /** TWrp: requested timewarp token, a point in time written as a FILETIME. */
    public static Smb2CreateContext timewarpToken(final long token) {
        return new Smb2CreateContext(TIMEWARP_TOKEN, new Buf(8).writeFileTime(token).toBytes());
    }

    /** ExtA: extended attribute list (pre-built bytes). */
    public static Smb2CreateContext extendedAttributes(final byte[] fileFullEaInformation) {
        return new Smb2CreateContext(EXTENDED_ATTRIBUTES, copy(fileFullEaInformation));
    }

    /** SecD: security descriptor to apply to the created file (pre-built security-descriptor bytes). */
    public static Smb2CreateContext securityDescriptor(final byte[] securityDescriptor) {
        return new Smb2CreateContext(SECURITY_DESCRIPTOR, copy(securityDescriptor));
    }

    /**
     * RqLs: request a (v1) lease with the 16-byte {@code leaseKey} and a
     * {@code LEASE_READ_CACHING|LEASE_HANDLE_CACHING|LEASE_WRITE_CACHING} state.
     */
    public static Smb2CreateContext leaseRequest(final byte[] leaseKey, final int leaseState) {
        if (leaseKey == null || leaseKey.length != 16)
            throw new IllegalArgumentException("leaseKey must be 16 bytes");
        // 16-byte key + 4 state + 4 flags + 8 duration = 32 bytes, the v1 lease request size.
        final Buf b = new Buf(32);
        b.writeBytes(leaseKey, 0, 16); // LeaseKey
        b.writeInt(leaseState);        // LeaseState
        b.writeInt(0);                 // LeaseFlags
        b.writeLong(0);                // LeaseDuration (reserved on request)
        return new Smb2CreateContext(LEASE_REQUEST, b.toBytes());
    }

    // --- Accessors for the response side -------------------------------------------------------

    /**
     * For a {@code MxAc} context: the NTSTATUS of the maximal-access evaluation.
     *
     * @throws Smb2DecodeException if the data section is too short.
     */
    public int maximalAccessStatus() {
        // Status is the first DWORD and the access mask the second, so both readers need the full
        // 8 bytes.
        requireData(QUERY_MAXIMAL_ACCESS, 8);
        return new Buf(data).readInt();
    }

    /**
     * For a {@code MxAc} context: the maximal access mask (valid when
     * {@link #maximalAccessStatus()} is {@code STATUS_SUCCESS}).
     *
     * @throws Smb2DecodeException if the data section is too short.
     */
    public int maximalAccess() {
        requireData(QUERY_MAXIMAL_ACCESS, 8);
        // Skips the 4-byte status to reach the access mask.
        return new Buf(data).position(4).readInt();
    }

    /**
     * For a {@code QFid} context: the on-disk file id — the first 8 bytes.
     *
     * @throws Smb2DecodeException if the data section is too short.
     */
    public long onDiskFileId() {
        requireData(QUERY_ON_DISK_ID, 8);
        return new Buf(data).readLong();
    }

    /**
     * For a {@code QFid} context: the volume id — bytes 8..15 of the on-disk id.
     *
     * @throws Smb2DecodeException if the data section is too short.
     */
    public long onDiskVolumeId() {
        // Needs 16 bytes, unlike onDiskFileId, because the volume id is the second 8-byte half.
        requireData(QUERY_ON_DISK_ID, 16);
        return new Buf(data).position(8).readLong();
    }

    /**
     * Shared guard that turns a short data section into Smb2DecodeException instead of a buffer
     * underflow.
     */
    private void requireData(final String what, final int minimum) {
        if (data.length < minimum)
            throw new Smb2DecodeException(what + " context: expected at least " + minimum
                    + " bytes of data but got " + data.length);
    }

    // --- Encoding -----------------------------------------------------------------------------

    /**
     * Encodes a list of create contexts (entries 8-byte aligned, chained via the Next field) at
     * the writer's current position.
     *
     * @return total number of bytes written.
     */
    public static int encodeList(final List<Smb2CreateContext> contexts, final Buf w) {
        // Returned length is measured from here, so it includes padding written between entries
        // but not any before the first.
        final int start = w.position();
        int prevEntry = -1;
        int prevNextPos = -1; // position of the previous entry's Next field to back-patch
        for (final Smb2CreateContext c : contexts) {
            // Every entry must start on an 8-byte boundary relative to the buffer; this assumes
            // the list start was already aligned by the caller.
            w.align(8);
            final int entry = w.position();
            if (prevEntry >= 0)
                w.writeIntAt(prevNextPos, entry - prevEntry); // Next: offset from the previous entry to this one
            prevEntry = entry;
            prevNextPos = entry;

            // The last entry keeps Next=0, which is how a reader detects the end of the chain.
            w.writeInt(0);                // Next — back-patched when the next entry is written
            w.writeShort(HEADER_SIZE);    // NameOffset
            w.writeShort(c.name.length);  // NameLength
            w.writeShort(0);              // Reserved
            final int dataOffsetPos = w.position();
            // Left 0 when there is no data; decodeList treats DataOffset 0 as an empty data
            // section.
            w.writeShort(0);              // DataOffset — back-patched if data follows
            w.writeInt(c.data.length);    // DataLength
            w.writeBytes(c.name);         // name sits right after the 16-byte header
            if (c.data.length > 0) {
                w.align(8);
                // DataOffset is counted from the entry start, not the list or PDU; e.g. entry at
                // 40, data at 64 gives 24.
                w.writeShortAt(dataOffsetPos, w.position() - entry); // DataOffset from entry start
                w.writeBytes(c.data);
            }
        }
        return w.position() - start;
    }

    // --- Decoding -----------------------------------------------------------------------------

    /**
     * Decodes {@code listLength} bytes of chained create-context entries starting at the reader's
     * current position. Walks the Next chain and bounds-checks every name/data slice against the
     * list length.
     *
     * @throws Smb2DecodeException if any entry lies outside the list (truncated or corrupt data).
     */
    public static List<Smb2CreateContext> decodeList(final Buf r, final int listLength) {
        final List<Smb2CreateContext> out = new ArrayList<>(4);
        // A zero or negative length yields an empty list rather than an error.
        if (listLength <= 0)
            return out;
        final int base = r.position();
        final int end = base + listLength;
        int pos = base;
        for (;;) {
            // Checked before reading so a truncated header cannot read beyond the list into
            // unrelated bytes.
            if (pos + HEADER_SIZE > end)
                throw new Smb2DecodeException("create context at " + pos + " runs past the context list end " + end);
            r.position(pos);
            final long next = r.readUInt();
            final int nameOffset = r.readUShort();
            final int nameLength = r.readUShort();
            r.skip(2); // Reserved
            final int dataOffset = r.readUShort();
            final long dataLength = r.readUInt();

            final byte[] name = slice(r, pos, nameOffset, nameLength, end, "name");
            // Either a zero length or a zero offset means no data, matching how encodeList leaves
            // DataOffset 0.
            final byte[] data = (dataLength == 0 || dataOffset == 0)
                    ? NO_DATA
                    : slice(r, pos, dataOffset, dataLength, end, "data");
            out.add(new Smb2CreateContext(name, data));

            if (next == 0)
                break;
            final long nextPos = pos + next;
            // Next must move forward by at least a header; this rules out Next less than 16, which
            // could otherwise loop forever or step backwards.
            if (next < HEADER_SIZE || nextPos > end)
                throw new Smb2DecodeException("create context Next=" + next + " at " + pos
                        + " does not point at a further context within the list ending at " + end);
            // A Next landing exactly on the list end leaves no room for another entry, so the walk
            // stops instead of failing the header check.
            if (nextPos == end)
                break;
            pos = (int) nextPos;
        }
        return out;
    }

    /** Reads a {@code length}-byte slice at {@code entryPos + offset}, bounds-checked against {@code end}. */
    private static byte[] slice(final Buf r, final int entryPos, final int offset, final long length,
                                final int end, final String what) {
        // DataLength is an unsigned 32-bit value; anything above Integer.MAX_VALUE cannot be
        // sliced into a Java array.
        if (length < 0 || length > Integer.MAX_VALUE)
            throw new Smb2DecodeException("create context " + what + " length " + length);
        // Computed in long so entryPos plus a large offset cannot overflow int before the bounds
        // check.
        final long absPos = entryPos + (long) offset;
        if (offset < 0 || absPos + length > end)
            throw new Smb2DecodeException("create context " + what + " at " + absPos + "+" + length
                    + " runs past the context list end " + end);
        r.position((int) absPos);
        return r.readBytes((int) length);
    }

    /** First context with the given name, or {@code null} when absent. */
    public static Smb2CreateContext find(final List<Smb2CreateContext> contexts, final String name) {
        for (final Smb2CreateContext c : contexts) {
            if (c.is(name))
                return c;
        }
        return null;
    }

    /** Rounds {@code value} up to the next multiple of 8 (the create-context alignment). */
    private static int align8(final int value) {
        // Example: 20 becomes 24, 24 stays 24.
        return (value + 7) & ~7;
    }

    /** {@code null}/empty → no data; otherwise a defensive copy. */
    private static byte[] copy(final byte[] data) {
        // Empty input maps to the shared NO_DATA so encoded contexts omit the data section.
        return (data == null || data.length == 0) ? NO_DATA : data.clone();
    }

    @Override
    public String toString() {
        // Short data is shown in hex to keep log lines bounded; longer data is given only by
        // length.
        return "CreateContext[" + nameString() + " data=" + data.length + " bytes"
                + (data.length > 0 && data.length <= 32 ? " " + Hex.encode(data) : "")
                + "]";
    }
}
