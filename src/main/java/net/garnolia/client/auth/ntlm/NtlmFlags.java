package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;

/** NTLM negotiate flags (MS-NLMP 2.2.2.5) and the message header every NTLM token starts with. */
public final class NtlmFlags {

    public static final int NEGOTIATE_UNICODE = 0x00000001;
    public static final int NEGOTIATE_SIGN = 0x00000010;
    public static final int NEGOTIATE_ANONYMOUS = 0x00000800;
    public static final int NEGOTIATE_EXTENDED_SESSIONSECURITY = 0x00080000;
    public static final int NEGOTIATE_VERSION = 0x02000000;
    public static final int NEGOTIATE_128 = 0x20000000;
    public static final int NEGOTIATE_KEY_EXCH = 0x40000000;
    /**
     * This value is negative as an int; has() compares masked bits, so the sign does not matter.
     */
    public static final int NEGOTIATE_56 = 0x80000000;

    /** {@code "NTLMSSP\0"}, the first eight bytes of every NTLM message. */
    static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);

    private NtlmFlags() {
    }

    /**
     * The MessageType of an NTLM token (1 NEGOTIATE, 2 CHALLENGE, 3 AUTHENTICATE), or -1 when the
     * bytes do not start with an NTLMSSP header.
     */
    public static int messageType(byte[] token) {
        // Twelve bytes is the eight-byte signature plus the four-byte MessageType; null or
        // anything shorter gives -1 instead of throwing.
        if (token == null || token.length < 12) {
            return -1;
        }
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (token[i] != SIGNATURE[i]) {
                return -1;
            }
        }
        // MessageType is little-endian, so bytes 01 00 00 00 read as 1.
        return (token[8] & 0xFF) | (token[9] & 0xFF) << 8 | (token[10] & 0xFF) << 16 | (token[11] & 0xFF) << 24;
    }

    /** Whether every bit of {@code flag} is set in {@code flags}. */
    static boolean has(int flags, int flag) {
        return (flags & flag) == flag;
    }
}
