/*
 * Resolves a host name by sending an LLMNR query through a DnsMessage aimed at the IPv4 LLMNR
 * multicast group and collecting the addresses in the answer. hostToIp never returns null: a
 * SocketException while creating the message, a NetbiosException from the query, or an answer with
 * no addresses all yield an empty list.
 */
package com.lanmetia.nq.resolver;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.netbios.NetbiosException;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * This class resolves host names to IP addresses using LLMNR.
 */
@Corporate
@Standalone
@Iot
@Lite
public class LLMNRResolver {

    private static final String LLMNR_IPV4_ADDRESS = "224.0.0.252";

    List<InetAddress> hostToIp(String host) throws NqException, UnknownHostException {
        TraceLog.get().enter(host, 700);
        DnsMessage msg = null;
        Vector<InetAddress> ips = null;
        List<InetAddress> response = new ArrayList<>();
        try {
            // getByName on a literal IPv4 string parses the address without performing any name
            // lookup.
            msg = new DnsMessage(InetAddress.getByName(LLMNR_IPV4_ADDRESS));
            msg.setAddDomain(false);
        } catch (SocketException e) {
            TraceLog.get().exit(e, 250);
            return response;
        }

        try {
            msg.queryByName(host, true);
            ips = msg.getIps();
            TraceLog.get().message("ips received via LLMNR=" + ips.size(), 700);
        } catch (NetbiosException e) {
            // a failed query leaves the result empty
        } finally {
            // Runs after the query succeeds or throws, so the message is terminated even when an
            // exception leaves hostToIp.
            msg.terminate();
        }

        if (null == ips || ips.isEmpty()) {
            TraceLog.get().exit(Arrays.toString(response.toArray()), 250);
            return response;
        } else {

            // Copies the addresses into the returned ArrayList in the order the message holds
            // them.
            for (int count = 0; count < ips.size(); count++) {
                response.add(ips.elementAt(count));
            }

            TraceLog.get().exit(Arrays.toString(response.toArray()), 250);
            return response;
        }
    }
}
