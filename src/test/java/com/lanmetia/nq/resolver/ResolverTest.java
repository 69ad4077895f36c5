/*
 * Before any test runs, starts a second JVM that runs NamespacePeers inside a new user and network
 * namespace, and collects its combined output. Each "name=result" line goes into RESULTS, keyed by
 * job name. Each test then compares a job's stored line and shows the whole output when they
 * differ; a job that printed nothing compares as null.
 */
package com.lanmetia.nq.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Name resolution and the LDAP domain lookup against peers in a network namespace of their own
 * (made with unshare -rn; loopback only, multicast routed to it), so no query leaves the machine.
 * The jobs run once in NamespacePeers; each test checks one of them.
 */
class ResolverTest {

	private static final Map<String, String> RESULTS = new HashMap<>();
	private static String output;

	@BeforeAll
	static void runInNamespace() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process process = new ProcessBuilder("unshare", "-rn", "sh", "-c",
				"ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo"
						+ " && exec \"$0\" -cp \"$1\" " + NamespacePeers.class.getName(),
				java, System.getProperty("java.class.path")).redirectErrorStream(true).start();
		// The output is read to its end before waitFor. Only lines with a non-empty name before
		// '=' are kept, and a repeated name keeps its last value.
		output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		for (String line : output.split("\n")) {
			int equals = line.indexOf('=');
			if (equals > 0) {
				RESULTS.put(line.substring(0, equals), line.substring(equals + 1));
			}
		}
	}

	private static void check(String job, String expected) {
		assertEquals(expected, RESULTS.get(job), output);
	}

	@Test
	void nameResolvesByDnsThenFromTheCache() {
		check("dns.name", "DNS HOST_NAME [127.0.0.1]");
		check("dns.cached", "true");
	}

	@Test
	void addressResolvesToItsName() {
		check("dns.reverse", "[fs1.example.test]");
	}

	@Test
	void domainGivesItsDomainControllerBySrv() {
		check("dns.dc", "[localhost]");
	}

	@Test
	void domainWhoseControllerDoesNotResolveGivesNoAddress() {
		check("dns.deadDc", "DOMAIN_NAME []");
	}

	@Test
	void shortDomainNameGivesTheFullNameFromLdap() {
		check("ldap.fqdn", "example.test");
	}

	@Test
	void llmnrAndNetbiosAnswerWhenDnsDoesNot() {
		check("llmnr", "LLMNR [127.0.0.1]");
		check("netbios", "NETBIOS [127.0.0.1]");
		check("unknown", "null");
	}

	@Test
	void oldResolverIsSelectedBySetting() {
		check("old.dns", "DNS [127.0.0.1] [localhost] [fs1.example.test]");
		check("old.netbios", "NETBIOS [127.0.0.1]");
	}

	@Test
	void discoveryFindsTheResponderAndEndsWithOneEmptyCallback() {
		check("discovery", "[[127.0.0.1], []]");
	}
}
