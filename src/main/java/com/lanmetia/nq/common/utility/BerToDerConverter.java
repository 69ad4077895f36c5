/*
 * Rewrites BER-encoded ASN.1 bytes so that every length uses the definite, minimal-byte form.
 * convert() starts a single shared offset that convertEncoding advances through each
 * tag-length-value element, recursing into constructed content. readLength parses short, long and
 * indefinite lengths, and writeLength emits the shortest length encoding. Any failure reaches the
 * caller as an NqException with code -23.
 */
package com.lanmetia.nq.common.utility;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@Corporate
@Standalone
@Iot
@Lite
@Keep
public class BerToDerConverter {

    private BerToDerConverter() {

    }

    /**
     * Converts only the first element at offset 0; bytes after it are not read.
     */
    public static byte[] convert(byte[] ber) throws NqException {
        int[] offset = {0};
        try {
            return convertEncoding(ber, offset);
        } catch (Exception e) {
            TraceLog.get().caught(e);
            throw new NqException("Ber to Der encoding conversion failure", e, -23);
        }
    }

    /**
     * Reads one element at offset[0], advances offset[0] past it, and returns it re-encoded.
     * Example: 30 80 02 01 05 00 00 becomes 30 03 02 01 05.
     */
    private static byte[] convertEncoding(byte[] ber, int[] offset) throws Exception {
        if (offset[0] >= ber.length) {
            throw new NqException("Unexpected end of the bytes array", -20);
        }

        int tag = ber[offset[0]++] & 0xFF;

        int length = readLength(ber, offset);

        byte[] content;

        // Indefinite length: each child is converted until the 00 00 end-of-content marker, which
        // is consumed but not copied.
        if (length < 0) {

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            boolean foundEoc = false;

            while (offset[0] < ber.length) {

                if (offset[0] + 2 <= ber.length && ber[offset[0]] == 0 && ber[offset[0] + 1] == 0) {
                    offset[0] += 2;
                    foundEoc = true;
                    break;
                }

                byte[] inner = convertEncoding(ber, offset);
                buffer.write(inner);
            }

            if (!foundEoc) {
                throw new NqException("Missing end-of-content (EOC) marker in indefinite-length encoding", -23);
            }

            content = buffer.toByteArray();
        } else {

            // Rejects a declared length that runs past the input before any bytes are copied.
            if (offset[0] + length > ber.length) {
                throw new NqException("Invalid length beyond data size", -23);
            }

            content = Arrays.copyOfRange(ber, offset[0], offset[0] + length);
            offset[0] += length;
        }

        // Bit 0x20 of the tag marks a constructed element whose content is itself a sequence of
        // elements.
        boolean isConstructed = (tag & 0x20) != 0;

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        out.write(tag);

        // Definite-length constructed content is re-parsed so that indefinite lengths nested
        // inside it are also converted; indefinite content was already converted in the loop
        // above.
        if (isConstructed && length >= 0) {

            ByteArrayOutputStream inner = new ByteArrayOutputStream();

            int[] innerOffset = {0};

            while (innerOffset[0] < content.length) {
                byte[] innerElement = convertEncoding(content, innerOffset);
                inner.write(innerElement);
            }

            content = inner.toByteArray();
        }

        // The length is recomputed from the converted content, which may be shorter than the
        // original.
        writeLength(out, content.length);

        out.write(content);

        return out.toByteArray();
    }

    /**
     * Returns -1 for 0x80 (indefinite), the byte itself for short form, or a big-endian value of 1
     * to 4 bytes, e.g. 82 01 F4 gives 500.
     */
    private static int readLength(byte[] data, int[] offset) throws NqException {

        int first = data[offset[0]++] & 0xFF;

        if (first == 0x80) {
            return -1;
        }

        if ((first & 0x80) == 0) {
            return first;
        }

        int numBytes = first & 0x7F;

        if (numBytes == 0 || numBytes > 4) {
            throw new NqException("Invalid BER length", -23);
        }

        int length = 0;

        for (int i = 0; i < numBytes; i++) {
            length = (length << 8) | (data[offset[0]++] & 0xFF);
        }

        return length;
    }

    /**
     * Uses the fewest bytes: 100 gives 64, 200 gives 81 C8, 500 gives 82 01 F4.
     */
    private static void writeLength(ByteArrayOutputStream out, int length) {

        if (length < 0x80) {
            out.write(length);
        } else {

            int numBytes = 0;
            for (int tmp = length; tmp > 0; tmp >>= 8) {
                numBytes++;
            }

            out.write(0x80 | numBytes);

            for (int i = numBytes - 1; i >= 0; i--) {
                out.write((length >> (8 * i)) & 0xFF);
            }
        }
    }

}
