package net.velledex.proto;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * {@code nfs_impl_id4}: identifies the implementation of a peer, for display to an
 * administrator.
 *
 * @param domain the domain of the implementor.
 * @param name the product name.
 * @param buildSeconds seconds in the build time.
 * @param buildNanos nanoseconds in the build time.
 */
public record NfsImplId(
		String domain,
		String name,
		long buildSeconds,
		int buildNanos)
{
	/** An identification with no build time. */
	public static NfsImplId of(String domain, String name) {
		// Build time 0 seconds and 0 nanos, which buildTime() shows as the epoch.
		return new NfsImplId(domain, name, 0, 0);
	}

	public NfsTime buildTime() {
		return new NfsTime(buildSeconds, buildNanos);
	}

	public void encode(Xdr x) {
		x.putString(domain);
		x.putString(name);
		x.putLong(buildSeconds);
		x.putInt(buildNanos);
	}

	public static NfsImplId decode(Xdr x) throws XdrException {
		// Both strings are capped at 1024 on decode; encode puts no such cap on what it sends.
		String domain = x.getString(1024);
		String name = x.getString(1024);
		long seconds = x.getLong();
		// Nanos go into the record unchecked here; buildTime() throws if they are outside
		// 0..999999999.
		int nanos = x.getInt();
		return new NfsImplId(domain, name, seconds, nanos);
	}

	@Override
	public String toString() {
		return name + " (" + domain + ")";
	}
}
