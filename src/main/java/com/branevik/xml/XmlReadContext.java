package com.branevik.xml;

/** Counters shared by every element of one XML read, for the document-wide limits. */
public class XmlReadContext {
    /**
     * All three counters start at zero. Make a new context for each document read.
     */
    public long globalNodeCount = 0;
    public long currentBase64Bytes = 0;
    public long currentTextBytes = 0;
}
