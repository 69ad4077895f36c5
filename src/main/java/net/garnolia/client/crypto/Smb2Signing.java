package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.garnolia.client.smb2.Smb2Dialect;

/**
 * SMB2 message signing.
 *
 * <p>The 16-byte packet signature sits in the header at offset 48 of every signed message.
 * Dialects before SMB 3 compute {@code HMAC-SHA-256(key, msg)} (first 16 bytes); SMB3
 * computes {@code AES-CMAC(key, msg)}. In both cases the signature field is zeroed for the
 * computation, and the 'signed' flag (0x00000008) is set in the header before signing -- so
 * the flags field is included in the signed bytes.</p>
 *
 * <p>This class signs a complete message{@code [offset..offset+len)} that already contains
 * its 64-byte SMB2 header, i.e. the PDU at an offset within a larger buffer.</p>
 */
public final class Smb2Signing {

    private Smb2Signing() {}

    /**
     * Signs the message in place: sets the signed flag and writes the 16-byte signature.
     * {@code key} is the signing key.
     */
    public static void sign(Smb2Dialect dialect, byte[] key, byte[] msg, int off, int len) {
        checkRange(msg, off, len);
        if (key == null || key.length == 0) {
            throw new IllegalArgumentException("no signing key");
        }
        // Set the SIGNED flag (offset 16 within the header, bit 0x00000008).
        msg[off + 16] |= 8;
        // Compute over the message with the signature field zeroed.
        Arrays.fill(msg, off + 48, off + 48 + 16, (byte) 0);
        byte[] sig = mac(dialect, key, msg, off, len);
        System.arraycopy(sig, 0, msg, off + 48, 16);
    }

    /**
     * Verifies the signature of the message in place. Returns false on mismatch or an invalid
     * range. The signature field is restored before returning.
     */
    public static boolean verify(Smb2Dialect dialect, byte[] key, byte[] msg, int off, int len) {
        if (key == null || key.length == 0) {
            return false;
        }
        // Bad input returns false instead of throwing, so callers can treat it like a mismatch.
        // The 64-byte minimum makes sure the full header, including the signature field, is
        // present.
        if (msg == null || off < 0 || len < 64 || off + len > msg.length) {
            return false;
        }
        int sigStart = off + 48;
        byte[] received = Arrays.copyOfRange(msg, sigStart, sigStart + 16);
        // The field is zeroed to match how sign computed the value. The finally block puts the
        // received bytes back even if the MAC throws, which leaves msg unchanged.
        Arrays.fill(msg, sigStart, sigStart + 16, (byte) 0);
        byte[] expected;
        try {
            expected = mac(dialect, key, msg, off, len);
        } finally {
            System.arraycopy(received, 0, msg, sigStart, 16);
        }
        // A constant-time compare avoids leaking how many leading bytes matched.
        return Crypto.constantTimeEquals(received, 0, expected, 0, 16);
    }

    private static byte[] mac(Smb2Dialect dialect, byte[] key, byte[] msg, int off, int len) {
        // A null dialect falls through to HMAC-SHA-256, the pre-SMB3 scheme.
        if (dialect != null && dialect.isSmb3()) {
            return AesCmac.mac(key, msg, off, len);
        }
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(key, "HmacSHA256"));
            m.update(msg, off, len);
            // The 32-byte HMAC is truncated to the 16-byte signature field.
            return Arrays.copyOf(m.doFinal(), 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    private static void checkRange(byte[] msg, int off, int len) {
        if (msg == null) {
            throw new IllegalArgumentException("null pdu");
        }
        if (off < 0 || len < 64 || off + len > msg.length) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + msg.length);
        }
    }
}
