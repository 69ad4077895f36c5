/*
 * Checks the NTLMv2 chain against the published MS-NLMP example. The MD4 hash of the UTF-16LE
 * password feeds the response key. That key and the server challenge sign the client blob. An
 * HMAC-MD5 of the resulting proof under the same key gives the session base key.
 */
package net.garnolia.client.auth.ntlm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.crypto.Md4;

/** MS-NLMP 4.2.4: the NTLMv2 example. */
class NtlmV2Test {
    private static final HexFormat HEX = HexFormat.of();

    @Test
    void msNlmpNtlmV2Vector() {
        // NTLM hashes the password as UTF-16LE, not as ASCII or UTF-8, so the charset here is part
        // of the expected value.
        byte[] ntHash = Md4.hash("Password".getBytes(StandardCharsets.UTF_16LE));
        byte[] key = NtlmV2.responseKeyNt("User", "Domain", ntHash);
        assertArrayEquals(HEX.parseHex("0c868a403bfd7a93a3001ef22ef02e3f"), key);

        byte[] avPairs = HEX.parseHex("02000c0044006f006d00610069006e00"
                + "01000c005300650072007600650072000000" + "0000");
        // The blob is built from 0, the example's client challenge of eight 0xaa bytes, and the AV
        // pairs above.
        byte[] temp = NtlmV2.temp(0, HEX.parseHex("aaaaaaaaaaaaaaaa"), avPairs);
        // The server challenge comes second; the proof is an HMAC-MD5 under the response key.
        byte[] ntProofStr = NtlmV2.ntProofStr(key, HEX.parseHex("0123456789abcdef"), temp);
        assertArrayEquals(HEX.parseHex("68cd0ab851e51c96aabc927bebef6a1c"), ntProofStr);
        // Only the key and the proof feed this step: an HMAC-MD5 of the proof under the response
        // key.
        assertArrayEquals(HEX.parseHex("8de40ccadbc14a82f15cb0ad0de95ca3"), Crypto.hmacMd5(key, ntProofStr));
    }
}
