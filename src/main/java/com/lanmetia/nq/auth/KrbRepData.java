/*
 * Holds the ticket, encrypted part, client name and client realm taken from an AS-REP or TGS-REP
 * as raw byte arrays in public fields, which either constructor may set.
 */
package com.lanmetia.nq.auth;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/**
 * Helper class to contain essentials of KRB-REP (AS_REP or TGS_REP) received
 * from KDC or KDC-Proxy.
 */
@Corporate
@Standalone
@Iot
@Lite
public class KrbRepData {

    public byte[] ticketBytes;
    public byte[] encPartBytes;
    public byte[] cname;
    public byte[] crealm;

    public KrbRepData(byte[] ticketBytes, byte[] encPartBytes, byte[] cname, byte[] crealm) {
        this.ticketBytes = ticketBytes;
        this.encPartBytes = encPartBytes;
        this.cname = cname;
        this.crealm = crealm;
    }

    public KrbRepData() {
    }

    /**
     * Pairs an encryption type number with the cipher bytes it applies to.
     */
    public static class EncKrbDataPart {
        public int etype;
        public byte[] cipherData;

        public EncKrbDataPart() {
        }

        public EncKrbDataPart(int etype, byte[] cipherData) {
            this.etype = etype;
            this.cipherData = cipherData;
        }
    }

    /**
     * Kerberos message type numbers that distinguish an AS-REP from a TGS-REP.
     */
    public static final int AS_REP_MSG_TYPE = 11;
    public static final int TGS_REP_MSG_TYPE = 13;
}
