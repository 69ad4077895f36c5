/*
 * Wraps an AsynchronousSocketChannel with blocking streams. The input stream reuses one 64 KiB
 * buffer and waits for each read at most the timeout. After a timeout the read stays pending and
 * the next call waits on it again. Writes go through NIOOutputStream with a fixed 30-second limit.
 */
package com.lanmetia.nq.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An asynchronous TCP channel with blocking streams over it: reads wait at most the timeout set
 * (SocketTimeoutException, the read stays pending for the next call), writes go through
 * NIOOutputStream.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class JnqSocketChannel implements Closeable {

	/**
	 * Milliseconds NIOOutputStream may wait for a write.
	 */
	private static final long WRITE_TIMEOUT = 30000;

	private final AsynchronousSocketChannel channel;
	/**
	 * Volatile because setTimeout and the reading thread may differ; 0 or less waits without
	 * limit.
	 */
	private volatile int timeout = 0;
	private InputStream inputStream;
	private OutputStream outputStream;

	public JnqSocketChannel() throws IOException {
		channel = AsynchronousSocketChannel.open();
	}

	public AsynchronousSocketChannel get() {
		return channel;
	}

	void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	InetSocketAddress getRemoteAddress() {
		try {
			// Failures, such as a closed channel, give null; JnqSocket relies on this for
			// isConnected.
			return (InetSocketAddress) channel.getRemoteAddress();
		} catch (IOException e) {
			return null;
		}
	}

	InetSocketAddress getLocalAddress() {
		try {
			return (InetSocketAddress) channel.getLocalAddress();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Created once and returned on every call; synchronized so two callers cannot create two
	 * streams over one buffer.
	 */
	public synchronized InputStream getInputStream() {
		if (null == inputStream) {
			inputStream = new ChannelInputStream();
		}
		return inputStream;
	}

	public synchronized OutputStream getOutputStream() {
		if (null == outputStream) {
			outputStream = new NIOOutputStream(channel, WRITE_TIMEOUT);
		}
		return outputStream;
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}

	@Override
	public String toString() {
		return "JnqSocketChannel [remote=" + getRemoteAddress() + ", local=" + getLocalAddress() + "]";
	}

	private class ChannelInputStream extends InputStream {
		private final ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
		private Future<Integer> pending;

		ChannelInputStream() {
			// Flipping the empty buffer leaves nothing remaining, so the first read goes to the
			// channel.
			buffer.flip();
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return -1 == read(one, 0, 1) ? -1 : one[0] & 0xFF;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			if (0 == len) {
				return 0;
			}
			// A read left pending by a timeout is waited on again rather than started anew, since
			// the channel allows only one read at a time.
			if (null != pending || !buffer.hasRemaining()) {
				if (null == pending) {
					// The buffer is cleared only for a new read; a pending read still fills it.
					buffer.clear();
					pending = channel.read(buffer);
				}
				int count;
				try {
					count = 0 < timeout ? pending.get(timeout, TimeUnit.MILLISECONDS) : pending.get();
				} catch (TimeoutException e) {
					// pending is kept, so bytes that arrive later are not lost.
					throw new SocketTimeoutException("Read timed out");
				} catch (ExecutionException e) {
					pending = null;
					// After a failed read the buffer is reset to empty so that no stale bytes are
					// returned.
					buffer.clear().flip();
					throw new IOException(e.getCause());
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException(e);
				}
				pending = null;
				buffer.flip();
				if (count < 0) {
					// At end of stream the flip leaves the buffer empty, so every later call reads
					// the channel again.
					return -1;
				}
			}
			// Returns only what is buffered. With 100 bytes buffered and len 30, 30 are returned
			// and 70 are left for the next call.
			int count = Math.min(len, buffer.remaining());
			buffer.get(b, off, count);
			return count;
		}
	}
}
