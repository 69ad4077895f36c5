package net.garnolia.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

import net.garnolia.client.util.SmbLog;

/**
 * An {@link InputStream} over a single {@link SmbFile}.
 *
 * <p>Holds one fixed-size window buffered in the client ({@link SmbFile#streamBufferSize()} bytes
 * for a file-backed stream) and reads ahead through a pipeline of overlapped reads, so several READ
 * round trips can be in flight together. Single-reader: it must not be used concurrently from
 * several threads.
 *
 * <p>Must be closed; by default it does not own the {@link SmbFile} (a file-backed stream may be
 * opened with ownership, so that {@link #close()} also closes the file).
 *
 * <p>{@link #mark(int)} / {@link #reset()} are not supported.
 */
public final class SmbInputStream extends InputStream {

    private static final SmbLog LOG = SmbLog.of(SmbInputStream.class);

    /**
     * The seekable, pipelined byte source a stream reads: SMB file reads ({@link FileSource}), or any
     * other source handed to the package-private constructor.
     */
    interface Source {

        /**
         * Reads up to {@code len} bytes at {@code offset} into {@code buf[off..off+len)}; returns the
         * count read, or a non-positive value at the end of the source.
         *
         * @throws IOException transport or protocol failure.
         */
        int readAt(long offset, byte[] buf, int off, int len) throws IOException;

        /** Releases the source. @throws IOException on failure. */
        void closeSource() throws IOException;

        /** Short human-readable description used in diagnostics. */
        String describe();

        /**
         * An outstanding, not-yet-awaited read: {@link #await()} collects its result exactly once. A
         * source that cannot overlap reads hands back one that finishes inside {@code await()}.
         */
        interface Pending {
            /** Collects the read's result. @throws IOException transport or protocol failure. */
            int await() throws IOException;
        }

        /**
         * Starts a read of {@code len} bytes at {@code offset} into {@code buf[off..off+len)} without
         * waiting for the result, so the stream can keep several reads in flight. The default
         * performs the read at once and returns its already known result.
         *
         * @throws IOException transport or protocol failure (raised immediately, not at {@code await()}).
         */
        default Pending startRead(long offset, byte[] buf, int off, int len) throws IOException {
            // The read runs here, so a failure surfaces from startRead rather than await, and the
            // lambda hands back the count already known.
            int got = readAt(offset, buf, off, len);
            return () -> got;
        }

        /**
         * How many unanswered reads of {@code chunkSize} bytes the source can usefully keep in flight;
         * {@code 1} means the source cannot overlap requests and the stream reads them serially.
         * Re-queried on every refill.
         */
        default int pipelineDepth(int chunkSize) {
            // A depth of 1 makes the stream fall back to serial reads and allows its direct
            // large-read path.
            return 1;
        }
    }

    /** The source the bytes are read from. */
    private final Source source;

    /** When true, {@link #close()} also closes the {@link #source}; otherwise the caller retains it. */
    private final boolean ownsSource;

    /** Bytes per window. */
    private final int chunkSize;

    /** The overlapped read pipeline: the window buffers and their read-ahead are reused across every refill. */
    private final ReadPipeline pipe;

    /** The buffered window; {@code null} before the first refill, after EOF and after a reposition. */
    private byte[] buf;

    /** Next unread position within {@link #buf}. */
    private int bufPos;

    /** Valid bytes in {@link #buf}; {@code bufPos == bufLen} means the buffer is drained. */
    private int bufLen;

    /** File position of {@code buf[0]}; {@code position() == bufOrigin + bufPos}. */
    private long bufOrigin;

    /** Once the source returns a short/empty read the end of stream is reached; do not re-ask. */
    private boolean eof;

    /** Set by {@link #close()}. */
    private boolean closed;

    /**
     * Opens a stream over {@code file} from its start. The stream does not own the {@link SmbFile};
     * {@link #close()} leaves it open.
     *
     * @param file the open SMB file to stream (non-null).
     * @throws IllegalArgumentException if {@code file} is null.
     */
    public SmbInputStream(SmbFile file) {
        this(file, 0L, false);
    }

    /**
     * Opens a stream over {@code file}, optionally taking ownership so {@link #close()} closes it.
     *
     * @param file      the open SMB file to stream (non-null).
     * @param ownFile   true to close {@code file} when the stream is closed; false to leave it open.
     * @throws IllegalArgumentException if {@code file} is null.
     */
    public SmbInputStream(SmbFile file, boolean ownFile) {
        this(file, 0L, ownFile);
    }

    /**
     * Opens a stream over {@code file} starting at byte offset {@code start}, optionally taking
     * ownership.
     *
     * @param file    the open SMB file to stream (non-null).
     * @param start   byte offset of the first byte to deliver (non-negative).
     * @param ownFile true to close {@code file} when the stream is closed; false to leave it open.
     * @throws IllegalArgumentException if {@code file} is null or {@code start} is negative.
     */
    public SmbInputStream(SmbFile file, long start, boolean ownFile) {
        this(new FileSource(file), start, file.streamBufferSize(), ownFile);
    }

    /**
     * Package-private seam: a stream over an arbitrary {@link Source}. EOF comes from short
     * responses; {@code chunkSize} is floored at 1.
     *
     * @param source    the read source (non-null).
     * @param start     byte offset of the first byte to deliver (non-negative).
     * @param chunkSize read window size in bytes (floored at 1).
     * @param ownSource true to close {@code source} when this stream is closed.
     * @throws IllegalArgumentException if {@code source} is null or {@code start} is negative.
     */
    SmbInputStream(Source source, long start, int chunkSize, boolean ownSource) {
        if (source == null) {
            throw new IllegalArgumentException("source == null");
        }
        if (start < 0) {
            throw new IllegalArgumentException("negative offset: " + start);
        }
        this.source = source;
        this.ownsSource = ownSource;
        // A zero or negative size would give an empty window that can never make progress, so it
        // is raised to 1.
        this.chunkSize = Math.max(1, chunkSize);
        this.pipe = new ReadPipeline(source, start, this.chunkSize);
        this.bufOrigin = start;
    }

    @Override
    public int read() throws IOException {
        checkOpen();
        // False means the source is exhausted, so -1 is returned without indexing a null buffer.
        if (!fillIfEmpty()) {
            return -1;
        }
        // Masking with 0xFF maps a signed byte to 0..255, which keeps -1 free to mean end of
        // stream.
        return buf[bufPos++] & 0xFF;
    }

    @Override
    public int read(byte[] dest, int off, int len) throws IOException {
        checkOpen();
        if (dest == null) {
            throw new NullPointerException("destination array is null");
        }
        // The check is written as off > dest.length - len so that a large off + len cannot
        // overflow int and slip past it.
        if (off < 0 || len < 0 || off > dest.length - len) {
            throw new IndexOutOfBoundsException(
                    "range " + off + "+" + len + " is outside a " + dest.length + "-byte array");
        }
        // A zero-length request returns 0 even at end of stream, as the InputStream contract
        // requires.
        if (len == 0) {
            return 0;
        }
        // Buffered bytes are served first and alone, so one call never mixes window bytes with a
        // fresh read.
        int buffered = bufLen - bufPos;
        if (buffered > 0) {
            int n = Math.min(buffered, len);
            System.arraycopy(buf, bufPos, dest, off, n);
            bufPos += n;
            return n;
        }
        if (eof) {
            return -1;
        }
        // Buffer drained: a request at least as large as the read window, serviced by a single-read
        // source, reads straight into the caller's span - no intermediate window refill, no second
        // copy. A request the window already services, or a source that overlaps (>1) its reads,
        // refills the window instead, where the overlapped reads live.
        if (len >= chunkSize && source.pipelineDepth(chunkSize) <= 1) {
            // The window is drained, so the current position equals bufOrigin + bufLen.
            long pos = position();
            int n = source.readAt(pos, dest, off, len);
            // Zero or a negative count from the source means end of data; the flag keeps later
            // calls from asking again.
            if (n <= 0) {
                eof = true;
                return -1;
            }
            // A direct read bypasses the window, so the read-ahead (aimed at the window that is no
            // longer there) is restarted from the new position on the next refill.
            pipe.seek(pos + n);
            // With buf null and bufLen 0 the next fillIfEmpty refills from the pipeline at the new
            // offset.
            buf = null;
            bufPos = 0;
            bufLen = 0;
            // This keeps position() == bufOrigin + bufPos; for example a read of 8192 bytes at
            // 4096 sets it to 12288.
            bufOrigin = pos + n;
            return n;
        }
        if (!fillIfEmpty()) {
            return -1;
        }
        int n = Math.min(bufLen - bufPos, len);
        System.arraycopy(buf, bufPos, dest, off, n);
        bufPos += n;
        return n;
    }

    @Override
    public int available() throws IOException {
        checkOpen();
        // Buffered bytes only - the amount readable without asking the source. A result of 0 does
        // not mean end of data; only read() returning -1 does.
        return bufLen - bufPos;
    }

    @Override
    public long skip(long n) throws IOException {
        checkOpen();
        if (n <= 0) {
            return 0;
        }
        long skipped = 0;
        int buffered = bufLen - bufPos;
        if (buffered > 0) {
            // The cast is in range because the minimum is at most buffered, which is an int.
            int fromBuffer = (int) Math.min(buffered, n);
            bufPos += fromBuffer;
            skipped += fromBuffer;
        }
        // Past the end the skip stops at the buffered bytes, so skipping after EOF returns 0.
        if (skipped < n && !eof) {
            // The read-ahead is aimed at the old position; drop it and reposition.
            long dst = position() + (n - skipped);
            pipe.seek(dst);
            buf = null;
            bufPos = 0;
            bufLen = 0;
            bufOrigin = dst;
            // The full request is counted as skipped even though the bytes were not checked to
            // exist.
            skipped += n - skipped;
        }
        return skipped;
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // The flag is set before draining so that a failing closeSource still leaves the stream
        // closed and a second close a no-op.
        closed = true;
        buf = null;
        bufPos = 0;
        bufLen = 0;
        // Outstanding reads are awaited before the source closes, so none is left writing into a
        // recycled buffer.
        pipe.drain();
        if (ownsSource) {
            source.closeSource();
        }
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /** Current absolute file position of the next byte {@link #read()} would return. */
    long position() {
        return bufOrigin + bufPos;
    }

    /**
     * Ensures the buffer holds at least one byte; pulls the next window if drained. Returns false
     * once the end of the file is reached.
     *
     * @return true if at least one byte is now available to read.
     * @throws IOException if the refill read fails.
     */
    private boolean fillIfEmpty() throws IOException {
        if (bufPos < bufLen) {
            return true;
        }
        if (eof) {
            return false;
        }
        // Advancing the origin by the drained length keeps position() right when the pipeline
        // returns EOF.
        bufOrigin += bufLen;
        bufPos = 0;
        bufLen = 0;
        int n = pipe.next();
        if (n <= 0) {
            buf = null;
            eof = true;
            return false;
        }
        // This buffer stays valid only until the next pipe.next/seek/drain, which is the only time
        // it is replaced.
        buf = pipe.buffer();
        // The window's own offset is taken, since it may differ from the running origin after a
        // seek or a direct read.
        bufOrigin = pipe.offset();
        bufLen = n;
        return true;
    }

    /** Throws if this stream has been closed. */
    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("stream over " + source.describe() + " is closed");
        }
    }

    @Override
    public String toString() {
        return "SmbInputStream[" + source.describe() + " @" + position()
                + " buffered=" + (bufLen - bufPos) + (eof ? " eof" : "") + (closed ? " closed" : "") + "]";
    }

    /** The normal file source: {@link SmbFile#read(long, byte[], int, int)} calls. */
    private static final class FileSource implements Source {
        private final SmbFile file;

        FileSource(SmbFile file) {
            if (file == null) {
                throw new IllegalArgumentException("file == null");
            }
            this.file = file;
        }

        @Override
        public int readAt(long offset, byte[] buf, int off, int len) throws IOException {
            return file.read(offset, buf, off, len);
        }

        @Override
        public Pending startRead(long offset, byte[] buf, int off, int len) throws IOException {
            return file.startRead(offset, buf, off, len);
        }

        @Override
        public int pipelineDepth(int chunkSize) {
            return file.pipelineDepth(chunkSize);
        }

        @Override
        public void closeSource() {
            file.close();
        }

        @Override
        public String describe() {
            return file.describe();
        }
    }

    /**
     * The read-ahead window pipeline: keeps several fixed-size reads in flight so their round trips
     * overlap, and hands completed windows to {@link #next()} in order. Buffers are recycled (one
     * {@code chunkSize} array in hand, the rest in {@link #spare}), so a stream allocates a bounded
     * pool regardless of how far it reads.
     *
     * <p>A pipeline belongs to one reader: {@link #next()} returns a window only until the next
     * {@code next()} / {@link #seek(long)} / {@link #drain()}. A short window ({@code < chunkSize})
     * marks the end of the source, as does a non-positive count. On any error every outstanding read
     * is collected before the failure surfaces.
     */
    static final class ReadPipeline {

        /** One issued read, and - once collected - the window whose bytes {@link #next()} hands out. */
        private static final class Slot {
            final byte[] buf;
            final long offset;
            final int wanted;
            Source.Pending pending;

            Slot(byte[] buf, long offset, int wanted) {
                this.buf = buf;
                this.offset = offset;
                this.wanted = wanted;
            }
        }

        /** The source whose reads this pipeline overlaps. */
        private final Source source;

        /** Bytes per window read, and per array in {@link #spare}. */
        private final int chunkSize;

        /** Answered-or-pending reads in offset order; outstanding count is bounded by {@link #window}. */
        private final ArrayDeque<Slot> inFlight = new ArrayDeque<>();

        /** Idle window buffers, recycled after their content is consumed. */
        private final ArrayDeque<byte[]> spare = new ArrayDeque<>();

        /** Buffers allocated so far; no new one is allocated while this reaches {@link #window}. */
        private int allocated;

        /** Reads kept outstanding; doubles on each refill up to the source's depth. */
        private int window = 1;

        /** Offset of the next read to issue; equal to {@link #nextOffset()}. */
        private long issueOffset;

        /** The current window, recycled on the following {@link #next()} so its bytes stay valid until then. */
        private Slot current;

        /** No read is issued past a short or empty window until the next {@link #seek(long)}. */
        private boolean eof;

        /** The first failure; once set, {@link #next()} rethrows it without issuing more reads. */
        private IOException failure;

        /**
         * @param source      the read source.
         * @param startOffset byte offset of the first read.
         * @param chunkSize   bytes per window (floored at 1).
         * @throws IllegalArgumentException if {@code source} is null or {@code startOffset} is negative.
         */
        ReadPipeline(Source source, long startOffset, int chunkSize) {
            if (source == null) {
                throw new IllegalArgumentException("source == null");
            }
            if (startOffset < 0) {
                throw new IllegalArgumentException("negative offset: " + startOffset);
            }
            this.source = source;
            this.chunkSize = Math.max(1, chunkSize);
            this.issueOffset = startOffset;
        }

        /**
         * Collects the next window, topping the pipeline up first so the following read is already in
         * flight when this one is returned. The previously returned window is recycled on entry, so its
         * bytes were valid only until this call.
         *
         * @return the byte count of the new window ({@code 1..chunkSize}), or -1 at the end of the source.
         * @throws IOException the first transport or protocol failure, after every outstanding read is collected.
         */
        int next() throws IOException {
            if (failure != null) {
                throw failure;
            }
            recycleCurrent();
            topUp();
            if (inFlight.isEmpty()) {
                return -1;
            }
            Slot slot = inFlight.poll();
            int got;
            try {
                got = collect(slot);
            } catch (IOException | RuntimeException e) {
                // The failed slot has left inFlight, so its buffer goes back to the pool here;
                // drainQuietly returns the rest.
                spare.push(slot.buf);
                fail(e);
                drainQuietly();
                // The failure stays stored, so every later next() rethrows it without issuing more
                // reads.
                throw failure;
            }
            // An empty answer ends the source; reads already issued past it are collected and
            // discarded.
            if (got <= 0) {
                spare.push(slot.buf);
                eof = true;
                drainQuietly();
                return -1;
            }
            current = slot;
            // A short window is still handed out; only later reads stop.
            if (got < slot.wanted) {
                // partial eof: the requested span ran past the source end; stop issuing
                eof = true;
                drainQuietly();
            }
            return got;
        }

        /** The current window's buffer; its first {@link #next()} result's worth of bytes is valid. */
        byte[] buffer() {
            return current == null ? null : current.buf;
        }

        /** Offset of the current window; {@link #nextOffset()} while none is collected. */
        long offset() {
            return current == null ? issueOffset : current.offset;
        }

        /** Offset the next read will cover. */
        long nextOffset() {
            return issueOffset;
        }

        /**
         * Repositions the pipeline: every outstanding read is collected (discarded), since its bytes
         * belong to the old position, and reading resumes at {@code newOffset}. The window buffers are
         * kept for reuse.
         *
         * @param newOffset the offset the next read covers (non-negative).
         */
        void seek(long newOffset) {
            recycleCurrent();
            // The reads are awaited before their buffers return to spare, so no pending read fills
            // a buffer that gets reused.
            drainQuietly(); // contents belong to the old position: wait, then recycle
            issueOffset = newOffset;
            // Clearing eof lets a seek after the end resume reading.
            eof = false;
        }

        /** Collects and discards every outstanding read - call before giving up on the pipeline. */
        void drain() {
            recycleCurrent();
            drainQuietly();
        }

        /**
         * Keeps the pipeline full, doubling the depth cap (bounded by the source's live
         * {@link Source#pipelineDepth}) so a depth cut to 1 is regained within a few refills.
         */
        private void topUp() throws IOException {
            if (eof) {
                return;
            }
            // The depth is at most the source's live depth and at least 1, and doubles per refill
            // with a floor of 2; e.g. 1 -> 2 -> 4 -> 8 until the source caps it.
            int cap = Math.min(Math.max(1, source.pipelineDepth(chunkSize)),
                    Math.max(2, window * 2));
            window = cap;
            while (inFlight.size() < cap) {
                byte[] b = spare.poll();
                if (b == null) {
                    // Buffers are bounded by the cap; when the depth shrinks, idle spares are
                    // reused and no more are made.
                    if (allocated >= cap) {
                        return; // the live depth allows no more buffers; refill as old reads are consumed
                    }
                    b = new byte[chunkSize];
                    allocated++;
                }
                Slot slot = new Slot(b, issueOffset, chunkSize);
                try {
                    slot.pending = source.startRead(slot.offset, b, 0, slot.wanted);
                } catch (IOException | RuntimeException e) {
                    // the buffer was never handed out; keep it for a later window - it's a full chunk
                    spare.push(b);
                    fail(e);
                    drainQuietly();
                    throw failure;
                }
                inFlight.add(slot);
                // Each slot covers a full chunk, so the windows follow one another without gaps.
                issueOffset += slot.wanted;
            }
        }

        /**
         * Accumulates one window. A read that comes back with fewer bytes than wanted is followed by
         * continuation reads at advancing offsets until the window is full or a read returns nothing
         * (end of file). A mid-window error discards the partial result.
         *
         * @param first the slot whose read is already in flight.
         * @return the window's byte count ({@code >= 0}).
         * @throws IOException transport or protocol failure.
         */
        private int collect(Slot first) throws IOException {
            int got = first.pending.await();
            if (got <= 0) {
                // A non-positive first answer is reported as 0, which next() treats as end of
                // source.
                return 0;
            }
            // An answer longer than requested would overrun the window, so it is a protocol error.
            if (got > first.wanted) {
                throw new SmbProtocolException("a read of " + first.wanted + " bytes at "
                        + first.offset + " on " + source.describe() + " answered with " + got);
            }
            int total = got;
            // Continuation reads are sequential: each offset depends on the bytes still missing.
            while (total < first.wanted) {
                // Continuation reads are awaited at once and write into the same buffer right
                // after the bytes already gathered.
                int more = source.startRead(first.offset + total, first.buf, total, first.wanted - total).await();
                if (more <= 0) {
                    break; // short read: end of file
                }
                if (more > first.wanted - total) {
                    throw new SmbProtocolException("a read of " + (first.wanted - total) + " bytes at "
                            + (first.offset + total) + " on " + source.describe() + " answered with " + more);
                }
                total += more;
            }
            return total;
        }

        /** Returns the current window's buffer to the pool; its bytes are no longer handed out. */
        private void recycleCurrent() {
            if (current == null) {
                return;
            }
            spare.push(current.buf);
            current = null;
        }

        /** Collects every outstanding read, discarding the result - an error here must not mask the first failure. */
        private void drainQuietly() {
            while (!inFlight.isEmpty()) {
                Slot slot = inFlight.poll();
                try {
                    slot.pending.await();
                } catch (IOException | RuntimeException e) {
                    LOG.debug("draining a read at {0} on {1} after an earlier outcome: {2}",
                            slot.offset, source.describe(), String.valueOf(e));
                }
                spare.push(slot.buf);
            }
        }

        /** Records the first failure; a later one is logged, not allowed to displace it. */
        private void fail(Throwable t) {
            // A RuntimeException is wrapped so next() always throws an IOException.
            IOException io = t instanceof IOException ? (IOException) t
                    : new SmbException("reading " + source.describe() + " failed", t);
            if (failure == null) {
                failure = io;
            } else if (failure != io) {
                LOG.debug("a further failure reading {0} follows the first: {1}",
                        source.describe(), String.valueOf(io));
            }
        }
    }
}
