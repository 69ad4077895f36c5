/*
 * Lists the operations that Resolver forwards unchanged to whichever implementation it picked,
 * ResolverOld or ResolverNew: reverse and forward name lookups, domain controller and KDC lookups,
 * and mount parameter access.
 */
package com.lanmetia.nq.resolver;

import com.lanmetia.nq.client.MountParams;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.net.InetAddress;
import java.util.List;

@Corporate
@Standalone
@Iot
@Lite
public 
interface ResolverInterface {
	
	public ResolvedObject ipToNames(InetAddress ipAddr);
	
	public ResolvedObject ipToNames(final String clientIp);
	
	public ResolvedObject nameToIps(String query);
	
	public int getDCNameByDomain(String domainName, List<String> dcList);
	
	public int getKDCByDomain(String domainName, List<String> kdcList);

	/**
	 * Resolver returns this value as its own getMountParams result.
	 */
	public MountParams getMountParams();

}
