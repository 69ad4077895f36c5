package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * MS-SMB2 2.2.41 SMB2 TRANSFORM_HEADER — the 52-byte frame that carries an SMB 3.x encrypted
 * message.
 *
 * <p>Layout, all fields little-endian:
 * <pre>
 *   Offset Size  Field
 *     0      4   ProtocolId            = 0xFD 'S' 'M' 'B'   (FD 53 4D 42) — the magic
 *     4     16   Signature             AEAD authentication tag
 *    20     16   Nonce                 12 meaningful bytes for GCM, 11 for CCM, rest zero
 *    36      4   OriginalMessageSize   size of the encrypted payload
 *    40      2   Reserved              must be zero
 *    42      2   Flags                 SMB2_TRANSFORM_HEADER_FLAG_ENCRYPTED = 0x0001
 *    44      8   SessionId             ties the frame to a session
 * </pre>
 *
 * <p>The {@linkplain #AAD_OFFSET AAD} for the AEAD is the 32 bytes from offset 20 to the end of the
 * frame — the Nonce through the SessionId. The Signature is excluded, and so is the encrypted
 * payload following the header.
 */
public final class Smb2TransformHeader {

    /** Total on-wire size of the transform header. */
    public static final int SIZE = 52;

    /** ProtocolId magic {@code FD 53 4D 42}. */
    public static final int PROTOCOL_ID = 0xFD534D42;

    /** Offset of the 16-byte Signature (AEAD tag). */
    public static final int SIGNATURE_OFFSET = 4;

    /** Offset where the AEAD associated-data region begins. */
    public static final int AAD_OFFSET = 20;

    /** Length of the associated-data region: Nonce through SessionId. */
    public static final int AAD_LENGTH = SIZE - AAD_OFFSET; // 32

    /** Nonce field width on the wire (often only partially used). */
    public static final int NONCE_FIELD_SIZE = 16;

    /** Meaningful Nonce length for AES-128-CCM. */
    public static final int CCM_NONCE_LENGTH = 11;

    /** Meaningful Nonce length for AES-128-GCM. */
    public static final int GCM_NONCE_LENGTH = 12;

    /** Flags value meaning "the message is encrypted". */
    public static final int FLAG_ENCRYPTED = 0x0001;

    /**
     * Signature uses the 16-byte field width too, the same size as the AEAD tag.
     */
    public byte[] signature = new byte[NONCE_FIELD_SIZE];
    public byte[] nonce = new byte[NONCE_FIELD_SIZE];
    /** Size of the encrypted payload that follows this header. */
    public int originalMessageSize;
    public int flags = FLAG_ENCRYPTED;
    public long sessionId;

    /** Appends the 52-byte header to {@code out}. */
    public void encode(Buf out) {
        // The magic is written byte by byte so its order on the wire is FD 'S' 'M' 'B' regardless
        // of the buffer's integer byte order.
        out.writeByte(0xFD).writeByte('S').writeByte('M').writeByte('B');
        out.writeBytes(signature, 0, NONCE_FIELD_SIZE);
        out.writeBytes(nonce, 0, NONCE_FIELD_SIZE);
        out.writeInt(originalMessageSize);
        out.writeShort(0); // Reserved
        out.writeShort(flags);
        out.writeLong(sessionId);
    }

    /**
     * Parses a transform header from the first {@link #SIZE} bytes of {@code in}.
     *
     * @throws Smb2DecodeException when the magic does not match {@code FD 53 4D 42}
     */
    public static Smb2TransformHeader decode(Buf in) {
        // The magic is compared byte by byte before anything else is read, so non-transformed
        // input fails before any field is parsed.
        int p0 = in.readUByte();
        int p1 = in.readUByte();
        int p2 = in.readUByte();
        int p3 = in.readUByte();
        if (p0 != 0xFD || p1 != 0x53 || p2 != 0x4D || p3 != 0x42) {
            throw new Smb2DecodeException(String.format(
                    "not an SMB2 TRANSFORM_HEADER: %02X %02X %02X %02X", p0, p1, p2, p3));
        }
        Smb2TransformHeader h = new Smb2TransformHeader();
        h.signature = in.readBytes(NONCE_FIELD_SIZE);
        h.nonce = in.readBytes(NONCE_FIELD_SIZE);
        // Read as a signed int, so a size of 2^31 or more comes out negative.
        h.originalMessageSize = in.readInt();
        in.skip(2); // Reserved
        h.flags = in.readUShort();
        h.sessionId = in.readLong();
        return h;
    }

    /** True when the first four bytes carry the transform-header magic {@code FD 53 4D 42}. */
    public static boolean isTransformed(byte[] deviceFrame) {
        // Anything shorter than four bytes is reported as not transformed instead of failing on
        // the index.
        return deviceFrame.length >= 4
                && (deviceFrame[0] & 0xFF) == 0xFD
                && deviceFrame[1] == 'S'
                && deviceFrame[2] == 'M'
                && deviceFrame[3] == 'B';
    }
}
