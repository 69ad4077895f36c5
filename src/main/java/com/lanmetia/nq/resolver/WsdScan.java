/*
 * Runs a WsdProbe with the given timeout on its own thread, reporting through the callback it was
 * given. SubnetScan joins this thread before its final callback, and cancel forwards to the probe
 * once run has created it.
 */
package com.lanmetia.nq.resolver;

import com.lanmetia.nq.client.EnumerateServersCancelInterface;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

@Corporate
@Standalone
@Iot
@Lite
public class WsdScan extends Thread implements EnumerateServersCancelInterface {

    final ServerCallback callback;
    final int timeout;
    volatile Boolean terminate = false;
    WsdProbe wsdProbe;

    public WsdScan(ServerCallback callback, int timeout) {
        this.callback = callback;
        this.timeout = timeout;
    }

    public void run() {
        wsdProbe = new WsdProbe(callback, true);
        wsdProbe.probe(timeout);
    }

    public void cancel() {
        TraceLog.get().enter(300);
        // The probe exists only once the thread has started running
        WsdProbe probe = wsdProbe;
        if (probe != null) {
            probe.cancel();
        }
        TraceLog.get().exit(300);
    }
}
