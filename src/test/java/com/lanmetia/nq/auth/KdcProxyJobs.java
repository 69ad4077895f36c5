package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.config.Config;

import javax.security.auth.kerberos.KerberosTicket;

/**
 * Run by KdcProxyTest in a JVM of its own: logs on through the KDC proxy (args: proxy URL,
 * trust store), gets a service ticket, asks for one to a service with RC4 session keys only, tries
 * a wrong password, and prints one "name=result" line for each job.
 */
public class KdcProxyJobs {

	public static void main(String[] args) throws Exception {
		Config.jnq.set("KDC_PROXY_URL", args[0]);
		Config.jnq.set("TRUSTSTORE_PATH", args[1]);
		Config.jnq.set("TRUSTSTORE_PASSWORD", "changeit");
		KdcProxy kdcProxy = KdcProxy.getInstance();
		try {
			TgsOrApData tgt = kdcProxy.realmLogin("alice", KdcProxyTest.REALM, "alicepw");
			KerberosTicket ticket = tgt.tickets.get(0);
			System.out.println("tgt=" + ticket.getClient() + " " + ticket.getServer());

			KdcProxySessionInfo session = kdcProxy.authenticateViaKdcProxy(tgt, KdcProxyTest.REALM, "cifs",
					"fs1.example.test");
			KerberosTicket service = session.getTgsOrApData().tickets.get(session.getTgsOrApData().tickets.size() - 1);
			System.out.println("service=" + service.getServer() + " " + String.format("%02x", session.getApReq()[0]));
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		try {
			TgsOrApData tgt = kdcProxy.realmLogin("alice", KdcProxyTest.REALM, "alicepw");
			KdcProxySessionInfo session = kdcProxy.authenticateViaKdcProxy(tgt, KdcProxyTest.REALM, "cifs",
					"rc4.example.test");
			System.out.println("rc4Service=" + session.getTgsOrApData().keyType + " " + String.format("%02x", session.getApReq()[0]));
		} catch (Exception e) {
			System.out.println("rc4Service=" + e);
		}
		try {
			kdcProxy.realmLogin("alice", KdcProxyTest.REALM, "wrong");
			System.out.println("wrongPassword=accepted");
		} catch (NqException e) {
			System.out.println("wrongPassword=" + e.getErrCode() + " " + e.getMessage());
		}
	}
}
