package com.lanmetia.nq.client;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/**
 * The Interface EnumerateServersCancelInterface provides the <code>cancel</code> method
 * used to stop an ongoing server enumeration.
 *   
 */
@Corporate @Standalone @Iot @Lite
public interface EnumerateServersCancelInterface {

    /**
     * Cancels the server enumeration.
     */
    public void cancel();
}
