/*
 * Gathers license entries for one resource name from two sources: files in the folder holding the
 * JNIWrapper native library whose names contain that name, and META-INF resources of that name
 * visible to the platform bridge's class loader. getLicenses collects both URL lists, opens each
 * URL, parses it into a LicenseDocument and pairs it with the URL's file part in a LicenseEntry.
 */
package com.teamdev.filewatch;

import com.jniwrapper.Library;
import com.jniwrapper.LibraryException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class LibraryResourceFinder implements LicenseSource {
    private final String resourceName;

    public LibraryResourceFinder(String resourceName) {
        this.resourceName = resourceName;
    }

    public final List getLicenses() {

        List licenses = new LinkedList();

        // A null result means the native library was not located, so the lookup fails with a
        // message carrying the current java.library.path value.
        File libraryFile = Library.getPlatformBridge().findLibrary(Library.nativeLibraryName);
        if (libraryFile == null) {
            StringBuffer message = new StringBuffer();
            message.append("Could not find JNIWrapper native library (");
            message.append(Library.nativeLibraryFileName);
            message.append(") in java.library.path: ");
            message.append(System.getProperty("java.library.path"));
            throw new LibraryException(message.toString());
        }
        // Folder containing the JNIWrapper native library
        File jniwrapperFolder = libraryFile.getParentFile();

        List urls = new LinkedList();
        try {
            // Folder matches are added before META-INF matches; only the META-INF lookup declares
            // IOException, so if it fails the folder matches already added are kept.
            urls.addAll(findJarUrls(jniwrapperFolder, resourceName));
            urls.addAll(findMetaInfUrls(resourceName));
        } catch (IOException e) { /* ignored, the URLs found so far are used */
        }

        for (Iterator urlIt = urls.iterator(); urlIt.hasNext(); ) {
            URL url = (URL) urlIt.next();
            // An IOException while opening or parsing one URL skips just that URL; the remaining
            // URLs are still read.
            try {
                InputStream in = url.openStream();
                String path = url.getFile();
                if (in != null) {
                    LicenseDocument licenseReader = new LicenseDocument(in);
                    LicenseEntry entry = new LicenseEntry(licenseReader, path);
                    in.close();
                    licenses.add(entry);
                }
            } catch (IOException e1) { /* unreadable resource is skipped */
            }
        }

        return licenses;
    }

    private static List<URL> findMetaInfUrls(String licenseId) throws IOException {
        String metaInfLicenseResourceName = "META-INF/" + licenseId;
        // Resources are resolved through the loader that loaded the platform bridge, and
        // getResources can return several URLs when more than one jar on that loader's path holds
        // the same META-INF entry.
        Class platformBridgeClass = Library.getPlatformBridge().getClass();
        ClassLoader platformBridgeClassLoader = platformBridgeClass.getClassLoader();
        Enumeration metaInfLicenseURLs = platformBridgeClassLoader.getResources(metaInfLicenseResourceName);

        List urls = new LinkedList();
        while (metaInfLicenseURLs.hasMoreElements()) {
            URL url = (URL) metaInfLicenseURLs.nextElement();
            urls.add(url);
        }
        return urls;
    }

    private List<URL> findJarUrls(File jniwrapperFolder, final String licenseId) {
        List urls = new LinkedList();
        File[] jars = jniwrapperFolder.listFiles(new FileFilter() {
            public final boolean accept(File candidate) {
                // Matching is a case-insensitive substring test, so with the name "abc.lic" a file
                // called "my-ABC.LIC.jar" is accepted.
                if (candidate.getName().toLowerCase().indexOf(licenseId.toLowerCase()) != -1) {
                    return true;
                }
                return false;
            }
        });
        for (int i = 0; i < jars.length; i++) {
            File jarFile = jars[i];
            try {
                urls.add(jarFile.toURI().toURL());
            } catch (MalformedURLException e) { /* file is skipped */
            }
        }
        return urls;
    }
}
