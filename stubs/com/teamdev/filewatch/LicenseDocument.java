package com.teamdev.filewatch;

import java.io.InputStream;

/**
 * Stand-in for the file watcher's licence document, the maker's verifier and decoder of hidden
 * strings, which is not in the tree. It fails closed: no signature is ever valid, no field is
 * read, and hidden strings are given back as they are, never decoded. So every licence check
 * refuses, whatever file, setting or date is present.
 */
public final class LicenseDocument {
    /**
     * The licence text is not read: without the maker's key nothing in it could be trusted.
     */
    public LicenseDocument(InputStream in) {
    }

    public boolean isSignatureValid() {
        return false;
    }

    public String getValue(String field) {
        return null;
    }

    public String getRawValue(String field) {
        return null;
    }

    /**
     * The decoder is the maker's; the hidden text stays as it is.
     */
    public static String decode(String hidden) {
        return hidden;
    }
}
