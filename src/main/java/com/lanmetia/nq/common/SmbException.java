package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/**
 * An error reported by the SMB server; the error code is the NT status of the response.
 * SmbExceptionMapper turns it into an NQ error code.
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class SmbException extends NqException {

	private static final long serialVersionUID = 1L;

	public SmbException(String message, int status) {
		// The NT status goes into errCode unchanged; it becomes an NQ code only once
		// SmbExceptionMapper maps it.
		super(message, status);
	}
}
