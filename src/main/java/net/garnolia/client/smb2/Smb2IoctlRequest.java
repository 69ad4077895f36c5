package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * [MS-SMB2] 2.2.31 IOCTL — the generic {@code DeviceIoControl} carrier, used to issue FSCTL/IOCTL
 * control codes (DFS referrals, pipe transceive, resume keys, server-side copy, negotiate
 * validation, etc.). The control-code-specific payload is opaque here; callers build it and
 * parse the opaque output payload.
 */
public final class Smb2IoctlRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 57;
    /** Fixed body size before the trailing input/output buffers. */
    private static final int FIXED_SIZE = 56;

    private static final byte[] EMPTY = new byte[0];
    /** "No associated file" sentinel for a file-less FSCTL (DFS): FileId = 0xFF…FF. */
    private static final byte[] NO_FILE_ID = new byte[] {
            (byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,
            (byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF };

    /** The control code (e.g. {@link Smb2Ioctl#FSCTL_DFS_GET_REFERRALS_EX}). */
    public int ctlCode;
    /** The 16-byte file handle the control targets, or all-0xFF when the FSCTL needs no file. */
    public byte[] fileId = NO_FILE_ID.clone();
    /** Opaque input buffer. Null/empty means none. */
    public byte[] input = EMPTY;
    /** {@code MaxInputResponse} — bytes the server may return of input echoed back (usually 0). */
    public int maxInputResponse;
    /** {@code MaxOutputResponse} — bytes the server may return in the output buffer. */
    public int maxOutputResponse = 65536;
    /** 0 = user IOCTL, 1 = FSCTL (set {@link Smb2Ioctl#SMB2_0_IOCTL_IS_FSCTL}). Default FSCTL. */
    public int flags = Smb2Ioctl.SMB2_0_IOCTL_IS_FSCTL;

    public Smb2IoctlRequest() { super(11); } // IOCTL

    public Smb2IoctlRequest(int ctlCode, byte[] fileId, byte[] input, int maxOutputResponse, boolean fsctl) {
        this();
        this.ctlCode = ctlCode;
        // Null arguments keep the defaults: the all-0xFF file id and the empty input.
        if (fileId != null) this.fileId = fileId;
        if (input != null) this.input = input;
        this.maxOutputResponse = maxOutputResponse;
        // The boolean sets the whole flags word, so only the FSCTL bit can be set through this
        // constructor.
        this.flags = fsctl ? Smb2Ioctl.SMB2_0_IOCTL_IS_FSCTL : 0;
    }

    @Override
    public void encodeBody(Buf b) {
        if (fileId == null || fileId.length != 16) throw new IllegalStateException("IOCTL: FileId must be 16 bytes");
        int in = (input == null) ? 0 : input.length;
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(0);                    // Reserved
        b.writeInt(ctlCode);
        b.writeBytes(fileId, 0, 16);
        int inOffsetField = b.position();
        b.writeInt(0);                      // InputOffset (patched)
        b.writeInt(in);                     // InputCount
        b.writeInt(maxInputResponse);       // MaxInputResponse
        int outOffsetField = b.position();
        b.writeInt(0);                      // OutputOffset (patched)
        b.writeInt(0);                      // OutputCount — 0 for a request
        b.writeInt(maxOutputResponse);      // MaxOutputResponse
        b.writeInt(flags);
        b.writeInt(0);                      // Reserved2
        // The body begins right after the 64-byte header, so the first buffer byte is at 64 + 56 =
        // 120, assuming b holds the header first.
        int tail = b.position();            // == 64 + 56 = 120
        // OutputOffset points at the tail even though OutputCount is 0.
        b.writeIntAt(outOffsetField, tail);
        if (in == 0) {
            // InputOffset is 0 when there is no input, and a single pad byte keeps the body at 57
            // bytes.
            b.writeIntAt(inOffsetField, 0);
            b.writeByte(0);                 // Buffer is 1..n; pad to a single byte
        } else {
            b.writeIntAt(inOffsetField, tail);
            b.writeBytes(input, 0, in);
        }
    }

    /** Decode the request body (the mirror of {@link #encodeBody}). */
    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "IOCTL request");
        b.skip(2);                          // Reserved
        ctlCode = b.readInt();
        fileId = b.readRaw16();
        int inOff = b.readInt();
        long inCount = b.readUInt();
        maxInputResponse = b.readInt();
        b.skip(4);                          // OutputOffset (ignored on the request echo)
        b.skip(4);                          // OutputCount
        maxOutputResponse = b.readInt();
        flags = b.readInt();
        b.skip(4);                          // Reserved2
        if (inCount == 0) {
            input = EMPTY;
        } else {
            // Offsets count from the header start, so anything below 64 would point into the
            // header; bounds are checked against the whole PDU limit.
            if (inOff < 64 || inOff + inCount > b.limit()) {
                throw new Smb2DecodeException("IOCTL request: input buffer at " + inOff
                        + " length " + inCount + " runs past the " + b.limit() + "-byte PDU");
            }
            // Seeks absolutely, assuming the buffer's position 0 is the header start.
            b.position(inOff);
            input = b.readBytes((int) inCount);
        }
    }

    @Override public Smb2Response createResponse() { return new Smb2IoctlResponse(); }

    /** Credit charge driven by the larger of request input and requested output ranges. */
    @Override
    public int creditCharge() {
        long inLen = (input == null) ? 0 : input.length;
        // MaxOutputResponse is read as unsigned so a value above 2^31 still raises the charge;
        // e.g. 65536 output with 100 bytes of input charges for 65536.
        return creditsFor(Math.max(inLen, maxOutputResponse & 0xFFFFFFFFL));
    }

    @Override
    public int suggestedBufferSize() { return 120 + Math.max(1, input == null ? 0 : input.length); }

    /** DFS referral FSCTLs are DFS operations. */
    @Override
    public boolean isDfsOperation() {
        return ctlCode == Smb2Ioctl.FSCTL_DFS_GET_REFERRALS || ctlCode == Smb2Ioctl.FSCTL_DFS_GET_REFERRALS_EX;
    }

    @Override
    public String toString() {
        return "IOCTL[" + Smb2Ioctl.name(ctlCode) + " in=" + (input == null ? 0 : input.length)
                + " maxOut=" + maxOutputResponse + "]";
    }
}
