package net.garnolia.client.util;

import java.util.StringJoiner;

/**
 * Paths on a share and UNC names. A share path is held with backslash separators, no leading or
 * trailing separator and no empty or {@code .} segments; the share root is {@code ""}. Forward
 * slashes are accepted everywhere as separators.
 */
public final class SmbPaths {

    private SmbPaths() {
    }

    /** The share path in its held form: {@code "/a//b/./c/"} becomes {@code a\b\c}. */
    public static String normalize(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        StringJoiner out = new StringJoiner("\\");
        // Converts forward slashes first, then splits on a single backslash. Empty pieces from
        // doubled, leading or trailing separators are dropped, and so is ".". A ".." is kept as an
        // ordinary segment.
        for (String segment : path.replace('/', '\\').split("\\\\")) {
            if (!segment.isEmpty() && !segment.equals(".")) {
                out.add(segment);
            }
        }
        return out.toString();
    }

    /**
     * Splits {@code \\server\share\path} (or {@code //server/share/path}) into server, share and
     * normalized path; the path is {@code ""} for the share root. The server keeps a
     * {@code :port} suffix when one is given.
     *
     * @throws IllegalArgumentException when the text is not a UNC name with a server and a share
     */
    public static String[] parseUnc(String unc) {
        if (unc == null || unc.isEmpty()) {
            throw new IllegalArgumentException("empty UNC path");
        }
        String s = unc.replace('/', '\\');
        if (!s.startsWith("\\\\")) {
            throw new IllegalArgumentException("not a UNC path: " + unc + " does not start with two separators");
        }
        // The limit of 3 keeps everything after the share as one piece for normalize:
        // "\\srv\sh\a\b" gives "srv", "sh" and "a\b".
        String[] parts = s.substring(2).split("\\\\", 3);
        if (parts[0].isEmpty()) {
            throw new IllegalArgumentException("no server name in " + unc);
        }
        if (parts.length < 2 || parts[1].isEmpty()) {
            throw new IllegalArgumentException("no share name in " + unc);
        }
        // "\\srv\sh" splits into two parts, so the path is the share root "". A trailing separator
        // gives an empty third part, which also normalizes to "".
        return new String[] {parts[0], parts[1], parts.length > 2 ? normalize(parts[2]) : ""};
    }

    /** {@code \\host\share}, followed by {@code \path} unless the path is the share root. */
    public static String toUnc(String host, String share, String path) {
        String p = normalize(path);
        return "\\\\" + host + "\\" + share + (p.isEmpty() ? "" : "\\" + p);
    }

    /** The last segment of a path, or {@code ""} for the share root. */
    public static String name(String path) {
        String p = normalize(path);
        // With no separator, lastIndexOf gives -1, so the whole path is returned; the root ""
        // stays "".
        return p.substring(p.lastIndexOf('\\') + 1);
    }

    /** The path of {@code name} inside directory {@code dir}. */
    public static String join(String dir, String name) {
        String d = normalize(dir);
        String n = normalize(name);
        // An empty side is left out, so joining never adds a leading or trailing separator.
        return d.isEmpty() ? n : n.isEmpty() ? d : d + "\\" + n;
    }

    /** True for the {@code .} and {@code ..} entries of a directory listing. */
    public static boolean isDot(String name) {
        return ".".equals(name) || "..".equals(name);
    }
}
