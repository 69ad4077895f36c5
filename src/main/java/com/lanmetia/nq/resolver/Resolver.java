package com.lanmetia.nq.resolver;

import com.lanmetia.nq.client.MountParams;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.common.utility.Utility;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.config.Config;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolve manager class which is the foundation utility class of this package.
 * It provides services for resolving IPs into host names and vice versa,
 * delegating to the selected resolver implementation.
 */

@Corporate
@Standalone
@Iot
@Lite
public
class Resolver
{
    protected static final String CAUGHT_EXCEPTION_STRING = "Caught exception = ";
    protected static final String HOST_STRING = "host = ";
    private final ResolverInterface resolverImpl;

    /**
     * Source through which an object was resolved.
     */

    public enum ResolveSource 
    {
        /**
         * Records which mechanism produced a ResolvedObject. NONE is the initial value before any
         * source is set.
         */
        DNS,
        DC,
        LLMNR,
        NETBIOS,
        NONE;
    }

    /**
     * Class constructor. Uses the old resolver on Android or when configured,
     * otherwise the new one.
     */
    public Resolver() {
        // Android always gets the old resolver. Elsewhere the USE_OLD_RESOLVER setting decides.
        // The choice is fixed for the life of this instance.
        if (Utility.isAndroid() || getUseOldResolver())
            resolverImpl = new ResolverOld();
        else
            resolverImpl = new ResolverNew();
    }

    /**
     * Constructor with MountParams
     * @param mountParams mount parameters passed to the resolver implementation
     */
    public Resolver(MountParams mountParams)
    {
        // Same selection rule as the no-argument constructor, with the mount parameters passed
        // through.
        if (Utility.isAndroid() || getUseOldResolver())
            resolverImpl = new ResolverOld(mountParams);
        else
            resolverImpl = new ResolverNew(mountParams);
    }


    /**
     * A config read failure is logged and treated as false, so the new resolver is used.
     */
    private boolean getUseOldResolver() {
        try {
            return Config.jnq.getBool("USE_OLD_RESOLVER");
        } catch (NqException e) {
            TraceLog.get().message("Failed to get USE_OLD_RESOLVER value, using false", 2000);
        }
        return false;
    }

    public ResolvedObject ipToNames(InetAddress ipAddr)
    {
       return resolverImpl.ipToNames(ipAddr);
    }
    
    public ResolvedObject ipToNames(final String clientIp)
    {
        return resolverImpl.ipToNames(clientIp);
    }

    public ResolvedObject nameToIps(String query) 
    {
        return resolverImpl.nameToIps(query);
    }
    
    /**
     * Fills the caller's list. The returned int comes straight from the implementation.
     */
    public int getDCNameByDomain(String domainName, List<String> dcList)
    {
        return resolverImpl.getDCNameByDomain(domainName, dcList);    
    }
    
    public int getKDCByDomain(String domainName, List<String> kdcList)
    {
        return resolverImpl.getKDCByDomain(domainName, kdcList);
    }

    /**
     * @return the DNS server addresses
     */
    public static List<String> getDns()
    {
        // On Android the old resolver yields InetAddress values. They are converted to text here
        // so both branches return strings.
        if (Utility.isAndroid()) 
        {
            InetAddress [] servers = ResolverOld.getDns();
            List<String> stringServers = new ArrayList<>();

            for (InetAddress server : servers)
                stringServers.add(server.getHostAddress());

            return stringServers;
        }
        else
            return ResolverNew.getDns();
    }

    public MountParams getMountParams() { 
        return resolverImpl.getMountParams();
    }
}
