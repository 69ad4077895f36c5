package net.garnolia.client.smb2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.util.Buf;

/**
 * The {@code SMB2 CREATE} request (StructureSize 57, MS-SMB2 2.2.13): opens or creates a file,
 * directory, named pipe or — with an empty name — the share root itself.
 *
 * <p>The body follows the 64-byte header; the variable data (name, then optional create contexts,
 * 8-byte aligned) is addressed by offsets written as buffer positions:
 *
 * <pre>
 * offset  size  field
 *  0       2    StructureSize (57)
 *  2       1    SecurityFlags (reserved, 0)
 *  3       1    RequestedOplockLevel
 *  4       4    ImpersonationLevel
 *  8       8    SmbCreateFlags (reserved, 0)
 * 16       8    Reserved (0)
 * 24       4    DesiredAccess
 * 28       4    FileAttributes
 * 32       4    ShareAccess (FILE_SHARE_READ/WRITE/DELETE)
 * 36       4    CreateDisposition
 * 40       4    CreateOptions
 * 44       2    NameOffset
 * 46       2    NameLength (bytes, UTF-16LE, no terminator)
 * 48       4    CreateContextsOffset
 * 52       4    CreateContextsLength
 * 56       …    Buffer: name, then create contexts (8-byte aligned)
 * </pre>
 */
public final class Smb2CreateRequest extends Smb2Request {

    /** {@code StructureSize} mandated by the spec. */
    public static final int STRUCTURE_SIZE = 57;

    /** Fixed part before the variable data (header not included). */
    private static final int FIXED_SIZE = 56;

    /** {@code SecurityFlags}: reserved, 0 by default. */
    public int securityFlags;
    /** {@code RequestedOplockLevel}. */
    public int requestedOplockLevel = 0x00; // SMB2_OPLOCK_LEVEL_NONE
    /** {@code ImpersonationLevel}: 2 = impersonation. */
    public int impersonationLevel = 0x00000002;
    /**
     * {@code DesiredAccess}; defaults to FILE_READ_DATA | FILE_READ_EA | FILE_READ_ATTRIBUTES
     * | READ_CONTROL | SYNCHRONIZE.
     */
    public int desiredAccess = 0x00120089;
    /** {@code FileAttributes}; defaults to FILE_ATTRIBUTE_NORMAL. */
    public int fileAttributes = 0x00000080;
    /** {@code ShareAccess}; defaults to FILE_SHARE_READ | FILE_SHARE_WRITE | FILE_SHARE_DELETE. */
    public int shareAccess = 0x00000007;
    /** {@code CreateDisposition}; defaults to FILE_OPEN. */
    public int createDisposition = 1;
    /** {@code CreateOptions}. */
    public int createOptions;
    /** {@code FileName}: the file/dir name relative to the share, backslash-separated; {@code ""} opens the share root. */
    public String name = "";
    /** The create contexts (never {@code null}). */
    public List<Smb2CreateContext> contexts = new ArrayList<>(2);

    /** Whether the request carries SMB2_FLAGS_DFS_OPERATIONS; set from the header on decode. */
    public boolean dfsOperation;

    /**
     * 5 is the SMB2 CREATE command code.
     */
    public Smb2CreateRequest() {
        super(5);
    }

    public Smb2CreateRequest(final String name) {
        this();
        this.name = (name == null) ? "" : name;
    }

    /** Convenience for the common knobs (access/attrs/share/disp/opts). */
    public Smb2CreateRequest(final String name, final int desiredAccess, final int fileAttributes,
                             final int shareAccess, final int createDisposition, final int createOptions) {
        this(name);
        this.desiredAccess = desiredAccess;
        this.fileAttributes = fileAttributes;
        this.shareAccess = shareAccess;
        this.createDisposition = createDisposition;
        this.createOptions = createOptions;
    }

    /** Appends a create context; returns this for chaining. */
    public Smb2CreateRequest addContext(final Smb2CreateContext context) {
        contexts.add(context);
        return this;
    }

    @Override
    public void encodeBody(final Buf w) {
        // Names are sent as UTF-16LE, so NameLength is twice the char count for BMP text.
        final byte[] nameBytes = name.isEmpty() ? new byte[0] : name.getBytes(StandardCharsets.UTF_16LE);

        w.writeShort(STRUCTURE_SIZE);
        w.writeByte(securityFlags);          // SecurityFlags
        w.writeByte(requestedOplockLevel);   // RequestedOplockLevel
        w.writeInt(impersonationLevel);      // ImpersonationLevel
        w.writeLong(0);                      // SmbCreateFlags (reserved)
        w.writeLong(0);                      // Reserved
        w.writeInt(desiredAccess);
        w.writeInt(fileAttributes);
        w.writeInt(shareAccess);
        w.writeInt(createDisposition);
        w.writeInt(createOptions);
        // Offsets are back-patched as buffer positions, which equal PDU offsets only when the
        // header starts the buffer at position 0.
        final int nameOffsetAt = w.position();
        w.writeShort(0);                     // NameOffset — back-patched
        w.writeShort(nameBytes.length);      // NameLength
        final int contextOffsetAt = w.position();
        w.writeInt(0);                       // CreateContextsOffset — back-patched
        final int contextLengthAt = w.position();
        w.writeInt(0);                       // CreateContextsLength — back-patched

        // The name goes directly after the fixed part, without padding.
        w.writeShortAt(nameOffsetAt, w.position());
        // The buffer must hold at least one byte even when FileName is empty, hence the lone zero
        // with NameLength 0.
        if (nameBytes.length == 0)
            w.writeByte(0); // the one mandatory buffer byte when FileName is empty
        else
            w.writeBytes(nameBytes);

        if (!contexts.isEmpty()) {
            // Alignment is applied before recording the start, so CreateContextsOffset points at
            // the aligned first entry.
            w.align(8); // create contexts are 8-byte aligned
            final int contextsStart = w.position();
            final int contextsLength = Smb2CreateContext.encodeList(contexts, w);
            w.writeIntAt(contextOffsetAt, contextsStart);
            w.writeIntAt(contextLengthAt, contextsLength);
        }
    }

    @Override
    public void decodeBody(final Buf r) {
        expectStructureSize(r, STRUCTURE_SIZE, "CREATE request");
        securityFlags = r.readUByte();
        requestedOplockLevel = r.readUByte();
        impersonationLevel = r.readInt();
        r.skip(8);              // SmbCreateFlags
        r.skip(8);              // Reserved
        desiredAccess = r.readInt();
        fileAttributes = r.readInt();
        shareAccess = r.readInt();
        createDisposition = r.readInt();
        createOptions = r.readInt();
        final int nameOffset = r.readUShort();
        final int nameLength = r.readUShort();
        final long contextsOffset = r.readUInt();
        final long contextsLength = r.readUInt();
        // SMB2_FLAGS_DFS_OPERATIONS in the header
        dfsOperation = (header.flags & 0x10000000) != 0;

        if (nameLength == 0) {
            name = "";
        } else {
            // An offset below 64 would point into the SMB2 header rather than the body.
            if (nameOffset < 64
                    || (long) nameOffset + nameLength > r.limit())
                throw new Smb2DecodeException("CREATE request: name at " + nameOffset + "+" + nameLength
                        + " runs past the PDU end " + r.limit());
            r.position(nameOffset);
            // readUnicode takes the byte length, so an odd NameLength is passed through as given.
            name = r.readUnicode(nameLength);
        }

        if (contextsOffset != 0 && contextsLength > 0) {
            if (contextsOffset < 64
                    || contextsOffset + contextsLength > r.limit())
                throw new Smb2DecodeException("CREATE request: create contexts at " + contextsOffset
                        + "+" + contextsLength + " run past the PDU end " + r.limit());
            // The cast is safe only because the limit check above bounds the offset by an int
            // limit.
            r.position((int) contextsOffset);
            contexts = Smb2CreateContext.decodeList(r, (int) contextsLength);
        } else {
            contexts = new ArrayList<>(0);
        }
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2CreateResponse();
    }

    @Override
    public boolean isDfsOperation() {
        return dfsOperation;
    }

    @Override
    public int suggestedBufferSize() {
        // 120 covers the 64-byte header plus 56-byte fixed body; the name adds 2 bytes per char,
        // at least 1 for the empty-name buffer byte; each context adds 8 for alignment slack.
        int size = 120 + Math.max(1, name.length() * 2);
        for (final Smb2CreateContext c : contexts)
            size += 8 + c.encodedLength();
        return size;
    }

    @Override
    public String toString() {
        return "CREATE[" + (name.isEmpty() ? "<share root>" : name)
                + " access=0x" + Integer.toHexString(desiredAccess)
                + " disp=" + createDisposition
                + " opts=0x" + Integer.toHexString(createOptions)
                + (contexts.isEmpty() ? "" : " ctx=" + contexts.size()) + "]";
    }
}
