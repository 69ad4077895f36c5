/*
 * An NqException that also carries a stop path and a security descriptor supplied by whoever
 * throws it. The stop path is fixed at construction. The descriptor can be replaced later through
 * the setter. toString appends both to the base text, with the path labelled stopFilePath.
 */
package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.io.Serializable;

@Corporate
@Standalone
@Iot
@Lite
@Keep
public class AcePropagationException extends NqException implements Serializable {
	/**
	 * A fixed value keeps serialized instances compatible as long as the field layout does not
	 * change.
	 */
	private static final long serialVersionUID = 5850419553811331444L;
	private final String stopPath;
	/**
	 * Not final, because setOriginalSecurityDescriptor can replace it after the exception is
	 * created.
	 */
	private SecurityDescriptor originalSecurityDescriptor;

	public AcePropagationException(final String errorMessage, final int errCode, String stopPath,
			SecurityDescriptor originalSecurityDescriptor) {
		super(errorMessage, errCode);
		this.stopPath = stopPath;
		this.originalSecurityDescriptor = originalSecurityDescriptor;
	}

	public String getStopPath() {
		return stopPath;
	}

	public SecurityDescriptor getOriginalSecurityDescriptor() {
		return originalSecurityDescriptor;
	}

	public void setOriginalSecurityDescriptor(SecurityDescriptor sd) {
		this.originalSecurityDescriptor = sd;
	}

	@Override
	public String toString() {
		return super.toString() + ", stopFilePath = " + stopPath
				+ ", originalSecurityDescriptor = " + originalSecurityDescriptor;
	}
}
