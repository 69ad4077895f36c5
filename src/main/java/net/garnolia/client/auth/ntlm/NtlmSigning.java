package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.crypto.Rc4;
import net.garnolia.client.util.Buf;

/**
 * NTLM message signatures with extended session security (MS-NLMP 3.4.4.2), keyed from the
 * ExportedSessionKey in one direction. SPNEGO uses them for its mechListMIC, which is the first
 * (sequence number 0) message signed in each direction.
 */
public final class NtlmSigning {

    private static final String CLIENT_SIGN = "session key to client-to-server signing key magic constant\0";
    private static final String SERVER_SIGN = "session key to server-to-client signing key magic constant\0";
    private static final String CLIENT_SEAL = "session key to client-to-server sealing key magic constant\0";
    private static final String SERVER_SEAL = "session key to server-to-client sealing key magic constant\0";

    private final int flags;
    private final byte[] signKey;
    private final Rc4 seal;

    /**
     * @param clientToServer true for the keys the client signs with, false for the keys that
     *                       check what the server signed
     */
    public NtlmSigning(int flags, byte[] exportedSessionKey, boolean clientToServer) {
        this.flags = flags;
        // MD5 of the whole key followed by the direction's constant, including its trailing NUL;
        // the string must stay byte-exact.
        this.signKey = Crypto.md5(exportedSessionKey, ascii(clientToServer ? CLIENT_SIGN : SERVER_SIGN));
        // One RC4 stream serves the object's whole lifetime, so every sign() call with key
        // exchange advances it.
        this.seal = new Rc4(Crypto.md5(sealKeyBase(flags, exportedSessionKey),
                ascii(clientToServer ? CLIENT_SEAL : SERVER_SEAL)));
    }

    /** The mechListMIC over {@code mechList}: the client's signature with sequence number 0. */
    public static byte[] mechListMic(int flags, byte[] exportedSessionKey, byte[] mechList) {
        // A fresh object starts the RC4 stream at its beginning, which the first signature in a
        // direction needs.
        return new NtlmSigning(flags, exportedSessionKey, true).sign(0, mechList, 0, mechList.length);
    }

    /** Whether {@code mic} is the signature with sequence number 0 over the given bytes. */
    public boolean verify(byte[] data, int off, int len, byte[] mic) {
        // With key exchange each call advances the RC4 state, so only the first call on an
        // instance can match a sequence-0 signature.
        return Crypto.constantTimeEquals(sign(0, data, off, len), mic);
    }

    /** Version 1, the first 8 bytes of the HMAC (sealed when keys are exchanged), the sequence number. */
    private byte[] sign(int seq, byte[] data, int off, int len) {
        byte[] seqBytes = new Buf(4).writeInt(seq).toBytes();
        byte[] checksum = Arrays.copyOf(
                Crypto.hmacMd5(signKey, seqBytes, Arrays.copyOfRange(data, off, off + len)), 8);
        if (NtlmFlags.has(flags, NtlmFlags.NEGOTIATE_KEY_EXCH)) {
            checksum = seal.update(checksum);
        }
        // Sixteen bytes: version 1 (4), checksum (8), sequence number (4).
        return new Buf(16).writeInt(1).writeBytes(checksum).writeBytes(seqBytes).toBytes();
    }

    /** The part of the key the sealing key is made from: all of it with 128-bit, else 7 or 5 bytes. */
    private static byte[] sealKeyBase(int flags, byte[] key) {
        if (NtlmFlags.has(flags, NtlmFlags.NEGOTIATE_128)) {
            return key;
        }
        return Arrays.copyOf(key, NtlmFlags.has(flags, NtlmFlags.NEGOTIATE_56) ? 7 : 5);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
