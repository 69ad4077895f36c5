/*
 * Finds a native library by name and loads it into the JVM through one lazily created shared
 * instance. findLibrary turns the name into a platform file name, then searches class loader
 * resources, copying jar entries into a per-build temp folder. It then falls back to a path finder
 * built from java.library.path plus the directory the class loader resolves for the native
 * library, and on Mac retries with .dylib and lib-prefixed names. load reports a null result as
 * LibraryException and a missing file as IncompatibleLibraryException before calling System.load.
 * A static block records the Java major version, which gates the Mac-specific steps; the
 * constructor fixes the temp folder once.
 */
package com.jniwrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.teamdev.filewatch.StreamCopier;

public class PlatformBridge
{
    private static final Logger LOG =
            LoggerFactory.getLogger(PlatformBridge.class);

    /**
     * Stays null until the first getInstance call; every later call reuses the same object.
     */
    private static PlatformBridge instance = null;
    /**
     * Fallback finder, consulted only after the class loader resources yield no existing file.
     */
    private LibraryPathFinder fileLoader;
    /**
     * Cache of the platform library suffix, filled on first use by getLibraryExtension.
     */
    private static String libraryExtension = null;
    /**
     * Folder jar entries are copied into: the per-build folder, or the system temp folder if
     * building it fails, or null if both fail.
     */
    private String tmpFolder;
    /**
     * Zero means the version could not be read, which turns off every check for version 7 or
     * later.
     */
    private static int javaVersion = 0;

    private PlatformBridge()
    {
        // Uses this class's loader, the JVM library path and Library.nativeLibraryName as the
        // inputs for the path finder.
        this(PlatformBridge.class.getClassLoader(),
                System.getProperty("java.library.path"),
                Library.nativeLibraryName);
    }

    /**
     * Runs once when the class is initialised, so javaVersion and the Mac library path are set
     * before any instance exists.
     */
    static
    {
        String version;
        if ((version = System.getProperty("java.runtime.version")) != null)
        {
            try
            {
                // Takes the third character of a "1.x" runtime version, so "1.8.0_292" gives 8,
                // and the leading number otherwise, so "11.0.2+9" gives 11. If that part is not a
                // number, an exception is thrown and caught below, and javaVersion stays 0, which
                // turns off every check for version 7 or later.
                javaVersion = Integer.parseInt(version.startsWith("1.")
                        ? version.substring(2, 3) : version.split("[^0-9]")[0]);
                LOG.debug("JAVA_VERSION = " + javaVersion);
                if (javaVersion >= 7 && PlatformContext.isMac())
                {
                    // On Mac with Java 7 or later, put the current directory
                    // in front of java.library.path
                    String libraryPath = System.getProperty("java.library.path");
                    // A colon is used as the separator here, which is only reached on Mac.
                    System.setProperty("java.library.path", "." + ":" + libraryPath);
                }
            } catch (Exception ignore)
            {
                LOG.debug("Failed to get Java version", ignore);
            }
        }
        else
        {
            LOG.debug("Could not get Java version property");
        }

    }

    /**
     * Builds the temp folder name as system temp, then jar name, ".Build.", version and class
     * loader hash with no separator between the last two. Example: container
     * "file:/opt/app/foo-1.2.jar", temp "/tmp", version "3.1" give "/tmp/foo-1.2.Build.3.1"
     * followed by the hash digits.
     */
    private PlatformBridge(final ClassLoader loader, final String libraryPath, final String libraryName)
    {
        fileLoader = new SystemLibraryLoader(loader, libraryPath, libraryName);
        try
        {
            LOG.debug("DefaultLibraryLoader.generateTmpFolderName");

            String classLocation;
            String classContainer = this.getClass()
                    .getProtectionDomain().getCodeSource()
                    .getLocation().toString();
            LOG.debug("classContainer = " + classContainer);
            String bundleVersion = getBundleVersion(classContainer);
            LOG.debug("bundleVersion = " + bundleVersion);

            classLocation = classContainer;

            String jarName;
            LOG.debug(
                    "DefaultLibraryLoader.getJarName from the container: "
                    + classLocation);
            // Chop the jar name without its extension from the container location
            int start = classLocation.lastIndexOf("/");
            String tmpJarName = classLocation.substring(start + 1);
            // A container name without a dot is used whole as the jar name.
            int end = tmpJarName.lastIndexOf(".");
            if (end == -1)
            {
                end = tmpJarName.length();
            }

            jarName = tmpJarName.substring(0, end);
            LOG.debug("jarName = " + jarName);

            // Creating the tmp folder
            String systemTmpFolder = getSystemTempFolder();
            LOG.debug("systemTempFolder = " + systemTmpFolder);

            StringBuffer tmpFolderNameBuff = new StringBuffer(); // path candidate

            // Decides both whether a separator goes before the name and whether one is added at
            // the end, so the result follows the system folder's style.
            boolean slashPresent = systemTmpFolder.endsWith(File.separator);

            tmpFolderNameBuff.append(systemTmpFolder);
            if (!slashPresent)
            {
                tmpFolderNameBuff.append(File.separator);
            }

            // A container ending in "/", such as a classes directory, leaves an empty jar name, so
            // a fixed default name is used instead.
            if (jarName.length() != 0)
            {
                tmpFolderNameBuff.append(jarName);
            }
            else
            {
                tmpFolderNameBuff.append("JNIWrapper");
            }

            tmpFolderNameBuff.append(".Build.");
            tmpFolderNameBuff.append(bundleVersion);

            // The loader hash keeps copies from different class loaders of the same build in
            // separate folders.
            tmpFolderNameBuff.append(getClass().getClassLoader().hashCode());

            //File.deleteOnExit() deletes folder only in case folder is empty.

            if (slashPresent)
            {
                tmpFolderNameBuff.append(File.separator);
            }

            File tmpFolderDir = new File(tmpFolderNameBuff.toString());
            boolean success = tmpFolderDir.exists();

            // An existing plain file with this name makes mkdir fail, which leads to the system
            // temp fallback.
            if (!success || !tmpFolderDir.isDirectory())
            {
                success = tmpFolderDir.mkdir();
                if (!success)
                {
                    tmpFolder = systemTmpFolder;
                    throw new IllegalArgumentException(
                            "Cannot create dir: " + tmpFolderDir.getAbsolutePath());
                }
                // Registered only for a folder created here; a folder that already existed is left
                // in place.
                tmpFolderDir.deleteOnExit();
            }
            tmpFolder = tmpFolderNameBuff.toString();
            LOG.debug("DefaultLibraryLoader.generateTmpFolderName: "
                    + tmpFolder);
        }
        catch (Exception ex)
        {
            // Any failure while naming or creating the folder falls back to the system temp
            // folder.
            LOG.debug("Unable to alter tmp folder. Trying to use the system one", ex);
            try
            {
                tmpFolder = getSystemTempFolder();
            } catch (IOException ex2)
            {
                // tmpFolder keeps any value already set, or stays null.
                LOG.debug("Unable to alter tmp folder.", ex2);
            }
        }
    }

    /**
     * Reads the version from the jar's manifest, preferring Bundle-Version over Version, and
     * returns "Unknown" when neither is present or reading fails.
     */
    private static String getBundleVersion(String classContainer)
    {
        String version = "Unknown";
        //We are unable to retrieve bundle version from the classContainer when it's other than JAR
        if (!classContainer.endsWith("/"))
        {
            URL url;
            try
            {
                // For "file:/a/b.jar" this opens "jar:file:/a/b.jar!/META-INF/MANIFEST.MF".
                url = new URL("jar:" + classContainer + "!/" + "META-INF/MANIFEST.MF");
                Manifest manifest = new Manifest(url.openStream());
                Attributes mainAttributes = manifest.getMainAttributes();
                version = mainAttributes.getValue("Bundle-Version");
                if (version == null)
                {
                    version = mainAttributes.getValue("Version");
                }
            }
            catch (IOException e)
            {
                // Only IOException is caught here; other exceptions reach the constructor's catch
                // and trigger its fallback.
                LOG.debug("Unable to retrieve version", e);
                version = "Unknown";
            }
        }

        if (version == null)
        {
            version = "Unknown";
        }
        return version;
    }

    /**
     * Uses a fixed folder on Mac OS X 10.5 or later and java.io.tmpdir elsewhere.
     */
    private static String getSystemTempFolder() throws IOException
    {
        String sysTmpFolder;

        try
        {
            if (PlatformContext.isMacOsX10_5OrLater())
            {
                sysTmpFolder = "/private/tmp";
            }
            else
            {
                sysTmpFolder = System.getProperty("java.io.tmpdir");
            }
        }
        catch (Exception e)
        {
            // If the platform check throws, the folder is found by creating an empty temp file,
            // taking its parent and deleting the file.
            File tmpFile = File.createTempFile("~tmp", "");
            try
            {
                sysTmpFolder = tmpFile.getParent();
            }
            finally
            {
                tmpFile.delete();
            }
        }
        return sysTmpFolder;


    }

    public static PlatformBridge getInstance()
    {
        if (instance == null)
        {
            instance = new PlatformBridge();
        }
        return instance;
    }

    /**
     * Returns the first existing file found, or else null or a File that does not exist, which
     * load reports differently.
     */
    public final File findLibrary(String libName)
    {

        String fixedLibName = libName;
        // Names containing the native library name get the .jnilib rename and the extra check on
        // files found in the class path.
        boolean isNativeLike = libName.indexOf(Library.nativeLibraryName) != -1;

        // Absolute paths are searched exactly as given.
        if (!new File(libName).isAbsolute())
        {
            if (! (libName.endsWith(getLibraryExtension())))
            {
                // Only names with no dot are mapped: "foo" becomes "libfoo.so" on Linux or
                // "foo.dll" on Windows; "foo.bin" stays unchanged.
                if (libName.indexOf(".") == -1)
                {
                    fixedLibName = System.mapLibraryName(libName);
                }
            }
            
            if(isNativeLike && javaVersion >= 7 && PlatformContext.isMac()){
                // On Mac with Java 7 or later the library gets the .jnilib extension
                fixedLibName = fixedLibName.replaceFirst(getLibraryExtension(), ".jnilib");
            }
        }

        LOG.debug("Finding library " + fixedLibName);

        File theFile = null;

        // Falls back from this class's loader to the thread context loader and then to the system
        // loader.
        ClassLoader loader = this.getClass().getClassLoader();

        if (loader == null)
        {
            LOG.debug("Class loader of '" + getClass() + "' class is null; trying to get context class loader...");
            loader = Thread.currentThread().getContextClassLoader();

            if (loader == null)
            {
                LOG.debug("Context class looader of current thread: " + Thread.currentThread() + " is null; using system class loader...");
                loader = ClassLoader.getSystemClassLoader();
            }
        }

        if(loader == null)
        {
            LOG.error("No available class loaders were found");
            // Reached only when all three loaders are null.
            throw new RuntimeException("Could not get any class loader");
        }
        else
        {
            try
            {
                // Loop over potential libs with this name in the path of this classloader.
                for (Enumeration iter = loader.getResources(fixedLibName);
                        iter.hasMoreElements() && (theFile == null)
                        ;)
                {
                    URL url = (URL) iter.nextElement();
                    // Jar entries cannot be loaded in place, so they are copied to the temp folder
                    // first.
                    if (url != null && url.getProtocol().startsWith("jar"))
                    {
                        LOG.debug("Looking for library in JAR " + url);
                        theFile = findLibraryInJars(url, fixedLibName);
                    }
                    // Non-jar URLs, or a jar copy that left no file, are tried as a plain file
                    // path decoded from the URL.
                    if ((theFile == null || !theFile.exists()) && url != null)
                    {
                        LOG.debug("Finding library in class path...");
                        String urlString = getLibraryPath(url);
                        theFile = new File(urlString);
                        // A directory or missing path becomes null so the loop moves on to the
                        // next resource.
                        theFile = theFile.exists() && theFile.isFile() ? theFile : null;
                        if (theFile != null && isNativeLike && !o.isLoadable(theFile))
                        {
                            theFile = o.prepareIncorrectVersionFile();
                        }
                    }
                }
            } catch (IOException e)
            {
                // An IOException ends the resource scan; the search continues with the path
                // finder.
                LOG.debug("Failed to scan jars for library", e);
            }
        }

        if (theFile == null || !theFile.exists())
        {
            LOG.debug("Finding library in system library path...");
            theFile = fileLoader.find(fixedLibName);
        }

        if ((theFile == null || !theFile.exists()) && PlatformContext.isMac())
        {
            LOG.debug("Finding library in system library path on Mac OS X...");
            String fixedLibName2;
            // Uses the original libName rather than the mapped name: "foo" is tried as
            // "foo.dylib", then as "libfoo.dylib".
            if (libName.endsWith(".dylib") || libName.endsWith(".jnilib"))
            {
                fixedLibName2 = libName;
            }
            else
            {
                fixedLibName2 = libName + ".dylib";
            }
            File tmpFile = fileLoader.find(fixedLibName2);
            // Only a non-null result replaces theFile, so an earlier non-existing File survives
            // when nothing is found.
            if (tmpFile != null)
            {
                theFile = tmpFile;
            }
            if (theFile == null || !theFile.exists())
            {

                String libFullPath;
                int index = fixedLibName2.lastIndexOf("/");
                // A slash at index zero takes the else branch, so "/foo.dylib" becomes
                // "lib/foo.dylib", while "dir/foo.dylib" becomes "dir/libfoo.dylib".
                if (index > 0)
                {
                    libFullPath = fixedLibName2.substring(0, index) + "/lib"
                            + fixedLibName2.substring(index + 1);
                }
                else
                {
                    libFullPath = "lib" + fixedLibName2;
                }

                tmpFile = fileLoader.find(libFullPath);
                if (tmpFile != null)
                {
                    theFile = tmpFile;
                }
            }
        }

        return theFile;
    }

    /**
     * Decodes each percent escape as one char: "/a%20b/x.so" splits into "/a" and "20b/x.so",
     * giving "/a b/x.so". An empty path yields no tokens and is returned unchanged.
     */
    private static String getLibraryPath(URL url)
    {
        String urlString = url.getFile();
        StringBuffer ret = new StringBuffer();// Decode files with blanks or other
        StringTokenizer tokenizer = new StringTokenizer(urlString, "%", false);// symbols
        if (tokenizer.countTokens() > 0)
        {
            String t = tokenizer.nextToken();
            if (t != null)
            {
                ret.append(t);
            }
            while (tokenizer.hasMoreTokens())
            {
                String codeToken = tokenizer.nextToken();
                String hex = codeToken.substring(0, 2);
                ret.append((char) Integer.parseInt(hex, 16));
                ret.append(codeToken.substring(2));
            }
            return ret.toString();
        }
        else
        {
            return urlString;
        }
    }

    public final void load(String libName)
    {
        //Find the file
        File theFile = findLibrary(libName);

        if (theFile == null)
        {
            throw new LibraryException("Cannot find library: " + libName);
        }

        // A File that was returned but does not exist is reported as a version mismatch rather
        // than as not found.
        if (!theFile.exists())
        {
            throw new IncompatibleLibraryException("Version of the library " + libName
                    + "found is not compatible with the current JNIWrapper version");
        }

        String nativeLibraryPath = theFile.getAbsolutePath();
        // Load the library into the VM
        LOG.debug("Loading library from " + nativeLibraryPath);
        // System.load requires an absolute path, hence getAbsolutePath above.
        System.load(nativeLibraryPath);
    }

    private static String getLibraryExtension()
    {
        if (libraryExtension == null)
        {
            // Maps a dummy name and keeps whatever follows it: "libFooLibraryName.so" gives ".so",
            // "FooLibraryName.dll" gives ".dll", and no match gives "".
            final String fooLibraryName = "FooLibraryName";
            final String mapLibraryName = System.mapLibraryName(fooLibraryName);
            int index = mapLibraryName.indexOf(fooLibraryName);
            if (index == -1)
            {
                libraryExtension = "";
            }
            else
            {
                libraryExtension = mapLibraryName.substring(index + fooLibraryName.length());
            }
        }
        return libraryExtension;
    }

    /**
     * Copies the jar entry to tmpFolder/fileName, replacing any earlier copy. An existing copy
     * that cannot be deleted is not used, and an exception is thrown instead.
     */
    private File findLibraryInJars(URL url, String fileName)
    {
        File result = null;

        try
        {
            LOG.debug("DefaultLibraryLoader.findLibraryInJars. Loading resources to: "
                    + tmpFolder);

            InputStream is = url.openStream();
            try
            {
                // The copy keeps the mapped name so that the later existence and load steps see
                // the expected file name.
                result = new File(tmpFolder, fileName);

                if (result.exists())
                {
                    // A file that cannot be deleted is not used
                    if(!result.delete())
                    {
                        throw new IOException("Cannot replace file: " + result.getAbsolutePath());
                    }
                }

                result.createNewFile();

                OutputStream out = new FileOutputStream(result);
                try
                {
                    StreamCopier.copy(is, out, 1024);
                }
                finally
                {
                    out.close();
                }
            }
            finally //We need to free the input stream
            {
                is.close();
            }
        }
        catch (Exception e)
        {
            // Any failure while opening, deleting or copying is passed to
            // BaseRuntimeException.rethrow instead of returning a partial file.
            BaseRuntimeException.rethrow(e);
        }

        // deleteOnExit deletes in reverse registration order, so this file is removed before the
        // temp folder registered earlier in the constructor.
        result.deleteOnExit();

        boolean isNativeLike = fileName.indexOf(Library.nativeLibraryName) != -1;

        if(isNativeLike && !o.isLoadable(result))
        {
            result.delete();
            result = o.prepareIncorrectVersionFile();
        }

        return result;
    }

    /**
     * Builds the search path once, inside a privileged block, from the base path plus the
     * directory where the class loader's findLibrary places the native library.
     */
    static final class SystemLibraryLoader extends LibraryPathFinder
    {
        public SystemLibraryLoader(final ClassLoader loader, final String libraryPath, final String libraryName)
        {
            super(((String) AccessController.doPrivileged(new PrivilegedAction()
            {
                private final String basePath = libraryPath;
                private final ClassLoader classLoader = loader;
                private final String nativeName = libraryName;

                @Override
                public final Object run()
                {
                    String result = basePath;
                    try
                    {
                        // Reflection is needed because ClassLoader.findLibrary is protected.
                        Method findLibraryMethod = lookupFindLibraryMethod(classLoader.getClass());
                        findLibraryMethod.setAccessible(true);
                        Object resultLib = findLibraryMethod.invoke(classLoader, new Object[]{nativeName});
                        // Example: base "/usr/lib" and resolved "/opt/x/libfoo.so" give
                        // "/usr/lib:/opt/x" on Unix.
                        if (resultLib != null) // add the containing dir to the path
                        {
                            File libFile = new File(resultLib.toString());
                            result = basePath + File.pathSeparatorChar + libFile.getParent();
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure is logged and the base path is used unchanged.
                        LoggerFactory.getLogger(PlatformBridge.class).error("", e);
                    }

                    return result;
                }
            })));
        }

        public final File find(final String libName)
        {
            // Each lookup runs privileged so that file checks are not limited by the caller's
            // permissions.
            return (File) AccessController.doPrivileged(new PrivilegedAction()
            {
                private final String libraryName = libName;

                @Override
                public final Object run()
                {
                    // The qualified super call is needed because run belongs to the anonymous
                    // class, not to SystemLibraryLoader.
                    return SystemLibraryLoader.super.find(libraryName);
                }
            });
        }

        /**
         * Walks up the class hierarchy because getDeclaredMethod sees only methods declared by one
         * class; ClassLoader itself declares findLibrary, so standard loaders find it before the
         * chain runs out.
         */
        private static Method lookupFindLibraryMethod(Class readClass) throws NoSuchMethodException
        {

            while (readClass != null)
            {
                try
                {
                    return readClass.getDeclaredMethod("findLibrary", String.class);
                }
                catch (NoSuchMethodException e)
                {
                    readClass = readClass.getSuperclass();
                }
            }
            throw new NoSuchMethodException("Can't find findLibrary method");
        }
    }

}
