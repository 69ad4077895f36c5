/*
 * Decodes a Kerberos TicketFlags value, encoded as a DER BIT STRING, into one boolean per
 * TicketFlag constant, numbering bits from the most significant bit of the first content byte.
 */
package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.BufferReader;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.util.Arrays;

@Corporate
@Standalone
@Iot
@Lite
public class KrbTicketFlags {

    /**
     * The constant's ordinal is its index in the array getTicketFlags returns, while bitPosition
     * is its bit number in the BIT STRING, one more than the ordinal noted beside each constant.
     */
    public enum TicketFlag {
        FORWARDABLE(1, "forwardable"), // 0
        FORWARDED(2, "forwarded"), // 1
        PROXIABLE(3, "proxiable"), // 2
        PROXY(4, "proxy"), // 3
        MAY_POSTDATE(5, "may-postdate"), // 4
        POSTDATED(6, "postdated"), // 5
        INVALID(7, "invalid"), // 6
        RENEWABLE(8, "renewable"), // 7
        INITIAL(9, "initial"), // 8
        PRE_AUTH(10, "pre-auth"), // 9
        HW_AUTH(11, "hw-auth"), // 10
        TRANSIT_POLICY_CHECKED(12, "transit-policy-checked"), // 11
        OK_AS_DELEGATE(13, "ok-as-delegate"), // 12
        ANONYMOUS(14, "anonymous"); // 13

        private final int bitPosition;
        private final String displayName;

        TicketFlag(final int bitPosition, final String displayName) {
            this.bitPosition = bitPosition;
            this.displayName = displayName;
        }

        public int getBitPosition() {
            return this.bitPosition;
        }

        public String getDisplayName() {
            return this.displayName;
        }
    }

    /*
     * TicketFlags ::= KerberosFlags
     */
    public static boolean[] getTicketFlags(BufferReader flagsBuffer) throws NqException {
        // Reads the tag and length at the buffer's current offset, requires tag 3, the BIT STRING
        // tag, and leaves the buffer just past the value so the caller can keep parsing.
        TraceLog.get().enter("flagsBuffer size: " + flagsBuffer.getSrc().length, 2000);
        int[] taglen = Asn1.asn1ParseTag(flagsBuffer);
        if ((taglen[0] & 0xff) != 3) throw new NqException(Asn1.wrongTagErrorMsg(3, taglen[0]), -28);
        int flagsNumOfBytes = taglen[1];
        if (flagsNumOfBytes < 1)
            throw new NqException("Invalid BIT STRING; there should be at least one unused bit", -28);
        int flagsStartOffset = flagsBuffer.getOffset();
        // the first byte of a BIT STRING holds the number of unused bits
        int unusedBits = flagsBuffer.getSrc()[flagsStartOffset] & 0xff;
        // Only zero unused bits is accepted, so the flags must fill whole bytes.
        if (unusedBits != 0) throw new NqException("Invalid BIT STRING; the first byte should be an unused byte (0)", -28);
        flagsBuffer.skip(taglen[1]);
        // The copy starts one byte in to leave out the unused-bits byte.
        byte[] ticketFlagsBits = Arrays.copyOfRange(flagsBuffer.getSrc(), flagsStartOffset+1, flagsBuffer.getOffset());
        TicketFlag[] allFlags = TicketFlag.values();
        boolean[] flags = new boolean[allFlags.length];
        // Example: FORWARDABLE at bit 1 gives byteIndex 0 and shift 6, so a first flag byte of
        // 0x40 sets it; ANONYMOUS at bit 14 reads bit 1 of the second byte.
        for (int i = 0; i < allFlags.length; i++) { // bit 0 is the most significant bit of the first byte
            int bit = allFlags[i].getBitPosition();
            int byteIndex = bit/8;
            int bitIndexInByte = 7 - (bit%8);
            // Flags whose byte lies beyond the supplied data stay false.
            if (byteIndex < ticketFlagsBits.length)
                flags[i] = ((ticketFlagsBits[byteIndex] >> bitIndexInByte) & 1) == 1;
        }
        TraceLog.get().exit(2000);
        return flags;
    }
 }
