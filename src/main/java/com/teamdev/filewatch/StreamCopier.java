package com.teamdev.filewatch;

import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCopier {
    private StreamCopier() {
    }

    /**
     * Copies the content of the input stream to the output stream.
     * The streams are not closed.
     *
     * @param in  the input stream
     * @param out the output stream
     * @param bufferSize not used; a buffer of 1024 bytes is used for copying.
     */
    public static void copy(InputStream in, OutputStream out, int bufferSize) {
        try {
            int numBytesRead;
            byte[] buffer = new byte[1024];
            while (true) {
                int read = 0;
                // The buffer is filled before each write, so every write is 1024 bytes except the
                // last.
                while (read < buffer.length &&
                        (numBytesRead = in.read(buffer, read, buffer.length - read)) > -1) {
                    read += numBytesRead;
                }
                // Zero bytes gathered means the stream ended with nothing pending, so it is turned
                // into the end marker.
                if (read == 0) {
                    read = -1;
                }
                numBytesRead = read;
                if (numBytesRead <= -1) {
                    break;
                }
                out.write(buffer, 0, numBytesRead);
            }
        } catch (Throwable e) {
            // A checked IOException leaves unwrapped even though the method declares none.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Rethrows the given exception as is, without declaring checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the unchecked cast is erased, so
        // any Throwable passes through unchanged.
        throw (T) thrown;
    }
}
