package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * Common behaviour of every SMB2 message body.  An SMB2 PDU is the
 * {@link Smb2Header} followed by a command-specific body.
 *
 * <p>{@link #raw} holds a message's exact bytes, header included, as
 * they arrived.
 */
public abstract class Smb2Message {

    /** The PDU header. */
    public final Smb2Header header;
    /**
     * The exact bytes of a parsed message, header included, and
     * {@code null} for a message built locally.
     */
    public byte[] raw;

    protected Smb2Message(Smb2Header header) {
        this.header = header;
    }

    /**
     * Reads and checks the fixed two-byte {@code StructureSize} every
     * SMB2 body opens with.  A mismatch means the body has a different
     * shape, so it is rejected rather than decoded against the wrong
     * layout.
     *
     * @param buf the body, positioned at its start
     * @param fixed the size the command promises
     * @param what the command's name, for the diagnostic
     */
    protected static void expectStructureSize(Buf buf, int fixed, String what) {
        // Reading StructureSize advances the buffer by two bytes whether or not the check passes.
        int size = buf.readUShort();
        if (size != fixed) {
            throw new Smb2DecodeException(
                what + ": expected StructureSize " + fixed + " but got " + size);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + this.header;
    }
}
