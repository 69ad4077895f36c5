package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.crypto.Md4;
import net.garnolia.client.crypto.Rc4;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.FileTimes;

/**
 * The NTLMv2 response (MS-NLMP 3.3.2) and the AUTHENTICATE message that carries it
 * (MS-NLMP 2.2.1.3, 3.1.5.1.2).
 */
public final class NtlmV2 {

    /** Header (64), Version (8) and MIC (16); the payload follows. */
    private static final int AUTHENTICATE_HEADER = 88;
    /**
     * The MIC follows the 64-byte header and the 8-byte Version, so it covers bytes 72 to 87.
     */
    private static final int MIC_OFFSET = 72;
    /** MsvAvFlags bit: the AUTHENTICATE message carries a MIC. */
    private static final int AV_FLAG_MIC = 0x2;

    private NtlmV2() {
    }

    /** Who logs on, and how. */
    public static final class Parameters {
        final String domain;
        final String user;
        /** MD4 of the UTF-16LE password; null for an anonymous logon. */
        final byte[] ntHash;
        public final boolean anonymous;
        /** The workstation name sent in the AUTHENTICATE message. */
        public String workstation = "";
        /** Whether to send a MIC (and so set the MIC bit of MsvAvFlags) when the server sent a timestamp. */
        public boolean sendMic;
        /** When not null, sent as MsvAvTargetName. */
        public String servicePrincipalName;

        public Parameters(String domain, String user, char[] password) {
            this(domain, user, ntHash(password));
        }

        public Parameters(String domain, String user, byte[] ntHash) {
            this(domain, user, ntHash.clone(), false);
        }

        private Parameters(String domain, String user, byte[] ntHash, boolean anonymous) {
            this.domain = domain == null ? "" : domain;
            this.user = user == null ? "" : user;
            this.ntHash = ntHash;
            this.anonymous = anonymous;
        }

        /** The null session: empty user, no response, no key. */
        public static Parameters anonymous() {
            return new Parameters("", "", null, true);
        }

        private static byte[] ntHash(char[] password) {
            String pw = password == null ? "" : new String(password);
            // A null password is hashed as the empty string.
            return Md4.hash(pw.getBytes(StandardCharsets.UTF_16LE));
        }
    }

    /** What {@link #authenticate} produced. */
    public static final class Result {
        /** The key the connection signs and encrypts with. */
        public final byte[] exportedSessionKey;
        public final AuthenticateMessage message;
        /** The encoded AUTHENTICATE message. */
        public final byte[] token;

        Result(byte[] exportedSessionKey, AuthenticateMessage message, byte[] token) {
            this.exportedSessionKey = exportedSessionKey;
            this.message = message;
            this.token = token;
        }
    }

    /** The fields of the AUTHENTICATE message that are worth a log line. */
    public static final class AuthenticateMessage {
        public final int flags;
        final String domain;
        final String user;
        final String workstation;
        final int ntResponseLength;
        final boolean mic;

        AuthenticateMessage(int flags, String domain, String user, String workstation, int ntResponseLength,
                boolean mic) {
            this.flags = flags;
            this.domain = domain;
            this.user = user;
            this.workstation = workstation;
            this.ntResponseLength = ntResponseLength;
            this.mic = mic;
        }

        @Override
        public String toString() {
            return "NtlmAuthenticateMessage[flags=0x" + Integer.toHexString(flags) + " domain=" + domain
                    + " user=" + user + " workstation=" + workstation + " ntResponse=" + ntResponseLength
                    + " bytes" + (mic ? " mic" : "") + "]";
        }
    }

    /**
     * Answers {@code challenge} to {@code negotiate} for the account in {@code p}.
     *
     * @throws RuntimeException when the response cannot be computed
     */
    public static Result authenticate(NtlmNegotiateMessage negotiate, NtlmChallengeMessage challenge,
            Parameters p) {
        // Only flags both sides offered are kept; the message and the key choice below follow this
        // result.
        int flags = negotiate.flags & challenge.flags;
        byte[] lmResponse;
        byte[] ntResponse;
        byte[] sessionBaseKey;
        boolean mic = false;
        if (p.anonymous) {
            // An anonymous logon sends a one-byte LM response and no NT response, and clearing
            // KEY_EXCH means no encrypted session key is sent.
            flags = (flags | NtlmFlags.NEGOTIATE_ANONYMOUS) & ~NtlmFlags.NEGOTIATE_KEY_EXCH;
            lmResponse = new byte[1];
            ntResponse = new byte[0];
            sessionBaseKey = new byte[16];
        } else {
            byte[] key = responseKeyNt(p.user, p.domain, p.ntHash);
            byte[] clientChallenge = Crypto.random(8);
            // A negative timestamp means the challenge carried none; the client then uses its own
            // clock.
            boolean serverTime = challenge.timestamp >= 0;
            long time = serverTime ? challenge.timestamp : FileTimes.toFileTime(System.currentTimeMillis());
            // A MIC is sent only when the server supplied a timestamp, and the MsvAvFlags bit
            // follows the same choice.
            mic = p.sendMic && serverTime;
            byte[] temp = temp(time, clientChallenge, clientTargetInfo(challenge.targetInfo, mic,
                    p.servicePrincipalName));
            byte[] ntProofStr = ntProofStr(key, challenge.serverChallenge, temp);
            ntResponse = concat(ntProofStr, temp);
            // With a server timestamp the LMv2 response is replaced by zeros (MS-NLMP 3.1.5.1.2).
            lmResponse = serverTime ? new byte[24]
                    : concat(Crypto.hmacMd5(key, challenge.serverChallenge, clientChallenge), clientChallenge);
            // SessionBaseKey is HMAC-MD5 of the response key over NTProofStr alone, not over the
            // whole blob.
            sessionBaseKey = Crypto.hmacMd5(key, ntProofStr);
        }

        byte[] exportedSessionKey;
        byte[] encryptedRandomSessionKey;
        if (NtlmFlags.has(flags, NtlmFlags.NEGOTIATE_KEY_EXCH)) {
            exportedSessionKey = Crypto.random(16);
            // The random exported key is sent RC4-encrypted under the base key; without KEY_EXCH
            // the base key itself is exported.
            encryptedRandomSessionKey = Rc4.crypt(sessionBaseKey, exportedSessionKey);
        } else {
            exportedSessionKey = sessionBaseKey;
            encryptedRandomSessionKey = new byte[0];
        }

        String workstation = p.workstation == null ? "" : p.workstation;
        byte[] domain = text(p.domain, flags);
        byte[] user = text(p.user, flags);
        byte[] host = text(workstation, flags);

        Buf b = new Buf(AUTHENTICATE_HEADER + lmResponse.length + ntResponse.length + domain.length
                + user.length + host.length + encryptedRandomSessionKey.length);
        b.writeBytes(NtlmFlags.SIGNATURE).writeInt(3);
        // Payload offsets start after the fixed 88 bytes and grow by each field's length in this
        // order, so the write loop below must keep the same order.
        int payload = AUTHENTICATE_HEADER;
        for (byte[] f : new byte[][] {lmResponse, ntResponse, domain, user, host, encryptedRandomSessionKey}) {
            b.writeShort(f.length).writeShort(f.length).writeInt(payload);
            payload += f.length;
        }
        b.writeInt(flags);
        NtlmNegotiateMessage.writeVersion(b, flags);
        // The zeros are part of the MIC input: the HMAC is computed over the token while this slot
        // is still empty.
        b.writeZero(16); // MIC, filled in below
        for (byte[] f : new byte[][] {lmResponse, ntResponse, domain, user, host, encryptedRandomSessionKey}) {
            b.writeBytes(f);
        }
        byte[] token = b.toBytes();
        if (mic) {
            // Covers NEGOTIATE, CHALLENGE and AUTHENTICATE as sent, so negotiate.encode() must
            // reproduce the exact bytes that went out.
            byte[] value = Crypto.hmacMd5(exportedSessionKey, negotiate.encode(), challenge.raw, token);
            System.arraycopy(value, 0, token, MIC_OFFSET, 16);
        }
        AuthenticateMessage message = new AuthenticateMessage(flags, p.domain, p.user, workstation,
                ntResponse.length, mic);
        return new Result(exportedSessionKey, message, token);
    }

    /** NTOWFv2: HMAC_MD5(NT hash, UTF-16LE(upper-case user + domain)). */
    static byte[] responseKeyNt(String user, String domain, byte[] ntHash) {
        // Only the user name is upper-cased and the domain is kept as given; Locale.ROOT avoids
        // locale-specific case rules.
        return Crypto.hmacMd5(ntHash, (user.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));
    }

    /** The client blob: 01 01 Z(6) time clientChallenge Z(4) AV pairs Z(4). */
    static byte[] temp(long fileTime, byte[] clientChallenge, byte[] avPairs) {
        // The fixed part is 2 + 6 + 8 + 8 + 4 = 28 bytes; the 4 trailing zeros bring the addition
        // to 32.
        return new Buf(32 + avPairs.length).writeByte(1).writeByte(1).writeZero(6).writeLong(fileTime)
                .writeBytes(clientChallenge).writeZero(4).writeBytes(avPairs).writeZero(4).toBytes();
    }

    static byte[] ntProofStr(byte[] responseKeyNt, byte[] serverChallenge, byte[] temp) {
        return Crypto.hmacMd5(responseKeyNt, serverChallenge, temp);
    }

    /**
     * The server's AV pairs as the client returns them: MsvAvFlags gets the MIC bit when a MIC is
     * sent, and MsvAvTargetName is added when a service principal name is given.
     */
    private static byte[] clientTargetInfo(byte[] serverInfo, boolean mic, String spn) {
        Buf in = new Buf(serverInfo);
        Buf out = new Buf(serverInfo.length + 64);
        int avFlags = mic ? AV_FLAG_MIC : 0;
        // Stops at MsvAvEOL or when fewer than four bytes remain for a header; a length longer
        // than what is left makes readBytes throw.
        while (in.remaining() >= 4) {
            int id = in.readUShort();
            int len = in.readUShort();
            if (id == NtlmChallengeMessage.AV_EOL) {
                break;
            }
            byte[] value = in.readBytes(len);
            if (id == NtlmChallengeMessage.AV_FLAGS && len == 4) {
                // The server's MsvAvFlags are merged into the client's bits and written once,
                // after the other pairs.
                avFlags |= new Buf(value).readInt();
            } else if (id != NtlmChallengeMessage.AV_TARGET_NAME || spn == null || spn.isEmpty()) {
                out.writeShort(id).writeShort(len).writeBytes(value);
            }
        }
        if (avFlags != 0) {
            out.writeShort(NtlmChallengeMessage.AV_FLAGS).writeShort(4).writeInt(avFlags);
        }
        if (spn != null && !spn.isEmpty()) {
            byte[] name = spn.getBytes(StandardCharsets.UTF_16LE);
            out.writeShort(NtlmChallengeMessage.AV_TARGET_NAME).writeShort(name.length).writeBytes(name);
        }
        return out.writeShort(NtlmChallengeMessage.AV_EOL).writeShort(0).toBytes();
    }

    private static byte[] text(String s, int flags) {
        // Without NEGOTIATE_UNICODE the names are sent as US-ASCII, and characters outside it
        // become '?'.
        return s.getBytes(NtlmFlags.has(flags, NtlmFlags.NEGOTIATE_UNICODE)
                ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
