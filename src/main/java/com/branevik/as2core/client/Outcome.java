package com.branevik.as2core.client;

/** How one POST ended. */
public enum Outcome {
	/** Signed MDN, processed, MIC confirmed. */
	DELIVERED,
	/** Processed with a warning (or an Original-Message-ID accepted leniently). */
	DELIVERED_WITH_WARNING,
	/** 2xx and no MDN was asked for. */
	ACCEPTED,
	/** 2xx; the MDN comes later to the receipt URL. */
	ASYNC_PENDING,
	/** The MDN says processed/error or failed. */
	REJECTED,
	/** The MDN's Received-Content-MIC is not the MIC sent. */
	MIC_MISMATCH,
	/** A synchronous MDN was asked for and none came. */
	NO_MDN,
	/** The MDN cannot be trusted or read. */
	MDN_INVALID,
	/** Worth another attempt: no connection, 408, 429, 5xx, an I/O error. */
	RETRYABLE,
	/** Any other failure. */
	FATAL
}
