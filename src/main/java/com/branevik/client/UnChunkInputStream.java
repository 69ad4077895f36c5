/*
 * Decodes an HTTP chunked transfer-coding body from the wrapped stream and returns only the chunk
 * data; after setChunked(false), reads pass straight through. read(byte[],int,int) is a state
 * machine. In SIZE it parses the hex size line and any extensions. In DATA it hands out at most
 * the bytes left in the chunk. In DATA_CRLF it checks the CRLF after the data. ENDED is reached
 * after a zero-size chunk and its trailer section, and returns -1. Framing errors close the stream
 * and throw IOException, and line lengths, extension overhead and trailer size are capped.
 * mark/reset save and restore state, remaining and overhead along with the wrapped stream's mark,
 * and reInitialize clears them for a new message.
 */
package com.branevik.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class UnChunkInputStream extends BufferedInputStream {
	static final int SIZE = 0;
	static final int DATA = 1;
	static final int DATA_CRLF = 2;
	static final int ENDED = 3;
	static final int MAX_SIZE_LINE = 4096;
	static final int MAX_TRAILER_LINE = 8192;
	static final int MAX_TRAILER_SECTION = 32768;
	static final int MAX_SIZE_LINE_OVERHEAD = 16384;
	boolean closed;
	InputStream in = null;
	int state = SIZE;
	/**
	 * Chunk-data bytes still to be returned from the current chunk; it is only read while state is
	 * DATA.
	 */
	long remaining = 0;
	
	int markState = SIZE;
	long markRemaining = 0;
	
	/**
	 * Running total of size-line bytes beyond 16 per line, checked against MAX_SIZE_LINE_OVERHEAD
	 * across one message; only reInitialize or reset() lowers it.
	 */
	int overhead = 0;
	int markOverhead = 0;
	
	boolean chunked = true;
	
	public UnChunkInputStream(InputStream in) {
		super(in);
		this.in = in;
	}
	public int read() throws IOException {
		byte[] b1 = new byte[1];
		// Goes through the chunk-aware read, so single-byte reads follow the same framing and
		// end-of-body rules.
		int bytes_read = this.read(b1, 0, 1);
		if(bytes_read<0) {
			return -1;
		} else {
			// Convert to unsigned byte integer.
			return b1[0] & 0xFF;
		}
	}
	public int read(byte [] b) throws IOException {
		return this.read(b, 0, b.length);
	}
	public void setChunked(boolean chunked) {
		this.chunked = chunked;
	}
	public boolean isChunked() {
		return this.chunked;
	}
	public boolean isEnded() {
		if(this.chunked==true && this.state== UnChunkInputStream.ENDED) {
			return true;
		} else {
			return false;
		}
	}
	public void reInitialize() {
		this.state = SIZE;
		this.remaining = 0;
		this.markState = SIZE;
		this.markRemaining = 0;
		this.overhead = 0;
		this.markOverhead = 0;
	}
	public int read (byte[] b, int off, int len) throws IOException
	{
		if (this.chunked==false) {
			return this.in.read(b, off, len);
		} else {			
			if(off<0 || len<0 || len>b.length-off) {
				throw new IndexOutOfBoundsException();
			} else if(len==0) {
				return 0;
			}
			int bytes_read = 0;
			long size = 0;
			// Once ENDED, every read returns -1 until reInitialize() starts a new message.
			if (this.state == ENDED) {
				return -1;
			}
			// From SIZE or DATA_CRLF, framing is consumed before any data is returned, and a
			// zero-size chunk ends the body here.
			if (this.state != DATA) {
				try {
					if (this.state == DATA_CRLF) {
						// A CRLF separates chunk-data from the next chunk-size.
						expectCRLF(this.in);
					}
					this.state = SIZE;
					// Read and parse the chunk size line.
					byte[] line = readLine(this.in, MAX_SIZE_LINE);
					size = parseChunkSizeLine(line);
					// Example: a 20-byte size line adds 4 to overhead, while lines of 16 bytes or
					// fewer add nothing.
					if (line.length > 16) {
						this.overhead += (line.length - 16);
					}
					if (this.overhead > MAX_SIZE_LINE_OVERHEAD) {
						throw new IOException("chunk: too much chunk-ext in one " +
								"message");
					}
					if (size == 0) {
						// Chunked body ends: read and ignore the trailer section,
						// limiting its total size (otherwise we may be too
						// easily coerced into excess memory allocations).
						consumeTrailerSection(this.in);
						// If this is the terminating chunk,
						this.state = ENDED;
						return -1;
					}
					// If this is a regular (non-zero length) chunk,
					this.remaining = size;
					this.state = DATA;
				} catch (Exception e) {
					// if we got an exception - close the stream 
					this.close();
					throw e;
				}
			}
			// If remaining size of chunk-data to be read is < len bytes,
			// reduce requested read size because otherwise we may read the
			// first bytes of the next chunk's size, and this may lead to
			// a false interpretation of the next chunk size.
			bytes_read = this.in.read(b, off, (int) Math.min(len, this.remaining));
			// An end of stream before the chunk's size is used up is a framing error, not a normal
			// end.
			if (bytes_read < 0) {
				this.close();
				throw new EOFException("chunk: connection closed inside " +
						"chunk-data");
			}
			this.remaining -= bytes_read;
			// Example: for a chunk of size 10 read with len 4, if the wrapped stream returns all
			// it is asked for, the reads return 4, 4 and then 2, and only the last one moves the
			// state to DATA_CRLF.
			if (this.remaining == 0) { // end of chunk-data (i.e. end of chunk)
				this.state = DATA_CRLF;
			}
			return bytes_read;
		}
	}
	public long skip(long bytes) throws IOException {
		if (bytes <= 0) {
			return 0;
		}
		int rf = 0;
		long skipped = 0;
		// The buffer holds at most 32768 bytes, and skipping stops early at the end of the body or
		// when a read returns 0.
		byte[] b = new byte[(int)Math.min(bytes, 32768L)];
		for (; skipped < bytes; skipped += rf) {
			rf = this.read(b, 0, (int) Math.min(b.length, bytes-skipped));
			if (rf <= 0) {
				break;
			}
		}
		return skipped;
	}
	public int available() throws IOException {
		if(this.chunked==false) {
			return this.in.available();
		} else {
			// Outside DATA the next bytes are framing, so none are reported; inside DATA the count
			// is capped at what is left of the chunk.
			if (this.state != DATA) {
				return 0;
			}
			return (int)Math.min(this.remaining, this.in.available());
		}
	}
	/**
	 * The readlimit counts raw bytes on the wrapped stream, so it must cover framing as well as
	 * data, because framing is read again after reset.
	 */
	public synchronized void mark(int readlimit) {
		this.in.mark(readlimit);
		this.markState = this.state;
		this.markRemaining = this.remaining;
		this.markOverhead = this.overhead;
	}
	public synchronized void reset() throws IOException {
		this.in.reset();
		this.state = this.markState;
		this.remaining = this.markRemaining;
		this.overhead = this.markOverhead;
	}
	public boolean markSupported() {
		return this.in.markSupported();
	}
	public void close() throws IOException {
		// Repeated close calls close the wrapped stream only once.
		if (this.closed) {
			return;
		}
		this.closed = true;
		this.in.close();
	}
	
	/**
	 * Returns the line without its CRLF. A bare CR or LF, an EOF, or more than max bytes before
	 * the CR throws.
	 */
	static byte[] readLine(InputStream in, int max) throws IOException {
		int lf, cr;
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (;;) {
		cr = in.read();
		if (cr < 0) {
		throw new EOFException("chunk: connection closed inside a framing line");
		} else if (cr == '\n') { // bare LF, invalid grammar
		throw new IOException("chunk: bare LF");
		} else if (cr == '\r') {
		lf = in.read();
		if (lf < 0) {
		throw new EOFException("chunk: connection closed inside a framing line");
		} else if (lf != '\n') {
		throw new IOException("chunk: bare CR");
		}
		return line.toByteArray();
		} else if (line.size() >= max) {
		throw new IOException("chunk: framing line too long");
		}
		line.write(cr);
		}
	}
	static void expectCRLF(InputStream in) throws IOException {
		int lf, cr = in.read();
		if (cr == '\r') {
		lf = in.read();
		} else {
		lf = cr;
		}
		if (cr < 0 || lf < 0) {
		throw new EOFException("chunk: connection closed after chunk-data");
		} else if (cr != '\r' || lf != '\n') {
		throw new IOException("chunk: chunk-data not followed by CRLF");
		}
	}
	static long parseChunkSizeLine(byte[] line) throws IOException {
		int x = 0, digits = 0;
		long size = 0;
		for (; x < line.length && hex(line[x]) >= 0; x++, digits++) {
		// Checked before each shift: any size up to this bound, shifted by 4 and ORed with at most
		// 15, stays within Long.MAX_VALUE. Example: "1A;x" gives 1, then 26, and stops at x=2 for
		// the extension check.
		if (size > 0x07FFFFFFFFFFFFFFL) {
		throw new IOException("chunk: chunk-size too large");
		}
		size = (size << 4) | hex(line[x]);
		}
		if (digits == 0) {
		throw new IOException("chunk: malformed chunk-size");
		}
		skipChunkExt(line, x);
		return size;
	}
	/**
	 * Accepts a run of ";name" or ";name=value", where value is a token or quoted string, with
	 * spaces or tabs allowed around ';' and '='. Anything else throws, including trailing
	 * whitespace.
	 */
	static void skipChunkExt(byte[] line, int x) throws IOException {
		while (x < line.length) {
		x = bws(line, x);
		if (x == line.length || line[x] != ';') {
		throw new IOException("chunk: malformed chunk-ext");
		}
		x = bws(line, x+1);
		int start = x;
		while (x < line.length && tchar(line[x])) {
		x++;
		}
		if (x == start) {
		throw new IOException("chunk: malformed chunk-ext name");
		}
		int y = bws(line, x);
		if (y < line.length && line[y] == '=') {
		x = bws(line, y+1);
		if (x < line.length && line[x] == '\"') {
		x = quotedString(line, x);
		} else {
		start = x;
		while (x < line.length && tchar(line[x])) {
		x++;
		}
		if (x == start) {
		throw new IOException("chunk: malformed chunk-ext value");
		}
		}
		}
		}
	}
	/**
	 * x points at the opening quote, and the return value is the index just past the closing
	 * quote. A backslash may escape any byte except controls other than tab, and an unclosed
	 * string or a trailing backslash throws.
	 */
	static int quotedString(byte[] line, int x) throws IOException {
		x++;
		while (x < line.length) {
		int c = line[x] & 0xFF;
		if (c == '\"') {
		return x+1;
		} else if (c == '\\') {
		if (x+1 >= line.length) {
		break;
		}
		int q = line[x+1] & 0xFF;
		if (q != '\t' && (q < 0x20 || q == 0x7F)) {
		throw new IOException("chunk: malformed quoted-pair");
		}
		x += 2;
		} else if (c == '\t' || (c >= 0x20 && c != 0x7F)) {
		x++;
		} else {
		throw new IOException("chunk: malformed quoted-string");
		}
		}
		throw new IOException("chunk: unterminated quoted-string");
	}

	/**
	 * Reads lines until an empty one. Each line adds its length plus 2 for the CRLF toward the
	 * cap, so the final empty line counts 2 as well.
	 */
	static void consumeTrailerSection(InputStream in) throws IOException {
		int x, total = 0;
		boolean field_seen = false;
		for (;;) {
		byte[] line = readLine(in, MAX_TRAILER_LINE);
		total += line.length + 2;
		if (total > MAX_TRAILER_SECTION) {
		throw new IOException("chunk: trailer section too large");
		}
		if (line.length == 0) {
		return; // end of trailer section
		} else if (line[0] != ' ' && line[0] != '\t') {
		for (x = 0; x < line.length && tchar(line[x]); x++) {
		}
		// The name must be non-empty and directly followed by ':'. For example, "X-Sum: 5" passes
		// but "X-Sum : 5" fails.
		if (x == 0 || x == line.length || line[x] != ':') {
		throw new IOException("chunk: malformed trailer field");
		}
		for (x++; x < line.length; x++) {
		int c = line[x] & 0xFF;
		if (c != '\t' && (c < 0x20 || c == 0x7F)) {
		throw new IOException("chunk: malformed trailer field value");
		}
		}
		field_seen = true;
		} else if (!field_seen) {
		throw new IOException("chunk: malformed trailer field");
		}
		// leading whitespace denotes folded content (accepted)
		}
	}

	static int bws(byte[] line, int x) {
		for (; x < line.length; x++) {
		if (line[x] != ' ' && line[x] != '\t') {
		break;
		}
		}
		return x;
	}
	static int hex(int c) {
		if (c >= '0' && c <= '9') {
		return c - '0';
		} else if (c >= 'a' && c <= 'f') {
		return c - 'a' + 10;
		} else if (c >= 'A' && c <= 'F') {
		return c - 'A' + 10;
		}
		return -1;
	}
	/**
	 * Bytes above 0x7F arrive sign-extended as negative values, so c <= 0 rejects them along with
	 * NUL.
	 */
	static boolean tchar(int c) {
		if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
		return true;
		} else if (c <= 0 || "!#$%&\'*+-.^_`|~".indexOf(c) < 0) {
		return false;
		}
		return true;
	}
}
