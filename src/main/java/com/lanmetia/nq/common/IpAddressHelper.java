/*
 * Answers address questions from the JDK's interface list: whether text looks like an IPv6
 * address, which global IPv6 address this host has, and how a list of addresses prints.
 */
package com.lanmetia.nq.common;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Address helpers: IPv6 text check, this host's addresses.
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class IpAddressHelper {

	private IpAddressHelper() {
	}

	public static boolean isIpV6Address(String address) {
		// Only looks for a colon, so "fe80::1" counts but so does any text with one, such as
		// "host:445".
		return null != address && address.contains(":");
	}

	/**
	 * Returns a global (not link-local, not loopback) IPv6 address of an interface that is up, or
	 * null.
	 */
	public static InetAddress determineLocalIpv6Address() {
		// Only loopback and link-local are filtered out, so any other IPv6 address of an up
		// interface is returned, the first in the order the JDK lists interfaces and their
		// addresses.
		for (InetAddress address : findAllInterfaces()) {
			if (address instanceof Inet6Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
				return address;
			}
		}
		return null;
	}

	public static String convertInetAddressesToString(List<InetAddress> addresses) {
		if (null == addresses) {
			return "null";
		}
		List<String> texts = new ArrayList<>();
		for (InetAddress address : addresses) {
			texts.add(null == address ? "null" : address.getHostAddress());
		}
		return texts.toString();
	}

	/**
	 * Returns the addresses of all interfaces that are up.
	 */
	public static Collection<InetAddress> findAllInterfaces() {
		List<InetAddress> addresses = new ArrayList<>();
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Interfaces that are down are skipped; on a SocketException the error is traced
				// and the addresses gathered so far are returned, possibly none.
				if (networkInterface.isUp()) {
					addresses.addAll(Collections.list(networkInterface.getInetAddresses()));
				}
			}
		} catch (SocketException e) {
			TraceLog.get().error("Cannot list the network interfaces", e);
		}
		return addresses;
	}
}
