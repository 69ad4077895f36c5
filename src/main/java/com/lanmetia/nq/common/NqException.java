/*
 * Exception carrying an integer error code beside the message; the constructors set any mix of
 * message, cause, code and stack, and toString appends the code.
 */
package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/**
 * Base exception of the library. It carries an NQ error code (see ErrorCodesSummary); 0 means no
 * code was given.
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class NqException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 for every constructor that takes no code.
	 */
	private int errCode = 0;

	public NqException() {
		super();
	}

	public NqException(int errCode) {
		// The message is the text ErrorCodesSummary gives for the code, so getMessage() is not
		// null here.
		super(ErrorCodesSummary.errorCodeToString(errCode));
		this.errCode = errCode;
	}

	public NqException(String message) {
		super(message);
	}

	public NqException(String message, int errCode) {
		super(message);
		this.errCode = errCode;
	}

	public NqException(String message, Throwable cause) {
		super(message, cause);
	}

	public NqException(String message, Throwable cause, int errCode) {
		super(message, cause);
		this.errCode = errCode;
	}

	public NqException(String message, StackTraceElement[] stackTrace, int errCode) {
		super(message);
		this.errCode = errCode;
		// A null stack leaves the trace that was filled in when this object was constructed.
		if (null != stackTrace) {
			setStackTrace(stackTrace);
		}
	}

	public int getErrCode() {
		return errCode;
	}

	@Override
	public String toString() {
		// The code is shown as ErrorCodesSummary formats it, after the class name and message.
		return super.toString() + " [errCode=" + ErrorCodesSummary.formatStatusCode(errCode) + "]";
	}
}
