/*
 * Encodes and decodes the fixed 16-byte TREE_CONNECT response: share type, share flags,
 * capabilities and maximal access. Helper predicates test the type value and single flag bits.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** MS-SMB2 2.2.10 SMB2 TREE_CONNECT Response. */
public final class Smb2TreeConnectResponse extends Smb2Response {

    public static final int STRUCTURE_SIZE = 16;

    /**
     * One byte on the wire; isDisk, isPipe and isPrint compare it with 1, 2 and 3.
     */
    public int shareType;
    public int shareFlags;
    public int capabilities;
    public int maximalAccess;

    public Smb2TreeConnectResponse() {
        super(Smb2Command.TREE_CONNECT);
    }

    @Override
    public void decodeBody(Buf in) {
        expectStructureSize(in, STRUCTURE_SIZE, "TREE_CONNECT response");
        shareType = in.readUByte();
        in.skip(1); // Reserved
        shareFlags = in.readInt();
        capabilities = in.readInt();
        maximalAccess = in.readInt();
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(STRUCTURE_SIZE);
        b.writeByte(shareType);
        b.writeByte(0); // Reserved
        b.writeInt(shareFlags);
        b.writeInt(capabilities);
        b.writeInt(maximalAccess);
    }

    public boolean isDisk() {
        return shareType == 0x01;
    }

    public boolean isPipe() {
        return shareType == 0x02;
    }

    public boolean isPrint() {
        return shareType == 0x03;
    }

    /** Share is part of a DFS namespace. */
    public boolean isDfs() {
        // True if either of the two low shareFlags bits is set or capabilities bit 0x8 is set. For
        // example, shareFlags 0x2 with capabilities 0 gives true.
        return (shareFlags & 0x3) != 0 || (capabilities & 0x8) != 0;
    }

    /** Share requires SMB3 encrypted access. */
    public boolean encryptData() {
        // Tests only bit 0x8000 of shareFlags; capabilities play no part.
        return (shareFlags & 0x8000) != 0;
    }

    public boolean isContinuouslyAvailable() {
        return (capabilities & 0x10) != 0;
    }
}
