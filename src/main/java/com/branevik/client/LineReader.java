package com.branevik.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads text lines that end in CR, LF or CRLF and hands each back ending in the chosen line end. */
public class LineReader {
	InputStream in = null;
	byte[] eol = null;

	public LineReader(InputStream in, String eol) {
		this.in = new BufferedInputStream(in);
		this.eol = eol.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/** The next line with its line end replaced by the chosen one (a last line without one keeps none); null at the end. */
	public byte[] readLineOS() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c = in.read();
		if (c < 0)
			return null;
		while (c >= 0) {
			if (c == '\n') {
				line.write(eol);
				break;
			} else if (c == '\r') {
				in.mark(1);
				if (in.read() != '\n')
					in.reset();
				line.write(eol);
				break;
			}
			line.write(c);
			c = in.read();
		}
		return line.toByteArray();
	}

	public void close() throws IOException {
		in.close();
	}
}
