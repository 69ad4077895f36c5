package com.lanmetia.nq.netbios;

import com.lanmetia.nq.common.NqException;

/**
 * An error of the NetBIOS layer: the session service, name service or the socket under them.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class NetbiosException extends NqException {

    /**
     * Fixed serialization id; exceptions are Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * errCode is a negative library code, as -503, -505 or -508 here.
     */
    public NetbiosException(String message, int errCode) {
        super(message, errCode);
    }
}
