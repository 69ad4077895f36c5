package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** MS-SMB2 2.2.6 SMB2 SESSION_SETUP Response. */
public final class Smb2SessionSetupResponse extends Smb2Response {

    public static final int STRUCTURE_SIZE = 9;

    public int sessionFlags;
    public int securityBufferOffset;
    public int securityBufferLength;
    public byte[] securityBuffer = new byte[0];

    public Smb2SessionSetupResponse() {
        super(Smb2Command.SESSION_SETUP);
    }

    @Override
    public void decodeBody(Buf in) {
        expectStructureSize(in, STRUCTURE_SIZE, "SESSION_SETUP response");
        sessionFlags = in.readUShort();
        securityBufferOffset = in.readUShort();
        securityBufferLength = in.readUShort();
        // Reset first so a body without a buffer does not keep a blob from an earlier decode.
        securityBuffer = new byte[0];
        if (securityBufferLength > 0) {
            // A bogus offset/length past the PDU must fail the setup rather than read out of range.
            if (securityBufferOffset < 64 || (long) securityBufferOffset + securityBufferLength > in.limit()) {
                throw new Smb2DecodeException("SESSION_SETUP security buffer at offset "
                        + securityBufferOffset + " length " + securityBufferLength
                        + " lies outside the " + in.limit() + "-byte PDU");
            }
            in.position(securityBufferOffset);
            securityBuffer = in.readBytes(securityBufferLength);
        }
    }

    @Override
    public void encodeBody(Buf b) {
        byte[] blob = securityBuffer != null ? securityBuffer : new byte[0];
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(sessionFlags);
        int offAt = b.position();
        b.writeShort(0); // SecurityBufferOffset, back-patched
        b.writeShort(blob.length);
        // The offset is recorded in the fields as well, so they match what is encoded.
        securityBufferOffset = b.position();
        securityBufferLength = blob.length;
        b.writeShortAt(offAt, securityBufferOffset);
        b.writeBytes(blob);
    }

    @Override
    public int suggestedBufferSize() {
        return Math.max(512, (64 + STRUCTURE_SIZE) + (securityBuffer == null
                ? 0 : securityBuffer.length) + 8);
    }

    @Override
    public boolean decodesOnStatus(int status) {
        // Multi-legged auth answers with STATUS_MORE_PROCESSING_REQUIRED, and that reply carries
        // the security buffer the next leg must consume.
        return status == NtStatus.MORE_PROCESSING_REQUIRED;
    }

    /** Session was established as a guest. */
    public boolean isGuest() {
        return (sessionFlags & Smb2Const.SESSION_FLAG_IS_GUEST) != 0;
    }

    /** Session was established as an anonymous (null) session. */
    public boolean isNull() {
        return (sessionFlags & Smb2Const.SESSION_FLAG_IS_NULL) != 0;
    }

    /** Server requires SMB3 encryption on this session ({@code SMB2_SESSION_FLAG_ENCRYPT_DATA}). */
    public boolean encryptData() {
        return (sessionFlags & Smb2Const.SESSION_FLAG_ENCRYPT_DATA) != 0;
    }

    /** True if this is a final reply; false when the server returned {@code MORE_PROCESSING_REQUIRED}. */
    public boolean isFinal() {
        // Any status other than MORE_PROCESSING_REQUIRED counts as final, failures included.
        return status() != NtStatus.MORE_PROCESSING_REQUIRED;
    }
}
