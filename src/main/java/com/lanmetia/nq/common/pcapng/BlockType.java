/*
 * Lists the pcapng block kinds this package can name, each paired with the 32-bit code written as
 * the first field of a block; the block classes call valueOf to get that code.
 */
package com.lanmetia.nq.common.pcapng;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

@Corporate
@Standalone
@Iot
@Lite
public enum BlockType
{
    RESERVED(0),
    INTERFACE_DESCRIPTION_BLOCK(1),
    PACKET_BLOCK(2),
    SIMPLE_PACKET_BLOCK(3),
    NAME_RESOLUTION_BLOCK(4),
    INTERFACE_STATISTICS_BLOCK(5),
    ENHANCED_PACKET_BLOCK(6),
    IRIG_TIMESTAMP_BLOCK(7),
    ARINC429_BLOCK(8),
    SYSTEMD_JOURNAL_EXPORT_BLOCK(9),
    DECRYPTION_SECRETS_BLOCK(10),
    MACHINE_INFO_BLOCK(513),
    PROCESS_INFO_BLOCK(514),
    CUSTOM_BLOCK_THAT_REWRITERS_CAN_COPY(0xBAD),
    SECTION_HEADER_BLOCK(0X0A0D0D0A);

    private final int blockTypeValue;

    BlockType(int blockTypeValue)
    {
        this.blockTypeValue = blockTypeValue;
    }

    /**
     * Returns the numeric code of the given constant, e.g. ENHANCED_PACKET_BLOCK gives 6; a null
     * argument throws when its field is read.
     */
    public static int valueOf(BlockType blockType)
    {
        for (BlockType bt : BlockType.values()) {
            if (bt.blockTypeValue == blockType.blockTypeValue)
                return blockType.blockTypeValue;
        }
        return 0;
    }
}
