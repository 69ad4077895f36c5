/*
 * Builds the fixed 28-byte pcapng section header block with no options. The block opens a capture
 * section, and toBytes() writes the fields shown above, then back-patches the total length.
 */
package com.lanmetia.nq.common.pcapng;

import com.lanmetia.nq.common.BufferWriter;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/*
 *
 * PcapNG Section Header Block
 *
 *
                        1                   2                   3
    0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
   +---------------------------------------------------------------+
 0 |                   Block Type = 0x0A0D0D0A                     |
   +---------------------------------------------------------------+
 4 |                      Block Total Length                       |
   +---------------------------------------------------------------+
 8 |                      Byte-Order Magic                         |
   +---------------------------------------------------------------+
12 |          Major Version        |         Minor Version         |
   +---------------------------------------------------------------+
16 |                                                               |
   |                          Section Length                       |
   |                                                               |
   +---------------------------------------------------------------+
24 /                                                               /
   /                      Options (variable)                       /
   /                                                               /
   +---------------------------------------------------------------+
   |                      Block Total Length                       |
   +---------------------------------------------------------------+
 */

@Corporate
@Standalone
@Iot
@Lite
public class SectionHeaderBlock
{
    BlockType blockType = BlockType.SECTION_HEADER_BLOCK;
    /**
     * Readers detect the file's byte order from how these four bytes appear.
     */
    long magic = 0x1A2B3C4DL;
    int majorVersion = 1;
    int minorVersion = 0;

    public SectionHeaderBlock()
    {
    }

    public byte[] toBytes()
    {
        // 64 bytes leaves room to spare for the 28 bytes the block uses.
        byte[] buf = new byte[4 * 16];

        BufferWriter bw = new BufferWriter(buf, 0, false);

        bw.writeInt4(BlockType.valueOf(blockType));

        // coming back later...
        int blockTotalLengthPtr = bw.getOffset();
        // Placeholder for the total length, filled in once the trailer offset is known.
        bw.skip(4);

        bw.writeInt4((int) this.magic);
        bw.writeInt2(this.majorVersion);
        bw.writeInt2(this.minorVersion);
        // section length unspecified
        bw.writeLong(0xffffffff_ffffffffL);

        // The fields end at offset 24, and the 4-byte trailer makes the total 28, written both at
        // the end and at offset 4.
        int len = bw.getOffset();
        len += 4;
        bw.writeInt4(len);// fence post

        // Return and write in the real length
        bw.setOffset(blockTotalLengthPtr);
        bw.writeInt4(len);

        // Trims the 64-byte buffer to the 28 bytes actually written.
        byte[] realBytes = new byte[len];

        System.arraycopy(bw.getDest(), 0, realBytes, 0, len);

        return realBytes;
    }
}
