package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * SMB2 CHANGE_NOTIFY request: watch a directory and have the server complete
 * the request when a change under it is observed. The response is an array of
 * {@code FILE_NOTIFY_INFORMATION} records naming the files that changed and how.
 *
 * <p>The directory is identified by the fileId of an open directory handle. The
 * {@code Flags} select the scope: the directory itself or its whole tree
 * ({@link #WATCH_TREE}); the {@code CompletionFilter} bitmask selects the change
 * classes to report.
 *
 * <p>Body is a fixed 32 bytes:
 * <pre>
 *   StructureSize(2)=32 | Flags(2) | OutputBufferLength(4) | FileId(16) |
 *   CompletionFilter(4) | Reserved(4)
 * </pre>
 */
public final class Smb2ChangeNotifyRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 32;

    // Flags
    /** Watch the whole subtree, not just the directory itself. */
    public static final int WATCH_TREE                                = 0x0001;

    // CompletionFilter bits (which changes to report)
    public static final int FILE_NOTIFY_CHANGE_FILE_NAME              = 0x00000001;
    public static final int FILE_NOTIFY_CHANGE_DIR_NAME               = 0x00000002;
    public static final int FILE_NOTIFY_CHANGE_ATTRIBUTES             = 0x00000004;
    public static final int FILE_NOTIFY_CHANGE_SIZE                   = 0x00000008;
    public static final int FILE_NOTIFY_CHANGE_LAST_WRITE             = 0x00000010;
    public static final int FILE_NOTIFY_CHANGE_LAST_ACCESS            = 0x00000020;
    public static final int FILE_NOTIFY_CHANGE_CREATION               = 0x00000040;
    public static final int FILE_NOTIFY_CHANGE_EA                     = 0x00000080;
    public static final int FILE_NOTIFY_CHANGE_SECURITY               = 0x00000100;
    public static final int FILE_NOTIFY_CHANGE_STREAM_NAME            = 0x00000200;
    public static final int FILE_NOTIFY_CHANGE_STREAM_SIZE            = 0x00000400;
    public static final int FILE_NOTIFY_CHANGE_STREAM_WRITE           = 0x00000800;

    /** The default watch: file/dir names, attributes, size, last write and creation time. */
    public static final int FILE_NOTIFY_CHANGE_DEFAULT =
            FILE_NOTIFY_CHANGE_FILE_NAME | FILE_NOTIFY_CHANGE_DIR_NAME
            | FILE_NOTIFY_CHANGE_ATTRIBUTES | FILE_NOTIFY_CHANGE_SIZE
            | FILE_NOTIFY_CHANGE_LAST_WRITE | FILE_NOTIFY_CHANGE_CREATION;

    /**
     * Only bit WATCH_TREE is set by the four-argument constructor; any other bits are sent as
     * given.
     */
    public int  flags;
    /** Maximum response buffer the caller will accept (credit-charged). */
    public int  outputBufferLength = 65536;
    /** FileId of the open directory to watch. */
    public byte[] fileId;
    /** Which change classes to report (FILE_NOTIFY_CHANGE_* bits). */
    public int  completionFilter = FILE_NOTIFY_CHANGE_DEFAULT;

    public Smb2ChangeNotifyRequest() {
        super(Smb2Command.CHANGE_NOTIFY);
    }

    /**
     * @param fileId          the open directory handle to watch
     * @param completionFilter which changes to report (use the FILE_NOTIFY_CHANGE_* bits)
     * @param watchTree       {@code true} to watch subdirectories too
     * @param outputBufferLength  the response buffer the caller will accept
     */
    public Smb2ChangeNotifyRequest(byte[] fileId, int completionFilter, boolean watchTree,
                                   int outputBufferLength) {
        this();
        this.fileId = fileId;
        this.completionFilter = completionFilter;
        this.flags = watchTree ? WATCH_TREE : 0;
        this.outputBufferLength = outputBufferLength;
    }

    @Override
    public void encodeBody(Buf body) {
        // The FileId must be exactly 16 bytes. This is checked before anything is written, so a
        // bad handle leaves the buffer untouched.
        if (fileId == null || fileId.length != 16) {
            throw new IllegalStateException("CHANGE_NOTIFY: FileId must be 16 bytes");
        }
        body.writeShort(STRUCTURE_SIZE);
        body.writeShort(flags);
        body.writeInt(outputBufferLength);
        body.writeBytes(fileId, 0, 16);
        body.writeInt(completionFilter);
        body.writeInt(0); // Reserved
    }

    @Override
    public void decodeBody(Buf body) {
        expectStructureSize(body, STRUCTURE_SIZE, "CHANGE_NOTIFY request");
        flags = body.readUShort();
        outputBufferLength = body.readInt();
        // The FileId is read as a 16-byte raw value, which matches the 16 bytes written by
        // encodeBody.
        fileId = body.readRaw16();
        completionFilter = body.readInt();
        body.skip(4); // Reserved
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2ChangeNotifyResponse();
    }

    /** Credits charged for the (unsigned) output buffer length. */
    @Override
    public int creditCharge() {
        // The length is widened as unsigned, so a value above Integer.MAX_VALUE is charged as a
        // large length rather than a negative one. For example, 0x80000000 is charged as
        // 2147483648 bytes.
        return creditsFor(outputBufferLength & 0xFFFFFFFFL);
    }

    @Override
    public int suggestedBufferSize() {
        // This is 64 bytes of header plus the fixed 32-byte body.
        return 96;
    }

    @Override
    public String toString() {
        return "CHANGE_NOTIFY[filter=0x" + Integer.toHexString(completionFilter)
                + ((flags & WATCH_TREE) != 0 ? " tree" : "")
                + " out=" + outputBufferLength + "]";
    }
}
