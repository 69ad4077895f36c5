/*
 * Encodes and decodes the SET_INFO response, whose body holds nothing beyond the two-byte
 * StructureSize.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** MS-SMB2 2.2.40 SMB2 SET_INFO Response — a bare two-byte structure size. */
public final class Smb2SetInfoResponse extends Smb2Response {

    public static final int STRUCTURE_SIZE = 2;

    public Smb2SetInfoResponse() {
        super(Smb2Command.SET_INFO);
    }

    @Override
    public void decodeBody(Buf in) {
        // No fields follow StructureSize, so the size check is the whole decode.
        expectStructureSize(in, STRUCTURE_SIZE, "SET_INFO response");
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(STRUCTURE_SIZE);
    }

    @Override
    public String toString() {
        return "SET_INFO response";
    }
}
