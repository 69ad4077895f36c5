/*
 * Probes each local IPv4 address's last-octet range for SMB support on a background thread,
 * alongside a separate WsdScan thread. For each usable interface it keeps the first three octets
 * and tries hosts 0 to 255 that are not already in the shared network server cache. Each responder
 * is added to that cache and reported to the callback at once. The scan stops once the overall
 * timeout in milliseconds passes or cancel sets the terminate flag. run then waits for the WsdScan
 * thread before a final callback with an empty list.
 */
package com.lanmetia.nq.resolver;

import com.lanmetia.nq.client.EnumerateServersCancelInterface;
import com.lanmetia.nq.client.Network;
import com.lanmetia.nq.client.Server;
import com.lanmetia.nq.common.IpAddressHelper;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.config.Config;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@Corporate
@Standalone
@Iot
@Lite
public class SubnetScan extends Thread implements EnumerateServersCancelInterface {

    final WsdScan wsd;
    final ServerCallback callback;
    final long timeout;
    /**
     * Set by cancel from another thread or by the scan itself on timeout; volatile so the scanning
     * loop sees the change.
     */
    volatile Boolean terminate = false;
    /**
     * Per-host wait passed to Server.isSmbSupported, read from configuration with 30 as the
     * fallback when reading fails.
     */
    int waitTimeout;

    public SubnetScan(WsdScan wsd, long timeout, ServerCallback callback) {
        super("subnet");
        this.wsd = wsd;
        this.timeout = timeout;
        this.callback = callback;
        try {
            waitTimeout = Config.jnq.getInt("ENUMERATE_SERVERS_SCAN_TIMEOUT");
        } catch (NqException e) {
            waitTimeout = 30;
        }
    }

    private boolean isTerminate() {
        return terminate;
    }

    public void run() {
        subnetScan();
        // Waits for the WsdScan thread so the final callback comes only after both scans are over;
        // an interrupt just ends the wait early.
        if (wsd.isAlive()) {
            try {
                wsd.join();
            } catch (InterruptedException e) {
            }
        }
        // This last retrieve carries an empty list, unlike the per-server calls made during the
        // scan.
        List<ServerNetworkObject> serverItemList = new ArrayList<>();
        callback.retrieve(serverItemList);
    }

    //
    // Does a scan of the subnet
    //


    private void subnetScan() {
        TraceLog.get().enter(300);
        Collection<InetAddress> inetAddresses = IpAddressHelper.findAllInterfaces();
        // One start time covers all interfaces, so the timeout bounds the whole scan, not each
        // subnet.
        long startTime = System.currentTimeMillis();
        for (InetAddress address : inetAddresses) {
            if (isTerminate()) {
                TraceLog.get().exit(300);
                return;
            }

            TraceLog.get().message("Working on interface ", address, 2000);

            // Skip all ipv6, loopback and broadcast addresses
            if (excludeInterface(address))
                continue;

            String addr = address.getHostAddress();

            // Extract ipv4 part in xxx.xxx.xxx.xxx format from a string in
            // host/a.b.c.d format
            int ptr = addr.indexOf("/");

            if (ptr > -1) {
                addr = addr.substring(ptr + 1);
            }

            // strip xxx part from the ip address
            ptr = addr.lastIndexOf(".");
            addr = addr.substring(0, ptr + 1);

            Map<String, ServerNetworkObject> cache = Network.getNetworkServerCache();

            // Scanning only not yet known ip addresses in a subnet
            for (int indx = 0; indx <= 255; indx++) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - startTime > timeout) {
                    // Setting the flag rather than only breaking makes the next interface's check
                    // return as well.
                    terminate = true;
                    break;
                }
                List<ServerNetworkObject> serverItemList = new ArrayList<ServerNetworkObject>();
                if (isTerminate()) {
                    TraceLog.get().exit(300);
                    return;
                }
                String testAddr = addr + indx;

                // Skipping already known servers
                if (cache.containsKey(testAddr))
                    continue;

                boolean isSmbSupported;


                try {
                    isSmbSupported = Server.isSmbSupported(testAddr, waitTimeout);
                } catch (NqException e) {
                    // A failed probe counts as no server, and the scan moves on to the next
                    // address.
                    continue;
                }

                if (isSmbSupported) {
                    ServerNetworkObject serverItem = new ServerNetworkObject(testAddr, "", true);
                    serverItemList.add(serverItem);
                    // The cache is shared, so the write locks it; each server found goes to the
                    // callback in its own fresh single-item list.
                    synchronized (cache) {
                        cache.put(serverItem.getServerIP(), serverItem);
                    }
                    callback.retrieve(serverItemList);
                }
            }
        }
        TraceLog.get().exit(300);
    }

    private static boolean excludeInterface(InetAddress addr) {
        String name = addr.getHostAddress();
        return (IpAddressHelper.isIpV6Address(name)
                || name.contains("127.0.0.1")
                || name.endsWith(".255"));
    }

    public void cancel() {
        TraceLog.get().enter(300);
        terminate = true;
        TraceLog.get().exit(300);
    }
}
