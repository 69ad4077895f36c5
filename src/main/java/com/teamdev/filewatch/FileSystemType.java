package com.teamdev.filewatch;

import com.jniwrapper.PlatformContext;

/**
 * <p/>
 * Describes the filesystem of underlying operation system.
 */
enum FileSystemType {

    /**
     * Unknown -- platform is not supported
     */
    Unknown,

    /**
     * FAT
     */
    FAT,

    /**
     * Windows File System
     */
    NTFS,

    /**
     * HFS
     */
    HFS,

    /**
     * MacOS File System
     */
    MFS,

    /**
     * Unix file systems
     */
    UFS;

    /**
     * Returns the type of file system
     *
     * @param os operating system for which to return the file system
     * @return the file system of underlying operation system
     */
    static FileSystemType fileSystemOf(OperatingSystem os) {
        // Operating systems not listed, Unknown among them, map to Unknown. For Windows the choice
        // between NTFS and FAT follows PlatformContext.u(). The result becomes part of the watcher
        // lookup key.
        FileSystemType result = FileSystemType.Unknown;
        switch (os) {
            case MacOSX:
                result = FileSystemType.MFS;
                break;
            case Linux:
                result = FileSystemType.UFS;
                break;
            case Windows:
                result = PlatformContext.isUnicodeSupported()
                        ? FileSystemType.NTFS
                        : FileSystemType.FAT;
                break;
        }
        return result;
    }
}
