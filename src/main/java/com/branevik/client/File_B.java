package com.branevik.client;

import java.io.File;

/** A file written in the background by the XML writer and mail attachments. */
public class File_B extends File {

	public File_B(String path) {
		super(path);
	}

	/**
	 * Only the path of f is kept, and it becomes a File_B.
	 */
	public File_B(File f) {
		super(f.getPath());
	}
}
