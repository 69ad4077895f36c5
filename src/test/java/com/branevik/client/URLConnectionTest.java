package com.branevik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The HTTP side its callers (HttpTask, the token and Graph clients) rest on, against a loopback
 * server: any method with a held or streamed body, and a chunked error body read after a 500.
 */
class URLConnectionTest {

    @Test
    void patchAndTheErrorBodyOfA500() throws Exception {
        Vector<String> seen = new Vector<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " " + ex.getRequestHeaders().getFirst("Content-Length") + " "
                    + ex.getRequestHeaders().getFirst("X-Gone") + " " + new String(ex.getRequestBody().readAllBytes(), "UTF8"));
            ex.getResponseHeaders().add("Set-Cookie", "a=1");
            ex.sendResponseHeaders(ex.getRequestMethod().equals("PATCH") ? 500 : 200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(("{\"error\":\"" + ex.getRequestMethod() + "\"}").getBytes("UTF8"));
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Vector log = new Vector();
            Properties config = new Properties();
            config.put("http_log", log);
            config.put("http_log_header", "T:");
            URLConnection urlc = URLConnection.openConnection(new VRL(base + "/messages/a b"), config);
            urlc.setRequestMethod("PATCH");
            urlc.setRequestProperty("X-Gone", "x");
            urlc.setRequestProperty("X-Gone", null);
            urlc.setDoOutput(true);
            OutputStream out = urlc.getOutputStream();
            out.write("{\"isRead\":true}".getBytes("UTF8"));
            out.close();
            assertEquals("{\"error\":\"PATCH\"}", URLConnection.consumeResponse(urlc.getInputStream()));
            assertEquals(500, urlc.getResponseCode());
            assertEquals("Internal Server Error", urlc.getResponseMessage());
            assertEquals("a=1", urlc.getHeaderField("set-cookie"));
            assertNull(urlc.getHeaderField("X-None"));
            urlc.disconnect();
            assertEquals("PATCH /messages/a%20b 15 null {\"isRead\":true}", seen.get(0));
            assertEquals("[T:PATCH /messages/a%20b HTTP/1.1 127.0.0.1:" + server.getAddress().getPort() + ", T:HTTP/1.1 500 Internal Server Error]", log.toString());

            urlc = URLConnection.openConnection(new VRL(base + "/put"), null);
            urlc.setRequestMethod("PUT");
            urlc.setLength(3);
            urlc.getOutputStream().write("abc".getBytes());
            assertEquals(200, urlc.getResponseCode());
            assertEquals("{\"error\":\"PUT\"}", URLConnection.consumeResponse(urlc.getInputStream()));
            assertEquals("PUT /put 3 null abc", seen.get(1));
        } finally {
            server.stop(0);
        }
    }
}
