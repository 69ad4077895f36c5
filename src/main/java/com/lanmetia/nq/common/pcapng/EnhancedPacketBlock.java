/*
 * Serialises one captured packet as a pcapng enhanced packet block with an optional comment. The
 * constructor sets the fixed fields, and comment() may attach a CommentOption. toBytes() writes
 * the header, the packet bytes, zero padding, the option stream and the trailing length.
 * toBufferWriter() wraps that same array with the offset at its end, so callers can continue
 * writing after it.
 */
package com.lanmetia.nq.common.pcapng;

import com.lanmetia.nq.common.BufferWriter;
import com.lanmetia.nq.common.GrowingBufferWriter;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

@Corporate
@Standalone
@Iot
@Lite
public class EnhancedPacketBlock
{
    /**
     * 4 bytes each for type, total length, interface id, captured length and original length, plus
     * 8 bytes of timestamp.
     */
    static private final int BLOCK_HEADER_BYTES = 28;
    static private final int BLOCK_TRAILER_BYTES = 4;

    BlockType blockType = BlockType.ENHANCED_PACKET_BLOCK;
    int interfaceId;
    long timestamp;
    int capturedLength;
    int originalLength;
    byte[] data;
    CommentOption commentOption;

    public EnhancedPacketBlock(int interfaceId, long timestamp, int capturedLength, int originalLength, byte[] data)
    {
        this.interfaceId = interfaceId;
        this.timestamp = timestamp;
        this.capturedLength = capturedLength;
        this.originalLength = originalLength;
        this.data = data;
    }

    public void comment(String comment)
    {
        this.commentOption = new CommentOption(comment);
    }

    public BufferWriter toBufferWriter()
    {
        byte[] localdata = toBytes();
        BufferWriter bw = new BufferWriter(localdata, 0, false);
        bw.setOffset(localdata.length);
        return bw;
    }

    public byte[] toBytes()
    {
        // The initial size covers header, packet, up to 3 padding bytes and trailer; the writer
        // has to grow when comment options are added.
        GrowingBufferWriter bw = new GrowingBufferWriter(BLOCK_HEADER_BYTES + capturedLength + 3 + BLOCK_TRAILER_BYTES, false);

        bw.writeInt4(BlockType.valueOf(blockType));

        // The total length is not known until the options are written, so this spot is filled in
        // at the end.
        int blockTotalLengthPtr = bw.getOffset();
        bw.skip(4);

        // Interface id as passed to the constructor.
        bw.writeInt4(interfaceId);
        int t1 = (int) ((timestamp >> 0)  & 0xffffffffL);
        int t2 = (int) ((timestamp >> 32) & 0xffffffffL);
        // The high 32 bits are written before the low 32 bits.
        bw.writeInt4(t2);
        bw.writeInt4(t1);
        bw.writeInt4(capturedLength);
        bw.writeInt4(originalLength);
        bw.writeBytes(data, capturedLength);

        int len = bw.getOffset();

        // Aligns to 4 bytes: with capturedLength 61 the offset is 89, and 89 % 4 = 1, so 3 zero
        // bytes bring it to 92.
        int padding = len % 4;
        if (padding != 0) {
            padding = 4 - padding;
            for (int i = 0; i < padding; i++) {
                bw.writeByte((byte) 0);
            }
        }

        if (null != commentOption) {
            Options options = new Options();
            options.add(commentOption);
            bw.writeBytes(options.toBytes());
        }

        len = bw.getOffset();

        // The total length counts the 4-byte trailer and is written twice, after the options and
        // again at offset 4.
        len += BLOCK_TRAILER_BYTES;
        bw.writeInt4(len);

        bw.setOffset(blockTotalLengthPtr);
        bw.writeInt4(len);

        // Trims the result to len, because the growing buffer may be larger than what was written.
        byte[] realBytes = new byte[len];

        System.arraycopy(bw.getDest(), 0, realBytes, 0, len);

        return realBytes;
    }
}
