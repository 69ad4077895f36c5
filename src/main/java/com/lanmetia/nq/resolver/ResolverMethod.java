package com.lanmetia.nq.resolver;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.netbios.NetbiosException;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;

/**
 * A way the old resolver asks for the servers of a domain: DNS SRV queries to one DNS server
 * (or LLMNR).
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class ResolverMethod {

    private final InetAddress server;
    private final int port;

    public ResolverMethod(InetAddress server, int port) {
        this.server = server;
        this.port = port;
    }

    /**
     * Returns the host names offering the service for the domain (null if none); isLlmnr asks by
     * LLMNR instead of the DNS server.
     */
    public String[] getByDomain(String domain, ResolverOld.QueryService service, boolean isLlmnr) throws NqException {
        DnsMessage message;
        try {
            message = isLlmnr ? new DnsMessage(InetAddress.getByName("224.0.0.252")) : new DnsMessage(server, port);
        } catch (SocketException | java.net.UnknownHostException e) {
            // A failure to open the socket or to parse the address is reported as a
            // NetbiosException, so callers catch only NqException.
            throw new NetbiosException("Cannot open a DNS socket: " + e, -503);
        }
        try {
            message.queryService(service.prefix + domain, isLlmnr);
            List<String> names = message.getNames();
            // Callers test for null, not for an empty array.
            return names.isEmpty() ? null : names.toArray(new String[0]);
        } finally {
            // Runs even when the query throws, so the socket is always released.
            message.terminate();
        }
    }
}
