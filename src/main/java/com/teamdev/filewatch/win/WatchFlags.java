/*
 * Turns a set of watching attributes into a bit mask once, in the constructor, by OR-ing one bit
 * for each attribute the set contains; Subtree adds no bit. For example, {FileName, Size, Subtree}
 * gives 0x1 | 0x8 = 0x9, and an empty set gives 0.
 */
package com.teamdev.filewatch.win;

import com.teamdev.filewatch.WatchingAttributes;

import java.util.Set;

/**
 * The FILE_NOTIFY_CHANGE_* mask for a set of watching attributes (Subtree is passed apart).
 */
final class WatchFlags {
    private final long flags;

    /**
     * The set must not be null, since contains() is called on it directly.
     */
    WatchFlags(Set<WatchingAttributes> attributes) {
        long mask = 0;
        if (attributes.contains(WatchingAttributes.FileName)) {
            mask |= 0x1; // FILE_NOTIFY_CHANGE_FILE_NAME
        }
        if (attributes.contains(WatchingAttributes.DirectoryName)) {
            mask |= 0x2; // FILE_NOTIFY_CHANGE_DIR_NAME
        }
        if (attributes.contains(WatchingAttributes.Attributes)) {
            mask |= 0x4; // FILE_NOTIFY_CHANGE_ATTRIBUTES
        }
        if (attributes.contains(WatchingAttributes.Size)) {
            mask |= 0x8; // FILE_NOTIFY_CHANGE_SIZE
        }
        if (attributes.contains(WatchingAttributes.ModifiedDate)) {
            mask |= 0x10; // FILE_NOTIFY_CHANGE_LAST_WRITE
        }
        if (attributes.contains(WatchingAttributes.AccessDate)) {
            mask |= 0x20; // FILE_NOTIFY_CHANGE_LAST_ACCESS
        }
        flags = mask;
    }

    long getFlags() {
        return flags;
    }
}
