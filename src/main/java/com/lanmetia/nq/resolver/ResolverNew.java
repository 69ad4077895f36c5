package com.lanmetia.nq.resolver;

import com.lanmetia.nq.client.MountParams;
import com.lanmetia.nq.common.IpAddressHelper;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.common.utility.SystemUtils;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.config.Config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

/**
 * Resolves host names, domains and IP addresses. JNDI DNS queries come first, then LLMNR, NetBIOS
 * and the OS resolver, in that order, and results go into DnsCache.
 */
@Corporate
@Standalone
@Iot
@Lite
public class ResolverNew implements ResolverInterface {

    private static final List<String> dnsServers;
    private static final String timeout;
    private static final String retry;
    public static final String DC_QUERY_STRING = "_ldap._tcp.dc._msdcs.";
    private static final String KDC_QUERY_STRING = "_kerberos._udp.";
    private static final String[] SRV = new String[] { "SRV" };
    private static final String[] PTR = new String[] { "PTR" };
    /**
     * Both types go to one context, so a single lookup collects IPv4 and IPv6 addresses into the
     * same list.
     */
    private static final String[] As = new String[] { "A", "AAAA" };
    private static final String JNDI_ERROR = "Unable to resolve using JNDI;";

    MountParams mountParams;

    static {
        // Config servers come first, then those from the DNS environment variable. LinkedHashSet
        // drops duplicates but keeps this order, which is the order callJndi tries the servers in.
        Set<String> dnsSet = new LinkedHashSet<>(parseIpList((String) Config.jnq.getNE("DNS")));
        String systemEnvDns = null;
        try {
            // getenv can throw SecurityException; any exception is treated as an absent variable.
            systemEnvDns = System.getenv("DNS");
        } catch (Exception e) {
            // Do nothing; interpreted as null
        }
        if ((null != systemEnvDns) && !systemEnvDns.isEmpty())
            dnsSet.addAll(parseIpList(systemEnvDns));
        dnsServers = new ArrayList<>(dnsSet);
        // Stored as strings because the JNDI environment Hashtable holds String values.
        timeout = String.valueOf((int) Config.jnq.getNE("DNS_TIMEOUT"));
        retry = String.valueOf((int) Config.jnq.getNE("DNS_RETRY"));
    }

    /**
     * This constructor is for internal use, for library non-mountConnection related contexts
     */
    public ResolverNew() {
        mountParams = new MountParams();
    }

    /**
     * This constructor should be used only with MountConnection (it will initialize the object
     * with the connection info). To allow other use, a null argument will create
     * an empty MountParams object.
     * @param mountParams
     */
    public ResolverNew(MountParams mountParams) {
        if (null == mountParams) {
            this.mountParams = new MountParams();
        } else {
            this.mountParams = mountParams;
        }
    }

    /**
     * Convert IP to name
     *
     * @param inetAddress inetAddress to convert
     * @return resolved object for the address
     */
    @Override
    public ResolvedObject ipToNames(InetAddress inetAddress) {
        return ipToNames(inetAddress.getHostAddress());
    }

    /**
     * Convert IP to name
     *
     * @param ip ip address to convert
     * @return resolved object holding the host names, or the literal IP if none were found
     */
    @Override
    public ResolvedObject ipToNames(String ip) {
        TraceLog.get().enter(ip, 700);

        ResolvedObject resolvedObject = DnsCache.getInstance().findItemInCache(ip);
        if (null != resolvedObject) {
            TraceLog.get().exit(resolvedObject, 700);
            return resolvedObject;
        }

        resolvedObject = new ResolvedObject(ip);
        List<String> hosts = new ArrayList<>();
        // On return, hosts holds at least the IP itself, unless no reverse query could be built.
        int responseTime = _ipToHost(ip, hosts);
        resolvedObject.setResolveType(ResolveType.LITERAL_IP);

        // If no names were found, fall back to the literal IP
        if (hosts.isEmpty())
            hosts.add(ip);

        resolvedObject.setResolveType(ResolveType.LITERAL_IP);

        // create a NodeRecord for each host we found
        List<String> ipList = new ArrayList<>();
        List<InetAddress> ipAddressList = new ArrayList<>();
        ipList.add(ip);

        try {
            ipAddressList.add(InetAddress.getByName(ip));
        } catch (UnknownHostException e) {
            // Ignored; the address list stays empty
        }

        List<NodeRecord> nodes = new ArrayList<>();
        for (String host : hosts) {
            // Every name found shares the same one-address lists.
            NodeRecord nodeRecord = new NodeRecord(host, ipList, ipAddressList);
            nodes.add(nodeRecord);
        }

        resolvedObject.setNodes(nodes);
        resolvedObject.setResolveSource(Resolver.ResolveSource.DNS);

        // Add to the DNS cache unless the object is unresolved
        if (!resolvedObject.getResolveType().equals(ResolveType.UNRESOLVED)) {
            DnsCache.getInstance().addToCache(ip, resolvedObject, responseTime);
        }
        TraceLog.get().exit(resolvedObject, 700);
        return resolvedObject;
    }

    /**
     * Takes an IP and returns a host name.
     *
     * @param ip    ip address
     * @param hosts list to fill with host names. If no name is found the IP itself is added
     * @return time to resolve
     */
    public int _ipToHost(String ip, List<String> hosts) {
        TraceLog.get().enter(ip, 700);

        // Reformat the IP and call the DNS resolver
        String query = buildReverseQuery(ip);
        // The query is null for input with neither a dot nor a colon, and for a dotted form
        // without exactly four parts.
        if (null == query) {
            return 0;       // This will result in a LITERAL_IP being returned
        }
        List<String> dnsServerToUse = getListofDNSs(mountParams);

        // PTR via JNDI first; the OS reverse lookup runs only when no DNS server returned a name.
        int responseTime = callJndi(query, PTR, dnsServerToUse, hosts);
        if (hosts.isEmpty()) {
            responseTime += ipToHostWithOsDns(ip, hosts);
            if (hosts.isEmpty()) {
                hosts.add(ip);
            }
        }
        TraceLog.get().exit(Arrays.toString(hosts.toArray()), 700);

        return responseTime;
    }

    /**
     * Check if the user has a custom DNS list, if not assign resolver dnsServers
     * If dns is supplied to the mount call, even with no dom or usr, validate args
     *
     * @param mountParams
     * @return dnsServerToUse is List
     */
    private static List<String> getListofDNSs(MountParams mountParams) {

        // The default is the shared static list, so callers must not modify what is returned.
        List<String> dnsServerToUse = dnsServers;

        if (mountParams.dns != null) {
            // Custom servers are used only when the whole MountParams validates; otherwise the
            // default list is kept and an error is logged.
            if (!mountParams.valid()) {
                TraceLog.get().error("Some parameter in MountParams was invalid; not using it.", 700);
            }
            else {
                dnsServerToUse = parseIpList(mountParams.dns);
            }
        }
        return dnsServerToUse;
    }

    /**
     * Takes a host name and returns ip addresses by sampling many nodes
     * To make sure we return clusterName record, we still need to check all dc nodes
     *
     * @param hostname hostname to convert
     * @return response object containing node records and a resolved type, or null if not resolved
     */
    @Override
    public ResolvedObject nameToIps(String hostname) {
        TraceLog.get().enter(hostname, 700);

        // The returned object uses the lower-cased name, while the cache lookup uses the name as
        // given.
        ResolvedObject returnObject = new ResolvedObject(hostname.toLowerCase());
        long negativeResponseTime = System.currentTimeMillis();

        ResolvedObject resolvedObject = DnsCache.getInstance().findItemInCache(hostname);
        if (null != resolvedObject) {
            TraceLog.get().exit(returnObject, 700);
            return resolvedObject;
        }

        List<InetAddress> ips = new ArrayList<>();

        //If it's a DOMAIN go for the DCs
        List<String> dcs = new ArrayList<>();
        // The SRV lookup treats the name as a domain first; a plain host name yields no records,
        // so dcs stays empty.
        int responseTime = getDCNameByDomain(hostname, dcs);
        if (!dcs.isEmpty()) {
            long startTime = System.currentTimeMillis();
            Set<String> dcsNameSet = new HashSet<>();
            // Names are compared lower-cased, so each DC is resolved and cached only once.
            for (String dcsItem : dcs) {
                String dcsName = dcsItem.toLowerCase();
                if (dcsNameSet.contains(dcsName))
                    continue;
                dcsNameSet.add(dcsName);
                // Recursive, so each DC name goes through the full chain, including its own cache
                // lookup.
                ResolvedObject result = nameToIps(dcsName);
                // A DC whose own name does not resolve is left out of the answer.
                if (null == result)
                    continue;
                NodeRecord nr = new NodeRecord(dcsName, result.getAllIps(), result.getAllIpAddresses());
                result.setResolveType(ResolveType.HOST_NAME);
                returnObject.addNodeRecord(nr);
                // Measured from before the loop, so this value grows with each DC handled.
                long endTime = System.currentTimeMillis() - startTime;

                responseTime += (int) endTime;

                result.setResolveSource(Resolver.ResolveSource.DC);
                DnsCache.getInstance().addToCache(dcsName, result, (int) endTime);
            }
            returnObject.setResolveType(ResolveType.DOMAIN_NAME);
            returnObject.setResolveSource(Resolver.ResolveSource.DC);
            DnsCache.getInstance().addToCache(hostname, returnObject, responseTime);
            TraceLog.get().exit(returnObject, 700);
            return returnObject;
        }

        // Try internal DNS
        List<String> dnsServersToUse = getListofDNSs(mountParams);

        String domain = (String) Config.jnq.getNE("DEFAULTDOMAIN");
        long startTime = 0;
        String nameUsedInDNS = hostname;

        // Short names are qualified with DEFAULTDOMAIN unless it is WORKGROUP. For example, "fs1"
        // with domain "corp.local" is queried as "fs1.corp.local".
        if (isShortName(hostname) && (null != domain) && !domain.isEmpty() && domain.compareToIgnoreCase("WORKGROUP") != 0) {
            nameUsedInDNS = hostname + "." + domain;
        }

        List<String> ipsStringList = new ArrayList<>();
        responseTime += callJndi(nameUsedInDNS, As, dnsServersToUse, ipsStringList);
        startTime = System.currentTimeMillis();
        for (String ip : ipsStringList) {
            try {
                ips.add(InetAddress.getByName(ip));
            } catch (UnknownHostException e) {
                TraceLog.get().error("Could not map IP to name", 700);
            }
        }
        if (!ips.isEmpty()) {
            returnObject.setResolveSource(Resolver.ResolveSource.DNS);
        }

        // The fallbacks run only while no address has been found: LLMNR, then NetBIOS, then the
        // OS. Each can be disabled in config.
        if (ips.isEmpty() && !(boolean) Config.jnq.getNE("DISABLEINTERNALLLMNR")) {
            // if ips empty, try to resolve with internal llmnr
            LLMNRResolver llmnrResolver = new LLMNRResolver();
            try {
                ips = llmnrResolver.hostToIp(hostname);
                if (!ips.isEmpty()) {
                    returnObject.setResolveSource(Resolver.ResolveSource.LLMNR);
                }
            } catch (NqException | UnknownHostException e) {
                TraceLog.get().error("Unable to use LLMNR: " + e, 700);
            }
        }

        if (ips.isEmpty() && !(boolean) Config.jnq.getNE("DISABLEINTERNALNETBIOSRESOLVER")) {
            //try to resolve with internal NETBIOS resolver
            NetbiosResolver netbiosResolver = new NetbiosResolver(true);

            try {
                InetAddress inetAddresses[] = netbiosResolver.hostToIp(hostname);
                if ((null != inetAddresses) && (inetAddresses.length > 0)) {
                    ips = new ArrayList<>(Arrays.asList(inetAddresses));
                    returnObject.setResolveSource(Resolver.ResolveSource.NETBIOS);
                }
                TraceLog.get().message("NETBIOS:" + Arrays.toString(ips.toArray()), 700);
            } catch (NqException e) {
                TraceLog.get().error("Unable to use NETBIOS: " + e, 700);
            }
        }

        if (ips.isEmpty()) {
            // Ask the OS (also use the OS's additional resolving methods), which will take time
            responseTime = hostToIpWithOsDns(hostname, ips);
        }
        // Adds the time spent after the JNDI query.
        responseTime += (int) (System.currentTimeMillis() - startTime);

        //If nothing special just send what we got
        if (1 == ips.size()) {
            populateResolvedObject(hostname, returnObject, ips);
            DnsCache.getInstance().addToCache(hostname, returnObject, responseTime);
            if (!hostname.equals(nameUsedInDNS))
                DnsCache.getInstance().addToCache(nameUsedInDNS, returnObject, responseTime);
            TraceLog.get().exit(returnObject, 700);
            return returnObject;
        }

        HashMap<String, List<InetAddress>> hostMap = new HashMap<String, List<InetAddress>>();
        //check if all IPs resolve to same name
        if (ips.size() > 1) {
            for (InetAddress addr : ips) {
                List<String> hosts = new ArrayList<>();
                responseTime += _ipToHost(addr.getHostAddress(), hosts);

                for (String currName : hosts) {
                    hostMap.computeIfAbsent(currName.toLowerCase(), k -> new ArrayList<>()).add(addr);
                }
            }

            // If all addresses map to one name, this is one host holding every address.
            if (hostMap.size() == 1) {
                populateResolvedObject(hostname, returnObject, ips);
                DnsCache.getInstance().addToCache(hostname, returnObject, responseTime);
                if (!hostname.equals(nameUsedInDNS))
                    DnsCache.getInstance().addToCache(nameUsedInDNS, returnObject, responseTime);
                TraceLog.get().exit(returnObject, 700);
                return returnObject;
            }


            // Otherwise each distinct name becomes its own node and is cached alone, and the whole
            // result is a CLUSTER_NAME.
            List<NodeRecord> nodeRecords = new ArrayList<>();
            for (Map.Entry<String, List<InetAddress>> currHostAddresses : hostMap.entrySet()) {
                String currHostName = currHostAddresses.getKey().toLowerCase();
                ResolvedObject result = new ResolvedObject(currHostName);
                List<String> stringedIps = new ArrayList<>();
                for (InetAddress ia : currHostAddresses.getValue()) {
                    stringedIps.add(ia.getHostAddress());
                }
                NodeRecord nr = new NodeRecord(currHostName, stringedIps, currHostAddresses.getValue());
                result.addNodeRecord(nr);
                result.setResolveType(ResolveType.HOST_NAME);
                result.setResolveSource(Resolver.ResolveSource.DNS);
                DnsCache.getInstance().addToCache(currHostName, result, responseTime);
                nodeRecords.add(nr);
            }
            returnObject.setResolveType(ResolveType.CLUSTER_NAME);
            returnObject.setNodes(nodeRecords);
            DnsCache.getInstance().addToCache(hostname, returnObject, responseTime);
            TraceLog.get().exit(returnObject, 700);
            return returnObject;
        }
        TraceLog.get().exit("Host " + hostname + " could not be resolved. Time spent=" + (System.currentTimeMillis() - negativeResponseTime), 700);
        // Reached only when no method produced any address.
        return null;
    }

    // Even if there are underscores etc, this will still be a short name if there are no dots
    // and no more than 15 chars in length
    private boolean isShortName(String name) {
        // No dot and at most 15 characters: "fs1" is short, while a 16-character name or
        // "fs1.corp" is not.
        int indx = name.indexOf('.');
        if ((-1 == indx) && (name.length() < 16)) {
            return true;
        }
        return false;
    }

    private static void populateResolvedObject(String hostname, ResolvedObject returnObject, List<InetAddress> ips) {
        returnObject.setResolveType(ResolveType.HOST_NAME);
        List<String> ipStrings = new ArrayList<>();
        for (InetAddress ia : ips) {
            ipStrings.add(ia.getHostAddress());
        }
        NodeRecord nodeRecord = new NodeRecord(hostname.toLowerCase(), ipStrings, ips);
        returnObject.addNodeRecord(nodeRecord);
    }

    /**
     * Tries servers in list order and stops at the first that yields anything. With an empty list,
     * JNDI uses the platform's DNS configuration. Returns the total elapsed milliseconds.
     */
    private static int callJndi(String query, String[] recordTypes, List<String> dnsList, List<String> itemsFound) {
        TraceLog.get().enter(query, 700);
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        env.put(javax.naming.Context.SECURITY_AUTHENTICATION, "GSSAPI");
        env.put("javax.security.sasl.server.authentication", "true");
        env.put("com.sun.jndi.dns.timeout.initial", timeout);
        env.put("com.sun.jndi.dns.timeout.retries", retry);
        long startTime = System.currentTimeMillis();
        if (!dnsList.isEmpty()) {
            for (String dns : dnsList) {
                env.put(Context.PROVIDER_URL, "dns://" + dns);
                createContextAndPerformQuery(env, query, recordTypes, itemsFound);
                if (!itemsFound.isEmpty()) {
                    break;
                }
            }
        }
        // Note that if no dns being sent; creating these items will cause OS to use its DNS and AD env vars
        else {
            createContextAndPerformQuery(env, query, recordTypes, itemsFound);
        }
        TraceLog.get().exit(700);
        return (int) (System.currentTimeMillis() - startTime);
    }

    /**
     * This method just abstracts and isolates the action of reading the reply.
     * @param query is the name to look up
     * @param itemsFound is a list of items we extract from the records that we find
     * @param recordType is "SRV" or "PTR" or "AAAA" or "A"
     * @param dnsContext is the already-created InitialDirContext object
     * @return 0 on success, -1 on a naming error
     */
    private static int performQuery(String query, List<String> itemsFound, String recordType, InitialDirContext dnsContext) {
        try {

            // Requests one record type at a time.
            Attributes attrs = dnsContext.getAttributes(query, new String[] { recordType });
            Attribute attr = attrs.get(recordType);

            if (attr != null) {
                for (int i = 0; i < attr.size(); i++) {
                    String item = (String) attr.get(i);
                    if (recordType.equals("SRV")) {     // Split SRV records up
                        // An SRV value has the form "priority weight port target", separated by
                        // whitespace.
                        String[] parts = item.split("\\s+");
                        // We have parts[0] priority, parts[1] weight, parts[2] port, parts[3] target
                        // The target ends with a dot so remove it
                        String dcName = (parts[3].endsWith(".")) ? parts[3].substring(0, parts[3].length() - 1) : parts[3];
                        itemsFound.add(dcName.toLowerCase());
                    } else {
                        // Remove trailing dot from a domain name
                        if (item.endsWith("."))
                            item = item.substring(0, item.length() - 1);
                        itemsFound.add(item.toLowerCase());
                    }
                    TraceLog.get().message("DNS response: " + recordType + "; ip=" + item, 700);
                }
            } else {
                TraceLog.get().message("No " + recordType + " records found for " + query, 700);
            }
            return 0;

        } catch (NamingException e) {
            // A naming error is logged and -1 returned; items already added stay in the list.
            TraceLog.get().error(JNDI_ERROR + query, e, 10);
            return -1;
        }
    }

    /**
     * Creates InitialDirContext context and performs the query
     * @param env context parameters
     * @param query
     * @param recordTypes record types to query
     * @param itemsFound a list of items (A, SRV, PTR) found for the query
     */
    private static void createContextAndPerformQuery(Hashtable<String, String> env, String query, String[] recordTypes, List<String> itemsFound) {
        TraceLog.get().enter(query, 2000);

        InitialDirContext dnsContext = null;
        try {
            dnsContext = new InitialDirContext(env);
            for (String recordType : recordTypes) {
                // Every type appends to the same list, and a failure on one type does not stop the
                // others.
                performQuery(query, itemsFound, recordType, dnsContext);
            }
        } catch (NamingException e) {
            TraceLog.get().error(JNDI_ERROR + query, e, 10);
            TraceLog.get().exit(2000);
        } finally {
            if (null != dnsContext) {
                try {
                    dnsContext.close();
                } catch (NamingException ignore) {
                }
            }
        }
        TraceLog.get().exit("items found: " + itemsFound.size(), 2000);
    }

    @Override
    public int getDCNameByDomain(String domain, List<String> dcNames) {
        String query = DC_QUERY_STRING + domain;
        return resolveMSDCS(query, dcNames);
    }

    @Override
    public int getKDCByDomain(String domain, List<String> kdcNames) {
        String query = KDC_QUERY_STRING + domain;
        return resolveMSDCS(query, kdcNames);
    }

    @Override
    public MountParams getMountParams() {
        return mountParams;
    }

    /**
     * Queries SRV records for the given query and collects the target names.
     *
     * @param query is the SRV query string
     * @param dcList list to fill with the names found
     * @return response time
     */
    public int resolveMSDCS(String query, List<String> dcList) {
        TraceLog.get().enter("query=", query, 700);
        // Sets the JNDI DNS trace property process-wide.
        SystemUtils.setProperty("com.sun.jndi.dns.trace", "true");
        // Always uses the static server list, not the MountParams servers.
        int responseTime = callJndi(query, SRV, dnsServers, dcList);
        TraceLog.get().exit(dcList, 700);
        return responseTime;
    }

    /**
     * Tell OS to resolve host name and return its ip addresses
     *
     * @param hostname host name to resolve
     * @param ips      ip addresses found if a host is resolved
     * @return response time
     */
    private static int hostToIpWithOsDns(String hostname, List<InetAddress> ips) {
        TraceLog.get().enter("host = ", hostname, 300);
        long startTime = System.currentTimeMillis();
        InetAddress addresses[] = null;
        try {
            // Uses the OS resolver, including the hosts file and other system methods, which may
            // be slow.
            addresses = InetAddress.getAllByName(hostname);
        } catch (Exception ex) {
            TraceLog.get().exit("Caught exception = ", ex, 2000);
        }

        if (null != addresses) {
            ips.addAll(Arrays.asList(addresses));
        }
        TraceLog.get().exit("addresses resolved: " + IpAddressHelper.convertInetAddressesToString(ips), 300);
        return (int) (System.currentTimeMillis() - startTime);
    }

    private static int ipToHostWithOsDns(String ip, List<String> hosts) {
        TraceLog.get().enter(ip, 300);
        InetAddress hostByOsDns = null;
        long startTime = System.currentTimeMillis();
        try {
            // For a literal IP, getByName does no lookup. getHostName then does the reverse lookup
            // and returns the literal text if none is found.
            hostByOsDns = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            TraceLog.get().message("getByAddress failed with " + ip, 2000);
        }
        if (null != hostByOsDns) {
            hosts.add(hostByOsDns.getHostName());
        }

        TraceLog.get().exit(hostByOsDns, 300);
        return (int) (System.currentTimeMillis() - startTime);
    }

    private static String buildReverseQuery(String ipAddress) {
        // Handle ipv4
        try {
            if (ipAddress.contains(".")) {
                String[] octets = ipAddress.split("\\.");
                if (octets.length != 4) {
                    return null;
                }

                return String.format("%s.%s.%s.%s.in-addr.arpa", octets[3], octets[2], octets[1], octets[0]);
            } else if (ipAddress.contains(":")) {
                InetAddress inetAddress = InetAddress.getByName(ipAddress);
                byte bytes[] = inetAddress.getAddress();
                StringBuilder sb = new StringBuilder();
                // Bytes are taken last to first, low nibble before high. Byte 0x2a gives "a.2.",
                // and 16 bytes give 32 labels before "ip6.arpa".
                for (int i = bytes.length - 1; i >= 0; i--) {
                    String hex = String.format("%02x", bytes[i] & 0xFF);
                    sb.append(hex.charAt(1)).append(".").append(hex.charAt(0)).append(".");
                }
                sb.append("ip6.arpa");
                return sb.toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            TraceLog.get().error("Unable to create reverse IP string from " + ipAddress + "; " + e);
            return null;
        }
    }

    public static List<String> parseIpList(String ipListStr) {
        List<String> ips = new ArrayList<>();

        if (null == ipListStr) {
            return ips;
        }

        int startIdx = 0;
        while (startIdx < ipListStr.length()) {
            int endIdx = ipListStr.indexOf(";", startIdx);
            if (-1 == endIdx) endIdx = ipListStr.length();
            String nextIp = ipListStr.substring(startIdx, endIdx);
            ips.add(nextIp);
            startIdx = endIdx + 1;
        }
        return ips;
    }

    /**
     * Returns the shared list itself.
     */
    public static List<String> getDns() {
        return dnsServers;
    }
}
