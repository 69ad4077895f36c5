package com.lanmetia.nq.resolver;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/**
 * Resolved object type - as follows:
 * <ul>
 * <li> Literal IP: may contain multiple IP addresses with a single of more host names
 * <li> Host name: may contain one to many IP addresses
 * <li> Domain name: resolved to DN records containing DC, CLOSEST_DC, PDC records
 * <li> Cluster name: may contain one or more IP addresses
 * </ul>
 */

@Corporate
@Standalone
@Iot
@Lite
public
enum ResolveType
{
    /**
     * The argument is a literal IP address: e.g., 192.168.0.1
     */
    LITERAL_IP,

    /**
     * The argument is a single node - resolved to a node record
     */
    HOST_NAME,

    /**
     * The argument is a domain name - resolved into a domain entry with a list
     * of dc records such as PDC, DC, etc
     */
    DOMAIN_NAME,

    /**
     * The argument is a cluster name, which may have multiple IP addresses
     */
    CLUSTER_NAME,

    /**
     * Failed to resolve argument into one of the above.
     */
    UNRESOLVED
}
