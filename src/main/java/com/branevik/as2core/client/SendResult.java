package com.branevik.as2core.client;

import java.time.Duration;

/** One POST's outcome, its HTTP status (0: none), the MDN received, a detail text, the partner's Retry-After and whether body bytes went out. */
public record SendResult(Outcome outcome, int httpStatus, RawMdn rawMdn, String detail, Duration retryAfter, boolean bodySent) {
}
