/*
 * Passes bytes straight to the wrapped stream and adds to count only after that write returns, so
 * a write that throws is not counted.
 */
package com.branevik.xml;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Counts the bytes written through it. */
public class CountingOutputStream extends FilterOutputStream {
    long count = 0;

    public CountingOutputStream(OutputStream out) {
        super(out);
    }

    public void write(int b) throws IOException {
        out.write(b);
        count++;
    }

    /**
     * Sends the whole block in one call instead of FilterOutputStream's byte-by-byte loop.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        count += len;
    }

    public long getCount() {
        return count;
    }
}
