package net.velledex.client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.velledex.proto.Verifier;
import net.velledex.util.NfsLog;

/**
 * A write-behind output stream over an NFSv4 file.
 *
 * <p>Bytes accumulate in a buffer sized to the connection's maximum WRITE size; a full buffer
 * becomes one WRITE that is submitted to the mount's I/O executor while the caller keeps filling
 * the next one. At most {@code writeBehind} WRITEs are queued at once; before another is added the
 * oldest is awaited.
 *
 * <p>A failed write is not recovered from within this stream: the failure is thrown to the caller
 * and the file must be written again from its source.
 */
final class Nfs4OutputStream extends OutputStream {

    private final Nfs4Mount mount;
    private final Nfs4File file;
    private final boolean closeFile;
    private final int chunkSize;
    private final int writeBehind;
    private final int stability;

    private final Deque<Future<Verifier>> pending = new ArrayDeque<>();

    private byte[] buffer;
    private int buffered;
    private long offset;            // offset of buffer[0]
    private long committedThrough;  // end of the range already known to be on stable storage
    private Verifier writeVerifier; // null until the first WRITE replies

    private boolean closed;

    /**
     * The start offset seeds both the write position and the committed mark, so nothing before it
     * is ever COMMITted.
     */
    Nfs4OutputStream(Nfs4Mount mount, Nfs4File file, long startOffset, boolean closeFile) {
        this.mount = mount;
        this.file = file;
        this.closeFile = closeFile;
        // Never write in chunks below 4 KiB, whatever maximum the connection reports.
        this.chunkSize = Math.max(4096, mount.connection().maxWrite());
        this.writeBehind = mount.connection().config().writeBehind();
        // 0 is UNSTABLE4, 2 is FILE_SYNC4
        this.stability = mount.connection().config().unstableWrites() ? 0 : 2;
        // The buffer is exactly one chunk, so each flushed buffer becomes one WRITE of at most
        // chunkSize bytes.
        this.buffer = new byte[chunkSize];
        this.offset = startOffset;
        this.committedThrough = startOffset;
    }

    @Override
    public void write(int b) throws IOException {
        checkOpen();
        // The buffer is flushed lazily, only when the next byte arrives, so a full buffer can wait
        // for flush or close.
        if (buffered == chunkSize) {
            flushBuffer();
        }
        buffer[buffered++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        checkOpen();
        int at = off;
        int remaining = len;
        // A zero-length write does nothing, not even a flush.
        while (remaining > 0) {
            if (buffered == chunkSize) {
                flushBuffer();
            }
            // Copies at most the room left in the buffer. With a 64 KiB chunk, 30 KiB buffered and
            // a 100 KiB write, the copies are 34, 64 and 2 KiB, with two flushes between them.
            int n = Math.min(remaining, chunkSize - buffered);
            System.arraycopy(b, at, buffer, buffered, n);
            buffered += n;
            at += n;
            remaining -= n;
        }
    }

    /**
     * Pushes buffered bytes to the server and waits for the outstanding WRITEs to be acknowledged.
     * No COMMIT is sent; see {@link #commit()}.
     */
    @Override
    public void flush() throws IOException {
        checkOpen();
        if (buffered > 0) {
            flushBuffer();
        }
        drain();
    }

    /**
     * Flushes, waits, and COMMITs the uncommitted range. COMMIT is only sent for unstable writes
     * and only when something has been written since the last one.
     */
    public void commit() throws IOException {
        // Commit needs every WRITE acknowledged first, so that offset covers bytes the server has
        // actually accepted.
        flush();
        doCommit();
    }

    private void doCommit() throws IOException {
        // Only UNSTABLE4 writes need a COMMIT.
        if (stability != 0 || offset == committedThrough) {
            return;
        }
        // The range runs from the last committed end to offset. Bytes still in the buffer are not
        // included, but flush has emptied it.
        Verifier committedVerifier = file.commit(committedThrough, offset - committedThrough);
        if (writeVerifier != null && !committedVerifier.equals(writeVerifier)) {
            // The server acknowledged writes with one write verifier and committed under another:
            // it restarted in between and the uncommitted range is gone.
            throw new Nfs4ProtocolException("the server's write verifier changed between the writes and the COMMIT, "
                    + "which means it restarted and the " + (offset - committedThrough)
                    + " bytes written to '" + file.path() + "' since offset " + committedThrough + " were lost; "
                    + "the file must be written again from its source");
        }
        // Only after the verifier check passes does the range count as committed; on a throw it
        // stays uncommitted.
        committedThrough = offset;
    }

    /** Hands the buffer to the executor and starts filling a fresh one. */
    private void flushBuffer() throws IOException {
        // The captured array, length and offset belong to the submitted task from here on. A new
        // array is allocated because the task still reads the old one.
        final byte[] chunk = buffer;
        final int length = buffered;
        final long at = offset;
        // Offset advances before the WRITE completes, so it marks what has been handed off, not
        // what is acknowledged.
        offset += length;
        buffered = 0;
        buffer = new byte[chunkSize];

        // Bound the pipeline to writeBehind queued WRITEs; the oldest is awaited first.
        while (pending.size() >= writeBehind) {
            recordVerifier(await(pending.poll()));
        }
        // The WRITE runs on the mount's executor, so several chunks may be in flight at once up to
        // writeBehind.
        pending.add(mount.ioExecutor().submit(() -> writeWholeChunk(at, chunk, length)));
    }

    /**
     * Loops until the whole chunk is on the server: a WRITE may accept fewer bytes than asked, so a
     * short count is an advance, not an error. Only a count of zero or less is fatal, since no
     * progress is possible then.
     */
    private Verifier writeWholeChunk(long at, byte[] chunk, int length) throws IOException {
        int sent = 0;
        Verifier lastVerifier = null;
        while (sent < length) {
            Nfs4File.WriteResult result = file.write(at + sent, chunk, sent, length - sent, stability);
            if (result.count() <= 0) {
                throw new Nfs4ProtocolException("WRITE at offset " + (at + sent) + " accepted "
                        + result.count() + " bytes; no progress is possible");
            }
            sent += result.count();
            // Only the verifier of the last partial WRITE is returned; earlier ones in the same
            // chunk are not compared.
            lastVerifier = result.writeVerifier();
            // A stable reply makes the bytes durable already, so the committed mark moves past
            // them without a COMMIT when they continue straight on from it.
            if (result.isStable() && committedThrough == at + sent - result.count()) {
                committedThrough = at + sent;
            }
        }
        return lastVerifier;
    }

    /** Waits out every queued WRITE, oldest first, and folds their verifiers into the stream's. */
    private void drain() throws IOException {
        while (!pending.isEmpty()) {
            recordVerifier(await(pending.poll()));
        }
    }

    private void recordVerifier(Verifier verifier) {
        // A null verifier comes from an empty chunk, which sent no WRITE.
        if (verifier == null) {
            return;
        }
        if (writeVerifier == null) {
            writeVerifier = verifier;
        } else if (!writeVerifier.equals(verifier)) {
            // A mid-stream change means the server restarted between two writes; the ranges it
            // had uncommitted are gone.
            NfsLog.warn("the write verifier for '%s' changed mid-stream; the server restarted and earlier "
                    + "unstable writes have been lost", file.path());
            // After a mid-stream change the older verifier is kept, so a later COMMIT is compared
            // against it and reports the loss.
        }
    }

    private Verifier await(Future<Verifier> future) throws IOException {
        try {
            // The ExecutionException from the future is unwrapped so callers see the task's own
            // IOException.
            return future.get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting to an IOException, so callers up
            // the stack still see it.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted waiting for a write to complete");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException io) {
                throw io;
            }
            throw new IOException("write failed", cause);
        }
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("stream is closed");
        }
    }

    /** Flushes, drains, commits if unstable, and closes the file. Idempotent. */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Marked closed first, so a failure below leaves the stream closed and a second close
        // returns at once.
        closed = true;

        IOException failure = null;
        try {
            if (buffered > 0) {
                flushBuffer();
            }
            drain();
            doCommit();
        } catch (IOException e) {
            failure = e;
        }
        // The file is closed even when flushing or committing failed; its own failure is attached
        // as suppressed.
        try {
            if (closeFile) {
                file.close();
            }
        } catch (IOException e) {
            if (failure == null) {
                failure = e;
            } else {
                failure.addSuppressed(e);
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /** The offset the next byte written will land at. */
    long position() {
        // Counts buffered bytes not yet sent, so this can run ahead of what the server holds.
        return offset + buffered;
    }
}
