package com.branevik.client;

import java.io.File;

/** A file of a user's (the items tasks work on). Its parent is a File_U too. */
public class File_U extends File {

	public File_U(String path) {
		super(path);
	}

	public File_U(File f) {
		super(f.getPath());
	}

	/**
	 * Walking up the parents stays within File_U. The root gives null.
	 */
	public File getParentFile() {
		String parent = getParent();
		return parent == null ? null : new File_U(parent);
	}
}
