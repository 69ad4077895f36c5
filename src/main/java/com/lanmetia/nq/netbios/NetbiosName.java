package com.lanmetia.nq.netbios;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A NetBIOS name: up to 15 upper-case characters and a type byte (0x20 file server, 0x00
 * workstation, 0x1C domain controllers). A host name gives its first label; an IP address gives
 * "*SMBSERVER", the name every SMB server answers to.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class NetbiosName {

    public static final String SMB_SERVER_NAME = "*SMBSERVER";
    private static final int NAME_LENGTH = 15;

    private final String name;
    private final int type;

    public NetbiosName(String name, int type) throws NetbiosException {
        if (null == name || name.trim().isEmpty()) {
            // Null, empty or blank names give -508.
            throw new NetbiosException("Empty NetBIOS name", -508);
        }
        String shortName = name.trim();
        // Digits and dots (IPv4) or any colon (IPv6) mean an address, which has no NetBIOS name. A
        // host name keeps its first label: "fs1.corp.example" gives "FS1".
        if (shortName.matches("[0-9.]+") || shortName.contains(":")) {
            shortName = SMB_SERVER_NAME;
        } else if (!shortName.startsWith("*")) {
            int dot = shortName.indexOf('.');
            shortName = (dot > 0 ? shortName.substring(0, dot) : shortName).toUpperCase();
        }
        // Only 15 characters fit; the 16th byte is the type.
        if (shortName.length() > NAME_LENGTH) {
            shortName = shortName.substring(0, NAME_LENGTH);
        }
        this.name = shortName;
        // Only the low byte is kept: 0x120 becomes 0x20.
        this.type = type & 0xFF;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * The name in the first-level encoding of RFC 1001 as a one-label DNS name: 0x20, 32
     * characters 'A'-'P' for the 16 bytes (name padded with spaces, or with zeros for "*"), 0x00.
     */
    public byte[] encode() {
        byte[] raw = new byte[NAME_LENGTH + 1];
        // The wildcard "*" is padded with zeros and sent with type 0, whatever type was given.
        byte pad = name.equals("*") ? 0 : (byte) ' ';
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < NAME_LENGTH; i++) {
            raw[i] = i < text.length ? text[i] : pad;
        }
        raw[NAME_LENGTH] = name.equals("*") ? 0 : (byte) type;
        // 34 bytes: length byte 32, then 32 characters, then the closing 0.
        ByteArrayOutputStream out = new ByteArrayOutputStream(34);
        out.write(32);
        for (byte b : raw) {
            // Each nibble becomes 'A' plus its value: a space (0x20) gives "CA", 'F' (0x46) gives
            // "EG".
            out.write('A' + ((b >> 4) & 0x0F));
            out.write('A' + (b & 0x0F));
        }
        out.write(0);
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return name + "<" + String.format("%02X", type) + ">";
    }
}
