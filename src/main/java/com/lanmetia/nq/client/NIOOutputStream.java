package com.lanmetia.nq.client;

import com.lanmetia.nq.common.TraceLog;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class represents a NIO socket output stream used for writing data to an
 * NIO AsynchronousSocketChannel.
 */

@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class NIOOutputStream extends OutputStream {

    /**
     * The buffer stays in write mode between calls; only flush flips it, drains it and clears it
     * again.
     */
    private final AsynchronousSocketChannel channel;
    private final ByteBuffer buffer;
    private final long writeTimeoutMillis;

    /**
     * Default capacity for the two-argument constructor, 1024 * 1024 = 1,048,576 bytes.
     */
    private static final int BUFFER_SIZE = 1024 * 1024; // 1MB buffer

    /**
     * Constructs a new instance of {@code NIOOutputStream}.
     *
     * @param channel the AsynchronousSocketChannel to which data will be written
     * @param bufferSize the size of the internal buffer
     * @param writeTimeout the timeout for write operations in milliseconds
     */
    public NIOOutputStream(AsynchronousSocketChannel channel, int bufferSize, long writeTimeout) {
        this.channel = channel;
        // A bufferSize of zero or less cannot work: allocate rejects a negative size, and with
        // zero every put overflows.
        this.buffer = ByteBuffer.allocate(bufferSize);
        this.writeTimeoutMillis = writeTimeout;
    }

    /**
     * Constructs a new instance of {@code NIOOutputStream} with the default buffer size.
     *
     * @param channel the AsynchronousSocketChannel to which data will be written
     * @param writeTimeoutMillis the timeout for write operations in milliseconds
     */
    public NIOOutputStream(AsynchronousSocketChannel channel, long writeTimeoutMillis) {
        this(channel, BUFFER_SIZE, writeTimeoutMillis);
    }

    /**
     * Writes the specified byte to the output stream.
     *
     * @param b the byte to write
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void write(int b) throws IOException {
        // Drain the buffer first when it is full, so the single-byte put below always has room.
        if (!buffer.hasRemaining()) {
            flush();
        }
        buffer.put((byte) b);
    }

    /**
     * Writes the specified bytes to the output stream.
     *
     * @param b   the byte array to write
     * @param off the start offset in the array
     * @param len the number of bytes to write
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException("Byte array is null");
        }
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException("Invalid offset/length");
        }

        // Fill the buffer in chunks of its remaining space. For example, 3000 bytes into 1024 free
        // bytes go out as 1024, then 1024, then the last 952.
        while (len > 0) {
            int space = buffer.remaining();
            if (len <= space) {
                buffer.put(b, off, len);
                break;
            } else {
                buffer.put(b, off, space);
                off += space;
                len -= space;
                flush();
            }
        }
        
        // Each array write ends by sending everything buffered, including bytes left earlier by
        // write(int).
        flush();
    }

    /**
     * Flushes the output stream, writing any buffered data to the channel.
     *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void flush() throws IOException {
        // Flip to read mode. With nothing buffered the loop below does not run and the method only
        // resets the buffer.
        buffer.flip(); // Prepare buffer for writing to the channel
        // A write on the channel may take only part of the buffer, so keep writing until the
        // buffer is empty.
        while (buffer.hasRemaining()) {
            Future<Integer> future = channel.write(buffer);
            try {
                // Wait for the write operation to complete within the specified timeout
                future.get(writeTimeoutMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException e) {
                // On failure the buffer is not cleared, so the bytes not yet sent stay buffered
                // and it is left in read mode.
                throw new IOException("Error writing to channel. " + e);
            } catch (TimeoutException e) {
                TraceLog.get().error("Write timeout occurred." + e, 10);
                throw new IOException("Write timeout occurred. " + e);
            }
        }
        buffer.clear(); // Clear the buffer for new data
    }

    /**
     * Closes the output stream and the underlying channel.
     *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void close() throws IOException {
        // Flush before closing so buffered bytes reach the channel. If the flush throws, the
        // channel is not closed.
        flush();
        channel.close();
    }
}
