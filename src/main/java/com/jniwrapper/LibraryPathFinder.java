package com.jniwrapper;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Looks a library file up in the folders of a search path (entries separated by the platform's
 * path separator).
 */
class LibraryPathFinder
{
    private final String path;

    LibraryPathFinder(String path)
    {
        this.path = path;
    }

    /**
     * Returns the first existing file of this name in the path's folders; an absolute name is
     * checked as it is. Null when nothing is found.
     */
    public File find(String libName)
    {
        // An absolute name is checked as it is and never searched in the path.
        File file = new File(libName);
        if (file.isAbsolute())
        {
            return file.isFile() ? file : null;
        }
        // With no search path, only absolute names can be found.
        if (path == null)
        {
            return null;
        }
        // StringTokenizer skips empty entries between separators. A folder entry whose match is a
        // directory is passed over, because isFile() is false.
        for (StringTokenizer folders = new StringTokenizer(path, File.pathSeparator); folders.hasMoreTokens();)
        {
            file = new File(folders.nextToken(), libName);
            if (file.isFile())
            {
                return file;
            }
        }
        return null;
    }
}
