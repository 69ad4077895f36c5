package com.branevik.as2core.outbound;

import java.util.Map;

/**
 * One document to send: its file name, MIME type (null: application/octet-stream), size (-1 when
 * unknown), where its bytes come from, and extra MIME headers of its part (may be null).
 */
public record Payload(String name, String contentType, long size, PayloadSource source, Map<String, String> headers) {
}
