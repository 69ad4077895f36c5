package net.velledex.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.velledex.proto.FileHandle;

/** A thread-safe LRU map from normalized paths ({@code a/b/c}) to file handles. */
final class HandleCache {
    private final Map<String, FileHandle> map;

    HandleCache(int size) {
        // A size below 1 still keeps one entry.
        int max = Math.max(1, size);
        // Access order means get also moves an entry to the back, so it changes the map and must
        // be synchronized like put. The eldest entry is then the least recently used.
        this.map = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, FileHandle> eldest) {
                return size() > max;
            }
        };
    }

    synchronized FileHandle get(String path) {
        return map.get(path);
    }

    synchronized void put(String path, FileHandle handle) {
        map.put(path, handle);
    }

    /**
     * Drops {@code path} and every path below it: after a rename or remove of a directory its
     * children's cached handles no longer belong to those names.
     */
    synchronized void invalidate(String path) {
        // The "/" keeps "a/bc" when "a/b" is invalidated.
        String prefix = path + "/";
        map.keySet().removeIf(k -> k.equals(path) || k.startsWith(prefix));
    }

    synchronized void clear() {
        map.clear();
    }
}
