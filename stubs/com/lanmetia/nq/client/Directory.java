package com.lanmetia.nq.client;

import java.util.ArrayList;

/**
 * Stand-in for the SMB client engine's directory listing (absent from this tree): its share,
 * search context and first names.
 */
public class Directory {
	public Object context;
	public ArrayList<String> firstNames = new ArrayList<>();
	private final Share share;

	public Directory(Share share) {
		this.share = share;
	}

	public Share getShare() {
		return share;
	}
}
