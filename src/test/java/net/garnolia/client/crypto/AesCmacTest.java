/*
 * Checks AesCmac against the four RFC 4493 example messages under one AES-128 key.
 */
package net.garnolia.client.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.HexFormat;
import org.junit.jupiter.api.Test;

/** RFC 4493 section 4 known-answer vectors. */
class AesCmacTest {
    private static final HexFormat HEX = HexFormat.of();
    private static final byte[] KEY = HEX.parseHex("2b7e151628aed2a6abf7158809cf4f3c");
    private static final byte[] MSG = HEX.parseHex(
            "6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51"
            + "30c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710");

    @Test
    void rfc4493Vectors() {
        // The empty message has no complete final block, so it takes the padded path.
        assertArrayEquals(HEX.parseHex("bb1d6929e95937287fa37d129b756746"), AesCmac.mac(KEY, new byte[0]));
        // Exactly one full block, where the last block is complete and no padding is added.
        assertArrayEquals(HEX.parseHex("070a16b46b4d4144f79bdd9dd04a287c"), AesCmac.mac(KEY, MSG, 0, 16));
        // Forty bytes end in a partial block of 8, which is padded before the MAC.
        assertArrayEquals(HEX.parseHex("dfa66747de9ae63030ca32611497c827"), AesCmac.mac(KEY, MSG, 0, 40));
        // All 64 bytes: four complete blocks.
        assertArrayEquals(HEX.parseHex("51f0bebf7e3b9d92fc49741779363cfe"), AesCmac.mac(KEY, MSG));
    }
}
