/*
 * Names and revision codes for three SMB3 dialects, plus the pre-authentication integrity hash
 * length. Each revision is a short whose hex digits follow the dialect name, so 0x0300 < 0x0302 <
 * 0x0311 orders them numerically.
 */
package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/**
 * This class is created on parameters specific to SMB3 to handle
 * specs for SMB3
 *
 */
@Corporate
@Standalone
@Iot
@Lite
public class Smb3Params
{

    private Smb3Params()
    {

    }
    public static final String SMB3_DIALECTSTRING                   = "SMB 3.0.0";

    public static final short SMB3_DIALECTREVISION                  = 0x0300;

    public static final String SMB3_0_2_DIALECTSTRING               = "SMB 3.0.2";

    public static final short SMB3_0_2_DIALECTREVISION              = 0x0302;

    public static final String SMB3_1_1_DIALECTSTRING               = "SMB 3.1.1";

    public static final short SMB3_1_1_DIALECTREVISION              = 0x0311;

    /**
     * 0x0040 is 64 bytes, the size of a SHA-512 digest.
     */
    public static final int SMB3_PREAUTH_INTEG_HASH_LENGTH   = 0x0040;
}
