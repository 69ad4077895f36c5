package net.garnolia.client.crypto;

/**
 * SMB 3.x cipher identifiers and their implementations.
 */
public final class Smb3Ciphers {

    public static final int AES_128_CCM = 0x0001;
    public static final int AES_128_GCM = 0x0002;
    public static final int AES_256_CCM = 0x0003;
    public static final int AES_256_GCM = 0x0004;

    private Smb3Ciphers() {}

    /** An unkeyed cipher instance for a negotiated cipher id, or null if unsupported. */
    public static AeadCipher forId(int cipherId) {
        // Ids 3 and 4 select 32-byte (AES-256) keys; the rest select 16-byte keys.
        return switch (cipherId) {
            case AES_128_CCM -> new AesCcm(16);
            case AES_128_GCM -> new AesGcm(16);
            case AES_256_CCM -> new AesCcm(32);
            case AES_256_GCM -> new AesGcm(32);
            default -> null;
        };
    }

    public static String name(int cipherId) {
        return switch (cipherId) {
            case AES_128_CCM -> "AES-128-CCM";
            case AES_128_GCM -> "AES-128-GCM";
            case AES_256_CCM -> "AES-256-CCM";
            case AES_256_GCM -> "AES-256-GCM";
            // Zero is named "none" here but has no entry in forId, which returns null for it.
            case 0 -> "none";
            default -> String.format("unknown(0x%04X)", cipherId);
        };
    }

    /** Preferred cipher order: GCM first, then CCM. */
    public static int[] preferred() {
        // A new array is returned on each call, so callers may reorder it freely.
        return new int[] { AES_128_GCM, AES_256_GCM, AES_128_CCM, AES_256_CCM };
    }
}
