/*
 * Pairs a parsed license document with the path it was read from; the path must be non-null, the
 * document may be null, and neither changes after construction.
 */
package com.teamdev.filewatch;

public final class LicenseEntry {
    private LicenseDocument reader;
    private String path;

    /**
     * Constructor.
     *
     * @throws NullPointerException if {@code path} is null
     */
    public LicenseEntry(LicenseDocument reader, String path) {
        if (path == null) {
            throw new NullPointerException();
        }
        this.reader = reader;
        this.path = path;
    }

    public final LicenseDocument getReader() {
        return reader;
    }

    public final String getPath() {
        return path;
    }
}
