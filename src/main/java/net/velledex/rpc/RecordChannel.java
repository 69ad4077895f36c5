package net.velledex.rpc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ONC RPC record-marking framing (RFC 5531 §11) over a TCP socket.
 *
 * Every message is sent as one or more <em>fragments</em>. Each fragment is preceded by a
 * 4-byte big-endian header whose most significant bit is the "last fragment" flag and whose
 * low 31 bits are the fragment length. A peer may fragment a message across several records,
 * so reassembly is mandatory.
 *
 * Thread-safe for concurrent writers. Reading must come from a single thread.
 */
public final class RecordChannel implements Closeable {
    /** Largest fragment we will produce. */
    private static final int MAX_FRAGMENT = 1 << 20;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final int maxMessageBytes;
    private final ReentrantLock writeLock = new ReentrantLock();

    private volatile boolean closed;

    public RecordChannel(Socket socket, int maxMessageBytes) throws IOException {
        this.socket = socket;
        this.in = new BufferedInputStream(socket.getInputStream(), 64 * 1024);
        this.out = socket.getOutputStream();
        this.maxMessageBytes = maxMessageBytes;
    }

    public SocketAddress remoteAddress() {
        return socket.getRemoteSocketAddress();
    }

    public SocketAddress localAddress() {
        return socket.getLocalSocketAddress();
    }

    public Socket socket() {
        return socket;
    }

    /**
     * Reads one whole RPC message, reassembling fragments. Blocks until it arrives.
     *
     * @throws java.io.EOFException if the peer closed the connection
     * @throws RpcException if a message exceeds the configured size limit
     */
    public byte[] readMessage() throws IOException {
        byte[] header = new byte[4];
        readFully(header, 0, 4, true);
        int h = beInt(header, 0);
        // The top bit marks the last fragment; the low 31 bits are the length, so len is never
        // negative here.
        boolean last = (h & 0x8000_0000) != 0;
        int len = h & 0x7FFF_FFFF;
        // Limit checked before allocating, so a huge declared length never allocates a buffer.
        checkFragment(len, 0);

        if (last) {
            // The common case: the whole record is one fragment, read it straight into place.
            byte[] body = new byte[len];
            readFully(body, 0, len, false);
            return body;
        }

        // Multi-fragment record: accumulate the fragments until the last one arrives.
        java.io.ByteArrayOutputStream acc = new java.io.ByteArrayOutputStream(Math.max(len, 8 * 1024));
        byte[] chunk = new byte[len];
        readFully(chunk, 0, len, false);
        acc.write(chunk, 0, len);

        while (!last) {
            // False: an EOF between fragments is reported as mid-record, not as a clean close.
            readFully(header, 0, 4, false);
            h = beInt(header, 0);
            last = (h & 0x8000_0000) != 0;
            len = h & 0x7FFF_FFFF;
            // Checks the running total, so many small fragments cannot exceed maxMessageBytes
            // either.
            checkFragment(len, acc.size());
            // An empty fragment adds nothing, but the loop still ends if it carries the last flag.
            if (len == 0) {
                continue;
            }
            byte[] more = new byte[len];
            readFully(more, 0, len, false);
            acc.write(more, 0, len);
        }
        return acc.toByteArray();
    }

    /**
     * Writes one RPC message, splitting it into fragments if it is large enough to warrant
     * it. The whole message is written atomically (single writer lock).
     */
    public void writeMessage(byte[] msg, int off, int len) throws IOException {
        if (len > maxMessageBytes) {
            throw new RpcException("outbound message of " + len + " bytes exceeds the "
                + maxMessageBytes + " byte limit");
        }
        byte[] header = new byte[4];
        writeLock.lock();
        try {
            // Checked under the lock, so no write starts after close has been observed.
            if (closed) {
                throw new IOException("channel closed");
            }
            int at = 0;
            while (true) {
                // Example: a 2.5 MiB message goes out as fragments of 1 MiB, 1 MiB and 0.5 MiB,
                // with the last flag set only on the third.
                int n = Math.min(MAX_FRAGMENT, len - at);
                // With len 0 this sends one empty fragment marked last, so an empty message is
                // still framed.
                boolean last = (at + n) >= len;
                putBeInt(header, 0, n | (last ? 0x8000_0000 : 0));
                out.write(header, 0, 4);
                if (n > 0) {
                    out.write(msg, off + at, n);
                }
                at += n;
                if (last) {
                    break;
                }
            }
            // Flushed once, after all fragments, while still holding the lock.
            out.flush();
        } finally {
            writeLock.unlock();
        }
    }

    public void writeMessage(byte[] msg) throws IOException {
        writeMessage(msg, 0, msg.length);
    }

    @Override
    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing a dead socket is not an error worth propagating
        }
    }

    public boolean isOpen() {
        return !closed && !socket.isClosed();
    }

    // --- wire helpers ------------------------------------------------------------

    /** Rejects a fragment that would push the accumulated message past the limit. */
    private void checkFragment(int len, int alreadyRead) throws IOException {
        if (len < 0) {
            throw new RpcException("fragment header declares a negative length");
        }
        // Summed as a long so that alreadyRead + len cannot overflow int.
        long total = (long) alreadyRead + len;
        if (total > maxMessageBytes) {
            throw new RpcException("message of at least " + total + " bytes exceeds the "
                + maxMessageBytes + " byte limit; dropping the connection");
        }
    }

    /**
     * Reads exactly {@code len} bytes. An EOF before the first byte of a record is reported
     * as "peer closed"; an EOF in the middle of a record is reported with the number of
     * bytes still outstanding. Both are {@link java.io.EOFException}s.
     */
    private void readFully(byte[] dst, int off, int len, boolean atMessageStart) throws IOException {
        int at = 0;
        while (at < len) {
            int n = in.read(dst, off + at, len - at);
            if (n < 0) {
                // Only an EOF before any byte of a message counts as a clean peer close.
                if (at == 0 && atMessageStart) {
                    throw new EOFException("peer closed");
                }
                throw new EOFException("connection closed with " + (len - at)
                    + " bytes of a " + len + " byte read outstanding");
            }
            at += n;
        }
    }

    private static int beInt(byte[] b, int off) {
        return (b[off] & 0xFF) << 24
            | (b[off + 1] & 0xFF) << 16
            | (b[off + 2] & 0xFF) << 8
            | (b[off + 3] & 0xFF);
    }

    private static void putBeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
