package com.crushtunnel.gui;

import com.branevik.tunnel3.StreamController;

/**
 * Stand-in for the product's tunnel window (part of the tunnel client, which is not here). Only
 * the members the tasks call.
 */
public class GUI {
	/** The tunnel's state as lines separated by "<br>". */
	public static String getInfoLines(StreamController sc) {
		return "Active=" + sc.isActive() + "<br>Out=" + sc.tunnel.getSends() + "<br>In=" + sc.tunnel.getGets();
	}
}
