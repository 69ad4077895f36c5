package net.garnolia.client;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2CloseRequest;
import net.garnolia.client.smb2.Smb2Ioctl;
import net.garnolia.client.smb2.Smb2IoctlResponse;
import net.garnolia.client.smb2.Smb2ReadRequest;
import net.garnolia.client.smb2.Smb2ReadResponse;
import net.garnolia.client.smb2.Smb2WriteRequest;
import net.garnolia.client.smb2.Smb2WriteResponse;
import net.garnolia.client.util.SmbLog;

/**
 * A named pipe on a share ({@code \pipe\*} or {@code IPC$}) for RPC and IOCTL operations.
 *
 * <p>Many management operations are RPC calls over the {@code \pipe\srvsvc}, {@code \pipe\winreg},
 * etc. pipes; the underlying pipe operations are {@code FSCTL_PIPE_TRANSCEIVE} (write + read in
 * one round trip) and READ/WRITE (the {@link #read(int)} / {@link #write(byte[])} operations).
 * This class does not serialise calls, so callers must not interleave RPCs on the same instance
 * from multiple threads (open several pipes if concurrent RPC is needed).
 *
 * <p>{@link #close()} releases the pipe's handle. It is idempotent; an exception from the CLOSE
 * request is logged, not rethrown.
 */
public final class SmbNamedPipe implements Closeable {

    private static final SmbLog LOG = SmbLog.of(SmbNamedPipe.class);

    /** Default per-call buffer size when no negotiated / configured size is available. */
    private static final int DEFAULT_TRANSACT = 65536;

    /** The share the pipe sits on; owns the connection and config. */
    private final SmbPipeShare share;

    /** The pipe name relative to the share, as it appears in UNC paths after {@code \pipe\}. */
    private final String name;

    /** The handle id of the opened pipe, as used by IOCTL / READ / WRITE. */
    private final byte[] fileId;

    /** Idempotency guard for {@link #close()}: prevents a second CLOSE on the same handle. */
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Wraps an opened pipe handle. Package-private.
     *
     * @param share  the share the pipe sits on (non-null).
     * @param name   the pipe name relative to the share (carried verbatim into UNC strings).
     * @param fileId the handle id from the CREATE of this pipe.
     */
    SmbNamedPipe(SmbPipeShare share, String name, byte[] fileId) {
        this.share = share;
        this.name = name;
        this.fileId = fileId;
    }

    /** @return the pipe name relative to the share (e.g. {@code "srvsvc"}). */
    public String name() {
        return name;
    }

    /**
     * The handle id of the opened pipe, as used by IOCTL / READ / WRITE against this pipe. A
     * defensive clone so the caller cannot change the stored id by mutating it.
     *
     * @return a copy of the handle id.
     */
    public byte[] fileId() {
        return fileId.clone();
    }

    /**
     * @return {@code false} after {@link #close()} has been called.
     */
    public boolean isOpen() {
        return !closed.get();
    }

    /**
     * Performs a transactional round trip on the pipe: writes {@code request} and returns the full
     * response. This is the {@code FSCTL_PIPE_TRANSCEIVE} operation used for one-call RPCs.
     *
     * <p>When the server answers with {@code STATUS_BUFFER_OVERFLOW}, the reply did not fit in the
     * output buffer; the remainder is then drained with READs against this pipe and appended.
     *
     * @param request the raw RPC bytes to send to the pipe.
     * @return the reply bytes received from the pipe (full, even if it overflowed the output buffer).
     * @throws IOException see {@link SmbPipeShare#ioctlRaw(int, byte[], byte[], int, boolean, String)}.
     */
    public byte[] transact(byte[] request) throws IOException {
        checkOpen("FSCTL_PIPE_TRANSCEIVE");
        int maxOutput = transactSize();
        Smb2IoctlResponse resp = share.ioctlRaw(Smb2Ioctl.FSCTL_PIPE_TRANSCEIVE, fileId,
                request, maxOutput, true, "FSCTL_PIPE_TRANSCEIVE " + where());
        if (resp.status() != NtStatus.BUFFER_OVERFLOW) {
            return resp.output;
        }
        // The initial capacity is only a size hint; the stream grows as more data is drained.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(maxOutput, resp.output.length));
        out.write(resp.output, 0, resp.output.length);
        // the reply did not fit: drain the remainder with sequential reads
        while (true) {
            // Each drain READ is capped at the transact size and then at the read size.
            Smb2ReadResponse more = readRaw(maxOutput);
            if (more == null) {
                break; // STATUS_END_OF_FILE: the pipe has nothing left for us
            }
            if (more.dataLength > 0) {
                out.write(more.data(), 0, more.dataLength);
            }
            if (more.status() != NtStatus.BUFFER_OVERFLOW) {
                break; // complete reply
            }
            // Data is appended before this check, so a final overflow carrying bytes still loops,
            // but an empty one would spin forever.
            if (more.dataLength == 0) {
                // overflow that carries no data: no progress possible - never loop on it
                throw new SmbProtocolException("READ " + where() + " reported more data to come but returned none");
            }
        }
        return out.toByteArray();
    }

    /**
     * Writes {@code data} to the pipe via {@code WRITE}, the half of the pipe operation that
     * {@link #transact(byte[])} fuses, for clients that manage the pairing themselves. Large payloads
     * are split to the negotiated write size.
     *
     * @param data the bytes to write (null or empty is a no-op).
     * @throws IOException see {@link #checkOpen(String)}, or if the server accepts no bytes.
     */
    public void write(byte[] data) throws IOException {
        checkOpen("WRITE");
        if (data == null || data.length == 0) {
            return;
        }
        int chunk = writeSize();
        for (int off = 0; off < data.length; ) {
            int n = Math.min(chunk, data.length - off);
            // Offset 0 is passed for each chunk; the chunks go out in order in separate requests.
            Smb2WriteRequest req = new Smb2WriteRequest(fileId, 0L, data, off, n);
            Smb2WriteResponse resp = (Smb2WriteResponse) share.send(req, "WRITE " + where());
            // Advancing by the count actually accepted resends any part the server did not take.
            int written = (int) resp.count;
            // A zero count would leave off unchanged and loop forever, so it is an error.
            if (written <= 0) {
                throw new SmbException("WRITE " + where() + " accepted no bytes");
            }
            off += written;
        }
    }

    /**
     * Reads up to {@code maxBytes} from the pipe via {@code READ} (one round trip), returning the
     * bytes read. Returns zero bytes once the pipe reports END_OF_FILE.
     *
     * @param maxBytes the most bytes to request (capped at the read size, at least 1).
     * @return the bytes read (possibly empty at end of stream, never {@code null}).
     * @throws IOException see {@link #checkOpen(String)}.
     */
    public byte[] read(int maxBytes) throws IOException {
        checkOpen("READ");
        Smb2ReadResponse resp = readRaw(maxBytes);
        // An empty array stands for end of file, so callers need no null check.
        return resp == null ? new byte[0] : resp.data();
    }

    /**
     * Issues one sequential READ and returns its response - the single read round trip that both
     * {@link #read(int)} and the overflow drain of {@link #transact(byte[])} build on. Treats
     * {@code STATUS_END_OF_FILE} as the end of the pipe and returns {@code null};
     * {@code STATUS_BUFFER_OVERFLOW} is returned as-is (data present).
     */
    private Smb2ReadResponse readRaw(int maxBytes) throws IOException {
        // The length is clamped between 1 and the read size, so a zero or negative maxBytes still
        // asks for 1 byte.
        int len = Math.max(1, Math.min(maxBytes, readSize()));
        Smb2ReadRequest req = new Smb2ReadRequest(fileId, 0L, len);
        try {
            return (Smb2ReadResponse) share.send(req, "READ " + where());
        } catch (SmbException e) {
            if (e.status() == NtStatus.END_OF_FILE) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Closes the pipe handle. Idempotent. An exception on the CLOSE request is logged at debug level.
     * Skipped when the connection is already gone.
     */
    @Override
    public void close() {
        // compareAndSet lets exactly one caller send CLOSE even when several threads race to
        // close.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        try {
            // When the connection is gone the handle is only marked closed and no request is sent.
            if (share.isConnected()) {
                // bounded: close must not wait indefinitely for a reply on a dead link
                share.send(new Smb2CloseRequest(fileId), "CLOSE " + where(),
                        SmbConnection.teardownTimeoutMs());
            }
        } catch (IOException | RuntimeException e) {
            LOG.debug("CLOSE of {0} failed: {1}", where(), String.valueOf(e));
        }
    }

    /**
     * @param op      the operation name, used in the exception text.
     * @throws IOException if the pipe has already been closed.
     */
    private void checkOpen(String op) throws IOException {
        if (closed.get()) {
            throw new SmbException(op + " on " + where() + ", which is already closed");
        }
    }

    /**
     * @return the per-call transact buffer size - the smaller of the connection's negotiated
     *         max-transact and the share-level config, each replaced by {@link #DEFAULT_TRANSACT}
     *         when not positive (never less than 1 KiB).
     */
    private int transactSize() {
        int negotiated = share.connection().maxTransactSize();
        int cfg = share.config().transactBufferSize();
        int size = Math.min(negotiated <= 0 ? DEFAULT_TRANSACT : negotiated,
                             cfg <= 0 ? DEFAULT_TRANSACT : cfg);
        // The 1 KiB floor keeps a small negotiated or configured value from making calls that are
        // too small; e.g. 512 becomes 1024.
        return Math.max(1024, size);
    }

    /**
     * @return the per-call read size - the smaller of the connection's negotiated max-read-size
     *         and the share-level config, each replaced by {@link #DEFAULT_TRANSACT} when not
     *         positive (never less than 1 KiB).
     */
    private int readSize() {
        int negotiated = share.connection().maxReadSize();
        int cfg = share.config().maxReadSize();
        int size = Math.min(negotiated <= 0 ? DEFAULT_TRANSACT : negotiated, cfg <= 0 ? DEFAULT_TRANSACT : cfg);
        // Same sizing as transactSize: a non-positive value means 65536, the smaller one wins,
        // with a 1024 floor.
        return Math.max(1024, size);
    }

    /**
     * @return the per-call write size - the smaller of the connection's negotiated max-write-size
     *         and the share-level config, mirroring the read/transact sizing (never less than 1 KiB).
     */
    private int writeSize() {
        int negotiated = share.connection().maxWriteSize();
        int cfg = share.config().maxWriteSize();
        int size = Math.min(negotiated <= 0 ? DEFAULT_TRANSACT : negotiated, cfg <= 0 ? DEFAULT_TRANSACT : cfg);
        // Applying the floor after the minimum means a 1024 write size is used even if both limits
        // are smaller.
        return Math.max(1024, size);
    }

    /**
     * @return the pipe's UNC location via the share's {@link SmbPipeShare#unc(String)}, used in
     *         log lines and exception messages.
     */
    private String where() {
        // The PIPE\ prefix is added here, so name never carries it.
        return share.unc("PIPE\\" + name);
    }

    @Override
    public String toString() {
        return "SmbNamedPipe[" + where() + (closed.get() ? " closed" : "") + "]";
    }
}
