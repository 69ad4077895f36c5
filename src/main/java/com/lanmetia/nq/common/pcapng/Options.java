/*
 * Collects options in insertion order and serialises them as a pcapng option stream that always
 * ends with a 4-byte end-of-options marker. Enhanced packet and interface description blocks build
 * an instance, add options and embed its toBytes() output.
 */
package com.lanmetia.nq.common.pcapng;

import com.lanmetia.nq.common.GrowingBufferWriter;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.util.ArrayList;
import java.util.List;

@Corporate
@Standalone
@Iot
@Lite
public class Options
{
    public static final short  OPT_ENDOFOPT     = 0x0000;
    public static final short  OPT_COMMENT      = 0x0001;

    public static final int MAX_PADDING_BYTES = 3;

    private static final int INITIAL_CAPACITY = 256;

    private final List<Option> optionList = new ArrayList<>();

    public byte[] toBytes()
    {
        // An empty list still yields a valid stream that holds only the end marker.
        if (this.optionList.isEmpty()) {
            Option endOption = new Option(OPT_ENDOFOPT, null, (short)4);
            {
                return endOption.toBytes();
            }
        }

        GrowingBufferWriter bw = new GrowingBufferWriter(INITIAL_CAPACITY, false);

        for (Option o : this.optionList) {

            bw.writeBytes(o.toBytes());

            // Keeps each following option on a 4-byte boundary; Option output is already aligned,
            // so this normally adds nothing.
            int padding = bw.getOffset() % 4;
            if (padding != 0) {
                padding = 4 - padding;
                for (int i = 0; i < padding; i++) {
                    bw.writeByte((byte) 0);
                }
            }
        }

        // The null value gives code 0 and length 0, i.e. four zero bytes.
        Option endOption = new Option(OPT_ENDOFOPT, null, (short)4);

        bw.writeBytes(endOption.toBytes());

        int len = bw.getOffset();

        byte[] realBytes = new byte[len];

        System.arraycopy(bw.getDest(), 0, realBytes, 0, len);

        return realBytes;
    }

    /**
     * Duplicates are kept and each is serialised.
     */
    public void add(Option option)
    {
        this.optionList.add(option);
    }
}
