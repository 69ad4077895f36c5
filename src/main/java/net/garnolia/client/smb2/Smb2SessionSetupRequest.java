/*
 * Builds and parses the SESSION_SETUP request body. encodeBody writes the fixed fields, leaves a
 * zero placeholder for the security-buffer offset, then patches in the position where the blob
 * starts and appends the blob. decodeBody reads the same fields back and copies the blob from the
 * offset it names. The blob is the only variable-length part, so suggestedBufferSize grows with
 * it.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * MS-SMB2 2.2.5 SMB2 SESSION_SETUP Request.
 *
 * <p>The {@link #securityBuffer} holds a whole NTLM message or a SPNEGO/GSS token.
 */
public final class Smb2SessionSetupRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 25;

    public int flags;
    public int securityMode = Smb2Const.SIGNING_ENABLED;
    public int capabilities;
    public int channel;
    public long previousSessionId;
    /**
     * The constructors and decodeBody never leave this null, but encodeBody and
     * suggestedBufferSize still treat null as an empty blob.
     */
    public byte[] securityBuffer = new byte[0];

    public Smb2SessionSetupRequest() {
        super(Smb2Command.SESSION_SETUP);
    }

    public Smb2SessionSetupRequest(byte[] securityBuffer, int securityMode, int capabilities) {
        this();
        this.securityBuffer = securityBuffer != null ? securityBuffer : new byte[0];
        this.securityMode = securityMode;
        this.capabilities = capabilities;
    }

    @Override
    public void encodeBody(Buf b) {
        byte[] blob = securityBuffer != null ? securityBuffer : new byte[0];
        b.writeShort(STRUCTURE_SIZE);
        b.writeByte(flags);
        b.writeByte(securityMode);
        b.writeInt(capabilities);
        b.writeInt(channel);
        int offAt = b.position();
        b.writeShort(0); // SecurityBufferOffset, back-patched
        b.writeShort(blob.length);
        // The fixed part after the header is 24 bytes, so with the 64-byte header written first
        // the offset patched in below is 88. StructureSize 25 counts one byte of the blob.
        b.writeLong(previousSessionId);
        // Back-patch the offset: the buffer follows the fixed part directly.
        b.writeShortAt(offAt, b.position());
        b.writeBytes(blob);
    }

    @Override
    public void decodeBody(Buf in) {
        expectStructureSize(in, STRUCTURE_SIZE, "SESSION_SETUP request");
        flags = in.readUByte();
        securityMode = in.readUByte();
        capabilities = in.readInt();
        channel = in.readInt();
        int bufOff = in.readUShort();
        int bufLen = in.readUShort();
        previousSessionId = in.readLong();
        securityBuffer = new byte[0];
        // A zero length leaves the blob empty and never looks at the offset.
        if (bufLen > 0) {
            // Reject an offset/length past the end of the PDU before reading.
            if (bufOff < 64 || (long) bufOff + bufLen > in.limit()) {
                throw new Smb2DecodeException("SESSION_SETUP request security buffer at offset " + bufOff
                        + " length " + bufLen + " lies outside the " + in.limit() + "-byte PDU");
            }
            // bufOff counts from the start of the PDU, header included, which is why values below
            // 64 were refused.
            in.position(bufOff);
            securityBuffer = in.readBytes(bufLen);
        }
    }

    /**
     * For a 2,000-byte token this gives 64 + 25 + 2000 + 8 = 2097; smaller tokens fall back to
     * 512.
     */
    @Override
    public int suggestedBufferSize() {
        // Header plus structure size plus the blob plus 8 spare bytes.
        return Math.max(512, (64 + STRUCTURE_SIZE) + (securityBuffer == null
                ? 0 : securityBuffer.length) + 8);
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2SessionSetupResponse();
    }
}
