/*
 * Resolves names and addresses with the package's own DNS client, asking each configured DNS
 * server in turn and stopping at the first that answers with data. Servers come from the mount's
 * DNS entry when it is set and the mount is valid, otherwise from the DNS setting; an entry may
 * carry a port. Name lookups fall back to LLMNR and then to NetBIOS broadcast unless these are
 * disabled. Each lookup checks DnsCache first and stores its result there, except a failed name
 * lookup.
 */
package com.lanmetia.nq.resolver;

import com.lanmetia.nq.client.MountParams;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.config.Config;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The resolver used on Android or when USE_OLD_RESOLVER is set: its own DNS client (DnsMessage)
 * to the DNS servers of the mount or of the DNS setting, then LLMNR and the NetBIOS name service
 * unless disabled. Results are kept in DnsCache.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class ResolverOld implements ResolverInterface {

    /** The services a domain is asked for, by their SRV name prefix. */
    public enum QueryService {
        DC_QUERY("_ldap._tcp.dc._msdcs."),
        KDC_QUERY("_kerberos._udp.");

        /**
         * Put before the domain name to form the SRV question, such as _kerberos._udp. plus the
         * domain.
         */
        final String prefix;

        QueryService(String prefix) {
            this.prefix = prefix;
        }
    }

    private final MountParams mountParams;

    public ResolverOld() {
        this(null);
    }

    public ResolverOld(MountParams mountParams) {
        // mountParams is never null, so servers() reads it without checks.
        this.mountParams = null == mountParams ? new MountParams() : mountParams;
    }

    /**
     * The DNS servers of the DNS setting.
     */
    public static InetAddress[] getDns() {
        // Ports given in the DNS setting are dropped here; only the addresses are returned.
        List<InetAddress> addresses = new ArrayList<>();
        for (InetSocketAddress server : parseServers((String) Config.jnq.getNE("DNS"))) {
            addresses.add(server.getAddress());
        }
        return addresses.toArray(new InetAddress[0]);
    }

    private static List<InetSocketAddress> parseServers(String text) {
        List<InetSocketAddress> servers = new ArrayList<>();
        for (String item : ResolverNew.parseIpList(text)) {
            String host = item.trim();
            int port = DnsMessage.DNS_PORT;
            int colon = host.lastIndexOf(':');
            if (colon > 0 && host.indexOf(':') == colon) {
                port = Integer.parseInt(host.substring(colon + 1));
                host = host.substring(0, colon);
            }
            try {
                servers.add(new InetSocketAddress(InetAddress.getByName(host), port));
            } catch (UnknownHostException | NumberFormatException e) {
                // A bad address or port is logged and skipped, so the other entries still count.
                TraceLog.get().error("Bad DNS server " + item, 700);
            }
        }
        return servers;
    }

    private List<InetSocketAddress> servers() {
        // The mount's DNS entry replaces the setting; the two are not merged.
        if (null != mountParams.dns && mountParams.valid()) {
            return parseServers(mountParams.dns);
        }
        return parseServers((String) Config.jnq.getNE("DNS"));
    }

    @Override
    public ResolvedObject ipToNames(InetAddress ipAddr) {
        return ipToNames(ipAddr.getHostAddress());
    }

    @Override
    public ResolvedObject ipToNames(String ip) {
        TraceLog.get().enter(ip, 700);
        // A cache hit returns at once.
        ResolvedObject resolvedObject = DnsCache.getInstance().findItemInCache(ip);
        if (null != resolvedObject) {
            return resolvedObject;
        }
        long start = System.currentTimeMillis();
        List<String> hosts = new ArrayList<>();
        String[] octets = ip.split("\\.");
        if (4 == octets.length) {
            String reverse = octets[3] + "." + octets[2] + "." + octets[1] + "." + octets[0] + ".in-addr.arpa";
            for (InetSocketAddress server : servers()) {
                try {
                    DnsMessage message = new DnsMessage(server.getAddress(), server.getPort());
                    try {
                        message.queryByIp(reverse);
                        hosts.addAll(message.getNames());
                    } finally {
                        message.terminate();
                    }
                } catch (SocketException | NqException e) {
                    TraceLog.get().error("PTR query to " + server + " failed: " + e, 700);
                }
                // The first server that returns names ends the search.
                if (!hosts.isEmpty()) {
                    break;
                }
            }
        }
        if (hosts.isEmpty()) {
            // With no PTR names the address itself serves as the host name, so the result always
            // holds at least one node record and is cached like any other.
            hosts.add(ip);
        }
        resolvedObject = new ResolvedObject(ip);
        resolvedObject.setResolveType(ResolveType.LITERAL_IP);
        List<InetAddress> addresses = new ArrayList<>();
        try {
            addresses.add(InetAddress.getByName(ip));
        } catch (UnknownHostException e) {
            TraceLog.get().error("Bad address " + ip, 700);
        }
        for (String host : hosts) {
            // Each host name gets its own record sharing the one address.
            resolvedObject.addNodeRecord(new NodeRecord(host, new ArrayList<>(Arrays.asList(ip)), addresses));
        }
        resolvedObject.setResolveSource(Resolver.ResolveSource.DNS);
        // The cache is given the time the lookup took.
        DnsCache.getInstance().addToCache(ip, resolvedObject, (int) (System.currentTimeMillis() - start));
        TraceLog.get().exit(resolvedObject, 700);
        return resolvedObject;
    }

    @Override
    public ResolvedObject nameToIps(String query) {
        TraceLog.get().enter(query, 700);
        ResolvedObject resolvedObject = DnsCache.getInstance().findItemInCache(query);
        if (null != resolvedObject) {
            return resolvedObject;
        }
        long start = System.currentTimeMillis();
        List<InetAddress> ips = new ArrayList<>();
        Resolver.ResolveSource source = Resolver.ResolveSource.DNS;
        // Servers are tried in order; the first one giving addresses stops the loop.
        for (InetSocketAddress server : servers()) {
            try {
                DnsMessage message = new DnsMessage(server.getAddress(), server.getPort());
                try {
                    message.queryByName(query, false);
                    ips.addAll(message.getIps());
                } finally {
                    message.terminate();
                }
            } catch (SocketException | NqException e) {
                TraceLog.get().error("Name query to " + server + " failed: " + e, 700);
            }
            if (!ips.isEmpty()) {
                break;
            }
        }
        // LLMNR runs only if DNS found nothing; source is set even when LLMNR returns an empty
        // list, since a later success overwrites it and an overall failure returns before it is
        // used.
        if (ips.isEmpty() && !(Boolean) Config.jnq.getNE("DISABLEINTERNALLLMNR")) {
            try {
                ips = new LLMNRResolver().hostToIp(query);
                source = Resolver.ResolveSource.LLMNR;
            } catch (NqException | UnknownHostException e) {
                TraceLog.get().error("Unable to use LLMNR: " + e, 700);
            }
        }
        if (ips.isEmpty() && !(Boolean) Config.jnq.getNE("DISABLEINTERNALNETBIOSRESOLVER")) {
            try {
                // NetbiosResolver gives an empty array when no one answers, which keeps ips empty.
                ips = new ArrayList<>(Arrays.asList(new NetbiosResolver(true).hostToIp(query)));
                source = Resolver.ResolveSource.NETBIOS;
            } catch (NqException e) {
                TraceLog.get().error("Unable to use NETBIOS: " + e, 700);
            }
        }
        if (ips.isEmpty()) {
            TraceLog.get().exit("Host " + query + " could not be resolved", 700);
            // A failure returns null and is not cached, so the next call asks again.
            return null;
        }
        List<String> ipStrings = new ArrayList<>();
        for (InetAddress address : ips) {
            ipStrings.add(address.getHostAddress());
        }
        // The cache key is the query as given, while the stored names are lower case.
        resolvedObject = new ResolvedObject(query.toLowerCase());
        resolvedObject.setResolveType(ResolveType.HOST_NAME);
        resolvedObject.addNodeRecord(new NodeRecord(query.toLowerCase(), ipStrings, ips));
        resolvedObject.setResolveSource(source);
        DnsCache.getInstance().addToCache(query, resolvedObject, (int) (System.currentTimeMillis() - start));
        TraceLog.get().exit(resolvedObject, 700);
        return resolvedObject;
    }

    @Override
    public int getDCNameByDomain(String domainName, List<String> dcList) {
        return byDomain(domainName, QueryService.DC_QUERY, dcList);
    }

    @Override
    public int getKDCByDomain(String domainName, List<String> kdcList) {
        return byDomain(domainName, QueryService.KDC_QUERY, kdcList);
    }

    /**
     * Appends the targets from the first server with SRV answers to found and leaves it untouched
     * if none has any; returns the milliseconds spent, not a count.
     */
    private int byDomain(String domainName, QueryService service, List<String> found) {
        long start = System.currentTimeMillis();
        for (InetSocketAddress server : servers()) {
            try {
                String[] names = new ResolverMethod(server.getAddress(), server.getPort()).getByDomain(domainName, service, false);
                if (null != names) {
                    found.addAll(Arrays.asList(names));
                    break;
                }
            } catch (NqException e) {
                TraceLog.get().error(service + " query to " + server + " failed: " + e, 700);
            }
        }
        return (int) (System.currentTimeMillis() - start);
    }

    @Override
    public MountParams getMountParams() {
        return mountParams;
    }
}
