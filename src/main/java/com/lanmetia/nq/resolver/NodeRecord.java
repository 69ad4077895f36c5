/*
 * Holds one node returned by a resolution: its name, its addresses as strings and optionally a
 * list of InetAddress values; both lists are stored by reference, so later changes by the caller
 * show through the getters.
 */
package com.lanmetia.nq.resolver;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.net.InetAddress;
import java.util.List;

/**
 * Information about single node returned by resolution methods
 */
@Corporate
@Standalone
@Iot
@Lite
public class NodeRecord {
    private final String name;
    private final List<String> ips;
    /**
     * Not final and left null by the two-argument constructor, so getIpAddresses returns null in
     * that case.
     */
    private List<InetAddress> ipAddresses;

    public NodeRecord(String name, List<String> ips) {
        this.name = name;
        this.ips = ips;
    }

    public NodeRecord(String name, List<String> ips, List<InetAddress> ipAddresses) {
        this.name = name;
        this.ips = ips;
        this.ipAddresses = ipAddresses;
    }

    public String getName() {
        return name;
    }

    public List<String> getIps() {
        return ips;
    }

    public List<InetAddress> getIpAddresses() {
        return ipAddresses;
    }

    @Override
    public String toString() {
        // Unset fields print as null, for example ipAddresses=null after the two-argument
        // constructor.
        final StringBuilder sb = new StringBuilder("NodeRecord{");
        sb.append("name='").append(name).append('\'');
        sb.append(", ips=").append(ips);
        sb.append(", ipAddresses=").append(ipAddresses);
        sb.append('}');
        return sb.toString();
    }
}
