package net.garnolia.client.smb2;

import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;

/**
 * One SMB2_NEGOTIATE_CONTEXT entry of a NEGOTIATE request/response
 * ([MS-SMB2] 2.2.3.1).  Contexts are 3.1.1-only: appended to the
 * Negotiate exchange for pre-authentication integrity, cipher
 * negotiation and transport capabilities.
 *
 * <p>This class models one entry - wire type plus opaque data - and the
 * list codec including 8-byte alignment between entries.  The typed
 * factories build the three contexts a client actually sends, and the
 * static parsers read the negotiated result out of a response.
 */
public final class Smb2NegotiateContext {

    /** 2-byte type + 2-byte data length + 4 reserved before the data. */
    public static final int HEADER_SIZE = 8;

    /** Entries in a list are padded to a multiple of this. */
    public static final int ALIGNMENT = 8;

    /** The salt length clients normally offer. */
    public static final int DEFAULT_SALT_LENGTH = 32;

    public int type;
    /**
     * The constructor replaces null with an empty array, so size() and encodeList can read the
     * length without a check.
     */
    public byte[] data; // never null

    public Smb2NegotiateContext(int type, byte[] data) {
        this.type = type;
        this.data = (data == null) ? new byte[0] : data;
    }

    /**
     * The pre-authentication integrity context: a single hash algorithm
     * (SHA-512) and the salt.
     *
     * @param salt normally {@link #DEFAULT_SALT_LENGTH} random bytes
     */
    public static Smb2NegotiateContext preauthIntegrity(byte[] salt) {
        byte[] s = (salt == null) ? new byte[0] : salt;
        Buf b = new Buf(6 + s.length);
        b.writeShort(1); // HashAlgorithmCount
        b.writeShort(s.length); // SaltLength
        // Only one algorithm is offered, so HashAlgorithmCount is 1 and the salt follows the
        // single entry: 6 + salt length bytes in all.
        b.writeShort(1); // HashAlgorithms[0]: SHA-512
        b.writeBytes(s);
        return new Smb2NegotiateContext(1, b.toBytes());
    }

    /**
     * The encryption-cipher context: the ciphers the peer may choose
     * from, most preferred first.
     */
    public static Smb2NegotiateContext encryption(int[] ciphers) {
        int[] c = (ciphers == null) ? new int[0] : ciphers;
        Buf b = new Buf(2 + 2 * c.length);
        b.writeShort(c.length); // CipherCount
        for (int cipher : c) {
            b.writeShort(cipher);
        }
        return new Smb2NegotiateContext(2, b.toBytes());
    }

    /**
     * The transport-capabilities context.
     *
     * @param flags the capability flags word
     */
    public static Smb2NegotiateContext transportCapabilities(int flags) {
        Buf b = new Buf(4);
        b.writeInt(flags);
        return new Smb2NegotiateContext(6, b.toBytes());
    }

    /**
     * Reads the TRANSPORT_CAPABILITIES response context back into its
     * flags word, or 0 if the data is missing or too short.
     */
    public static int transportFlags(byte[] data) {
        if (data == null || data.length < 4) {
            return 0;
        }
        return new Buf(data).readInt();
    }

    /** Reads the hash algorithm out of a PREAUTH response context, or 0. */
    public static int parseHashAlgorithm(byte[] data) {
        if (data == null || data.length < 6) {
            return 0;
        }
        Buf b = new Buf(data);
        int count = b.readUShort();
        b.readUShort(); // SaltLength
        // The response's first hash algorithm sits after Count and SaltLength, at byte 4.
        return (count < 1) ? 0 : b.readUShort();
    }

    /** Reads the chosen cipher out of an ENCRYPTION response context, or 0. */
    public static int parseCipherId(byte[] data) {
        if (data == null || data.length < 4) {
            return 0;
        }
        Buf b = new Buf(data);
        int count = b.readUShort();
        return (count < 1) ? 0 : b.readUShort();
    }

    /** Encodes contexts back-to-back, aligning each to 8 bytes after the first. */
    public static void encodeList(Buf buf, List<Smb2NegotiateContext> contexts) {
        for (int i = 0; i < contexts.size(); i++) {
            if (i > 0) {
                // Padding goes only between entries; the first entry's alignment is the caller's
                // job, and the last entry gets no trailing pad.
                buf.align(ALIGNMENT);
            }
            Smb2NegotiateContext c = contexts.get(i);
            buf.writeShort(c.type);
            buf.writeShort(c.data.length); // DataLength
            buf.writeInt(0); // Reserved
            buf.writeBytes(c.data);
        }
    }

    /**
     * Decodes {@code count} contexts, skipping the alignment padding
     * between them.  Each entry is bounds-checked against what the PDU
     * actually holds before it is taken.
     */
    public static List<Smb2NegotiateContext> decodeList(Buf buf, int count) {
        List<Smb2NegotiateContext> out = new ArrayList<>(Math.max(0, count));
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                // At position 70 this gives (8 − 6) % 8 = 2 bytes; the outer % 8 makes it 0 when
                // the position is already aligned.
                int pad = (ALIGNMENT - (buf.position() % ALIGNMENT)) % ALIGNMENT;
                if (pad > buf.remaining()) {
                    throw new Smb2DecodeException("negotiate context list truncated in padding"
                        + " before entry " + i + " of " + count);
                }
                buf.skip(pad);
            }
            if (buf.remaining() < HEADER_SIZE) {
                throw new Smb2DecodeException("negotiate context " + i + " of " + count
                    + " is truncated: only " + buf.remaining() + " bytes remain");
            }
            int type = buf.readUShort();
            int len = buf.readUShort();
            buf.skip(4); // Reserved
            // The length is an unsigned 16-bit value, so only an overrun is possible, never a
            // negative length.
            if (len > buf.remaining()) {
                throw new Smb2DecodeException("negotiate context " + typeName(type) + " claims "
                    + len + " bytes but only " + buf.remaining() + " remain");
            }
            out.add(new Smb2NegotiateContext(type, buf.readBytes(len)));
        }
        return out;
    }

    /** Encoded size including its header, before any inter-entry padding. */
    public int size() {
        return HEADER_SIZE + this.data.length;
    }

    /** This entry's hash algorithm, for a pre-auth context. */
    public int hashAlgorithm() {
        return parseHashAlgorithm(this.data);
    }

    /** This entry's chosen cipher, for an encryption context. */
    public int cipherId() {
        return parseCipherId(this.data);
    }

    public static String typeName(int type) {
        switch (type) {
            case 1: return "PREAUTH_INTEGRITY_CAPABILITIES";
            case 2: return "ENCRYPTION_CAPABILITIES";
            case 3: return "COMPRESSION_CAPABILITIES";
            case 5: return "NETNAME_NEGOTIATE_CONTEXT_ID";
            case 6: return "TRANSPORT_CAPABILITIES";
            case 7: return "RDMA_TRANSFORM_CAPABILITIES";
            case 8: return "SIGNING_CAPABILITIES";
            default: return String.format("CONTEXT(0x%04X)", type);
        }
    }

    @Override
    public String toString() {
        return typeName(this.type) + "[" + data.length + " bytes: " + Hex.encode(this.data) + "]";
    }
}
