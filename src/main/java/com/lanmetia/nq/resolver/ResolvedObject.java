package com.lanmetia.nq.resolver;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for resolver that contains the actual resolved data: query,
 * node(s)
 */

@Corporate
@Standalone
@Iot
@Lite
public
class ResolvedObject
{
    // resolve type: literal IP, host name, domain name, etc
    private ResolveType resolveType;

    /**
     * Name or address being resolved. It is fixed at construction and shown only by toString.
     */
    private final String query;

    // list of all nodes found for this resolve request
    private List<NodeRecord> nodes;
    
    private Resolver.ResolveSource resolveSource;
    
    // list of IP addresses that were resolved
    private final List<InetAddress> ipList = new ArrayList<>();
    /**
     * Cache read by getAllIps. It is not final because setIpList replaces it.
     */
    private List<String> ipStringList = new ArrayList<>();

    // list of host names as resolved by this object
    private final List<String> hostList = new ArrayList<>();

    /**
     * The resolve type stays null until setResolveType is called, and the source starts as NONE.
     */
    public ResolvedObject(String query)
    {
        this.query = query;
        nodes = new ArrayList<>();
        resolveSource = Resolver.ResolveSource.NONE;
    }

    /**
     * Get resolve type
     * 
     * @return the type
     */
    public ResolveType getResolveType()
    {
        return resolveType;
    }

    /**
     * @param resolveType the resolveType to set
     */
    public ResolvedObject setResolveType(ResolveType resolveType)
    {
        this.resolveType = resolveType;
        return this;
    }

    public Resolver.ResolveSource getResolveSource()
    {
        return resolveSource;
    }

    public void setResolveSource(Resolver.ResolveSource resolveSource)
    {
        this.resolveSource = resolveSource;
    }

    /**
     * Get a list of nodes associated with this object
     * 
     * @return the nodes
     */
    public List<NodeRecord> getNodes()
    {
        return nodes;
    }

    /**
     * Set a list of all nodes to be assigned to this object
     * 
     * @param nodes the nodes to set
     */
    public ResolvedObject setNodes(List<NodeRecord> nodes)
    {
        this.nodes = nodes;
        return this;
    }

    /**
     * Append a new node to the object's list of nodes
     * 
     * @param nodeRecord Node to append
     */
    public void addNodeRecord(NodeRecord nodeRecord)
    {
        nodes.add(nodeRecord);
    }

    /**
     * Collect the IP addresses of all nodes of this object
     * 
     * @return list of all IP addresses
     */
    public List<String> getAllIps() 
    {
        // Built from the nodes on the first call and cached. Later node changes show up only while
        // the list is still empty. A list passed to setIpList is returned as is.
        if (ipStringList.isEmpty()) {
            for (NodeRecord nr :nodes) {
                ipStringList.addAll(nr.getIps());
            }
        }
        return ipStringList;
    }
    
    /**
     * Replaces only the list returned by getAllIps. getAllIpAddresses and getAllHosts keep their
     * own caches.
     */
    public void setIpList(List<String> ipList) 
    {
        this.ipStringList = ipList;
    }
    
    /**
     * Collect the IP addresses of all nodes of this object
     * 
     * @return list of all IP addresses
     */
    public List<InetAddress> getAllIpAddresses()
    {
        if (ipList.isEmpty())
        {
            for (NodeRecord nr : nodes)
            {
                List<InetAddress> addresses = nr.getIpAddresses();
                if (addresses != null)
                {
                    ipList.addAll(addresses);
                }
            }
        }
        
        return ipList;
    }

    /**
     * Get a list of all host names as resolved by this object
     * 
     * @return the hostList
     */
    public List<String> getAllHosts()
    {
        // One name per node in node order, with duplicates kept. It is cached like the IP lists.
        if (hostList.isEmpty())
        {
            for (NodeRecord nr : nodes)
            {
                hostList.add(nr.getName());
            }
        }

        return hostList;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("ResolvedObject{");
        sb.append("query='").append(query).append('\'');
        sb.append(", resolveType=").append(resolveType);
        sb.append(", source=").append(resolveSource);
        sb.append(", nodes=").append(nodes);
        sb.append('}');
        return sb.toString();
    }
}
