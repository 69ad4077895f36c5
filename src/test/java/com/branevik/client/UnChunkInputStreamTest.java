package com.branevik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class UnChunkInputStreamTest {

    static String read(String body) throws IOException {
        UnChunkInputStream in = new UnChunkInputStream(new ByteArrayInputStream(body.getBytes("ISO-8859-1")));
        String s = new String(in.readAllBytes(), "ISO-8859-1");
        assertTrue(in.isEnded());
        return s;
    }

    @Test
    void validBody() throws IOException {
        assertEquals("Wikipedia in chunks.", read("4\r\nWiki\r\n5;name=\"v;x\"\r\npedia\r\nB\r\n in chunks.\r\n0\r\nTrailer: x\r\n\r\n"));
        assertEquals("", read("0\r\n\r\n"));
    }

    @Test
    void malformedBodies() {
        IOException e = assertThrows(IOException.class, () -> read("zz\r\nWiki\r\n0\r\n\r\n"));
        assertEquals("chunk: malformed chunk-size", e.getMessage());
        assertEquals("chunk: bare LF", assertThrows(IOException.class, () -> read("4\nWiki\r\n0\r\n\r\n")).getMessage());
        assertEquals("chunk: chunk-data not followed by CRLF", assertThrows(IOException.class, () -> read("4\r\nWikiX\r\n0\r\n\r\n")).getMessage());
        assertThrows(EOFException.class, () -> read("8\r\nWiki"));
    }
}
