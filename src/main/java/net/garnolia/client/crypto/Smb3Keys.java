package net.garnolia.client.crypto;

import net.garnolia.client.smb2.Smb2Dialect;

/**
 * SMB 3.x signing / encryption / application key derivation.
 *
 * <p>SMB 3.0/3.0.2 use the KDF with fixed labels and contexts; SMB 3.1.1 uses per-key labels
 * ("SMBSigningKey", "SMBC2SCipherKey", ...) with the pre-auth hash as context. Dialects before
 * SMB 3 have no KDF -- all four keys are null.</p>
 *
 * <p>The encryption (C2S) and decryption (S2C) keys differ only in their labels/contexts, so
 * one derivation routine with per-direction labels/contexts serves both.</p>
 */
public final class Smb3Keys {

    // SMB 3.0 / 3.0.2: label-based derivation
    private static final byte[] L_SIGN_30    = Kdf.label("SMB2AESCMAC");
    private static final byte[] C_SIGN_30    = Kdf.label("SmbSign");
    private static final byte[] L_CIPHER_30  = Kdf.label("SMB2AESCCM");
    /**
     * The trailing space in "ServerIn " is deliberate and part of the context bytes. Both contexts
     * are 9 characters.
     */
    private static final byte[] C_C2S_30     = Kdf.label("ServerIn ");     // client->server
    private static final byte[] C_S2C_30     = Kdf.label("ServerOut");     // server->client
    private static final byte[] L_APP_30     = Kdf.label("SMB2APP");
    private static final byte[] C_APP_30     = Kdf.label("SmbRpc");

    // SMB 3.1.1: label per key; the pre-auth hash is the context
    private static final byte[] L_SIGN_311   = Kdf.label("SMBSigningKey");
    private static final byte[] L_C2S_311    = Kdf.label("SMBC2SCipherKey");
    private static final byte[] L_S2C_311    = Kdf.label("SMBS2CCipherKey");
    private static final byte[] L_APP_311    = Kdf.label("SMBAppKey");

    public final byte[] signingKey;
    public final byte[] encryptionKey;     // client->server (C2S)
    public final byte[] decryptionKey;     // server->client (S2C)
    public final byte[] applicationKey;

    private Smb3Keys(byte[] signingKey, byte[] encryptionKey, byte[] decryptionKey, byte[] applicationKey) {
        this.signingKey = signingKey;
        this.encryptionKey = encryptionKey;
        this.decryptionKey = decryptionKey;
        this.applicationKey = applicationKey;
    }

    /**
     * Derives the four keys for the negotiated dialect/cipher.
     *
     * @param sessionKey   the (channel) session key
     * @param exportedKey  the base for 256-bit cipher keys (may be null or empty; then
     *                     {@code sessionKey} is used)
     * @param preauthHash  the SMB 3.1.1 pre-auth integrity hash (may be null for 3.0.x)
     * @param cipherId     the negotiated SMB3 cipher (decides 128 vs 256-bit key length)
     */
    public static Smb3Keys derive(Smb2Dialect dialect, byte[] sessionKey, byte[] exportedKey,
                                  byte[] preauthHash, int cipherId) {
        if (dialect == null) {
            throw new IllegalArgumentException("null dialect");
        }
        // The session key is checked before the dialect test, so even a pre-SMB3 dialect throws
        // when the key is null or empty.
        if (sessionKey == null || sessionKey.length == 0) {
            throw new IllegalArgumentException("session key is required to derive SMB3 keys");
        }
        if (!dialect.isSmb3()) {
            // Before SMB 3: no derived keys
            return new Smb3Keys(null, null, null, null);
        }
        boolean v31 = dialect.atLeast(Smb2Dialect.SMB_3_1_1);
        // The 3.1.1 contexts are the pre-auth hash, so without it every 3.1.1 key would be derived
        // from nothing.
        if (v31 && (preauthHash == null || preauthHash.length == 0)) {
            throw new IllegalArgumentException("SMB 3.1.1 key derivation needs the pre-auth hash");
        }

        // Cipher keys: 256-bit ciphers derive from exportedKey when given; otherwise from the session key.
        boolean aes256 = (cipherId == Smb3Ciphers.AES_256_CCM) || (cipherId == Smb3Ciphers.AES_256_GCM);
        int keyLen = aes256 ? 32 : 16;
        // Only the cipher keys switch to exportedKey. Signing and application keys always come
        // from sessionKey and stay 16 bytes.
        byte[] cipherBase = (aes256 && exportedKey != null && exportedKey.length > 0)
                ? exportedKey : sessionKey;

        byte[] signing, enc, dec, app;
        if (v31) {
            signing = Kdf.derive(sessionKey, L_SIGN_311, preauthHash, 16);
            enc     = Kdf.derive(cipherBase, L_C2S_311, preauthHash, keyLen);
            dec     = Kdf.derive(cipherBase, L_S2C_311, preauthHash, keyLen);
            app     = Kdf.derive(sessionKey, L_APP_311, preauthHash, 16);
        } else {
            signing = Kdf.derive(sessionKey, L_SIGN_30, C_SIGN_30, 16);
            // In 3.0 the two directions share one label and differ only in context: ServerIn for
            // client to server, ServerOut for server to client.
            enc     = Kdf.derive(cipherBase, L_CIPHER_30, C_C2S_30, keyLen);
            dec     = Kdf.derive(cipherBase, L_CIPHER_30, C_S2C_30, keyLen);
            app     = Kdf.derive(sessionKey, L_APP_30, C_APP_30, 16);
        }
        return new Smb3Keys(signing, enc, dec, app);
    }
}
