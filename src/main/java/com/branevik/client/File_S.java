package com.branevik.client;

import java.io.File;

/** A file of the server's own (settings, jobs, logs, pins). */
public class File_S extends File {

	public File_S(String path) {
		super(path);
	}

	/**
	 * Only the path of f is kept, and it becomes a File_S.
	 */
	public File_S(File f) {
		super(f.getPath());
	}
}
