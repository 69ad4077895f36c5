package net.garnolia.client.smb2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;

/**
 * The {@code SMB2 CREATE} response (StructureSize 89, MS-SMB2 2.2.14). The body follows the
 * 64-byte header:
 *
 * <pre>
 * offset  size  field
 *  0       2    StructureSize (89)
 *  2       1    OplockLevel (granted level)
 *  3       1    Flags (bit 0: REPARSEPOINT)
 *  4       4    CreateAction
 *  8       8    CreationTime (FILETIME)
 * 16       8    LastAccessTime
 * 24       8    LastWriteTime
 * 32       8    ChangeTime
 * 40       8    AllocationSize
 * 48       8    EndofFile
 * 56       4    FileAttributes
 * 60       4    Reserved2
 * 64       16   FileId (persistent||volatile)
 * 80       4    CreateContextsOffset
 * 84       4    CreateContextsLength
 * 88       …    Buffer: create contexts (8-byte aligned entries)
 * </pre>
 */
public final class Smb2CreateResponse extends Smb2Response {

    /** {@code StructureSize} (88 bytes of fixed part + 1 byte of variable part). */
    public static final int STRUCTURE_SIZE = 89;

    /** {@code Flags} bit: the opened file is a reparse point. */
    public static final int FLAG_REPARSEPOINT = 0x01;

    /** Granted oplock/lease level. */
    public int oplockLevel;
    /** {@code Flags} (bit 0: reparse point). */
    public int flags;
    /** {@code CreateAction}. */
    public int createAction;
    public long creationTime;
    public long lastAccessTime;
    public long lastWriteTime;
    public long changeTime;
    public long allocationSize;
    public long endOfFile;
    public int fileAttributes;
    /** The 16-byte file id (persistent‖volatile), in on-the-wire order. */
    public byte[] fileId;
    /** The create contexts of the response (possibly empty). */
    public List<Smb2CreateContext> contexts = Collections.emptyList();

    /**
     * 5 is the SMB2 CREATE command code, shared with the request.
     */
    public Smb2CreateResponse() {
        super(5);
    }

    @Override
    public void decodeBody(final Buf r) {
        expectStructureSize(r, STRUCTURE_SIZE, "CREATE response");
        oplockLevel = r.readUByte();
        flags = r.readUByte();
        createAction = r.readInt();
        creationTime = r.readFileTime();
        lastAccessTime = r.readFileTime();
        lastWriteTime = r.readFileTime();
        changeTime = r.readFileTime();
        allocationSize = r.readLong();
        endOfFile = r.readLong();
        fileAttributes = r.readInt();
        r.skip(4); // Reserved2
        fileId = r.readRaw16();

        final long contextsOffset = r.readUInt();
        final long contextsLength = r.readUInt();
        if (contextsOffset != 0 && contextsLength > 0) {
            // The first test rejects an offset beyond the PDU, so the int cast below stays in
            // range.
            if (contextsOffset > r.limit() || contextsOffset + contextsLength > r.limit())
                throw new Smb2DecodeException(
                        "CREATE response: create contexts at " + contextsOffset + "+" + contextsLength
                        + " run past the PDU end " + r.limit());
            r.position((int) contextsOffset);
            contexts = Smb2CreateContext.decodeList(r, (int) contextsLength);
        } else {
            // A mutable empty list, replacing the immutable default so callers can add to it after
            // decoding.
            contexts = new ArrayList<>(0);
        }
    }

    /** Encodes the response body (mirror of {@link #decodeBody}). */
    @Override
    public void encodeBody(final Buf w) {
        // FileId is a fixed 16-byte field; any other length would shift every later offset.
        if (fileId == null || fileId.length != 16)
            throw new IllegalStateException("CREATE response: fileId must be 16 bytes");
        w.writeShort(STRUCTURE_SIZE);
        w.writeByte(oplockLevel);
        w.writeByte(flags);
        w.writeInt(createAction);
        w.writeFileTime(creationTime);
        w.writeFileTime(lastAccessTime);
        w.writeFileTime(lastWriteTime);
        w.writeFileTime(changeTime);
        w.writeLong(allocationSize);
        w.writeLong(endOfFile);
        w.writeInt(fileAttributes);
        w.writeInt(0); // Reserved2
        w.writeBytes(fileId, 0, 16);
        final int ctxOffsetAt = w.position();
        w.writeInt(0); // CreateContextsOffset — back-patched
        final int ctxLengthAt = w.position();
        w.writeInt(0); // CreateContextsLength — back-patched
        if (contexts.isEmpty()) {
            // Keeps the variable part non-empty so the body reaches the 89 bytes StructureSize
            // implies.
            w.writeByte(0); // the one mandatory byte of an otherwise empty buffer
        } else {
            w.align(8);
            final int ctxStart = w.position();
            final int ctxLength = Smb2CreateContext.encodeList(contexts, w);
            w.writeIntAt(ctxOffsetAt, ctxStart);
            w.writeIntAt(ctxLengthAt, ctxLength);
        }
    }

    @Override
    public int suggestedBufferSize() {
        // 89 body bytes plus the 64-byte header; each context adds 8 for alignment slack.
        int size = 89 + 64;
        for (final Smb2CreateContext c : contexts)
            size += 8 + c.encodedLength();
        return size;
    }

    /** First create context with the given name, or {@code null}. */
    public Smb2CreateContext context(final String name) {
        return Smb2CreateContext.find(contexts, name);
    }

    /** {@code true} when the server created the file (CreateAction 2 = FILE_CREATED). */
    public boolean wasCreated() {
        return createAction == 2;
    }

    /** {@code true} when the object is a directory (judged by its attributes). */
    public boolean isDirectory() {
        return NtCreate.isDirectory(fileAttributes);
    }

    @Override
    public String toString() {
        return "CREATE response[fid=" + (fileId == null ? "none" : Hex.encode(fileId))
                + " action=" + createAction
                + " size=" + endOfFile
                + " attrs=" + NtCreate.describeAttributes(fileAttributes)
                + (contexts.isEmpty() ? "" : " ctx=" + contexts.size()) + "]";
    }
}
