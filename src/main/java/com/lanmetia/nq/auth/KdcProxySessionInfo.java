/*
 * Pairs an AP-REQ byte array with its TgsOrApData; both references are stored as given in final
 * fields and only read afterwards.
 */
package com.lanmetia.nq.auth;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

@Corporate
@Standalone
@Iot
@Lite
public class KdcProxySessionInfo {
    private final byte[] apReq;
    private final TgsOrApData tgsOrApReqFields;

    public KdcProxySessionInfo(final byte [] apReq, final TgsOrApData tgsOrApReqFields) {
        this.apReq = apReq;
        this.tgsOrApReqFields = tgsOrApReqFields;
    }

    public byte[] getApReq() {
        return apReq;
    }

    public TgsOrApData getTgsOrApData() {
        return tgsOrApReqFields;
    }
}
