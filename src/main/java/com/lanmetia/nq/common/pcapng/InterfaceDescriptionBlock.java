/*
 * Builds a pcapng interface description block whose option stream always starts with a
 * timestamp-resolution option set to microseconds. add() appends further options, such as
 * addresses, before toBytes() is called. toBytes() writes the fixed fields, then the options from
 * Options, then back-patches the total length; toBufferWriter() wraps the result with its offset
 * at the end.
 */
package com.lanmetia.nq.common.pcapng;

import com.lanmetia.nq.common.BufferWriter;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

@Corporate
@Standalone
@Iot
@Lite
public class InterfaceDescriptionBlock
{
    /**
     * Option codes accepted by add(); the code does not check the value passed against them.
     */
    public static final short IF_IPV4ADDR       = 4;
    public static final short IF_IPV6ADDR       = 5;
    public static final short IF_TSRESOL        = 9;

    private static final byte TSRESOL_MICROSECONDS  = 6; // Right side of radix point = microseconds

    BlockType blockType = BlockType.INTERFACE_DESCRIPTION_BLOCK;
    short linkType = 1;
    Options options = new Options();

    public InterfaceDescriptionBlock()
    {
        this.options.add(new Option(IF_TSRESOL, new byte[] {TSRESOL_MICROSECONDS}, (short)1));
    }

    /**
     * expectedSize becomes the option length: Option zero-pads a shorter value and truncates a
     * longer one.
     */
    public void add(short type, byte[] inetAddress, short expectedSize)
    {
        Option o = new Option(type, inetAddress, expectedSize);
        this.options.add(o);
    }

    public BufferWriter toBufferWriter()
    {
        byte[] data = toBytes();
        BufferWriter bw = new BufferWriter(data, 0, false);
        bw.setOffset(data.length);
        return bw;
    }

    public byte[] toBytes()
    {
        byte[] optionStream = options.toBytes();
        // Fixed header and trailer room plus option stream
        byte[] buf = new byte[(4 * 16) + optionStream.length];

        BufferWriter bw = new BufferWriter(buf, 0, false);

        bw.writeInt4(BlockType.valueOf(blockType));

        // coming back later...
        int blockTotalLengthPtr = bw.getOffset();
        bw.skip(4);

        bw.writeInt2(this.linkType);
        bw.writeInt2(0);// reserved

        bw.writeInt4(0); // snapLen

        // Write the Option Stream
        bw.writeBytes(optionStream);

        // With only the default option, the stream is 8 bytes of tsresol (5 padded to 8) plus a
        // 4-byte end marker, giving 16 + 12 + 4 = 32.
        int len = bw.getOffset();
        len += 4;
        bw.writeInt4(len);// fence post

        // Return and write in the real length
        bw.setOffset(blockTotalLengthPtr);
        bw.writeInt4(len);

        // Get new optimal length byte array
        bw.setOffset(len);
        byte[] realBytes = new byte[len];

        System.arraycopy(bw.getDest(), 0, realBytes, 0, len);

        return realBytes;
    }
}
