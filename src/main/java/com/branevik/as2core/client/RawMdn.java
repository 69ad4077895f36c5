package com.branevik.as2core.client;

/** An MDN as received: its Content-Type and entity bytes. */
public record RawMdn(String contentType, byte[] body) {
}
