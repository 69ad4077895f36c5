package com.lanmetia.nq.client.rpc;

import com.lanmetia.nq.common.Sid;
import com.lanmetia.nq.common.UUID;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Keep;

/**
 * Domain - domain information structure.
 *
 */
@Corporate
@Keep
public class Domain {
    /**
     * NtDomain name.
     */
    public String name;
    
    /**
     * DNS domain name.
     */
    public String nameDns;

    /**
     * DNS tree name.
     */
    public String forest;

    /**
     * Role.
     */
    public int role;

    /**
     * Flags.
     */
    public int flags;

    /**
     * Domain guid.
     */
    public UUID guid;

    /**
     * Domain security identifier.
     */
    public Sid sid;
}
