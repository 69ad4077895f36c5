package com.branevik.as2core.client;

/** Timeouts, HTTP Basic credentials (user null: none) and whether to wait for 100-continue. */
public record ClientOptions(int connectTimeoutMillis, int readTimeoutMillis, String basicUser, String basicPassword, boolean expect100) {
}
