package net.garnolia.client.auth.ntlm;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/** The NTLM CHALLENGE message (MS-NLMP 2.2.1.2) as the server sent it. */
public final class NtlmChallengeMessage {

    /** AV pair ids (MS-NLMP 2.2.2.1) this client looks at or adds. */
    static final int AV_EOL = 0;
    static final int AV_FLAGS = 6;
    static final int AV_TIMESTAMP = 7;
    static final int AV_TARGET_NAME = 9;

    /** The message as received; the MIC covers these exact bytes. */
    final byte[] raw;
    final int flags;
    final byte[] serverChallenge;
    final String targetName;
    /** The TargetInfo AV pairs, EOL included; empty when the server sent none. */
    final byte[] targetInfo;
    /** The MsvAvTimestamp FILETIME, or -1 when TargetInfo has none. */
    final long timestamp;

    private NtlmChallengeMessage(byte[] raw, int flags, byte[] serverChallenge, String targetName,
            byte[] targetInfo, long timestamp) {
        this.raw = raw;
        this.flags = flags;
        this.serverChallenge = serverChallenge;
        this.targetName = targetName;
        this.targetInfo = targetInfo;
        this.timestamp = timestamp;
    }

    /**
     * @throws Smb2DecodeException when the bytes are not a well-formed CHALLENGE message
     */
    public static NtlmChallengeMessage decode(byte[] token) {
        if (NtlmFlags.messageType(token) != 2) {
            throw new Smb2DecodeException("not an NTLM CHALLENGE message");
        }
        Buf b = new Buf(token);
        // Layout: TargetNameFields at 12, NegotiateFlags at 20, an 8-byte ServerChallenge at 24
        // and TargetInfoFields at 40, so TargetInfo needs at least 48 bytes.
        int flags = b.readIntAt(20);
        byte[] challenge = b.position(24).readBytes(8);
        byte[] name = field(b, 12);
        // The flags choose the encoding: UTF-16LE with NEGOTIATE_UNICODE, ASCII otherwise.
        String targetName = NtlmFlags.has(flags, NtlmFlags.NEGOTIATE_UNICODE)
                ? new Buf(name).readUnicode(name.length)
                : new String(name, java.nio.charset.StandardCharsets.US_ASCII);
        // TargetInfoFields exist only in messages long enough to hold them.
        byte[] info = b.limit() >= 48 ? field(b, 40) : new byte[0];
        long timestamp = -1;
        Buf av = new Buf(info);
        // Each pair starts with a 2-byte id and a 2-byte length. The loop ends at EOL or when
        // fewer than 4 bytes remain. A timestamp is taken only from an 8-byte value, and
        // readLongAt does not advance, so skip(len) steps over the value in every case.
        while (av.remaining() >= 4) {
            int id = av.readUShort();
            int len = av.readUShort();
            if (id == AV_EOL) {
                break;
            }
            if (id == AV_TIMESTAMP && len == 8) {
                timestamp = av.readLongAt(av.position());
            }
            av.skip(len);
        }
        // Cloned so later changes to the caller's array cannot alter the bytes the MIC is computed
        // over.
        return new NtlmChallengeMessage(token.clone(), flags, challenge, targetName, info, timestamp);
    }

    /** The bytes a {@code (Len, MaxLen, Offset)} field at {@code at} points to. */
    private static byte[] field(Buf b, int at) {
        // The field is Len (2 bytes), MaxLen (2 bytes, ignored) and a 4-byte Offset at at + 4.
        int len = b.readUShortAt(at);
        int offset = b.readIntAt(at + 4);
        // An empty field is accepted whatever its offset says.
        if (len == 0) {
            return new byte[0];
        }
        // The pointed range must lie wholly inside the message.
        if (offset < 0 || offset + len > b.limit()) {
            throw new Smb2DecodeException("NTLM CHALLENGE field at " + at + " points outside the "
                    + b.limit() + "-byte message");
        }
        return b.toBytes(offset, offset + len);
    }

    @Override
    public String toString() {
        return "NtlmChallengeMessage[flags=0x" + Integer.toHexString(flags) + " target=" + targetName
                + " targetInfo=" + targetInfo.length + " bytes" + (timestamp >= 0 ? " timestamp" : "") + "]";
    }
}
