package net.garnolia.client.auth.ntlm;

import net.garnolia.client.util.Buf;

/**
 * The NTLM NEGOTIATE message (MS-NLMP 2.2.1.1): the client's flags, no domain or workstation
 * name, and a Version when {@code NEGOTIATE_VERSION} is set. The encoding is the same on every
 * call, since the MIC is computed over the bytes that were sent.
 */
public final class NtlmNegotiateMessage {

    /** Header (32) and Version (8); the empty domain and workstation fields point here. */
    private static final int SIZE = 40;

    final int flags;

    public NtlmNegotiateMessage(int flags) {
        this.flags = flags;
    }

    public byte[] encode() {
        Buf b = new Buf(SIZE);
        b.writeBytes(NtlmFlags.SIGNATURE).writeInt(1).writeInt(flags);
        // Both name fields have length 0 and offset 40, which is the end of the message, just past
        // the Version.
        b.writeShort(0).writeShort(0).writeInt(SIZE); // DomainNameFields
        b.writeShort(0).writeShort(0).writeInt(SIZE); // WorkstationFields
        writeVersion(b, flags);
        return b.toBytes();
    }

    /**
     * The 8-byte Version structure (MS-NLMP 2.2.2.10): 10.0, build 0, NTLMSSP revision 15; zeros
     * when {@code NEGOTIATE_VERSION} is not set.
     */
    static void writeVersion(Buf b, int flags) {
        if (NtlmFlags.has(flags, NtlmFlags.NEGOTIATE_VERSION)) {
            // Major 10, minor 0, a two-byte build of 0, three reserved zero bytes, then the
            // revision byte 15.
            b.writeByte(10).writeByte(0).writeShort(0).writeZero(3).writeByte(15);
        } else {
            // The message stays 40 bytes either way, so the offsets written above stay valid.
            b.writeZero(8);
        }
    }

    @Override
    public String toString() {
        return "NtlmNegotiateMessage[flags=0x" + Integer.toHexString(flags) + "]";
    }
}
