package com.lanmetia.nq.client;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/**
 * An interface for all the  phantom reference objects used by NQ
 */
@Corporate @Standalone @Iot @Lite
public interface JnqPhantomReference {
    /**
     * Inner resources clean up.
     */
    public void clean();
    
    /**
     * Gets the reference's referent hashcode.
     * 
     * @return referent's hashcode 
     */
    public int getReferentHashCode();
}
