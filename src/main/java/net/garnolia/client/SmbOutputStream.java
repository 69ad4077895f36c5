package net.garnolia.client;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;

import net.garnolia.client.util.SmbLog;

/**
 * An {@link OutputStream} that writes a remote file forward through an {@link SmbFile}, pipelined:
 * while the server stores one buffer's worth of data the client can already send the next.
 *
 * <p>
 * The pipeline depth comes from the file ({@code SmbFile#pipelineDepth(int)}), and a
 * {@link WritePipeline} sized by the buffer keeps no more writes in flight than that.
 * </p>
 *
 * <p>
 * {@link #flush()} sends the buffered bytes and waits until every write issued so far has been
 * acknowledged; {@link #sync()} does the same and then asks the sink to commit the file to stable
 * storage.
 * </p>
 *
 * <p>
 * Not thread-safe: one stream is one sequential writer.
 * </p>
 *
 * <p>
 * <b>A failure is reported once, where it happens.</b>  The first error closes the pipeline and is
 * thrown; from then on every call, including {@link #close()}, throws.
 * </p>
 */
public final class SmbOutputStream extends OutputStream {

    private static final SmbLog LOG = SmbLog.of(SmbOutputStream.class);

    /** Where the stream's data goes; a test can supply one of these instead of a file. */
    interface Sink {

        /** Write to an explicit offset, blocking until the server has taken all of it. */
        void writeAt(long offset, byte[] src, int srcOff, int length) throws IOException;

        /** Start a write and return the pending result, so the pipeline can overlap it with the
         *  next. */
        default Pending startWrite(long offset, byte[] src, int srcOff, int length) throws IOException {
            writeAt(offset, src, srcOff, length);
            final int n = length;
            return () -> n;
        }

        /** How many writes of {@code bufferSize} may be in flight at once. */
        default int pipelineDepth(int bufferSize) {
            return 1;
        }

        /** Commit the file to stable storage. */
        void sync() throws IOException;

        /** Shut the sink down; called once, after the last write. */
        void closeSink() throws IOException;

        /** Names the target in diagnostics. */
        String describe();

        /** A write that has been started and can be waited for. */
        interface Pending {
            /** @return bytes the server accepted, of what was started */
            int await() throws IOException;
        }
    }

    /** The body of a pipeline operation, so a failure can mark the stream failed before it
     *  reaches the caller. */
    private interface PipelineOp {
        void run() throws IOException;
    }

    /** As {@link PipelineOp}, for the acquisition and so for the buffer it hands back. */
    private interface BufferOp {
        byte[] run() throws IOException;
    }

    private final Sink sink;
    private final boolean ownsSink;
    private final int chunkSize;
    private final WritePipeline pipe;

    /** The stream's one accumulating buffer — the buffer being filled, not a buffer in flight. */
    private byte[] buf;

    /** Fill level of {@link #buf}. */
    private int count;

    private boolean closed;

    /** A failure has been thrown; the stream has no future. */
    private boolean failed;

    /**
     * Create a stream that writes {@code file} from {@code offset}.
     *
     * @param file the open file
     * @param offset non-negative position of the first write
     * @param ownsFile whether {@link #close()} also closes {@code file}
     * @throws IllegalArgumentException if {@code file} is {@code null} or {@code offset} is negative
     */
    public SmbOutputStream(SmbFile file, long offset, boolean ownsFile) {
        this(new FileSink(file), offset, file.streamBufferSize(), ownsFile);
    }

    /** Create a stream that writes {@code file} from the start. */
    public SmbOutputStream(SmbFile file, boolean ownsFile) {
        this(file, 0, ownsFile);
    }

    /** Create a stream that writes {@code file} from the start and does not take ownership of it. */
    public SmbOutputStream(SmbFile file) {
        this(file, 0, false);
    }

    SmbOutputStream(Sink sink, long offset, int bufferSize, boolean ownsSink) {
        if (sink == null) {
            throw new IllegalArgumentException("sink == null");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("negative offset: " + offset);
        }
        this.sink = sink;
        this.ownsSink = ownsSink;
        // A non-positive buffer size becomes one byte, so every slot holds at least one byte and
        // the copy loops always advance.
        this.chunkSize = Math.max(1, bufferSize);
        this.pipe = new WritePipeline(sink, offset, chunkSize);
    }

    @Override
    public void write(int b) throws IOException {
        checkOpen();
        // A full buffer is submitted lazily on the next byte, not right after it fills.
        if (buf != null && count == buf.length) {
            flushBuffer();
        }
        if (buf == null) {
            buf = acquire();
        }
        buf[count++] = (byte) b;
    }

    @Override
    public void write(byte[] source, int off, int len) throws IOException {
        checkOpen();
        if (source == null) {
            throw new NullPointerException("source array is null");
        }
        if (off < 0 || len < 0 || off > source.length - len) {
            throw new IndexOutOfBoundsException("range " + off + "+" + len
                    + " is outside a " + source.length + "-byte array");
        }
        if (len == 0) {
            return;
        }
        // A write at least one buffer long: without a pipeline it goes straight from the caller's
        // array; with one it is copied through the pipeline's slots so the writes overlap.
        if (len >= chunkSize) {
            // With depth one, the bytes already buffered are sent first, so they keep their place
            // ahead of the caller's array.
            if (sink.pipelineDepth(chunkSize) <= 1) {
                // Nothing to overlap: write through directly, with no copy and no allocation.
                flushBuffer();
                guard(() -> pipe.writeThrough(source, off, len));
                return;
            }
            int done = 0;
            while (done < len) {
                if (buf == null) {
                    buf = acquire();
                }
                int n = Math.min(len - done, buf.length - count);
                System.arraycopy(source, off + done, buf, count, n);
                count += n;
                done += n;
                if (count == buf.length) {
                    flushBuffer();
                }
            }
            return;
        }
        // Smaller than a buffer: copy into the accumulating buffer, flushing it first if it
        // would not fit.
        if (buf == null) {
            buf = acquire();
        }
        // Flushing here only happens when a write smaller than a buffer would overflow it. The new
        // acquire gives an empty slot, so len always fits.
        if (count + len > buf.length) {
            flushBuffer();
            buf = acquire();
        }
        System.arraycopy(source, off, buf, count, len);
        count += len;
    }

    /**
     * Dispatch whatever has accumulated and wait until the pipeline has nothing in it, so a
     * failed write is known before {@code flush} returns.  Use {@link #sync()} if the data must
     * also be committed to stable storage.
     */
    @Override
    public void flush() throws IOException {
        checkOpen();
        flushBuffer();
        guard(pipe::finish);
    }

    /**
     * {@link #flush()}, and then commit the file to stable storage.
     */
    public void sync() throws IOException {
        checkOpen();
        flushBuffer();
        guard(pipe::finish);
        // The commit happens only after every write is acknowledged. A failed sync does not mark
        // the stream failed.
        sink.sync();
    }

    /**
     * Flush, drain the pipeline, and release the sink if this stream owns it.  A stream is closed
     * once whether or not this throws.
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // The stream is marked closed before anything can throw, so a second close returns at once
        // even after a failure.
        closed = true;
        try {
            flushBuffer();
            guard(pipe::finish);
        } finally {
            // Whatever happened above, settle every pending write and release the sink.
            pipe.drain();
            if (ownsSink) {
                sink.closeSink();
            }
        }
    }

    /** @return the offset at which the next byte written will land */
    long position() {
        // This counts the bytes still sitting in the buffer as if they were already written, so it
        // is the logical end of the stream.
        return pipe.position() + count;
    }

    private void flushBuffer() throws IOException {
        checkNotFailed();
        if (count == 0) {
            return;
        }
        int length = count;
        // count and buf are cleared only after a successful submit. After a failure the stream is
        // failed anyway, and it is never reused.
        guard(() -> pipe.submit(length));
        count = 0;
        buf = null;
    }

    /** As {@code WritePipeline#acquire}, marking the stream failed if the acquisition fails. */
    private byte[] acquire() throws IOException {
        checkNotFailed();
        // Acquire gives back the held slot while one is current, so after acquiring the fill level
        // is reset to zero.
        byte[] slot = guardFor(pipe::acquire);
        count = 0;
        return slot;
    }

    /** Run {@code op}, and on a failure mark the stream failed before the failure reaches the caller. */
    private void guard(PipelineOp op) throws IOException {
        try {
            op.run();
        } catch (IOException | RuntimeException e) {
            // Runtime errors also mark the stream failed, so a bad argument deep in the pipeline
            // ends the stream as well.
            failed = true;
            throw e;
        }
    }

    /** As {@link #guard(PipelineOp)}, for the acquisition and so for the buffer it hands back. */
    private byte[] guardFor(BufferOp op) throws IOException {
        try {
            return op.run();
        } catch (IOException | RuntimeException e) {
            failed = true;
            throw e;
        }
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("stream over " + sink.describe() + " is closed");
        }
        checkNotFailed();
    }

    private void checkNotFailed() throws IOException {
        if (failed) {
            throw new IOException("an earlier write to " + sink.describe()
                    + " failed; this stream cannot be used again");
        }
    }

    @Override
    public String toString() {
        return "SmbOutputStream[" + sink.describe() + " @" + position()
                + " buffered=" + count + (closed ? " closed" : "") + "]";
    }

    /** A {@link SmbFile} as a sink, writing at explicit offsets. */
    private static final class FileSink implements Sink {

        private final SmbFile file;

        FileSink(SmbFile file) {
            if (file == null) {
                throw new IllegalArgumentException("file == null");
            }
            this.file = file;
        }

        @Override
        public void writeAt(long offset, byte[] src, int srcOff, int length) throws IOException {
            file.write(offset, src, srcOff, length);
        }

        @Override
        public Sink.Pending startWrite(long offset, byte[] src, int srcOff, int length)
                throws IOException {
            return file.startWrite(offset, src, srcOff, length);
        }

        @Override
        public int pipelineDepth(int bufferSize) {
            return file.pipelineDepth(bufferSize);
        }

        @Override
        public void sync() throws IOException {
            file.flush();
        }

        @Override
        public void closeSink() {
            file.close();
        }

        @Override
        public String describe() {
            return file.describe();
        }
    }

    /**
     * A sliding window of {@link Sink#startWrite(long, byte[], int, int) asynchronous writes}, one
     * byte array each, walked sequentially forward through the file.
     *
     * <p>
     * {@link #acquire} hands the writer a slot to fill; a filled slot is {@link #submit submitted}
     * and issued as it stands, and {@link #writeThrough} issues the caller's array directly.  Once
     * the window is full, acquiring waits until the oldest write is acknowledged and its slot
     * comes back.
     * </p>
     *
     * <p>
     * The pipeline is driven by one thread at a time; its state is not synchronized.
     * </p>
     *
     * <p>
     * <b>A failure is the pipeline's last word.</b>  The first error is recorded and every later
     * call throws it; the pending writes are drained and their slots returned.  A partially
     * accepted write is resumed from where the server stopped before the next one is awaited.
     * </p>
     */
    static final class WritePipeline {

        private final Sink sink;
        private final int chunkSize;

        /** Queued in submission order; each write is awaited exactly once. */
        private final ArrayDeque<Slot> inFlight = new ArrayDeque<>();

        /** Buffers safe to reuse: acknowledged slots and slots submitted empty. */
        private final ArrayDeque<byte[]> spare = new ArrayDeque<>();

        /** Slot buffers allocated so far. */
        private int allocated;

        /** Current depth: at most what the sink allows, growing by doubling. */
        private int window = 1;

        /** Slot currently held by the writer, if any. */
        private byte[] current;

        /** Offset at which the next write will land. */
        private long writeOffset;

        /** The first failure; once set it is thrown again by every later call. */
        private IOException failure;

        WritePipeline(Sink sink, long writeOffset, int chunkSize) {
            if (sink == null) {
                throw new IllegalArgumentException("sink == null");
            }
            if (writeOffset < 0) {
                throw new IllegalArgumentException("negative offset: " + writeOffset);
            }
            this.sink = sink;
            this.chunkSize = Math.max(1, chunkSize);
            this.writeOffset = writeOffset;
        }

        /** Offset of the next write. */
        long position() {
            return writeOffset;
        }

        /**
         * Hand out the slot to fill next.
         *
         * <p>
         * The window starts at one and at most doubles per acquisition, up to what the sink
         * allows, so a short stream never allocates buffers it could not use.
         * </p>
         *
         * @return a slot to fill
         * @throws IOException carrying the first failure, if one has been recorded
         */
        byte[] acquire() throws IOException {
            if (failure != null) {
                throw failure;
            }
            if (current != null) {
                return current;
            }
            // The window grows 1, 2, 4, 8... and never exceeds the sink's depth. With a depth of 5
            // and a window of 4, the next acquisition gives min(5, 8) = 5.
            window = Math.min(Math.max(1, sink.pipelineDepth(chunkSize)), Math.max(2, window * 2));
            // When no spare slot exists and the window's worth is allocated, the oldest write must
            // finish before its buffer can be reused. This caps allocation at the window size.
            while (spare.isEmpty() && allocated >= window) {
                awaitOldest();
            }
            byte[] slot = spare.poll();
            if (slot == null) {
                slot = new byte[chunkSize];
                allocated++;
            }
            current = slot;
            return slot;
        }

        /**
         * Accept the slot just filled, issuing its first {@code length} bytes as the next write.
         * An empty slot goes back to the spares.
         *
         * @throws IllegalStateException if no slot was acquired
         * @throws IllegalArgumentException if {@code length} does not fit the slot
         * @throws IOException carrying the first failure, if one has been recorded
         */
        void submit(int length) throws IOException {
            if (failure != null) {
                throw failure;
            }
            byte[] slot = current;
            if (slot == null) {
                throw new IllegalStateException("submit without acquire");
            }
            if (length < 0 || length > slot.length) {
                throw new IllegalArgumentException("submitting " + length
                        + " bytes of a " + slot.length + "-byte buffer");
            }
            current = null;
            if (length == 0) {
                // Nothing is written for an empty slot, so its buffer goes straight back to the
                // spares.
                spare.push(slot);
                return;
            }
            issue(slot, 0, length, true);
        }

        /**
         * Write {@code length} bytes of {@code src} directly, going around the slots, and wait for
         * everything outstanding to be acknowledged.
         */
        void writeThrough(byte[] src, int off, int length) throws IOException {
            if (failure != null) {
                throw failure;
            }
            if (length <= 0) {
                return;
            }
            // The caller's array is issued but not recycled, so it never joins the slot pool.
            // Finish waits before returning because the caller may reuse the array.
            issue(src, off, length, false);
            finish();
        }

        /** Wait until everything issued has been acknowledged. */
        void finish() throws IOException {
            if (failure != null) {
                throw failure;
            }
            while (!inFlight.isEmpty()) {
                awaitOldest();
            }
        }

        /**
         * Settle every pending write and recycle its buffer, without reporting what they did — the
         * caller has a more important error, or none.
         */
        void drain() {
            // The slot held by the writer is reclaimed too, so a drained pipeline holds no buffer.
            if (current != null) {
                spare.push(current);
                current = null;
            }
            while (!inFlight.isEmpty()) {
                Slot pending = inFlight.poll();
                try {
                    pending.pending.await();
                } catch (IOException | RuntimeException e) {
                    LOG.debug("draining a write at {0} on {1} after an earlier outcome: {2}",
                            pending.offset, sink.describe(), String.valueOf(e));
                }
                if (pending.recyclable) {
                    spare.push(pending.buf);
                }
            }
        }

        /**
         * Start a write for the whole of {@code buf}{@code [off, off + length)} at the current
         * offset, recording it for {@link #awaitOldest} to complete.
         */
        private void issue(byte[] buf, int off, int length, boolean recyclable) throws IOException {
            Slot slot = new Slot(buf, off, length, writeOffset, recyclable);
            try {
                slot.pending = sink.startWrite(slot.offset, buf, off, length);
            } catch (IOException | RuntimeException e) {
                // Once startWrite throws, the pipeline fails and drains every earlier write.
                // Nothing is queued, and writeOffset stays where it was.
                fail(e);
                drain();
                throw failure;
            }
            inFlight.add(slot);
            // The offset advances when the write is issued, not when it is acknowledged, so each
            // following write lands directly behind it.
            writeOffset += length;
        }

        /**
         * Acknowledge the oldest write and free its slot, resuming a partial write first: the
         * remainder directly behind what was accepted is sent again until the whole write is in.
         * The slot is returned only afterwards, since a resumed write reads from it.
         */
        private void awaitOldest() throws IOException {
            Slot slot = inFlight.poll();
            if (slot == null) {
                return;
            }
            try {
                int accepted = slot.pending.await();
                // A short acknowledgement is resumed right behind the accepted bytes, so the file
                // gets no gap. For example, 65536 sent with 40000 accepted resends 25536 from
                // offset + 40000.
                while (accepted < slot.len) {
                    // The message reports 0 as "in part only" and a negative count as "not at
                    // all". The count is never below 0 when the loop starts again after a resume.
                    if (accepted <= 0) {
                        throw new SmbException("a write of " + slot.len + " bytes at " + slot.offset
                                + " to " + sink.describe() + " was accepted "
                                + (accepted == 0 ? "in part only" : "not at all")
                                + "; the server took " + accepted + " bytes");
                    }
                    int resumed = sink.startWrite(
                            slot.offset + accepted, slot.buf, slot.off + accepted,
                            slot.len - accepted).await();
                    if (resumed <= 0) {
                        throw new SmbException("a write of " + (slot.len - accepted) + " bytes at "
                                + (slot.offset + accepted) + " to " + sink.describe()
                                + " was accepted not at all; the file would be left with a hole");
                    }
                    // An acknowledgement larger than what was sent cannot be trusted, so the count
                    // is never allowed to run past slot.len.
                    if (resumed > slot.len - accepted) {
                        throw new SmbProtocolException("a write of " + (slot.len - accepted)
                                + " bytes at " + (slot.offset + accepted) + " to " + sink.describe()
                                + " was acknowledged as " + resumed);
                    }
                    accepted += resumed;
                }
                if (accepted > slot.len) {
                    throw new SmbProtocolException("a write of " + slot.len + " bytes at " + slot.offset
                            + " to " + sink.describe() + " was acknowledged as " + accepted);
                }
            } catch (IOException | RuntimeException e) {
                // The buffer is returned before fail and drain, so a failed slot is not lost from
                // the pool. Drain then settles the writes behind it.
                if (slot.recyclable) {
                    spare.push(slot.buf);
                }
                fail(e);
                drain();
                throw failure;
            }
            if (slot.recyclable) {
                spare.push(slot.buf);
            }
        }

        /** Record {@code e} as the pipeline's failure — first one wins — for every later call to throw. */
        private void fail(Throwable e) {
            IOException ioe = e instanceof IOException ? (IOException) e
                    : new SmbException("writing " + sink.describe() + " failed", e);
            // Only the first failure is kept. A repeat of the same exception is dropped silently.
            if (failure == null) {
                failure = ioe;
            } else if (failure != ioe) {
                // The first failure is the one the caller gets; later ones are only logged.
                LOG.debug("a further failure writing {0} follows the first: {1}", sink.describe(),
                        String.valueOf(ioe));
            }
        }

        /**
         * A write that has been issued and not yet awaited; its offset is fixed when it is issued.
         */
        private static final class Slot {
            final byte[] buf;
            final int off;
            final int len;
            final long offset;
            final boolean recyclable;

            Sink.Pending pending;

            Slot(byte[] buf, int off, int len, long offset, boolean recyclable) {
                this.buf = buf;
                this.off = off;
                this.len = len;
                this.offset = offset;
                this.recyclable = recyclable;
            }
        }
    }
}
