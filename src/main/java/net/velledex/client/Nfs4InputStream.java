package net.velledex.client;

import java.io.IOException;
import java.io.InputStream;

import net.velledex.proto.op.NfsOpRes;

/** Reads an {@link Nfs4File} sequentially in READs of the connection's maximum size. */
final class Nfs4InputStream extends InputStream {
    private final Nfs4Mount mount;
    private final Nfs4File file;
    private final boolean closeFile;
    private long offset;
    /**
     * The chunk starts empty with at 0, so the first read issues a READ.
     */
    private byte[] chunk = new byte[0];
    private int at;
    private boolean eof;
    private boolean closed;

    Nfs4InputStream(Nfs4Mount mount, Nfs4File file, boolean closeFile) {
        this(mount, file, closeFile, 0L);
    }

    Nfs4InputStream(Nfs4Mount mount, Nfs4File file, boolean closeFile, long startOffset) {
        this.mount = mount;
        this.file = file;
        this.closeFile = closeFile;
        this.offset = startOffset;
    }

    /** Makes bytes available in {@code chunk}; false at the end of the file. */
    private boolean fill() throws IOException {
        if (closed) {
            throw new IOException("stream is closed");
        }
        // A READ may return fewer bytes than asked without reaching the end; read on until data or eof.
        while (at == chunk.length && !eof) {
            NfsOpRes.Read r = file.read(offset, mount.connection().maxRead());
            chunk = r.data();
            at = 0;
            offset += chunk.length;
            // An empty READ without eof also counts as the end, so a server that keeps returning
            // nothing cannot spin this loop forever.
            eof = r.eof() || chunk.length == 0;
        }
        return at < chunk.length;
    }

    @Override
    public int read() throws IOException {
        // Masked to 0..255 so that byte 0xFF is not returned as -1, the end marker.
        return fill() ? chunk[at++] & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, chunk.length - at);
        System.arraycopy(chunk, at, b, off, n);
        at += n;
        return n;
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        // When closeFile is false the caller keeps the file open and has to close it; closing the
        // stream again does nothing.
        if (closeFile) {
            file.close();
        }
    }
}
