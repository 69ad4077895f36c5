package com.lanmetia.nq.client;

/**
 * Stand-in for the SMB client engine's open file (absent from this tree): its share, mount, id
 * and lease.
 */
public class File {
	public Share share;
	public Mount mount;
	public byte[] fid;
	public Lease lease;
	public int leaseState;

	public Server getServer() {
		return null == mount ? null : mount.getServer();
	}
}
