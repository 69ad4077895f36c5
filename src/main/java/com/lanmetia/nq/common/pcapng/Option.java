/*
 * Encodes one pcapng option as a 2-byte code, a 2-byte length and the value padded with zeros to a
 * 4-byte boundary. Options and the block classes build these and concatenate their toBytes()
 * output.
 */
package com.lanmetia.nq.common.pcapng;

import com.lanmetia.nq.common.GrowingBufferWriter;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

@Corporate
@Standalone
@Iot
@Lite
public class Option
{
    private static final int OPTION_HEADER_BYTES = 4;

    short optionType;
    short optionLength;
    byte[] optionValue;

    /**
     * Copies the value into an array of exactly expectedSize bytes, zero-filling or truncating it;
     * with a null value the length stays 0 and expectedSize is ignored, which keeps the
     * end-of-options marker at 4 bytes.
     */
    public Option(short optionType, byte[] optionValue, short expectedSize)
    {
        this.optionType = optionType;
        if (null != optionValue) {
            this.optionLength = expectedSize;
            this.optionValue = new byte[expectedSize];
            System.arraycopy(optionValue, 0, this.optionValue, 0, Math.min(optionValue.length, expectedSize));
        }
    }

    /**
     * This is the unpadded length, not the size toBytes() returns.
     */
    public int getOptionValueLength()
    {
        return optionLength;
    }

    public byte[] toBytes()
    {
        GrowingBufferWriter bw = new GrowingBufferWriter(OPTION_HEADER_BYTES + optionLength + 3, false);

        bw.writeInt2(optionType);// Option ID corresponds alias Option Code

        // The length field holds the unpadded size; readers recover the padding from it.
        bw.writeInt2(optionLength);

        if (null != optionValue) {
            bw.writeBytes(optionValue);

            // May need padding
            int padding = bw.getOffset() % 4;
            if (padding != 0) {
                padding = 4 - padding;
                for (int i = 0; i < padding; i++) {
                    bw.writeByte((byte) 0);
                }
            }
        }

        int len = bw.getOffset();
        byte[] realBytes = new byte[len];

        System.arraycopy(bw.getDest(), 0, realBytes, 0, len);

        return realBytes;
    }

}
