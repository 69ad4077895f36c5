/*
 * Encodes and decodes the TREE_DISCONNECT request, a 4-byte body of StructureSize and two reserved
 * bytes, with no fields to carry.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** MS-SMB2 2.2.11 SMB2 TREE_DISCONNECT Request. */
public final class Smb2TreeDisconnectRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 4;

    public Smb2TreeDisconnectRequest() {
        super(Smb2Command.TREE_DISCONNECT);
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(0); // Reserved
    }

    @Override
    public void decodeBody(Buf in) {
        expectStructureSize(in, STRUCTURE_SIZE, "TREE_DISCONNECT request");
        // The reserved bytes are skipped without being checked, so non-zero values are accepted.
        in.skip(2); // Reserved
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2TreeDisconnectResponse();
    }
}
