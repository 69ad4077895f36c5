/*
 * Builds and parses the TREE_CONNECT request, whose only variable part is the share path in
 * UTF-16LE. encodeBody writes the 8-byte fixed part, patches PathOffset to where the path starts
 * and appends the path bytes. decodeBody reads the offset and length and decodes the path from
 * that offset.
 */
package net.garnolia.client.smb2;

import java.nio.charset.StandardCharsets;

import net.garnolia.client.util.Buf;

/** MS-SMB2 2.2.9 SMB2 TREE_CONNECT Request. */
public final class Smb2TreeConnectRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 9;

    public int flags;
    /** UNC path, e.g. {@code \\server\share} or {@code \\server\IPC$}. */
    public String path;

    public Smb2TreeConnectRequest() {
        super(Smb2Command.TREE_CONNECT);
    }

    public Smb2TreeConnectRequest(String path) {
        this();
        this.path = path;
    }

    @Override
    public void encodeBody(Buf b) {
        if (path == null || path.isEmpty()) {
            throw new IllegalStateException("TREE_CONNECT requires a share path");
        }
        // PathLength is in bytes, not characters: \\srv\share is 11 chars, so it is written as 22
        // bytes.
        byte[] pathBytes = path.getBytes(StandardCharsets.UTF_16LE);
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(flags);
        int offAt = b.position();
        b.writeShort(0); // PathOffset, back-patched
        b.writeShort(pathBytes.length);
        // Back-patch the offset: the path follows the fixed part directly.
        b.writeShortAt(offAt, b.position());
        b.writeBytes(pathBytes);
    }

    @Override
    public void decodeBody(Buf in) {
        expectStructureSize(in, STRUCTURE_SIZE, "TREE_CONNECT request");
        flags = in.readUShort();
        int off = in.readUShort();
        int len = in.readUShort();
        // An empty path is refused on decode, just as encodeBody refuses a null or empty one.
        if (len <= 0) {
            throw new Smb2DecodeException("TREE_CONNECT request carries no share path");
        }
        // Both values are unsigned 16-bit, so off + len cannot overflow an int. Offsets inside the
        // 64-byte header are refused.
        if (off < Smb2Header.SIZE || off + len > in.limit()) {
            throw new Smb2DecodeException("TREE_CONNECT request path at offset " + off + " length " + len
                    + " lies outside the " + in.limit() + "-byte PDU");
        }
        in.position(off);
        path = in.readUnicode(len);
    }

    /**
     * 2 * length() equals the UTF-16LE byte count, since each Java char encodes to exactly two
     * bytes.
     */
    @Override
    public int suggestedBufferSize() {
        // Header plus structure size plus the UTF-16 path plus 8 spare bytes.
        return Math.max(256, (64 + STRUCTURE_SIZE)
                + 2 * (path == null ? 0 : path.length()) + 8);
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2TreeConnectResponse();
    }
}
