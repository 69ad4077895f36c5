/*
 * Mutable holder for a Kerberos reply, its key type and session key, the tickets gathered, and the
 * authenticator time fields. Callers read and write the public fields directly.
 */
package com.lanmetia.nq.auth;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.kerberos.KerberosTicket;

/************************************************************************
 * Data relevant to TGS or AP messages (to be included in EncTGSRepPart)
 ***********************************************************************/
@Corporate
@Standalone
@Iot
@Lite
public class TgsOrApData {
    public KrbRepData asRepOrTgsRep;
    public int keyType;
    public byte[] sessionKey;
    /**
     * Starts as an empty list rather than null, so tickets can be added without a check.
     */
    public List<KerberosTicket> tickets = new ArrayList<>();
    // authenticator part
    public byte[] authenticatorCtime;
    public byte[] authenticatorCusec;

    public TgsOrApData() {
    }

    /**
     * Leaves keyType at 0 and sessionKey null until they are set.
     */
    public TgsOrApData(KrbRepData asRepOrTgsRep) {
        this.asRepOrTgsRep = asRepOrTgsRep;
    }

    public TgsOrApData(KrbRepData asRepOrTgsRep, int keyType, byte[] sessionKey) {
        this.asRepOrTgsRep = asRepOrTgsRep;
        this.keyType = keyType;
        this.sessionKey = sessionKey;
    }
}
