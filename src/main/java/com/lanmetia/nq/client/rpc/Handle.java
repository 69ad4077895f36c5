package com.lanmetia.nq.client.rpc;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/**
 * Lsar generic contextual handle of a policy or account handles.
 *
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class Handle {

    /* Raw bytes of the contextual handle. */
    protected byte[] data = new byte[20];

    public byte[] getData() {
        // Returns the internal array itself, so writes by the caller change this handle.
        return data;
    }
}
