package com.branevik.client;

/**
 * The type of the SFTP clients. SFTPSynergyClient (sftp:// through Common.getClient) is the one
 * that implements it; tasks test a client for it before they log its SSH session.
 */
public interface SFTPClient {
}
