package net.garnolia.client.smb1;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * SMB1 message signing. The signature is the first 8 bytes of an MD5 over the session key
 * followed by the message, hashed with the header's 8-byte SecuritySignature field (offset 14)
 * holding the message's 32-bit sequence number and four zero bytes. Those 8 bytes are what goes
 * into the SecuritySignature field. Signing also sets the security-signature bit (0x0004) in
 * Flags2.
 */
public final class Smb1Signing {

    private Smb1Signing() {}

    /**
     * Set the security-signature flag in Flags2, then compute the signature over the first
     * {@code length} bytes and write it into the SecuritySignature field, in place.
     */
    public static void sign(final byte[] message, final int length, final byte[] sessionKey,
                            final long sequence) {
        // The flag has to be in place before hashing, like everything else the peer will see.
        final int flags2 = (message[10] & 0xff)
                         | ((message[10 + 1] & 0xff) << 8)
                         | 0x0004;
        message[10] = (byte) flags2;
        message[10 + 1] = (byte) (flags2 >>> 8);

        // mac writes the sequence into offset 14..21, then the first 8 digest bytes replace it.
        // This is why the flag must be set before this call.
        final byte[] digest = mac(message, length, sessionKey, sequence);
        System.arraycopy(digest, 0, message, 14, 8);
    }

    /**
     * Verify a signed message in place: the received 8 bytes are kept, the field is overwritten
     * with the sequence number for hashing, and the received bytes are put back so the caller
     * still sees the message as the peer sent it. {@code true} iff the signatures match; a message
     * shorter than the 32-byte header fails.
     */
    public static boolean verify(final byte[] message, final int length, final byte[] sessionKey,
                                 final long sequence) {
        // The SecuritySignature field (14..21) lies inside the header, so a shorter message has
        // nothing to check.
        if (length < 32) return false;
        final byte[] received = new byte[8];
        // The received signature has to be saved first, because mac overwrites those bytes.
        System.arraycopy(message, 14, received, 0, 8);
        try {
            final byte[] digest = mac(message, length, sessionKey, sequence);
            // Only the first 8 of the 16 MD5 bytes are compared, matching the 8 bytes that were
            // sent.
            return MessageDigest.isEqual(received, Arrays.copyOf(digest, 8));
        } finally {
            // This runs even if mac throws, so the message is always handed back unchanged.
            System.arraycopy(received, 0, message, 14, 8);
        }
    }

    /**
     * MD5(session key ‖ first {@code length} bytes of the message), after writing the sequence
     * number and four zero bytes into the SecuritySignature field. The field is left modified.
     */
    static byte[] mac(final byte[] message, final int length, final byte[] sessionKey,
                      final long sequence) {
        final int s = 14;
        // Only the low 32 bits of sequence go in, little-endian. For example, 0x1_00000002 writes
        // 02 00 00 00, then four zero bytes.
        message[s] = (byte) sequence;
        message[s + 1] = (byte) (sequence >>> 8);
        message[s + 2] = (byte) (sequence >>> 16);
        message[s + 3] = (byte) (sequence >>> 24);
        message[s + 4] = 0;
        message[s + 5] = 0;
        message[s + 6] = 0;
        message[s + 7] = 0;
        try {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The key is hashed ahead of the message, and its full length is used.
            md5.update(sessionKey);
            md5.update(message, 0, length);
            return md5.digest();
        } catch (final NoSuchAlgorithmException e) {
            // MD5 is in the mandatory JCA algorithm set; a provider without it is broken.
            throw new IllegalStateException("MD5 is a mandatory JCA algorithm and is missing", e);
        }
    }
}
