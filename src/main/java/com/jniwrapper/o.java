/*
 * Checks a native library file against allowed Adler-32 checksums read once, at class load, from a
 * bundled XML resource. The static block parses each checksum element's text as a long into a set.
 * Any failure logs a warning and leaves the set empty or holding the entries read so far.
 * isLoadable accepts every file while the set is empty, refuses a file whose checksum comes out as
 * 0, and otherwise accepts it only if its checksum is in the set.
 */
package com.jniwrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

class o
{

    private static final Logger logger = LoggerFactory.getLogger(o.verifierClass == null ? (o.verifierClass = loadClass("com.jniwrapper.o")) : o.verifierClass);
    /**
     * Allowed checksums as Long values; while it is empty no file is refused.
     */
    private static final HashSet checksums = new HashSet();
    /**
     * Set from the teamdev.version.check.debug system property; enables debug logging of each
     * loaded and computed checksum.
     */
    private static boolean debugEnabled = Boolean.getBoolean("teamdev.version.check.debug");
    private static Class verifierClass;

    public static File prepareIncorrectVersionFile()
    {
        String fileName = "IncorrectVersionOf.dll";
        File incorrectVersionFile;
        // If the file exists and cannot be deleted, the name with a 0 suffix is tried, then 1, 2
        // and so on, until a name is free or can be deleted.
        int suffix = 0;
        for(incorrectVersionFile = new File(fileName); incorrectVersionFile.exists() && !incorrectVersionFile.delete(); incorrectVersionFile = new File(fileName + suffix++));
        // Returns a File that did not exist or was just deleted; for example, if
        // IncorrectVersionOf.dll and IncorrectVersionOf.dll0 both exist and cannot be deleted,
        // IncorrectVersionOf.dll1 is returned.
        return incorrectVersionFile;
    }
    
    private static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // Loads the allowed checksums of the native library from the bundled versions file
    static
    {
        try
        {
            InputStream versionFileStream = (verifierClass == null ? (verifierClass = loadClass("com.jniwrapper.o")) : verifierClass).getResourceAsStream("/com/jniwrapper/jniw.versions.xml");
            DocumentBuilderFactory docBuilderfactory;
            DocumentBuilder documentBuilder;
            Document document;
            NodeList checksumNodeList;
            // A missing resource stream or malformed XML throws here and is caught below.
            int length = (checksumNodeList = (document = (documentBuilder = (docBuilderfactory = DocumentBuilderFactory.newInstance()).newDocumentBuilder()).parse(versionFileStream)).getElementsByTagName("checksum")).getLength();
            for(int i = 0; i < length; i++)
            {
                Node checksumNode;
                Text checksumNodeText;
                // The first child of each checksum element is cast to Text; a missing child, a
                // non-text child or a non-numeric value throws and ends loading at that element.
                String checksumTextValue = (checksumNodeText = (Text)(checksumNode = checksumNodeList.item(i)).getFirstChild()).getNodeValue();
                Long checksumLongValue = Long.valueOf(checksumTextValue);
                if(debugEnabled)
                {
                    logger.debug((new StringBuffer()).append("checksumLongValue = ").append(checksumLongValue).toString());
                }
                checksums.add(checksumLongValue);
            }

        }
        catch(Exception e)
        {
            // Loading errors are logged, not thrown, so the class still initialises.
            logger.warn("Unable to load library checksum information. Will not be able to validate JNIWrapper native library for compatibility");
            logger.debug("Failed to load checksums", e);
        }
    }

    /**
     * Checks the file by its absolute path.
     */
    static boolean isLoadable(File libToCheck)
    {
        return isLoadable(libToCheck.getAbsolutePath());
    }

    static boolean isLoadable(String file)
    {
        if(checksums.isEmpty())
        {
            return true;
        }
        long candidateChecksum;
        // A computed 0 stands for a missing or unreadable file and is refused without consulting
        // the set.
        if((candidateChecksum = computeChecksum(file)) == 0L)
        {
            return false;
        } else
        {
            // Boxed to Long to match the values Long.valueOf put in the set, since set lookup uses
            // Long equality.
            Long chk = new Long(candidateChecksum);
            boolean isAllowed = checksums.contains(chk);
            if(debugEnabled) 
			{
	            logger.debug((new StringBuffer()).append("Loading file from ").append(file).append("\n").append("candidateChecksum = ").append(candidateChecksum).append("\n").append("Allowed to load = ").append(isAllowed).toString());
	        }
            return isAllowed;		
        }
    }

    // Adler-32 checksum of the file, or 0 if it is missing or cannot be read
    private static long computeChecksum(String libPath)
    {
        File libFile;
        if(!(libFile = new File(libPath)).exists())
        {
            return 0L;
        }
        long checksum = 0L;
        CheckedInputStream inputStream = null;
        try
        {
            inputStream = new CheckedInputStream(new FileInputStream(libPath), new Adler32());
            // The buffer contents are discarded; reading to end of stream is what feeds every byte
            // into the Adler32 checksum.
            byte tmp[] = new byte[128];
            
			while(inputStream.read(tmp) >= 0);
            checksum = inputStream.getChecksum().getValue();
        }
        catch(IOException ex)
        {
            logger.error("Failed to calculate checksum");
			checksum = 0L;
        }
        finally
        {
            // A failure to close also forces 0, so the file is then treated as unreadable.
            if(inputStream != null)
            {          
			    try
			    {
			        inputStream.close();
			    }
			    catch(IOException ioException)
			    {
			        logger.error("Failed to close library file");
					checksum = 0L;
			    }      
            }        	
        }
        return checksum;
    }

}
