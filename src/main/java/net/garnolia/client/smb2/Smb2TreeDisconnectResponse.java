/*
 * Encodes and decodes the TREE_DISCONNECT response, whose 4-byte body is StructureSize plus two
 * reserved bytes.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** MS-SMB2 2.2.12 SMB2 TREE_DISCONNECT Response. */
public final class Smb2TreeDisconnectResponse extends Smb2Response {

    public static final int STRUCTURE_SIZE = 4;

    public Smb2TreeDisconnectResponse() {
        super(Smb2Command.TREE_DISCONNECT);
    }

    @Override
    public void decodeBody(Buf in) {
        expectStructureSize(in, STRUCTURE_SIZE, "TREE_DISCONNECT response");
        // The reserved bytes are skipped without being checked, so non-zero values pass.
        in.skip(2); // Reserved
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(0); // Reserved
    }
}
