/*
 * Models a symbolic link's reparse data (substitute name, print name, relative or absolute flag,
 * and a count of unparsed trailing bytes) and turns it into a server, share and local path for
 * following the link. The public constructor builds an absolute link's substitute name with the
 * UNC prefix. resolveSymbolicLinkTargetResult calls the private resolveSymLink to join the link
 * target with the opened path. It then splits an absolute result into server and share, or for a
 * relative one reuses the current mount's server and share.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

@Lite
@Iot
@Standalone
@Corporate

@Keep
public class SymbolicLinkData implements Serializable {

    private static final long serialVersionUID = 5485673731968284683L;

    private String substituteName;
    private String printName;
    private int flags;
    private int symlinkLength;
    private int unparsedDataLength;

    private static final String SUBSTITUTE_PREFIX = "\\??\\UNC";
    private static final String REGEX_SUB_PREFIX = "\\\\.{2}\\\\UNC\\\\(.*)"; 
    public static final int SUBSTITUTE_PREFIX_LENGTH = 8;

    public static final int SYMLINK_FLAG_ABSOLUTE = 0x0;
    public static final int SYMLINK_FLAG_RELATIVE = 0x1;

    public static final int IO_REPARSE_TAG_SYMLINK = 0xA000000C;
    public static final int SYMLINK_ERROR_TAG = 0x4C4D5953;

    /**
     * Slashes become backslashes, and only flags exactly equal to SYMLINK_FLAG_RELATIVE keep the
     * name as is; otherwise the first character is dropped and the prefix added, e.g.
     * "//srv/share/a" becomes "\\srv\share\a" and then "\??\UNC\srv\share\a".
     */
    public SymbolicLinkData(String targetFileName, int flags) {

        String temp = targetFileName.replace("/", "\\");
        if (SYMLINK_FLAG_RELATIVE == flags) {
            printName = temp;
            substituteName = temp;
        } else {
            printName = temp;
            substituteName =
                SUBSTITUTE_PREFIX + temp.substring(1);
        }
        this.flags = flags;

        unparsedDataLength = 0;
    }

    protected SymbolicLinkData(String substituteName, String printName, int flags) {

        this.substituteName = substituteName.replace("/", "\\");
        this.printName = printName;
        this.flags = flags;
        this.unparsedDataLength = 0;
    }

    /**
     * unparsedDataLength counts the trailing bytes of the opened path, in UTF-16LE, that the link
     * did not consume; resolveSymLink appends them after the target.
     */
    protected SymbolicLinkData(String substituteName, String printName, int flags,
        int unparsedDataLength) {

        this.substituteName = substituteName.replace("/", "\\");
        this.printName = printName;
        this.flags = flags;
        this.unparsedDataLength = unparsedDataLength;
    }

    /**
     * Tests bit 0 of the flags, so any odd value counts as relative.
     */
    public boolean isRelativePath() {
        return (flags & (SYMLINK_FLAG_RELATIVE)) != 0;
    }

    public String getSubstituteName() {
        return substituteName;
    }

    public String getPrintName() {
        return printName;
    }

    public int getFlags() {
        return flags;
    }

    public int getSymlinkLength() {
        return symlinkLength;
    }

    public int getUnparsedDataLength() {
        return unparsedDataLength;
    }

    /**
     * Resolves symbolic link to target path.
     *
     * @return the target path.
     */
    private String resolveSymLink(String originalFilePath) throws NqException {

        TraceLog.get().enter("fileName = ", originalFilePath, 300);

        String target = null;

        try {
            String unparsedPath = null;
            String parsedPath = originalFilePath;

            // Splits the opened path by UTF-16LE bytes, two per BMP character, so
            // unparsedDataLength must not exceed the encoded length; e.g. "a\b\c" with 2 unparsed
            // bytes gives unparsed "c" and parsed "a\b\".
            if (unparsedDataLength > 0) {

                byte fileNameInBytes[] = originalFilePath.getBytes("UTF-16LE");

                unparsedPath = new String(fileNameInBytes, fileNameInBytes.length
                    - unparsedDataLength, unparsedDataLength, "UTF-16LE");
                unparsedPath = unparsedPath.replace("/", "\\");

                parsedPath = new String(
                    fileNameInBytes,
                    0,
                    fileNameInBytes.length - unparsedDataLength,
                    "UTF-16LE");
            }

            parsedPath = parsedPath.replace("/", "\\");

            StringBuilder builder = null;

            if (!isRelativePath()) {

                // An absolute target becomes a UNC path: a substitute name matching
                // REGEX_SUB_PREFIX loses its 8-character "\??\UNC\" head, so "\??\UNC\srv\share\a"
                // yields "\\srv\share\a", while other names just get "\\" in front.
                String tempStr = "\\\\";
                String tempSubName = substituteName;
                if (substituteName.matches(REGEX_SUB_PREFIX)) {
                    tempSubName = substituteName.substring(SUBSTITUTE_PREFIX_LENGTH);
                }

                builder = new StringBuilder(tempStr.concat(tempSubName));

            } else {

                if (parsedPath.endsWith("\\")) {
                    parsedPath = parsedPath.substring(0, parsedPath.length() - 2);
                }

                // A relative target replaces the last component of the parsed path, e.g.
                // "dir\link" with substitute "target" gives "dir\target", with one backslash added
                // only when neither side has it. With no backslash in the path the result is the
                // substitute name alone, and an empty substitute name can fail at charAt(0).
                builder = new StringBuilder();
                int pos = parsedPath.lastIndexOf("\\");
                if (pos != -1) {
                    builder.append(parsedPath, 0, pos);
                }
                if (builder.length() > 0 && (builder.charAt(builder.length() - 1) != '\\')
                    && substituteName.charAt(0) != '\\') {
                    builder.append("\\");
                }
                builder.append(substituteName);
            }

            // The unconsumed remainder goes back on the end with a single separator, e.g.
            // "\\srv\share\a" plus "x" gives "\\srv\share\a\x".
            if (unparsedPath != null) {

                if ((builder.charAt(builder.length() - 1) != '\\') && unparsedPath.charAt(0) != '\\') {
                    builder.append("\\");
                }
                builder.append(unparsedPath);
            }

            target = builder.toString();

        } catch (UnsupportedEncodingException e) {
            TraceLog.get().exit("UTF-16LE encoding is not supported", 300);
            // Reported as a ClientException with code -110 after closing the trace scope.
            throw new ClientException("UTF-16LE encoding is not supported",
                -110);
        }

        TraceLog.get().exit("Returned path = ", target, 300);
        return target;
    }

    /**
     * Resolves symbolic link target to a SymbolicLinkTargetResult with available arguments.
     * 
     * @param currentMount Mount instance on which the file being opened is located.
     * @param originalFilePath path to the symbolic link being opened.
     * 
     * @return SymbolicLinkTargetResult with server, share and path.
     * 
     * @throws NqException
     */
    public SymbolicLinkTargetResult resolveSymbolicLinkTargetResult(Mount currentMount,
        String originalFilePath) throws NqException {
        TraceLog.get().enter("mount = " + currentMount + ", symbolicLinkData = " + this
            + ", originalFilePath = "
            + originalFilePath, 200);

        // Checked before resolving because a relative link needs the mount's server and share;
        // fails with code -20.
        if (null == currentMount) {
            TraceLog.get().error("currentMount is null", 10);
            TraceLog.get().exit(200);
            throw new NqException("currentMount is null", -20);
        }

        String symbolicLinkPath = resolveSymLink(originalFilePath);

        String symLinkServer = null;
        String symLinkShare = null;
        String symLinkLocalPath = null;

        if (!isRelativePath()) {
            boolean badFormat = false;
            String tmpPath = null;
            // Expects "\\server\share[\path]": "\\srv\share\a\b" splits into srv, share and "a\b",
            // and "\\srv\share" gives an empty local path. No leading "\\", or a missing or
            // leading separator after the server, sets badFormat.
            if (symbolicLinkPath.startsWith("\\\\")) {
                tmpPath = symbolicLinkPath.substring(2);
                int pos = tmpPath.indexOf("\\");

                if (pos > 0)
                {
                    symLinkServer = tmpPath.substring(0, pos);
                    tmpPath = tmpPath.substring(pos + 1);
                    pos = tmpPath.indexOf("\\");
                    if (pos > 0)
                    {
                        symLinkShare = tmpPath.substring(0, pos);
                        symLinkLocalPath = tmpPath.substring(pos + 1);
                    }
                    else
                    {
                        symLinkShare = tmpPath;
                        symLinkLocalPath = "";
                    }
                } else {
                    badFormat = true;
                }
            } else {
                badFormat = true;
            }
            if (badFormat)
            {
                TraceLog.get().error("Bad symbolic link target path format, symbolicLinkPath: ",
                    symbolicLinkPath, 10);
                TraceLog.get().exit(200);
                // Malformed absolute targets fail with code -21 rather than yielding a partial
                // result.
                throw new NqException("Bad symbolic link target path format, symbolicLinkPath: " + symbolicLinkPath,
                    -21);
            }
        }
        else
        {
            // A relative link stays on the current mount, so only the path comes from resolution.
            symLinkServer = currentMount.getServer().getName();
            symLinkShare = currentMount.getShareName();
            symLinkLocalPath = symbolicLinkPath;
        }

        SymbolicLinkTargetResult sltr = new SymbolicLinkTargetResult(symLinkServer, symLinkShare, symLinkLocalPath);

        TraceLog.get().exit("Returned SymblicLinkTragetResult = ", sltr, 200);

        return sltr;
    }

    @Override
    public String toString() {
        return "SymbolicLinkData [substituteName=" + substituteName + ", printName=" + printName
            + ", flags=" + flags
            + ", symlinkLength=" + symlinkLength + ", unparsedDataLength=" + unparsedDataLength
            + "]";
    }
}
