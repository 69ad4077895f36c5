package com.teamdev.filewatch;

/**
 * What a watcher reports: changes of file names, directory names, attributes, size, modification
 * and access dates, and whether subfolders are watched too.
 */
public enum WatchingAttributes {
    FileName,
    DirectoryName,
    Attributes,
    Size,
    ModifiedDate,
    AccessDate,
    /**
     * Not a kind of change: WatchFlags leaves it out of the mask.
     */
    Subtree
}
