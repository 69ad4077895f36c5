/*
 * Keeps resolved name lookups in one process-wide map, so repeated resolutions of a name can be
 * answered from memory until a configured lifetime passes. addToCache flattens a ResolvedObject's
 * node IPs, stamps the entry with an absolute expiry time and stores it under the lower-cased
 * name. findItemInCache then returns that entry for any casing of the name. Expired entries are
 * dropped lazily, only when a lookup finds them. The map and the TTL are static, so the
 * getInstance singleton and the static dump and clear methods all act on the same state.
 */
package com.lanmetia.nq.resolver;

import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.config.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Corporate
@Standalone
@Iot
@Lite
public class DnsCache {


        /**
         * Hash table that maps the lower-cased name to its cached item.
         */
        private static final ConcurrentHashMap<String, DnsCacheItem> itemCache =
                new ConcurrentHashMap<>();

               private static final DnsCache INSTANCE = new DnsCache();

    private DnsCache() {
    }

        /** Time-to-live in milliseconds, configured in minutes */
        private static final int dnsCacheTtl =
               ((Integer) Config.jnq.getNE("DNSCACHETTL")) * 60 * 1000;

/**
 * Returns the single instance created at class load; its methods still work on the static map.
 */
public static DnsCache getInstance(){
    return INSTANCE;
} 

    /**
         * Looks for an entry in the cache.
         * @param key - the alias for the cached object
         * @return cache item for the key
         */
        public ResolvedObject findItemInCache(String key) {

            // Lower-casing makes lookups case-insensitive; a null key throws NullPointerException
            // here.
            DnsCacheItem item = itemCache.get(key.toLowerCase());

            if (null != item) {

                // ttl is an absolute deadline. With DNSCACHETTL set to 5, an entry added at 1000
                // ms gets ttl 301000; a lookup at 301001 removes it and returns null, while a
                // lookup at exactly 301000 still returns it.
                if (item.getTtl() < System.currentTimeMillis()) {
                    itemCache.remove(key.toLowerCase());
                    TraceLog.get().message(key + " removed from DnsCache.",
                            700);
                    return null;
                }
                return item.resolvedObject;
            } else
                return null;
        }

        /**
         * Adds an item to the cache.
         * @param key - item name
         * @param resolvedObject - The resolved object being cached.
         */
        public void addToCache(String key, ResolvedObject resolvedObject, int responseTime) {

            // Bad input is only logged, not thrown, so the caller cannot tell that nothing was
            // cached.
            if (null != key && !key.isEmpty() && null != resolvedObject) {

                // Gathers every IP of every node into one list and stores it on the caller's own
                // ResolvedObject; duplicates across nodes are kept.
                List<String> ipList = new ArrayList<>();
                for (NodeRecord nr : resolvedObject.getNodes()) {
                    ipList.addAll(nr.getIps());
                }

                resolvedObject.setIpList(ipList);

                DnsCacheItem item = new DnsCacheItem(key.toLowerCase(), resolvedObject);
                item.setResponseTime(responseTime);
                // Replaces any existing entry for the same lower-cased name, which restarts its
                // expiry.
                itemCache.put(key.toLowerCase(), item);

            } else
                TraceLog.get().error("Input parameter to addToCache is bad: " + key,
                        700);

        }

        public static class DnsCacheItem {

            String name;
            ResolvedObject resolvedObject;
            long ttl;
            int responseTime;

            public DnsCacheItem(String name, ResolvedObject resolvedObject) {
                super();
                this.name = name;
                this.resolvedObject = resolvedObject;
                // The expiry is fixed here from dnsCacheTtl, already converted from minutes to
                // milliseconds.
                this.ttl = System.currentTimeMillis() + dnsCacheTtl;
            }

            public long getTtl() {
                return ttl;
            }

            public ResolvedObject getResolvedObject() {
                return resolvedObject;
            }

            public String getName() {
                return name;
            }

            public void setResponseTime(int responseTime) {
                this.responseTime = responseTime;
            }

            public int getResponseTime() {
                return responseTime;
            }
        }

        /**
         * Dumps the contents of the cache. The output goes through
         * System.out.println()
         */
        public static void dumpDnsCache() {

            System.out.println("\nDNS Cache Dump");
            System.out.println("Name" + "\t\t" + "\t\t" + "Resolved Object" + "\t\t"
                    + "\t\t" + "Response time (ms)");

            // Iterating the concurrent map does not block concurrent adds or removals; expired
            // entries still print until a lookup removes them.
            for (Map.Entry<String, DnsCacheItem> item : itemCache.entrySet()) {
                System.out.println(item.getKey() + "\t\t" + item.getValue().resolvedObject
                        + "\t\t" + item.getValue().getResponseTime() + "ms");
                System.out.println();
            }
            System.out.println("Size of cache=" + itemCache.size());
            System.out.println("---------------------------------------------------");

        }

        public static void clearDnsCache() {
            itemCache.clear();
        }
}
