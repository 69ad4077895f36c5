package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;

/**
 * The base SMB 1.0 body. This class is the parent of the specific Smb1Xxx body
 * classes.
 * 
 */
@Corporate
public abstract class Smb1Body {

	/**
	 * Subclasses keep their body size here; it starts at zero.
	 */
	protected int size;

	/**
	 * Default Constructor
	 */
	public Smb1Body() {
		size = 0;
	}
}
